package com.jalrilin.photon.ui.text;

import org.lwjgl.util.vector.Vector3f;

/**
 * Describes a style of text.
 */
public class TextStyle
{
	/**
	 * Plain text style.
	 */
	public static final int		STYLE_PLAIN				= 0;
	/**
	 * Bold text style.
	 */
	public static final int		STYLE_BOLD				= 1;
	/**
	 * Italic text style.
	 */
	public static final int		STYLE_ITALIC			= 2;
	/**
	 * Bold and italic text style.
	 */
	public static final int		STYLE_BOLD_AND_ITALIC	= 3;
	/**
	 * Text colour.
	 */
	private Vector3f			color;
	/**
	 * Outline colour.
	 */
	private Vector3f			outlineColor;
	/**
	 * Outline pixels per line pixel.
	 */
	private double				outlinePerLinePixel;
	/**
	 * Total fixed outline pixels.
	 */
	private int					fixedOutlinePixels;
	/**
	 * Text size per line pixel.
	 */
	private double				sizePerLinePixel;
	/**
	 * The font family.
	 */
	private String				family;
	/**
	 * The style of the text.
	 */
	private int					style;
	/**
	 * The spacing offset for this style.
	 */
	private int					spacingOffset;

	/**
	 * Sets up this text style.
	 * 
	 * @param color           The color of the text.
	 * @param sizePerLinePixel The size of the text per line pixel.
	 * @param family          The font family.
	 * @param style           The bold and/or italic flags.
	 */
	public TextStyle( Vector3f color , double sizePerLinePixel , String family , int style )
	{
		// This gives no outline: a null outline colour, zero outline per line pixel, and zero
		// fixed outline pixels.
		this( color , null , 0 , sizePerLinePixel , family , style );
	}

	/**
	 * Sets up this text style.
	 * 
	 * @param color              The color of the text.
	 * @param outlineColor       The color of the text outline.
	 * @param outlinePerLinePixel The edge pixels to add per line pixel.
	 * @param sizePerLinePixel    The size of the text per line pixel.
	 * @param family             The font family.
	 * @param style              The bold and/or italic flags.
	 */
	public TextStyle( Vector3f color , Vector3f outlineColor , double outlinePerLinePixel , double sizePerLinePixel , String family , int style )
	{
		// The fixed outline defaults to zero pixels.
		this( color , outlineColor , outlinePerLinePixel , 0 , sizePerLinePixel , family , style );
	}

	/**
	 * Sets up this text style.
	 * 
	 * @param color              The color of the text.
	 * @param outlineColor       The color of the text outline.
	 * @param outlinePerLinePixel The edge pixels to add per line pixel.
	 * @param fixedOutlinePixels  The fixed number of edge pixels to add to the text.
	 * @param sizePerLinePixel    The size of the text per line pixel.
	 * @param family             The font family.
	 * @param style              The bold and/or italic flags.
	 */
	public TextStyle( Vector3f color , Vector3f outlineColor , double outlinePerLinePixel , int fixedOutlinePixels , double sizePerLinePixel , String family , int style )
	{
		this.color = color;
		this.outlineColor = outlineColor;
		this.outlinePerLinePixel = outlinePerLinePixel;
		this.fixedOutlinePixels = fixedOutlinePixels;
		this.sizePerLinePixel = sizePerLinePixel;
		this.family = family;
		// The style constants line up as bit flags: STYLE_BOLD (1) | STYLE_ITALIC (2) =
		// STYLE_BOLD_AND_ITALIC (3).
		this.style = style;
		// The spacing offset always starts at 0 and changes only through setSpacingOffset.
		spacingOffset = 0;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param style The style to copy.
	 */
	public TextStyle( TextStyle style )
	{
		// This goes through the seven-argument constructor and then copies the spacing offset. The
		// colour vectors are the same instances as the source's, so mutating one style's colour
		// changes the other's.
		this( style.getColor() , style.getOutlineColor() , style.getOutlinePerLinePixel() , style.getFixedOutlinePixels() , style.getSizePerLinePixel() , style.getFamily() , style.getStyle() );
		setSpacingOffset( style.getSpacingOffset() );
	}

	/**
	 * Gets the colour of the text.
	 * 
	 * @return The colour of the text.
	 */
	public Vector3f getColor()
	{
		// The stored vector itself is returned. Changing its components changes this style.
		return color;
	}

	/**
	 * Sets the colour of the text.
	 * 
	 * @param color The colour of the text.
	 */
	public void setColor( Vector3f color )
	{
		this.color = color;
	}

	/**
	 * Gets the outline colour of the text.
	 * 
	 * @return The outline colour of the text.
	 */
	public Vector3f getOutlineColor()
	{
		// The outline colour is null for styles built without an outline.
		return outlineColor;
	}

	/**
	 * Sets the outline colour of the text.
	 * 
	 * @param outlineColor The outline colour of the text.
	 */
	public void setOutlineColor( Vector3f outlineColor )
	{
		this.outlineColor = outlineColor;
	}

	/**
	 * Gets the outline pixels per line pixel.
	 * 
	 * @return The outline pixels per line pixel.
	 */
	public double getOutlinePerLinePixel()
	{
		return outlinePerLinePixel;
	}

	/**
	 * Sets the outline pixels per line pixel.
	 * 
	 * @param outlinePerLinePixel The outline pixels per line pixel.
	 */
	public void setOutlinePerLinePixel( double outlinePerLinePixel )
	{
		this.outlinePerLinePixel = outlinePerLinePixel;
	}

	/**
	 * Gets the text size per line pixel.
	 * 
	 * @return The text size per line pixel.
	 */
	public double getSizePerLinePixel()
	{
		return sizePerLinePixel;
	}

	/**
	 * Sets the text size per line pixel.
	 * 
	 * @param sizePerLinePixel The text size per line pixel.
	 */
	public void setSizePerLinePixel( double sizePerLinePixel )
	{
		// No range check is made. The value is stored as given.
		this.sizePerLinePixel = sizePerLinePixel;
	}

	/**
	 * Gets the fixed text outline pixels.
	 * 
	 * @return The fixed text outline pixels.
	 */
	public int getFixedOutlinePixels()
	{
		return fixedOutlinePixels;
	}

	/**
	 * Sets the fixed text outline pixels.
	 * 
	 * @param fixedOutlinePixels The fixed text outline pixels.
	 */
	public void setFixedOutlinePixels( int fixedOutlinePixels )
	{
		this.fixedOutlinePixels = fixedOutlinePixels;
	}

	/**
	 * Gets the font family.
	 * 
	 * @return The font family.
	 */
	public String getFamily()
	{
		return family;
	}

	/**
	 * Sets the font family.
	 * 
	 * @param family The font family.
	 */
	public void setFamily( String family )
	{
		this.family = family;
	}

	/**
	 * Gets the text style flags.
	 * 
	 * @return The text style flags.
	 */
	public int getStyle()
	{
		return style;
	}

	/**
	 * Sets the text style flags.
	 * 
	 * @param style The text style flags.
	 */
	public void setStyle( int style )
	{
		this.style = style;
	}

	/**
	 * Gets the spacing offset.
	 * 
	 * @return The spacing offset.
	 */
	public int getSpacingOffset()
	{
		return spacingOffset;
	}

	/**
	 * Sets the spacing offset.
	 * 
	 * @param spacingOffset The spacing offset to set.
	 */
	public void setSpacingOffset( int spacingOffset )
	{
		this.spacingOffset = spacingOffset;
	}
}
