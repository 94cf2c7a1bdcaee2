/*
 * Builds the application's shared static fonts when init is called: label fonts from 9 to 12
 * points, and heading and body fonts from 12 to 24 points in light, regular, semibold and bold
 * weights. When lang is true and force is false, it looks for an installed SimHei family. If
 * SimHei is found, every font uses it and it becomes the Synthetica default. Otherwise labels use
 * Tahoma and the rest use Segoe UI, with bundled OpenSans files replacing Segoe UI when any of its
 * faces is missing. All Font fields stay null until init runs, and each call rebuilds them.
 */
package com.zenlavio.factfinder.ui.plaf;

import com.zenlavio.ms.server.Globals;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.util.Map;

public class BlueFonts {
    
    public static Font LABEL_FONT9;
    public static Font LABEL_FONT_BOLD9;
    public static Font LABEL_FONT10;
    public static Font LABEL_FONT_BOLD10;
    public static Font LABEL_FONT11;
    public static Font LABEL_FONT_UNDERLINED11;
    public static Font LABEL_FONT_BOLD11;
    public static Font LABEL_FONT12;
    public static Font LABEL_FONT_BOLD12;
    
    //Header fonts, roughly 11pt bold font
    public static final float LABEL_HEADER_FONT_SIZE = 11.0f;
    public static final int LABEL_HEADER_FONT_STYLE = Font.BOLD;
    
    //Heading and body text fonts in light, regular, semibold and bold weights
    public static Font LARGE_THIN_HEADING_FONT;
    public static Font LARGE_THIN_HEADING_FONT2;
    public static Font LARGE_THIN_HEADING_FONT3;
    public static Font LARGE_THIN_BODYTEXT_FONT;
    public static Font THIN_HEADING_FONT;
    public static Font THIN_BODYTEXT_FONT;
    public static Font LARGE_HEADING_FONT;
    public static Font LARGE_HEADING_FONT3;    
    public static Font LARGE_HEADING_FONT2;
    public static Font LARGE_BODYTEXT_FONT;
    public static Font HEADING_FONT;
    public static Font BODYTEXT_FONT;
    public static Font LARGE_SEMIBOLD_HEADING_FONT;
    public static Font LARGE_SEMIBOLD_HEADING_FONT2;
    public static Font LARGE_SEMIBOLD_BODYTEXT_FONT;
    public static Font LARGE_SEMIBOLD_BODYTEXT_UNDERLINED_FONT;
    public static Font SEMIBOLD_HEADING_FONT;
    public static Font SEMIBOLD_BODYTEXT_FONT;
    public static Font LARGE_BOLD_HEADING_FONT;
    public static Font LARGE_BOLD_HEADING_FONT2;
    public static Font LARGE_BOLD_BODYTEXT_FONT;
    public static Font BOLD_HEADING_FONT;
    public static Font BOLD_BODYTEXT_FONT;
       
    public static final String TAHOMA = "Tahoma";
    public static final String SEGOEUI = "Segoe UI";
    public static final String SEGOEUI_LIGHT = "Segoe UI Light";
    public static final String SEGOEUI_SEMIBOLD = "Segoe UI Semibold";
    public static final String SIM_HEI = "SimHei";
    public static final String USE_ASIAN_FONT = "zenlavio.factfinder.asian.font";
    
    public static void init(boolean force, boolean lang) {
        
    	//Figure out if there is an installed Asian-style font we can use
    	boolean useAsianFont = false;
    	// Passing force as true skips the search, so the Tahoma/Segoe UI set is built even where
    	// SimHei is installed.
    	if(!force && lang){
    		
	    	String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	    	// Family names are compared exactly, and the first match ends the scan. With no match,
	    	// useAsianFont stays false.
	    	for(String font : fonts){
	    		
	    		if(SIM_HEI.equals(font)){
	    			
	    			Globals.Log.info("Found Sim Hei font");
	    			useAsianFont = true;
	    			SyntheticaLookAndFeel.setFont(SIM_HEI, 12);
	    			
	    			break;
	    		}
	    	}
    	}
    	
        LABEL_FONT9 = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 9) : (new Font(TAHOMA, Font.PLAIN, 9)));
        LABEL_FONT10 = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 10) : new Font(TAHOMA, Font.PLAIN, 10));
        LABEL_FONT11 = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 11) : new Font(TAHOMA, Font.PLAIN, 11));
        LABEL_FONT12 = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 12) : new Font(TAHOMA, Font.PLAIN, 12));

        LABEL_FONT_BOLD9 = ((useAsianFont)? new Font(SIM_HEI, Font.BOLD, 9) : new Font(TAHOMA, Font.BOLD, 9));
        LABEL_FONT_BOLD10 = ((useAsianFont)? new Font(SIM_HEI, Font.BOLD, 10) : new Font(TAHOMA, Font.BOLD, 10));
        LABEL_FONT_BOLD11 = ((useAsianFont)? new Font(SIM_HEI, Font.BOLD, 11) : new Font(TAHOMA, Font.BOLD, 11));
        LABEL_FONT_BOLD12 = ((useAsianFont)? new Font(SIM_HEI, Font.BOLD, 12) : new Font(TAHOMA, Font.BOLD, 12));

        // In SimHei mode the underlined label font gets no underline attribute and matches
        // LABEL_FONT11; only the Tahoma branch adds one.
        if(useAsianFont){
        	
        	LABEL_FONT_UNDERLINED11 = new Font(SIM_HEI, Font.PLAIN, 11);
        }else{
        	
            Map tmpmap = new Font(TAHOMA, Font.PLAIN, 11).getAttributes();
            // INPUT_METHOD_UNDERLINE with a one-pixel low underline draws a line under the glyphs
            // without changing the family, style or size.
            tmpmap.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
            LABEL_FONT_UNDERLINED11 = new Font(tmpmap);
        }
        
        Font lightFont = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 12) : new Font(SEGOEUI_LIGHT, Font.PLAIN, 12));
        Font regFont = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 12) :new Font(SEGOEUI, Font.PLAIN, 12));
        // The semibold base is plain SimHei in Asian mode; only boldFont asks for Font.BOLD.
        Font semiboldFont = ((useAsianFont)? new Font(SIM_HEI, Font.PLAIN, 12) : new Font(SEGOEUI_SEMIBOLD, Font.PLAIN, 12));
        Font boldFont = ((useAsianFont)? new Font(SIM_HEI, Font.BOLD, 12) : new Font(SEGOEUI, Font.BOLD, 12));

        if(!useAsianFont){
	        try{
	            //If fonts are not available, load them from bundled OpenSans ttf files.
	            if(!lightFont.getFamily().equals(SEGOEUI_LIGHT) || !regFont.getFamily().equals(SEGOEUI) || !semiboldFont.getFamily().equals(SEGOEUI_SEMIBOLD) || !boldFont.getFamily().equals(SEGOEUI)){
	                lightFont = createBundledFont("/com/zenlavio/factfinder/ui/resource/OpenSans-Light.ttf");
	                regFont = createBundledFont("/com/zenlavio/factfinder/ui/resource/OpenSans-Regular.ttf");
	                semiboldFont = createBundledFont("/com/zenlavio/factfinder/ui/resource/OpenSans-Semibold.ttf");
	                boldFont = createBundledFont("/com/zenlavio/factfinder/ui/resource/OpenSans-Bold.ttf");
	            }
	        }catch (Exception e){
	            System.out.println("Error loading embedded fonts: " + e.getLocalizedMessage());
	        }
        }

        // deriveFont sets each size. For example, a bundled OpenSans-Light face, created by
        // Font.createFont at 1 point, becomes the 24-point LARGE_THIN_HEADING_FONT here.
        LARGE_THIN_HEADING_FONT = lightFont.deriveFont(Font.PLAIN, 24);
        LARGE_THIN_HEADING_FONT3 = lightFont.deriveFont(Font.PLAIN, 20);        
        LARGE_THIN_HEADING_FONT2 = lightFont.deriveFont(Font.PLAIN, 18);
        LARGE_THIN_BODYTEXT_FONT = lightFont.deriveFont(Font.PLAIN, 16);
        THIN_HEADING_FONT = lightFont.deriveFont(Font.PLAIN, 14);
        THIN_BODYTEXT_FONT = lightFont.deriveFont(Font.PLAIN, 12);
        LARGE_HEADING_FONT = regFont.deriveFont(Font.PLAIN, 24);
        LARGE_HEADING_FONT3 = regFont.deriveFont(Font.PLAIN, 20);        
        LARGE_HEADING_FONT2 = regFont.deriveFont(Font.PLAIN, 18);
        LARGE_BODYTEXT_FONT = regFont.deriveFont(Font.PLAIN, 16);
        HEADING_FONT = regFont.deriveFont(Font.PLAIN, 14);
        BODYTEXT_FONT = regFont.deriveFont(Font.PLAIN, 12);
        LARGE_SEMIBOLD_HEADING_FONT = semiboldFont.deriveFont(Font.PLAIN, 24);
        LARGE_SEMIBOLD_HEADING_FONT2 = semiboldFont.deriveFont(Font.PLAIN, 18);
        LARGE_SEMIBOLD_BODYTEXT_FONT = semiboldFont.deriveFont(Font.PLAIN, 16);
        SEMIBOLD_HEADING_FONT = semiboldFont.deriveFont(Font.PLAIN, 14);
        SEMIBOLD_BODYTEXT_FONT = semiboldFont.deriveFont(Font.PLAIN, 12);
        // Font.BOLD is passed again so that every base used here, including a bundled
        // OpenSans-Bold face, is marked bold.
        LARGE_BOLD_HEADING_FONT = boldFont.deriveFont(Font.BOLD, 24);
        LARGE_BOLD_HEADING_FONT2 = boldFont.deriveFont(Font.BOLD, 18);
        LARGE_BOLD_BODYTEXT_FONT = boldFont.deriveFont(Font.BOLD, 16);
        BOLD_HEADING_FONT = boldFont.deriveFont(Font.BOLD, 14);
        BOLD_BODYTEXT_FONT = boldFont.deriveFont(Font.BOLD, 12);

        // Adds the same underline attribute as LABEL_FONT_UNDERLINED11 to the 16-point semibold
        // body font, and does so in both modes.
        Map tmpmap = LARGE_SEMIBOLD_BODYTEXT_FONT.getAttributes();
        tmpmap.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
        LARGE_SEMIBOLD_BODYTEXT_UNDERLINED_FONT = new Font(tmpmap);
        
    }

    /**
     * Reads a TrueType face from the classpath relative to Globals and closes the stream
     * afterwards. Any failure propagates to the catch in init.
     */
    private static Font createBundledFont(String path) throws Exception {
        try (InputStream in = Globals.class.getResourceAsStream(path)) {
            return Font.createFont(Font.PLAIN, in);
        }
    }
}
