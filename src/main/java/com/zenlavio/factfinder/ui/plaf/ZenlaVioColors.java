/*
 * Defines the application's shared color constants as static fields. Seven hue families each get
 * background, border, light, dark and saturated shades, followed by a gray ramp and role-specific
 * names that alias those shades. Helper methods build translucent variants, format colors as
 * six-digit hex strings and pick a color for an ExplorerType. A nested panel and a main method
 * draw the ten family palettes as labeled swatches for visual inspection. Static fields initialize
 * in declaration order when the class loads, so every alias and hex string depends on its source
 * field being declared above it.
 */
package com.zenlavio.factfinder.ui.plaf;

import com.zenlavio.factfinder.ui.appex.ExplorerType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** 
 * ZenlaVio Color Palette
 */
public class ZenlaVioColors {
	// Core colors
	public static final Color BLACK                       = Color.BLACK;
	public static final Color WHITE                       = Color.WHITE;

	// blues
	public static final Color BLUE_BG_LIGHTER             = new Color(0xF7FBFF);
	/**
	 * BLUE_BG is reused below as LIVE_BG_COLOR and COLOR_VMHOST_BACKGROUND, so changing its value
	 * also changes those roles.
	 */
	public static final Color BLUE_BG                     = new Color(0xEBF5FF);
	public static final Color BLUE_BG_SELECTION           = new Color(0xE0F0FF);
	public static final Color BLUE_BG_DARKER              = new Color(0xDAE7F3);
	public static final Color BLUE_BG_DARKEST             = new Color(0xC3DEF8);
	public static final Color BLUE_BORDER                 = new Color(0x9BAEC0);
	public static final Color BLUE                        = new Color(0x2580D9);
	public static final Color LIGHTEST_BLUE               = new Color(0xB9DDFF);
	public static final Color LIGHT_BLUE                  = new Color(0x6AAFF3);
	public static final Color SATURATED_BLUE              = new Color(0x027FFC);
	public static final Color DARK_BLUE                   = new Color(0x125FAC);
	public static final Color DARKEST_BLUE                = new Color(0x043B72);
	public static final Color DARK_GRAY_BLUE              = new Color(0x3C5773);
	public static final Color LIGHT_GRAY_BLUE             = new Color(0x80ACD9);
	public static final Color DESATURATED_BLUE            = new Color(0x628AB3);
	/**
	 * FOCUS_BLUE holds the same Color instance as DESATURATED_BLUE rather than a copy;
	 * java.awt.Color is immutable, so sharing one instance is enough, and editing
	 * DESATURATED_BLUE's value changes both.
	 */
	public static final Color FOCUS_BLUE                  = DESATURATED_BLUE;
	public static final Color LINK_BLUE                   = new Color(0x004890);
	/**
	 * Computed during static initialization by calling getColorHexString, which only works because
	 * LINK_BLUE is declared above; moved above LINK_BLUE, the call would see null, throw from
	 * getRGB, and make class initialization fail. The result is "#" followed by six lowercase hex
	 * digits.
	 */
	public static final String LINK_BLUE_HEX              = "#"+getColorHexString(LINK_BLUE);
	public static final Color GRAY_BLUE                   = new Color(0x638099);
	public final static Color DARK_BLUE_GRAY              = new Color(0x667280);
	public final static Color LIGHT_BLUE_GRAY             = new Color(0xA3B8CC);
	public final static Color LIGHT_COOL_GRAY             = new Color(0xD8E5F2);
	public final static Color COOL_GRAY                   = new Color(0x95A6B8);



	// oranges
	public static final Color ORANGE_BG                   = new Color(0xFFF7EB);
	public static final Color ORANGE_BORDER               = new Color(0xBAB0A2);
	public static final Color DARK_ORANGE_BORDER          = new Color(0x998E7F);
	public static final Color ORANGE                      = new Color(0xF59314);
	public static final Color LIGHTEST_ORANGE             = new Color(0xFFDEB3);
	public static final Color LIGHT_ORANGE                = new Color(0xFFC77D);
	public static final Color SATURATED_ORANGE            = new Color(0xFF9100);
	public static final Color DARK_ORANGE                 = new Color(0xCA7200);
	public static final Color DARKEST_ORANGE              = new Color(0x7D4700);
	/**
	 * BROWN is an alias of DARKEST_ORANGE, which also backs HISTORICAL_COLOR_DARK, so all three
	 * share one value.
	 */
	public static final Color BROWN                       = DARKEST_ORANGE;
	public static final Color DARK_GRAY_ORANGE            = new Color(0x7D623E);
	public static final Color LIGHT_GRAY_ORANGE           = new Color(0xF5C484);
	public static final Color WARM_GRAY                   = new Color(0xBFB3A3);
	public static final Color DARK_WARM_GRAY              = new Color(0x998C7A);

	// red-orange
	public final static Color RED_ORANGE_BG               = new Color(0xFFF0EC);
	public final static Color RED_ORANGE_BORDER           = new Color(0xBBA097);
	public final static Color RED_ORANGE                  = new Color(0xD14A1D);
	public final static Color LIGHTEST_RED_ORANGE         = new Color(0xFFC6B3);
	public final static Color LIGHT_RED_ORANGE            = new Color(0xF38865);
	public final static Color SATURATED_RED_ORANGE        = new Color(0xF74207);
	public final static Color DARK_RED_ORANGE             = new Color(0x9E2E09);
	public final static Color DARKEST_RED_ORANGE          = new Color(0x6D1E03);
	public final static Color DARK_GRAY_RED_ORANGE        = new Color(0x6E4639);
	public final static Color LIGHT_GRAY_RED_ORANGE       = new Color(0xD18E77);

	// gold
	public static final Color GOLD_BG                     = new Color(0xFFFAEB);
	public static final Color GOLD_BORDER                 = new Color(0xBAB297);
	public static final Color GOLD                        = new Color(0xE8BA20);
	public static final Color LIGHTEST_GOLD               = new Color(0xFFF2C6);
	public static final Color LIGHT_GOLD                  = new Color(0xFFD95C);
	public static final Color SATURATED_GOLD              = new Color(0xFFC300);
	public static final Color DARK_GOLD                   = new Color(0xD1A000);
	public static final Color DARKEST_GOLD                = new Color(0x8F6D00);
	public static final Color CREAM                       = new Color(0xEDDEAD);
	public static final Color LIGHT_CREAM                 = new Color(0xFFF7DE);
	public static final Color DARK_GRAY_GOLD              = new Color(0x8F7E47);
	public static final Color LIGHT_GRAY_GOLD             = new Color(0xE8D184);

	// violets
	public static final Color VIOLET_BG                   = new Color(0xFFF5FE);
	public static final Color VIOLET_BORDER               = new Color(0xBA97B7);
	public static final Color VIOLET                      = new Color(0xB743A8);
	public static final Color LIGHTEST_VIOLET             = new Color(0xFFD2F9);
	public static final Color LIGHT_VIOLET                = new Color(0xE39FDA);
	public static final Color SATURATED_VIOLET            = new Color(0xF20CD3);
	public static final Color DARK_VIOLET                 = new Color(0x730765);
	public static final Color DARKEST_VIOLET              = new Color(0x530248);
	/**
	 * MAGENTA and the two *_MAGENTA names below are aliases of violet entries, not separate
	 * colors.
	 */
	public static final Color MAGENTA                     = SATURATED_VIOLET;
	public static final Color LIGHT_SATURATED_VIOLET      = new Color(0xFF39E5);
	public static final Color LIGHT_SATURATED_MAGENTA     = LIGHT_SATURATED_VIOLET;
	public static final Color DARK_SATURATED_VIOLET       = new Color(0xB81DA3);
	public static final Color DARK_SATURATED_MAGENTA      = DARK_SATURATED_VIOLET;
	public static final Color DARK_GRAY_VIOLET            = new Color(0x542B4F);
	public static final Color LIGHT_GRAY_VIOLET           = new Color(0xB87FB0);

	// turquoise
	public static final Color TURQUOISE_BG                = new Color(0xEEFDFF);
	public static final Color TURQUOISE_BORDER            = new Color(0x97B6BA);
	public static final Color TURQUOISE                   = new Color(0x64B1BD);
	public static final Color LIGHTEST_TURQUOISE          = new Color(0xCAF1F7);
	public static final Color LIGHT_TURQUOISE             = new Color(0x99D7E1);
	public static final Color SATURATED_TURQUOISE         = new Color(0x0CD3F2);
	public static final Color DARK_TURQUOISE              = new Color(0x04798A);
	public static final Color DARKEST_TURQUOISE           = new Color(0x004651);

	/**
	 * CYAN shares SATURATED_TURQUOISE, so changing the turquoise value moves CYAN with it.
	 */
	public static final Color CYAN                        = SATURATED_TURQUOISE;
	public static final Color DARK_GRAY_TURQUOISE         = new Color(0x294C52);
	public static final Color LIGHT_GRAY_TURQUOISE        = new Color(0x91B7BD);

	// green
	public static final Color GREEN_BG                    = new Color(0xFDFFEB);
	public static final Color GREEN_BORDER                = new Color(0xB6BA97);
	public static final Color GREEN                       = new Color(0xB8CA3A);
	public static final Color LIGHTEST_GREEN              = new Color(0xF2F9C1);
	public static final Color LIGHT_GREEN                 = new Color(0xD9E583);
	public static final Color SATURATED_GREEN             = new Color(0xD1F20C);
	public static final Color DARK_GREEN                  = new Color(0x85961C);
	public static final Color DARKEST_GREEN               = new Color(0x5D6B06);
	public static final Color DARK_GRAY_GREEN             = new Color(0x646B39);
	public static final Color LIGHT_GRAY_GREEN            = new Color(0xC1CA83);

	/**
	 * Status reds step darker from STATUS_RED to DARKEST_STATUS_RED. ERROR_RED and
	 * EDGE_FAILED_COLOR alias STATUS_RED, and the bottleneck colors trace back to
	 * DARKEST_STATUS_RED.
	 */
	public static final Color STATUS_RED                  = new Color(0xFF2A00);
	public static final Color DARK_STATUS_RED             = new Color(0xCC2200);
	public static final Color DARKEST_STATUS_RED          = new Color(0x981900);

	/**
	 * STATUS_YELLOW reuses SATURATED_GOLD instead of defining a value of its own.
	 */
	public static final Color STATUS_YELLOW               = SATURATED_GOLD;
	public static final Color DARK_STATUS_YELLOW          = new Color(0xE6AD00);
	public static final Color STATUS_GREEN                = new Color(0xC6E500);
	public static final Color DARK_STATUS_GREEN           = new Color(0xB1CC00);
	public static final Color ERROR_RED                   = STATUS_RED;

	//Gray
	public static final Color LIGHT_GRAY_FC               = new Color(0xfcfcfc);
	public static final Color GRAY_BG                     = LIGHT_GRAY_FC;
	public static final Color LIGHT_GRAY_F8               = new Color(0xF8F8F8);
	public static final Color LIGHT_GRAY_F4               = new Color(0xF4F4F4);
	public static final Color LIGHT_GRAY_F0               = new Color(0xF0F0F0);
	public static final Color LIGHT_GRAY_EC               = new Color(0xECECEC);
	public static final Color LIGHT_GRAY_E8               = new Color(0xE8E8E8);
	public static final Color LIGHT_GRAY_E0               = new Color(0xE0E0E0);
	public static final Color LIGHT_GRAY_D8               = new Color(0xD8D8D8);
	public static final Color LIGHT_GRAY_D0               = new Color(0xD0D0D0);
	public static final Color LIGHT_GRAY_C8               = new Color(0xC8C8C8);
	public static final Color LIGHT_GRAY_C0               = new Color(0xC0C0C0);
	public static final Color LIGHT_GRAY_B0               = new Color(0xb0b0b0);
	public static final Color LIGHT_GRAY_B8               = new Color(0xB8B8B8);
	public static final Color LIGHT_GRAY_A0               = new Color(0xA0A0A0);
	public static final Color LIGHT_GRAY_A8               = new Color(0xA8A8A8);
	public static final Color LIGHT_GRAY_98               = new Color(0x989898);
	public static final Color LIGHT_GRAY_90               = new Color(0x909090);
	public static final Color GRAY                        = new Color(0x808080);
	/**
	 * Like LINK_BLUE_HEX, these hex strings must stay below the colors they format, or they would
	 * read a null field during class initialization.
	 */
	public static final String GRAY_HEX                   = "#"+getColorHexString(GRAY);
	public static final Color DARK_GRAY_70                = new Color(0x707070);
	public static final Color DARK_GRAY_60                = new Color(0x606060);
	public static final String DARK_GRAY_60_HEX           = "#"+getColorHexString(DARK_GRAY_60);
	public static final Color DARK_GRAY_50                = new Color(0x505050);
	public static final Color DARK_GRAY_40                = new Color(0x404040);
	public static final Color DARK_GRAY_30                = new Color(0x303030);
	public static final Color DARK_GRAY_20                = new Color(0x202020);
	/**
	 * The four-int constructor takes alpha 0..255 as its last argument: alpha 0 here is fully
	 * see-through white, while SEMITRANSPARENT's 200 is about 78% opaque (200/255).
	 */
	public static final Color TRANSPARENT                 = new Color(255, 255, 255, 0);
	public static final Color SEMITRANSPARENT             = new Color(255, 255, 255, 200);
	/**
	 * Black at alpha 20, roughly 8% opaque (20/255), so it only slightly darkens whatever is
	 * painted beneath it.
	 */
	public static final Color WATERMARK_COLOR             = new Color(0,0,0,20);
	/**
	 * Same RGB as LIGHT_GRAY_E0 (224 is 0xE0) but with alpha 150, about 59% opaque.
	 */
	public static final Color OVERVIEW_BACKGROUND         = new Color(224,224,224,150);


	// general colors
	public static final Color NEW_FEATURE_BG_COLOR          = VIOLET_BG;
	public static final Color NEW_FEATURE_COLOR             = DARK_VIOLET;
	public static final Color NEW_FEATURE_BORDER_COLOR      = VIOLET_BORDER;

	public static final Color FILLER_COLOR_LIGHT                = LIGHT_GRAY_E0;
	public static final Color FILLER_COLOR                = LIGHT_GRAY_B0;
	public static final Color FILLER_COLOR_TEXT           = DARK_GRAY_70;

	/**
	 * TX_COLOR has its own value outside the hue families; getExplorerTypeColor returns it for
	 * both TRACE and TX.
	 */
	public static final Color TX_COLOR                    = new Color(0xD1591D);
	public static final Color TX_COLOR_DARK               = new Color(0x7F3C1A);
	/**
	 * Live state is drawn from the blue family and historical state from the orange family, each
	 * with matching text, background and border entries.
	 */
	public static final Color LIVE_COLOR                  = DARK_BLUE;
	public static final Color LIVE_BG_COLOR               = BLUE_BG;
	public static final Color LIVE_TABLE_BG_COLOR         = GRAY_BG;
	public static final Color LIVE_BORDER_COLOR           = BLUE_BORDER;

	public static final Color HISTORICAL_COLOR            = DARK_ORANGE;
	public static final Color HISTORICAL_COLOR_DARK       = DARKEST_ORANGE;
	public static final Color HISTORICAL_BG_COLOR         = ORANGE_BG;
	public static final Color HISTORICAL_BORDER_COLOR     = ORANGE_BORDER;

	public static final Color SNAPSHOT_BORDER_COLOR       = SATURATED_ORANGE;

	public static final Color SEARCH_CATEGORY_COLOR       = DARKEST_BLUE;
	public static final Color SEARCH_RESULT_COLOR         = BLACK;
	public static final Color SEARCH_UNFOCUSED_BG         = GOLD_BG;
	public static final Color SEARCH_FOCUSED_BG           = LIGHT_CREAM;

	// colors for names based on custom naming schemes
	public static final Color COLOR_CUSTOM_NAME_BORDER         = ZenlaVioColors.DARK_BLUE;
	public static final Color COLOR_CUSTOM_NAME_BACKGROUND     = ZenlaVioColors.DARKEST_BLUE;
	public static final Color COLOR_CUSTOM_NAME_FOREGROUND     = Color.WHITE;

	public static final Color COLOR_RULEBASED_NAME_BACKGROUND  = ZenlaVioColors.LIGHT_CREAM;
	public static final Color COLOR_RULEBASED_NAME_FOREGROUND  = Color.BLACK;


	// colors for components
	public static final Color COLOR_VMHOST_BACKGROUND          = ZenlaVioColors.BLUE_BG;
	public static final Color COLOR_VMHOST_BORDER              = ZenlaVioColors.BLUE_BORDER;
	/**
	 * Unlike its neighbours this field is not final, so any code may reassign it at runtime, and
	 * readers get whatever value was assigned last; no other constant in this class copies it.
	 */
	public static Color COLOR_VM_HOSTNAME                      = ZenlaVioColors.DARKEST_BLUE;
	public static final Color COLOR_TEXTURES_VM_HOSTNAME       = ZenlaVioColors.DARKEST_VIOLET;


	public static final Color COLOR_FOCUS                      = ZenlaVioColors.LIGHT_BLUE_GRAY;
	public static final Color COLOR_SELECTED                   = ZenlaVioColors.LIGHT_BLUE;

	public static final Color COLOR_MACHINE_BACKGROUND         = ZenlaVioColors.LIGHT_GRAY_D8;
	public static final Color COLOR_MACHINE_NAME_BACKGROUND    = ZenlaVioColors.LIGHT_GRAY_C8;
	public static final Color COLOR_MACHINE_NAME               = Color.BLACK;
	public static final Color COLOR_MACHINE_BORDER             = ZenlaVioColors.LIGHT_GRAY_A8;


	public static final Color COLOR_GROUP_NAME                 = Color.BLACK;
	public static final Color COLOR_PROCESS_NAME               = Color.BLACK;
	public static final Color COLOR_PROCESS_HIGHLIGHTED        = ZenlaVioColors.COLOR_SELECTED;
	public static final Color ALT_PROCESS_CHART_BORDER_COLOR   = ZenlaVioColors.DARK_ORANGE_BORDER;
	/**
	 * Also not final and reassignable at runtime; ALT_PROCESS_CHART_BORDER_COLOR above stays fixed
	 * at DARK_ORANGE_BORDER.
	 */
	public static Color PROCESS_CHART_BORDER_COLOR             = ZenlaVioColors.WHITE;

	public static final Color COLOR_PROCESS_BOTTLENECK_FOREGROUND      = ZenlaVioColors.DARKEST_STATUS_RED;
	public static final Color COLOR_PROCESS_NONAPP_BACKGROUND          = LIGHT_GRAY_E0;
	public static final Color COLOR_PROCESS_INAPP_BACKGROUND           = ZenlaVioColors.WHITE;
	public static final Color COLOR_PROCESS_BOTTLENECK_BACKGROUND      = ZenlaVioColors.WHITE;

	/**
	 * Group colors copy the process colors' references at class initialization; because those
	 * sources are final, group and process entries always hold the same instances.
	 */
	public static final Color COLOR_PROCESS_GROUP_BOTTLENECK_FOREGROUND      = ZenlaVioColors.COLOR_PROCESS_BOTTLENECK_FOREGROUND;
	public static final Color COLOR_GROUP_NONAPP_BACKGROUND  				 = ZenlaVioColors.COLOR_PROCESS_NONAPP_BACKGROUND;
	public static final Color COLOR_GROUP_INAPP_BACKGROUND           = ZenlaVioColors.COLOR_PROCESS_INAPP_BACKGROUND;
	public static final Color COLOR_GROUP_BOTTLENECK_BACKGROUND      = ZenlaVioColors.COLOR_PROCESS_BOTTLENECK_BACKGROUND;


	public static final Color EDGE_CONNECTION_COLOR            = ZenlaVioColors.COOL_GRAY;
	public static final Color EDGE_FAILED_COLOR                = ZenlaVioColors.STATUS_RED;
	public static final Color EDGE_HIGHLIGHT_COLOR             = ZenlaVioColors.COLOR_SELECTED;
	public static final Color EDGE_OVERLAY_COLOR_STRONG        = ZenlaVioColors.DARK_VIOLET;
	public static final Color EDGE_OVERLAY_COLOR_WEAK          = ZenlaVioColors.LIGHT_GRAY_A8;

	/**
	 * Anchors reuse the machine background (LIGHT_GRAY_D8) but take their border from the mid
	 * GRAY.
	 */
	public static final Color COLOR_ANCHOR_BACKGROUND          = ZenlaVioColors.COLOR_MACHINE_BACKGROUND;
	public static final Color COLOR_ANCHOR_BORDER              = ZenlaVioColors.GRAY;

	public static final Color COLOR_EX                         = ZenlaVioColors.LIGHT_RED_ORANGE;
	public static final Color COLOR_PLUS                       = ZenlaVioColors.LIGHT_BLUE;

	public static final Color OVERVIEW_SELBOX_BORDER           = ZenlaVioColors.LIGHT_BLUE;

	// graph colors
	public static final Color CHART_BG_COLOR                   = WHITE;
	public static final Color CHART_BG_GRAY                    = LIGHT_GRAY_F0;
	public static final Color CHART_BORDER_COLOR               = LIGHT_BLUE;

	public static final Color LOAD_CURVE_SPLINE_COLOR          = GOLD;
	/**
	 * Front-end and back-end series each pair a darker current color with a lighter maximum color
	 * (DARKEST_GREEN/GREEN, BLUE/LIGHT_BLUE, ORANGE/LIGHT_ORANGE).
	 */
	public static final Color COLOR_FRONT_END                  = DARKEST_GREEN;
	public static final Color COLOR_MAX_FRONT_END              = GREEN;
	public static final Color COLOR_BACK_END                   = BLUE;
	public static final Color COLOR_MAX_BACK_END               = LIGHT_BLUE;
	public static final Color COLOR_REQUEST_FRONT_END          = ORANGE;
	public static final Color COLOR_MAX_REQUEST                = LIGHT_ORANGE;

	public static final Color COLOR_CPU                        = DARK_GRAY_BLUE;
	public static final Color COLOR_MEM                        = LIGHT_GRAY_TURQUOISE;


	public static final Color PROPERTY_NAME_COLOR              = DARK_GRAY_60;
	public static final Color PROPERTY_NAME_BG_COLOR           = LIGHT_GRAY_F0;
	public static final Color VALUE_COLOR                      = DARK_GRAY_20;
	public static final Color VALUE_BG_COLOR                   = WHITE;
	public static final Color SEPARATOR_COLOR                  = LIGHT_GRAY_E0;

	/**
	 * BOTTLENECK_COLOR resolves through COLOR_PROCESS_BOTTLENECK_FOREGROUND to DARKEST_STATUS_RED,
	 * so it relies on both being declared above it.
	 */
	public static final Color BOTTLENECK_COLOR                 = COLOR_PROCESS_BOTTLENECK_FOREGROUND;
	public static final Color TIME_LINE_COLOR                  = DARKEST_BLUE;
	public static final Color ROW_STRIPE_COLOR                 = LIGHT_GRAY_F4;


	// AppCenter colors
	public static final Color APPCENTER_MAP_CONTROLS_COLOR                = LIGHT_GRAY_F0;
	public static final Color APPCENTER_HIGHLIGHT_COLOR                   = LIGHT_BLUE;
	public static final Color APPCENTER_GREY_BORDER_COLOR                 = LIGHT_GRAY_B0;
	public static final Color APPCENTER_SYSTEM_SUMMARY_COLOR              = WHITE;
	public static final Color APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR       = LIGHT_GRAY_E0;
	public static final Color APPCENTER_SYSTEM_SUMMARY_MAP_COLOR          = LIGHT_GRAY_F8;

	public static final Color APPCENTER_APP_FADE_COLOR                    = GRAY;
	public static final Color APPCENTER_APP_SUMMARY_COLOR                 = ZenlaVioColors.BLUE_BG_DARKEST;
	public static final Color APPCENTER_APP_SUMMARY_HEADER_COLOR          = ZenlaVioColors.BLUE_BG_DARKER;
	public static final Color APPCENTER_APP_SUMMARY_MAP_COLOR             = ZenlaVioColors.BLUE_BG_LIGHTER;

	public static final Color APPCENTER_TX_GROUP_SUMMARY_COLOR            = ZenlaVioColors.LIGHTEST_GOLD;
	public static final Color APPCENTER_TX_GROUP_SUMMARY_HEADER_COLOR     =  ZenlaVioColors.LIGHT_CREAM;
	public static final Color APPCENTER_TX_GROUP_SUMMARY_MAP_COLOR        = ZenlaVioColors.GOLD_BG;

	public static final Color APPCENTER_MACHINE_SUMMARY_COLOR             = ZenlaVioColors.LIGHT_GRAY_E8;
	public static final Color APPCENTER_MACHINE_SUMMARY_HEADER_COLOR      = ZenlaVioColors.LIGHT_GRAY_F4;
	public static final Color APPCENTER_MACHINE_SUMMARY_MAP_COLOR         = WHITE;

	public static final Color HIGHLIGHTED_APP_COLOR                       = ZenlaVioColors.BLUE_BG_LIGHTER;


	/**
	 * Action items share LINK_BLUE; disabled ones fall back to DARK_GRAY_40.
	 */
	public static final Color ACTION_ITEM_COLOR                           = LINK_BLUE;
	public static final Color DISABLED_ACTION_ITEM_COLOR                  = DARK_GRAY_40;



	/**
	 * These MKTG colors are standalone values; none of them appears in the palette arrays drawn by
	 * ColorPanel.
	 */
	public static final Color MKTG_LIGHT_BLUE                             = new Color(0x729BC8);
	public static final Color MKTG_DARK_BLUE                              = new Color(0x174A7C);
	public static final Color MKTG_PURPLE                                 = new Color(0x56004E);
	public static final Color MKTG_CYAN                                   = new Color(0x00788B);
	public static final Color MKTG_GREEN                                  = new Color(0x8B8D09);
	public static final Color MKTG_DARK_GREEN                             = new Color(0x3F4B00);
	public static final Color MKTG_LIGHT_ORANGE                           = new Color(0xFDBB30);
	public static final Color MKTG_ORANGE                                 = new Color(0xD06F1A);
	public static final Color MKTG_DARK_ORANGE                            = new Color(0x893101);
	public static final Color MKTG_BROWN                                  = new Color(0x663700);
	public static final Color MKTG_WARM_GRAY                              = new Color(0xBFB6AD);
	public static final Color MKTG_COOL_GRAY                              = new Color(0x919195);
	public static final Color MKTG_LIGHT_BLUE_GRAY                        = new Color(0xc3d1d3);
	public static final Color MKTG_DARK_BLUE_GRAY                         = new Color(0x5C6F7B);

	// expose color methods
	public static Color createColor(int rgb, int a) {
		return new Color(rgb & 0xFFFFFF | (a&0xFF) << 24, true);
	}
	/**
	 * Same packing as the int overload, taking the RGB from an existing color; that color's own
	 * alpha is discarded and replaced by a. A null color throws from getRGB.
	 */
	public static Color createColor(Color color, int a) {
		int rgb = color.getRGB();
		return new Color(rgb & 0xFFFFFF | (a&0xFF) << 24, true);
	}

    /**
     * getRGB includes alpha in the top byte, so the mask drops it. toHexString writes no leading
     * zeros and uses lowercase, so five zeros are prepended and the last six characters kept. For
     * example, 0x043B72 becomes "43b72", then "0000043b72", then "043b72"; black becomes "000000".
     * The result has no "#" prefix.
     */
    public static String getColorHexString(final Color color) {
        final String zeros = "00000" + Integer.toHexString(color.getRGB() & 0xFFFFFF);
        return zeros.substring(zeros.length() - 6);
    }

	// color pickers for identifiers
	public static Color getExplorerTypeColor(ExplorerType type) {
		switch(type) {
			case APP:
				return BLUE;
			case MACHINE:
				return DARK_GRAY_40;
			case TRACE:
			case TX:
				return TX_COLOR;
		}
		return GRAY;
	}


	/** 
	 * A color panel to show the above colors
	 */
	protected static class ColorPanel extends JPanel {
		/**
		 * Each column and row advances by SIZE + SPACING = 150 pixels. TOP leaves room above the
		 * first row for its label, which is drawn 4 pixels above each square.
		 */
		protected static final int TOP = 20;
		protected static final int LEFT = 10;
		protected static final int SIZE = 100;
		protected static final int SPACING = 50;

		@Override
		protected void paintComponent(Graphics graphics) {
			graphics.setColor(WHITE);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			// The second argument is the column index; its order here, not the order of the array
			// declarations, sets the left-to-right layout, with borders and backgrounds swapped
			// relative to their declarations.
			drawPalette(graphics, 0, COLOR_PALETTE_DARKEST);
			drawPalette(graphics, 1, COLOR_PALETTE_DARK);
			drawPalette(graphics, 2, COLOR_PALETTE);
			drawPalette(graphics, 3, SATURATED_COLOR_PALETTE);
			drawPalette(graphics, 4, COLOR_PALETTE_LIGHT);
			drawPalette(graphics, 5, COLOR_PALETTE_LIGHTEST);
			drawPalette(graphics, 6, COLOR_PALETTE_BG);
			drawPalette(graphics, 7, COLOR_PALETTE_BORDER);
			drawPalette(graphics, 8, LIGHT_GRAY_PALETTE);
			drawPalette(graphics, 9, DARK_GRAY_PALETTE);
		}

		/**
		 * Column i is the palette and row j is the hue. Because every array lists blue,
		 * red-orange, orange, gold, violet, turquoise, green in that order, each row shows one
		 * family across all shades.
		 */
		protected void drawPalette(Graphics graphics, int i, Color[] palette) {
			// If this font is not installed, AWT substitutes a default font, so labels still draw,
			// just in another face.
			graphics.setFont(new Font("Segoe UI Light", Font.PLAIN, 18));
			for (int j=0; j<palette.length; j++) {
				graphics.setColor(palette[j]);
				// For example, i = 2 and j = 3 give x = 10 + 2*150 = 310 and y = 20 + 3*150 = 470.
				int x = LEFT + (i) * (SIZE + SPACING);
				int y = TOP + (j) * (SIZE + SPACING);
				graphics.fillRect(x, y, SIZE, SIZE);

				graphics.setColor(BLACK);
				// The label goes just above its square at y - 4; for the first row that is y = 16,
				// inside the TOP margin.
				graphics.drawString("#"+getColorHexString(palette[j]), x+5, y - 4);
			}
		}
	}

	/**
	 * Declared after ColorPanel but still set during class initialization, before any panel can
	 * paint; every entry refers to a constant declared above, so none is null.
	 */
	private static final Color[] COLOR_PALETTE_DARKEST = new Color[] {
		DARKEST_BLUE,
		DARKEST_RED_ORANGE,
		DARKEST_ORANGE,
		DARKEST_GOLD,
		DARKEST_VIOLET,
		DARKEST_TURQUOISE,
		DARKEST_GREEN,
	};

	private static final Color[] COLOR_PALETTE_DARK = new Color[] {
		DARK_BLUE,
		DARK_RED_ORANGE,
		DARK_ORANGE,
		DARK_GOLD,
		DARK_VIOLET,
		DARK_TURQUOISE,
		DARK_GREEN,
	};

	private static final Color[] COLOR_PALETTE = new Color[] {
		BLUE,
		RED_ORANGE,
		ORANGE,
		GOLD,
		VIOLET,
		TURQUOISE,
		GREEN,
	};

	/**
	 * Fully saturated shade of each family; two of its entries also serve as STATUS_YELLOW and
	 * CYAN.
	 */
	private static final Color[] SATURATED_COLOR_PALETTE = new Color[] {
		SATURATED_BLUE,
		SATURATED_RED_ORANGE,
		SATURATED_ORANGE,
		SATURATED_GOLD,
		SATURATED_VIOLET,
		SATURATED_TURQUOISE,
		SATURATED_GREEN,
	};

	private static final Color[] COLOR_PALETTE_LIGHT = new Color[] {
		LIGHT_BLUE,
		LIGHT_RED_ORANGE,
		LIGHT_ORANGE,
		LIGHT_GOLD,
		LIGHT_VIOLET,
		LIGHT_TURQUOISE,
		LIGHT_GREEN,
	};

	private static final Color[] COLOR_PALETTE_LIGHTEST = new Color[] {
		LIGHTEST_BLUE,
		LIGHTEST_RED_ORANGE,
		LIGHTEST_ORANGE,
		LIGHTEST_GOLD,
		LIGHTEST_VIOLET,
		LIGHTEST_TURQUOISE,
		LIGHTEST_GREEN,
	};

	/**
	 * Border and background arrays keep the same hue order as the others so rows stay aligned
	 * across columns.
	 */
	private static final Color[] COLOR_PALETTE_BORDER = new Color[] {
        BLUE_BORDER,
        RED_ORANGE_BORDER,
        ORANGE_BORDER,
        GOLD_BORDER,
        VIOLET_BORDER,
        TURQUOISE_BORDER,
        GREEN_BORDER
    };

	private static final Color[] COLOR_PALETTE_BG = new Color[] {
        BLUE_BG,
        RED_ORANGE_BG,
        ORANGE_BG,
        GOLD_BG,
        VIOLET_BG,
        TURQUOISE_BG,
        GREEN_BG,
    };

	/**
	 * Desaturated dark and light tones of each family; these are also the shades the CPU and
	 * memory colors point into.
	 */
	private static final Color[] DARK_GRAY_PALETTE = new Color[] {
		DARK_GRAY_BLUE,
		DARK_GRAY_RED_ORANGE,
		DARK_GRAY_ORANGE,
		DARK_GRAY_GOLD,
		DARK_GRAY_VIOLET,
		DARK_GRAY_TURQUOISE,
		DARK_GRAY_GREEN,
	};

	private static final Color[] LIGHT_GRAY_PALETTE = new Color[] {
		LIGHT_GRAY_BLUE,
		LIGHT_GRAY_RED_ORANGE,
		LIGHT_GRAY_ORANGE,
		LIGHT_GRAY_GOLD,
		LIGHT_GRAY_VIOLET,
		LIGHT_GRAY_TURQUOISE,
		LIGHT_GRAY_GREEN,
	};



	/**
	 * Opens the swatch panel in a plain window for inspecting the palette; nothing else in this
	 * class calls it.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setContentPane(new ColorPanel());
		// Ten columns end at x = 10 + 9*150 + 100 = 1460 and seven rows end at y = 20 + 6*150 +
		// 100 = 1020, so every swatch fits inside 1500 by 1100.
		frame.setSize(new Dimension(1500, 1100));
		frame.setVisible(true);
	}
}
