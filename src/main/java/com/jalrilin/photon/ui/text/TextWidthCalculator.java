package com.jalrilin.photon.ui.text;

import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;

/**
 * Dimension provider for text widths.
 */
public class TextWidthCalculator implements DimensionProvider
{
	/**
	 * The text provider.
	 */
	private TextProvider	textProvider;

	/**
	 * Sets up this width calculator.
	 * 
	 * @param textProvider The text provider.
	 */
	public TextWidthCalculator( TextProvider textProvider )
	{
		this.textProvider = textProvider;
	}

	@Override
	public float provideDimension( Dimensional dimensional )
	{
		// Ensure this is a valid text element

		if( !( dimensional instanceof TextElement ) )
		{
			// Non-text dimensionals measure as zero width instead of failing.
			return 0f;
		}

		// Ask the text provider to calculate how wide this element is, based on the provided height

		return textProvider.determineTextWidth( ( (TextElement)dimensional ).getText() , (int)dimensional.getHeight().getValue() );
	}
}
