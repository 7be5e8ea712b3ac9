/*
 * Fixed font constants shared by the UI. They are built from two logical fonts at 12 points and
 * derived to other sizes and a bold style. A diagnostic method lists the installed fonts.
 */
package com.ixdaria.afc.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Locale;

/** Set expected ui font family name and size
 *
 */
public final class IxdariaFonts
{

	/* new fonts family */
	public static final Font OPEN_SANS_FONT = new Font("Dialog", Font.PLAIN, 12); // default font
	public static final Font OPEN_SANS_LIGHT_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * deriveFont with an int argument changes only the style, so this is SansSerif bold at 12
	 * points; the float calls below change only the size.
	 */
	public static final Font OPEN_SANS_SEMIBOLD_FONT = OPEN_SANS_LIGHT_FONT.deriveFont(Font.BOLD);

	/* font size used by UI */
	public static final Font FONT_10 = OPEN_SANS_FONT.deriveFont(10.0F);
	/**
	 * Same instance as OPEN_SANS_FONT, not a copy.
	 */
	public static final Font FONT_12 = OPEN_SANS_FONT;
	public static final Font FONT_14 = OPEN_SANS_FONT.deriveFont(14.0F);
	public static final Font FONT_14_BOLD = OPEN_SANS_SEMIBOLD_FONT.deriveFont(14.0F);
	public static final Font FONT_18 = OPEN_SANS_FONT.deriveFont(18.0F);
	public static final Font FONT_18_BOLD = OPEN_SANS_SEMIBOLD_FONT.deriveFont(18.0F);
	public static final Font FONT_24 = OPEN_SANS_LIGHT_FONT.deriveFont(24.0F);
	public static final Font FONT_48 = OPEN_SANS_LIGHT_FONT.deriveFont(48.0F);

	/**
	 * Prints the names of all available fonts and font families to System.out.
	 */
	public static void printAvailableFonts( )
	{
		// Lists every font face first and then the family names, all named in English; prints
		// nothing if no graphics environment is returned.
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment( );

		if( env == null )
		{
			return;
		}

		java.awt.Font fontArr[] = env.getAllFonts( );

		System.out.println( "Available Font Names" );

		System.out.println( "====================" );


		for( java.awt.Font font: fontArr )
		{
			String fontName = font.getFontName( Locale.ENGLISH );
			System.out.println( fontName );
		}
		System.out.println( );

		String nameArr[] = env.getAvailableFontFamilyNames( Locale.ENGLISH );
		System.out.println( "Available Font Family Names" );

		System.out.println( "===========================" );

		for( String name: nameArr )
		{
			System.out.println( name );
		}
	}
}
