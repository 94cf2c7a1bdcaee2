/*
 * Maps a row index to a colour from one of four fixed palettes: sparkline, dark, normal or light.
 * Indices outside a palette fall back to a filler colour. The class also wraps text in an HTML
 * font tag coloured from the sparkline palette, and its main method opens a window previewing the
 * normal and light palettes.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ChartColorHelper
{
	/**
	 * Matches the seven entries of each of the dark, normal and light palettes; the sparkline
	 * palette has ten.
	 */
	public static final int COLOR_PALETTE_SIZE = 7;

	/**
	 * Indices 0 to 9 select a colour here; any other index, including a negative one, gets
	 * FILLER_COLOR from getSparklineChartColor.
	 */
	private final static Color[] SPARKLINE_COLOR_PALETTE = {
		ZenlaVioColors.DARK_GRAY_BLUE,
		ZenlaVioColors.LIGHT_GRAY_TURQUOISE,
		ZenlaVioColors.DARK_RED_ORANGE,
		ZenlaVioColors.VIOLET,
		ZenlaVioColors.TURQUOISE,
		ZenlaVioColors.LIGHTEST_BLUE,
		ZenlaVioColors.DARK_GREEN,
		ZenlaVioColors.LIGHT_ORANGE,
		ZenlaVioColors.LIGHT_GREEN,
		ZenlaVioColors.BLACK
	};

	private final static Color[] COLOR_PALETTE_DARK = {
		ZenlaVioColors.RED_ORANGE,
		ZenlaVioColors.ORANGE,
		ZenlaVioColors.GOLD,
		ZenlaVioColors.GREEN,
		ZenlaVioColors.TURQUOISE,
		ZenlaVioColors.BLUE,
		ZenlaVioColors.VIOLET,
	};

	private final static Color[] COLOR_PALETTE = {
		ZenlaVioColors.LIGHT_RED_ORANGE,
		ZenlaVioColors.LIGHT_ORANGE,
		ZenlaVioColors.LIGHT_GOLD,
		ZenlaVioColors.LIGHT_GREEN,
		ZenlaVioColors.LIGHT_TURQUOISE,
		ZenlaVioColors.LIGHT_BLUE,
		ZenlaVioColors.LIGHT_VIOLET,
	};

	private final static Color[] COLOR_PALETTE_LIGHT = {
		ZenlaVioColors.LIGHTEST_RED_ORANGE,
		ZenlaVioColors.LIGHTEST_ORANGE,
		ZenlaVioColors.LIGHTEST_GOLD,
		ZenlaVioColors.LIGHTEST_GREEN,
		ZenlaVioColors.LIGHTEST_TURQUOISE,
		ZenlaVioColors.LIGHTEST_BLUE,
		ZenlaVioColors.LIGHTEST_VIOLET,
	};

	public static Color getSparklineChartColor(final int rowNum){
		return rowNum >= 0 && rowNum < SPARKLINE_COLOR_PALETTE.length
			? SPARKLINE_COLOR_PALETTE[rowNum]
			: ZenlaVioColors.FILLER_COLOR;
	}

	public static Color getDarkColor(final int rowNum){
		// Indices 0 to 6 pick a dark colour, and anything else gives FILLER_COLOR_TEXT; the bound
		// is read from COLOR_PALETTE, which has the same seven-entry length.
		return rowNum >= 0 && rowNum < COLOR_PALETTE.length
			? COLOR_PALETTE_DARK[rowNum]
			: ZenlaVioColors.FILLER_COLOR_TEXT;
	}

	public static Color getColor(final int rowNum){
		return rowNum >= 0 && rowNum < COLOR_PALETTE.length
			? COLOR_PALETTE[rowNum]
			: ZenlaVioColors.FILLER_COLOR;
	}

	public static Color getLightColor(final int rowNum){
		return rowNum >= 0 && rowNum < COLOR_PALETTE_LIGHT.length
			? COLOR_PALETTE_LIGHT[rowNum]
			: ZenlaVioColors.FILLER_COLOR_LIGHT;
	}

	public static String getHtmlColor(final int rowNum, final String text){
		// Masking drops the alpha byte, so opaque 0xFF336699 gives "336699"; toHexString does not
		// zero-pad. There is no range check, so an index outside 0 to 9 throws
		// ArrayIndexOutOfBoundsException.
		final int rgb = 0xFFFFFF & SPARKLINE_COLOR_PALETTE[rowNum].getRGB();
		return "<font color=#\"" + Integer.toHexString(rgb) + "\">" + text + "</font>";
	}

	public static void main(final String [] args){
		final JFrame frame = new JFrame();
		frame.setContentPane(new ColorPanel());
		frame.setSize(new Dimension(1000, 180));
		frame.setVisible(true);
	}

	/**
	 * Paints each palette as a row of 30-pixel squares, 50 pixels apart from x=20: the normal
	 * palette at y=20 and the light one at y=80. Index 3, for example, lands at x=170.
	 */
	protected static class ColorPanel extends JPanel
	{
		@Override
		protected void paintComponent(final Graphics g){
			// The background is cleared by hand because super.paintComponent is not called.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());

			for(int index = 0 ; index < COLOR_PALETTE.length ; index++){
				g.setColor(COLOR_PALETTE[index]);
				g.fillRect(index*50+20, 20, 30, 30);
			}

			for(int index = 0 ; index < COLOR_PALETTE_LIGHT.length ; index++){
				g.setColor(COLOR_PALETTE_LIGHT[index]);
				g.fillRect(index*50+20, 80, 30, 30);
			}
		}
	}
}
