package com.jalrilin.photon.ui.text;

import com.jalrilin.photon.texture.Texture;

import java.util.ArrayList;

/**
 * Interface for text providers.
 */
public interface TextProvider
{
	/**
	 * Notifies the text provider that focus has been gained.
	 */
	public void onFocusGained();

	/**
	 * Notifies the text provider that focus has been lost.
	 */
	public void onFocusLost();

	/**
	 * Gets a rendered and loaded texture for the given text.
	 * 
	 * @param  uniqueId     The unique ID of this text row.
	 * @param  lines        The text to render, as a list of lines.
	 * @param  width        The width of the text to draw.
	 * @param  height       The height of the text to draw.
	 * @param  forceRedraw  Whether the text should be redrawn even if it already exists.
	 * @param  ignoreHeight Whether to ignore the height.
	 * @param  centred      Whether this text should be centred.
	 * @return The texture.
	 * @throws Exception
	 */
	public Texture getText( String uniqueId , ArrayList<ArrayList<Text>> lines , int width , int height , boolean forceRedraw , boolean ignoreHeight , boolean centred ) throws Exception;

	/**
	 * Determines the required width for this text.
	 * 
	 * @param lines      The text to measure.
	 * @param fontHeight The height of the text.
	 * @return The width.
	 */
	public float determineTextWidth( ArrayList<ArrayList<Text>> lines , int fontHeight );
}
