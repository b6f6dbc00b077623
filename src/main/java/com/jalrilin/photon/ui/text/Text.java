package com.jalrilin.photon.ui.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A single chunk of text, can be part of a list of consecutive lines.
 */
public class Text
{
	/**
	 * The text itself.
	 */
	private String		text;
	/**
	 * The style of this text.
	 */
	private TextStyle	style;
	/**
	 * Whether this text should be centered.
	 */
	private boolean		centered;

	/**
	 * Sets up this text and its style.
	 * 
	 * @param text  The text.
	 * @param style The style.
	 */
	public Text( String text , TextStyle style )
	{
		this( text , style , false );
	}

	/**
	 * Sets up this text and its style.
	 * 
	 * @param text     The text.
	 * @param style    The style.
	 * @param centered Whether the text should be centered.
	 */
	public Text( String text , TextStyle style , boolean centered )
	{
		this.text = text;
		this.style = style;
		this.centered = centered;
	}

	/**
	 * Gets the text.
	 * 
	 * @return The text.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text.
	 * 
	 * @param text The text to set.
	 */
	protected void setText( String text )
	{
		this.text = text;
	}

	/**
	 * Gets the style.
	 * 
	 * @return The style.
	 */
	public TextStyle getStyle()
	{
		return style;
	}

	/**
	 * Checks whether the text is centered.
	 * 
	 * @return Whether the text is centered.
	 */
	public boolean isCentered()
	{
		return centered;
	}

	/**
	 * Converts a string of plain text into a list of {@link Text} objects, one per line.
	 * 
	 * @param text     The input text.
	 * @param style    The style to apply to the parsed text.
	 * @param centered Whether the text should be centered.
	 * @return The parsed text, as a list of lines.
	 */
	public static ArrayList<ArrayList<Text>> parse( String text , TextStyle style , boolean centered )
	{
		// Split the text given into lines, and create a new Text object from each line

		ArrayList<ArrayList<Text>> lines = new ArrayList<ArrayList<Text>>();
		// String.split drops trailing empty strings, so "a\n\n" gives one line, and "" gives one
		// line holding "". A "\r" before each "\n" stays in the line. A null text throws
		// NullPointerException.
		for( String line : text.split( "\n" ) )
		{
			ArrayList<Text> textLine = new ArrayList<Text>();
			lines.add( textLine );
			// Each line becomes a list of exactly one Text, all sharing the same style object and
			// centring.
			textLine.add( new Text( line , style , centered ) );
		}
		return lines;
	}

	/**
	 * Converts a list of text lines, into a new copied ArrayList of ArrayLists.
	 * 
	 * @param lines The list of lines.
	 * @return A copied ArrayList of ArrayLists of the lines.
	 */
	public static ArrayList<ArrayList<Text>> parse( List<List<Text>> lines )
	{
		// Copy each line of the supplied text line list

		ArrayList<ArrayList<Text>> newLines = new ArrayList<ArrayList<Text>>();
		for( List<Text> textList : lines )
		{
			// Only the list structure is copied. The Text objects are shared between the input and
			// the result.
			newLines.add( new ArrayList<Text>( textList ) );
		}
		return newLines;
	}
}
