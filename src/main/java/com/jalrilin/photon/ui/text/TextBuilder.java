package com.jalrilin.photon.ui.text;

import java.util.ArrayList;

/**
 * Builder class for multiline text elements.
 */
public class TextBuilder
{
	/**
	 * The current line under construction.
	 */
	private ArrayList<Text>				currentLine;
	/**
	 * The completed lines.
	 */
	private ArrayList<ArrayList<Text>>	lines;

	/**
	 * Sets up this text builder and starts the first line.
	 */
	private TextBuilder()
	{
		currentLine = new ArrayList<Text>();
		lines = new ArrayList<ArrayList<Text>>();
		// The first line is registered before anything is added. A fresh builder builds to one
		// empty line, and onSameLine before any onNewLine fills that line.
		lines.add( currentLine );
	}

	/**
	 * Appends text onto the same line.
	 * 
	 * @param text Additional text.
	 * @return The current text builder.
	 */
	public TextBuilder onSameLine( Text text )
	{
		currentLine.add( text );
		return this;
	}

	/**
	 * Appends text onto a new line.
	 * 
	 * @param text The first piece of text of the new line.
	 * @return The current text builder.
	 */
	public TextBuilder onNewLine( Text text )
	{
		currentLine = new ArrayList<Text>();
		lines.add( currentLine );
		currentLine.add( text );
		return this;
	}

	/**
	 * Finalises this text builder into a list of lines of text.
	 * 
	 * @return The finalised lines of text.
	 */
	public ArrayList<ArrayList<Text>> build()
	{
		// This returns the builder's own list rather than a copy, so later calls still change the
		// returned lines.
		return lines;
	}

	/**
	 * Creates a new text builder.
	 * 
	 * @return The new text builder.
	 */
	public final static TextBuilder create()
	{
		return new TextBuilder();
	}
}
