package com.jalrilin.photon.ui.text;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureManager;

import java.util.ArrayList;

/**
 * Graphics element that is drawn from formatted text.
 */
public class TextElement extends Element
{
	/**
	 * The unique ID of this text element in its texture provider.
	 */
	private String					uniqueId;
	/**
	 * The text to draw.
	 */
	private ArrayList<ArrayList<Text>>	lines;
	/**
	 * The text provider supplied to this element.
	 */
	private TextProvider			textProvider;
	/**
	 * The texture manager.
	 */
	private TextureManager<?>			textureManager;
	/**
	 * The drawn text texture.
	 */
	private Texture					texture;
	/**
	 * Whether this text should be centered.
	 */
	private boolean					centred;
	/**
	 * Whether this element is currently in view.
	 */
	private boolean					inView;
	/**
	 * Whether this text element should be redrawn when it is resized.
	 */
	private boolean					redrawOnResize;
	/**
	 * Whether this element has not been resized yet.
	 */
	private boolean					firstResize;
	/**
	 * Last known width of this element.
	 */
	private float					lastWidth;
	/**
	 * Last known height of this element.
	 */
	private float					lastHeight;

	/**
	 * Constructs an empty text element, that can be resized by other dimensions.
	 * 
	 * @param uniqueId    The unique string ID of this text field.
	 * @param textManager The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 */
	public TextElement( String uniqueId , TextProvider textManager, TextureManager<?> textureManager )
	{
		// Width is driven by TextWidthCalculator, so it follows the measured text at the current
		// height.
		this( uniqueId , textManager, textureManager, new Dimension( 0f ) , new Dimension( 0f ) , new Dimension( 0f , new TextWidthCalculator( textManager ) ) , new Dimension( 0f ) );
	}

	/**
	 * Creates a new text element.
	 * 
	 * @param uniqueId      The unique string ID of this text field.
	 * @param textProvider   The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 * @param x             The origin X coordinate of this element.
	 * @param y             The origin Y coordinate of this element.
	 * @param width         The width of the text element in pixels.
	 * @param height        The height of the text element in pixels.
	 */
	public TextElement( String uniqueId , TextProvider textProvider, TextureManager<?> textureManager , Dimension x , Dimension y , Dimension width , Dimension height )
	{
		super( x , y , width , height );

		this.uniqueId = uniqueId;
		this.textProvider = textProvider;
		this.textureManager = textureManager;
		// Lines stay null until setText is called. Adding the element to a view before then makes
		// updateTexture throw.
		lines = null;
		redrawOnResize = true;
		firstResize = true;
		inView = false;
	}

	/**
	 * Creates a new text element, also setting the text to display at the same time.
	 * 
	 * @param uniqueId      The unique string ID of this text field.
	 * @param textProvider   The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 * @param text          The text to display.
	 */
	public TextElement( String uniqueId , TextProvider textProvider, TextureManager<?> textureManager , Text ... text ) throws Exception
	{
		this( uniqueId , textProvider, textureManager , new Dimension( 0f ) , new Dimension( 0f ) , new Dimension( 0f , new TextWidthCalculator( textProvider ) ) , new Dimension( 0f ) , text );
	}

	/**
	 * Creates a new text element, also setting the text to display at the same time.
	 * 
	 * @param uniqueId      The unique string ID of this text field.
	 * @param textProvider   The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 * @param x             The origin X coordinate of this element.
	 * @param y             The origin Y coordinate of this element.
	 * @param width         The width of the text element in pixels.
	 * @param height        The height of the text element in pixels.
	 * @param text          The text to display.
	 */
	public TextElement( String uniqueId , TextProvider textProvider, TextureManager<?> textureManager , Dimension x , Dimension y , Dimension width , Dimension height , Text ... text ) throws Exception
	{
		this( uniqueId , textProvider , textureManager , x , y , width , height );

		// No texture exists yet, so this only stores the text. Drawing waits for onAddedToView.
		setText( text );
	}

	/**
	 * Constructs an empty text element, that can be resized by other dimensions, and sets an initial set of lines of text.
	 * 
	 * @param uniqueId    The unique string ID of this text field.
	 * @param textProvider The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 * @param lines       The lines of text to display.
	 */
	public TextElement( String uniqueId , TextProvider textProvider, TextureManager<?> textureManager , ArrayList<ArrayList<Text>> lines ) throws Exception
	{
		this( uniqueId , textProvider, textureManager , new Dimension( 0f ) , new Dimension( 0f ) , new Dimension( 0f , new TextWidthCalculator( textProvider ) ) , new Dimension( 0f ) , lines );
	}

	/**
	 * Creates a new text element.
	 * 
	 * @param uniqueId    The unique string ID of this text field.
	 * @param textProvider The text provider associated with this element.
	 * @param textureManager The texture manager associated with this element.
	 * @param x           The origin X coordinate of this element.
	 * @param y           The origin Y coordinate of this element.
	 * @param width       The width of the text element in pixels.
	 * @param height      The height of the text element in pixels.
	 * @param lines       The lines of text to display.
	 */
	public TextElement( String uniqueId , TextProvider textProvider, TextureManager<?> textureManager , Dimension x , Dimension y , Dimension width , Dimension height , ArrayList<ArrayList<Text>> lines ) throws Exception
	{
		this( uniqueId , textProvider , textureManager , x , y , width , height );

		setText( lines );
	}

	/**
	 * Checks whether this text should be centered.
	 * 
	 * @return Whether this text should be centered.
	 */
	public boolean isCentered()
	{
		return centred;
	}

	/**
	 * Sets whether this text should be centered.
	 * 
	 * @param centered Whether this text should be centered.
	 */
	public void setCentered( boolean centered )
	{
		centred = centered;
	}

	/**
	 * Toggles whether whether this text element should be redrawn when it is resized.
	 * 
	 * @param redrawOnResize Whether whether this text element should be redrawn when it is resized.
	 */
	public void setRedrawOnResize( boolean redrawOnResize )
	{
		this.redrawOnResize = redrawOnResize;
	}

	/**
	 * Gets the unique ID of this text element.
	 * 
	 * @return The unique ID of this text element.
	 */
	public String getUniqueId()
	{
		return uniqueId;
	}

	/**
	 * Sets the text for this text element.
	 * 
	 * @param text The text to set.
	 */
	public void setText( Text ... text ) throws Exception
	{
		setText( 0 , text );
	}

	/**
	 * Sets the text for this text element.
	 * 
	 * @param minimumLines The minimum number of lines to include in this text element, padded with blank lines.
	 * @param text         The text to set.
	 */
	public void setText( int minimumLines , Text ... text ) throws Exception
	{
		ArrayList<Text> lineList = new ArrayList<Text>();
		for( Text element : text )
		{
			lineList.add( element );
		}

		ArrayList<ArrayList<Text>> lines = new ArrayList<ArrayList<Text>>();
		lines.add( lineList );
		// All pieces go on one line, then blank lines pad up to minimumLines. For example, 3 gives
		// one filled line and two empty ones, and 0 or 1 gives just the filled line.
		while( lines.size() < minimumLines )
		{
			lines.add( new ArrayList<Text>() );
		}

		setText( lines );
	}

	/**
	 * Sets the text for this text element.
	 * 
	 * @param lines The lines of text to set.
	 */
	public void setText( ArrayList<ArrayList<Text>> lines ) throws Exception
	{
		// The list is kept by reference. Later edits to it appear only on the next redraw.
		this.lines = lines;

		// This redraws at once only while a texture exists; otherwise drawing waits until the
		// element is added to a view.
		if( texture != null )
		{
			updateTexture();
		}
	}

	/**
	 * Gets the lines of text this element represents.
	 * 
	 * @return The text lines.
	 **/
	public ArrayList<ArrayList<Text>> getText()
	{
		return lines;
	}

	@Override
	public void recalculateSize() throws Exception
	{
		super.recalculateSize();

		// Skip out of view. Also skip when a texture exists and either resize redraws are off
		// after the first resize, or the size exactly equals the last drawn size. With
		// redrawOnResize false, the first resize still redraws once.
		if( !inView || ( texture != null && ( ( redrawOnResize == false && firstResize == false ) || ( lastWidth == getWidth().getValue() && lastHeight == getHeight().getValue() ) ) ) )
		{
			return;
		}

		// Redraw the text if this component has been resized, remembering it has been resized

		firstResize = false;
		onResized();
		// The size is recorded only after onResized returns, so an exception leaves the previous
		// size in place.
		lastWidth = getWidth().getValue();
		lastHeight = getHeight().getValue();
	}

	/**
	 * Disposes this element, unloading its texture.
	 */
	public void dispose() throws Exception
	{
		// Clearing inView first stops recalculateSize from redrawing a disposed element.
		inView = false;

		// Unload the texture managed by this provider

		if( texture != null )
		{
			textureManager.unloadTexture( texture );
			// Nulling the texture makes onAddedToView draw again when the element is re-added.
			texture = null;
		}
	}

	@Override
	protected void onAddedToView() throws Exception
	{
		inView = true;

		// Update the texture since the component is being added to the view

		if( texture == null )
		{
			// An existing texture is reused. Only a missing one triggers a draw here.
			updateTexture();
		}

		super.onAddedToView();
	}

	@Override
	public void onRemovedFromView() throws Exception
	{
		super.onRemovedFromView();

		// Dispose of this element

		dispose();
	}

	/**
	 * Function called when this text element is resized; by default this will redraw the given text.
	 */
	protected void onResized() throws Exception
	{
		updateTexture();
	}

	/**
	 * Called when a text texture requires updating.
	 */
	private void updateTexture() throws Exception
	{
		// Free the current texture if it is loaded

		if( texture != null && texture.isLoaded() )
		{
			textureManager.unloadTexture( texture );
		}

		if( lines == null )
		{
			throw new Exception( "No text specified for text element " + uniqueId );
		}

		// Get the new texture and set this elements sprite and bounds

		texture = textProvider.getText( uniqueId , lines , (int)getWidth().getValue() , (int)getHeight().getValue() , false , false , centred );
		super.setSprite( texture );
		// The inner width is the measured text width, not the element width, so it can exceed the
		// element.
		setInnerBoundWidth( textProvider.determineTextWidth( lines , (int)getHeight().getValue() ) );
		setInnerBoundHeight( (int)getHeight().getValue() );
	}
}
