/*
 * Draws a framed panel and hosts caller content inside the frame. The outer panel holds up to
 * three children: a non-interactive border panel that holds the nine frame pieces, an inner panel
 * that receives every component and element the caller adds, and an optional title panel.
 * BorderedPanelLayout sizes and places those children. BorderPanelLayout sizes and places the
 * frame pieces inside the border panel. Both layouts write the shared borderThickness and
 * titleHeight fields, and getInnerBoundWidth and getInnerBoundHeight read borderThickness
 * afterwards. Larger y counts as up, so "top" pieces sit at y + height.
 */
package com.jalrilin.photon.ui.border;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.layout.UILayout;

import java.util.Collection;

import org.lwjgl.util.vector.Vector2f;

public class UIBorderedPanel extends UIPanel
{

	/**
	 * Floor of the thickness provider's value. It is rewritten on every layout pass and stays 0
	 * until the first pass runs.
	 */
	private float borderThickness;
	/**
	 * Floor of the title height provider's value. It stays 0 when no title height provider is
	 * given.
	 */
	private float titleHeight;

	private DimensionProvider borderThicknessProvider;
	private DimensionProvider titleHeightProvider;
	private DimensionProvider backgroundMarginProvider;

	/**
	 * When true (the default), the inner and title panels are inset by borderThickness on each
	 * side. When false, they use the full panel width and height.
	 */
	private boolean paddedByBorder;

	/**
	 * When true (the default), the edge pieces are stretched and shifted by a few pixels so that
	 * they overlap the corner pieces.
	 */
	private boolean usesGapBias;

	private UIPanel borderPanel;
	private UIPanel innerPanel;
	/**
	 * Created only when a title height provider is given, and null otherwise.
	 */
	private UIPanel titlePanel;

	private Element backgroundElement;
	private Element borderLeftElement;
	private Element borderRightElement;
	private Element borderTopElement;
	private Element borderBottomElement;
	private Element borderTopLeftElement;
	private Element borderTopRightElement;
	private Element borderBottomLeftElement;
	private Element borderBottomRightElement;

	/**
	 * Created only when a title height provider is given, and null otherwise.
	 */
	private Element titleElement;

	///////////
	// UTILS //
	///////////

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme )
	{
		// Uses the theme's border thickness, no title, no background margin and zero position and
		// size.
		this( layout, theme, null );
	}

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider )
	{
		this( layout, theme, borderThicknessProvider, null );
	}

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider, final DimensionProvider titleHeightProvider )
	{
		this( layout, theme, borderThicknessProvider, titleHeightProvider, null, new Dimension( 0 ), new Dimension( 0 ), new Dimension( 0 ), new Dimension( 0 ) );
	}

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider, final DimensionProvider titleHeightProvider, final DimensionProvider backgroundMarginProvider )
	{
		this( layout, theme, borderThicknessProvider, titleHeightProvider, backgroundMarginProvider, new Dimension( 0 ), new Dimension( 0 ), new Dimension( 0 ), new Dimension( 0 ) );
	}

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider, final Dimension x, final Dimension y, final Dimension width, final Dimension height )
	{
		this( layout, theme, borderThicknessProvider, null, null, x, y, width, height );
	}

	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider, final DimensionProvider titleHeightProvider, final Dimension x, final Dimension y, final Dimension width, final Dimension height )
	{
		this( layout, theme, borderThicknessProvider, titleHeightProvider, null, x, y, width, height );
	}

	/**
	 * The title panel and titleElement are created if and only if titleHeightProvider is non-null.
	 * Later code tests that provider rather than the objects themselves.
	 */
	public UIBorderedPanel( final UILayout layout, final UIBorderedPanelTheme theme, final DimensionProvider borderThicknessProvider, final DimensionProvider titleHeightProvider, final DimensionProvider backgroundMarginProvider, final Dimension x, final Dimension y, final Dimension width, final Dimension height )
	{
		super( x, y, width, height );

		this.setLayout( new BorderedPanelLayout() );

		// An explicit thickness provider overrides the theme's provider.
		this.borderThicknessProvider = ( borderThicknessProvider == null ) ? theme.getBorderThicknessProvider() : borderThicknessProvider;
		this.titleHeightProvider = titleHeightProvider;

		this.backgroundMarginProvider = backgroundMarginProvider;

		this.paddedByBorder = true;
		this.usesGapBias = true;

		this.borderPanel = new BorderPanel();
		this.innerPanel = new UIPanel( layout );
		// Calls super because this class overrides addComponent to forward into innerPanel.
		super.addComponent( this.borderPanel );
		super.addComponent( this.innerPanel );

		if( titleHeightProvider != null )
		{
			this.titlePanel = new UIPanel( new UIFlowLayout( 0, 0, 3 ) );
			super.addComponent( this.titlePanel );
		}

		this.backgroundElement = new Element( theme.getBackgroundSprite() );
		this.borderLeftElement = new Element( theme.getBorderLeftSprite() );
		this.borderRightElement = new Element( theme.getBorderRightSprite() );
		this.borderTopElement = new Element( theme.getBorderTopSprite() );
		this.borderBottomElement = new Element( theme.getBorderBottomSprite() );
		this.borderTopLeftElement = new Element( theme.getBorderTopLeftSprite() );
		this.borderTopRightElement = new Element( theme.getBorderTopRightSprite() );
		this.borderBottomLeftElement = new Element( theme.getBorderBottomLeftSprite() );
		this.borderBottomRightElement = new Element( theme.getBorderBottomRightSprite() );

		// The background element is added before the title element and the eight border elements.
		borderPanel.addElement( backgroundElement );

		if( titleHeightProvider != null )
		{
			this.titleElement = new Element( theme.getTitleSprite() );
			this.borderPanel.addElement( this.titleElement );
		}

		borderPanel.addElement( borderLeftElement );
		borderPanel.addElement( borderRightElement );
		borderPanel.addElement( borderTopElement );
		borderPanel.addElement( borderBottomElement );
		borderPanel.addElement( borderTopLeftElement );
		borderPanel.addElement( borderTopRightElement );
		borderPanel.addElement( borderBottomLeftElement );
		borderPanel.addElement( borderBottomRightElement );
	}

	public void setBackgroundMarginProvider( DimensionProvider backgroundMarginProvider )
	{
		this.backgroundMarginProvider = backgroundMarginProvider;
	}

	public boolean isPaddedByBorder()
	{
		return paddedByBorder;
	}

	public void setPaddedByBorder( boolean paddedByBorder )
	{
		this.paddedByBorder = paddedByBorder;
	}

	public boolean usesGapBias()
	{
		return usesGapBias;
	}

	public void setUsesGapBias( boolean usesGapBias )
	{
		this.usesGapBias = usesGapBias;
	}

	public UIPanel getTitlePanel()
	{
		return titlePanel;
	}

	public void setBackground( final Sprite sprite )
	{
		this.backgroundElement.setSprite( sprite );
	}

	///////////
	// LOGIC //
	///////////

	@Override
	public void clear()
	{
		this.innerPanel.clear();
	}

	@Override
	public void addElement( final Element element )
	{
		this.innerPanel.addElement( element );
	}

	@Override
	public void addComponent( final UIComponent component )
	{
		this.innerPanel.addComponent( component );
	}

	@Override
	public void removeElement( final Element element )
	{
		this.innerPanel.removeElement( element );
	}

	@Override
	public void setCursorType( final int cursorType )
	{
		// Spreads the cursor type to every child panel as well as this one.
		super.setCursorType( cursorType );

		this.borderPanel.setCursorType( cursorType );
		this.innerPanel.setCursorType( cursorType );

		if( this.titlePanel != null )
		{
			this.titlePanel.setCursorType( cursorType );
		}
	}

	/////////////
	// QUERIES //
	/////////////

	@Override
	public float getInnerBoundWidth()
	{
		return this.innerPanel.getInnerBoundWidth() + ( this.borderThickness * 2 );
	}

	@Override
	public float getInnerBoundHeight()
	{
		return this.innerPanel.getInnerBoundHeight() + ( this.borderThickness * 2 );
	}

	//////////////
	// INTERNAL //
	//////////////

	private class BorderPanel extends UIPanel
	{

		protected BorderPanel()
		{
			super( new BorderPanelLayout() );
		}

		@Override
		protected boolean onDrag( final Vector2f position, final boolean dragging )
		{
			return false;
		}

		@Override
		protected UIPanel onHover( final Vector2f position )
		{
			return null;
		}

		@Override
		protected boolean onScroll( final Vector2f position, final int scroll )
		{
			return false;
		}

		@Override
		protected UIComponent onSelection( final Vector2f position, final boolean selecting )
		{
			return null;
		}

	}

	/**
	 * Sizes and places the nine frame pieces and the optional title background within the parent's
	 * rectangle.
	 */
	private class BorderPanelLayout implements UILayout
	{

		@Override
		public void onCalculateSizes( final View view, final Dimensional parent, final Collection< Dimensional > children )
		{
			// Copies the outer panel's own size (the enclosing instance), not the parent
			// argument's size.
			borderPanel.getWidth().setValue( getWidth().getValue() );
			borderPanel.getHeight().setValue( getHeight().getValue() );

			borderThickness = ( float )Math.floor( borderThicknessProvider.provideDimension( parent ) );

			if( titleHeightProvider != null )
			{
				titleHeight = ( float )Math.floor( titleHeightProvider.provideDimension( parent ) );

				// The title background spans the width between the side borders and is 2 taller
				// than the title. Example: width 100, thickness 4, title 20 gives a 92 by 22
				// element.
				titleElement.getWidth().setValue( ( float )Math.ceil( parent.getWidth().getValue() - ( borderThickness * 2 ) ) );
				titleElement.getHeight().setValue( titleHeight + 2 );
			}

			// The margin provider is queried with the background element itself, and a missing
			// provider means no margin.
			float backgroundMargin = ( backgroundMarginProvider == null ) ? 0 : backgroundMarginProvider.provideDimension( backgroundElement );

			backgroundElement.getWidth().setValue( parent.getWidth().getValue() - ( backgroundMargin * 2 ) );
			backgroundElement.getHeight().setValue( parent.getHeight().getValue() - ( backgroundMargin * 2 ) );

			borderLeftElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			// Side pieces fill the height between the corners, plus 1 when gap bias is on.
			// Example: height 60, thickness 4 gives 53, starting at y + 3.
			borderLeftElement.getHeight().setValue( ( float )Math.ceil( parent.getHeight().getValue() - ( borderThickness * 2 ) + ( usesGapBias ? 1 : 0 ) ) );

			borderRightElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			borderRightElement.getHeight().setValue( ( float )Math.ceil( parent.getHeight().getValue() - ( borderThickness * 2 ) + ( usesGapBias ? 1 : 0 ) ) );

			// Top and bottom pieces span between the corners, plus 4 when gap bias is on. Example:
			// width 100, thickness 4 gives 96 starting at x + 2, so each end overlaps a corner by
			// 2.
			borderTopElement.getWidth().setValue( ( float )Math.ceil( parent.getWidth().getValue() - ( borderThickness * 2 ) ) + ( usesGapBias ? 4 : 0 ) );
			borderTopElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );

			borderBottomElement.getWidth().setValue( ( float )Math.ceil( parent.getWidth().getValue() - ( borderThickness * 2 ) ) + ( usesGapBias ? 4 : 0 ) );
			borderBottomElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );

			// Each corner is a square with side ceil(borderThickness).
			borderTopLeftElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			borderTopLeftElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );

			borderBottomLeftElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			borderBottomLeftElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );

			borderTopRightElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			borderTopRightElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );

			borderBottomRightElement.getWidth().setValue( ( float )Math.ceil( borderThickness ) );
			borderBottomRightElement.getHeight().setValue( ( float )Math.ceil( borderThickness ) );
		}

		@Override
		public void onCalculatePositions( final View view, final Dimensional parent, final Collection< Dimensional > children )
		{
			borderPanel.getX().setValue( getX().getValue() );
			borderPanel.getY().setValue( getY().getValue() );

			if( titleHeightProvider != null )
			{
				// Moves the title background 2 left and 2 down from the title panel's corner,
				// matching its extra 2 of height. Example: x 0, y 0, height 100, thickness 4,
				// title 20 gives (2, 74).
				titleElement.getX().setValue( ( float )Math.floor( parent.getX().getValue() + ( borderThickness ) ) - 2 );
				titleElement.getY().setValue( ( float )Math.floor( ( parent.getY().getValue() + parent.getHeight().getValue() ) - borderThickness - titleHeight ) - 2 );
			}

			float backgroundMargin = ( backgroundMarginProvider == null ) ? 0 : backgroundMarginProvider.provideDimension( backgroundElement );

			// Insets the background by the margin on the left and bottom. The sizes pass shrank it
			// by twice the margin, so it is centred.
			backgroundElement.getX().setValue( parent.getX().getValue() + ( backgroundMargin ) );
			backgroundElement.getY().setValue( parent.getY().getValue() + ( backgroundMargin ) );

			borderLeftElement.getX().setValue( parent.getX().getValue() );
			// Starts 1 lower with gap bias, to match the extra 1 of height.
			borderLeftElement.getY().setValue( parent.getY().getValue() + ( borderThickness ) - ( usesGapBias ? 1 : 0 ) );

			borderRightElement.getX().setValue( ( parent.getX().getValue() + parent.getWidth().getValue() ) - ( borderThickness ) );
			borderRightElement.getY().setValue( parent.getY().getValue() + ( borderThickness ) - ( usesGapBias ? 1 : 0 ) );

			// Starts 2 further left with gap bias, so the extra 4 of width is split evenly over
			// both ends.
			borderTopElement.getX().setValue( parent.getX().getValue() + ( borderThickness ) - ( usesGapBias ? 2 : 0 ) );
			// The top edge and top corners sit at y + height − thickness, because larger y is up
			// in this layout.
			borderTopElement.getY().setValue( ( parent.getY().getValue() + parent.getHeight().getValue() ) - ( borderThickness ) );

			borderBottomElement.getX().setValue( parent.getX().getValue() + ( borderThickness ) - ( usesGapBias ? 2 : 0 ) );
			borderBottomElement.getY().setValue( parent.getY().getValue() );

			borderTopLeftElement.getX().setValue( parent.getX().getValue() );
			borderTopLeftElement.getY().setValue( ( parent.getY().getValue() + parent.getHeight().getValue() ) - ( borderThickness ) );

			borderBottomLeftElement.getX().setValue( parent.getX().getValue() );
			borderBottomLeftElement.getY().setValue( parent.getY().getValue() );

			borderTopRightElement.getX().setValue( ( parent.getX().getValue() + parent.getWidth().getValue() ) - ( borderThickness ) );
			borderTopRightElement.getY().setValue( ( parent.getY().getValue() + parent.getHeight().getValue() ) - ( borderThickness ) );

			borderBottomRightElement.getX().setValue( ( parent.getX().getValue() + parent.getWidth().getValue() ) - ( borderThickness ) );
			borderBottomRightElement.getY().setValue( parent.getY().getValue() );
		}

	}

	/**
	 * Lays out the outer panel's children: the border panel covers the whole area, the title panel
	 * sits along the top, and the inner panel fills the rest below it.
	 */
	private class BorderedPanelLayout implements UILayout
	{

		@Override
		public void onCalculateSizes( final View view, final Dimensional parent, final Collection< Dimensional > children )
		{
			// The positions pass computes this again, so it does not depend on a value left over
			// from an earlier sizes pass.
			borderThickness = ( float )Math.floor( borderThicknessProvider.provideDimension( parent ) );

			borderPanel.getWidth().setValue( parent.getWidth().getValue() );
			borderPanel.getHeight().setValue( parent.getHeight().getValue() );

			// Example with padding: width 100, height 100, thickness 4, title 20 gives an inner
			// panel of 92 by 72 and a title panel of 92 by 20.
			innerPanel.getWidth().setValue( parent.getWidth().getValue() - ( paddedByBorder ? borderThickness * 2 : 0 ) );

			if( titleHeightProvider != null )
			{
				titleHeight = ( float )Math.floor( titleHeightProvider.provideDimension( parent ) );

				titlePanel.getWidth().setValue( parent.getWidth().getValue() - ( paddedByBorder ? borderThickness * 2 : 0 ) );
				titlePanel.getHeight().setValue( titleHeight );
			}

			// Subtracts the title height of this pass, which stays 0 without a title.
			innerPanel.getHeight().setValue( parent.getHeight().getValue() - ( paddedByBorder ? borderThickness * 2 : 0 ) - titleHeight );
		}

		@Override
		public void onCalculatePositions( final View view, final Dimensional parent, final Collection< Dimensional > children )
		{
			// Recomputes the thickness from the provider rather than reading the field written by
			// the sizes pass.
			borderThickness = ( float )Math.floor( borderThicknessProvider.provideDimension( parent ) );

			borderPanel.getX().setValue( parent.getX().getValue() );
			borderPanel.getY().setValue( parent.getY().getValue() );

			innerPanel.getX().setValue( parent.getX().getValue() + ( paddedByBorder ? ( borderThickness ) : 0 ) );
			// The inner panel starts at the bottom inset. With height 100, thickness 4 and title
			// 20 it spans y + 4 to y + 76, just under the title.
			innerPanel.getY().setValue( parent.getY().getValue() + ( paddedByBorder ? ( borderThickness ) : 0 ) );

			if( titleHeightProvider != null )
			{
				titleHeight = ( float )Math.floor( titleHeightProvider.provideDimension( parent ) );

				titlePanel.getX().setValue( parent.getX().getValue() + ( paddedByBorder ? ( borderThickness ) : 0 ) );
				// Places the title panel under the top inset. In the same example it spans y + 76
				// to y + 96.
				titlePanel.getY().setValue( ( ( parent.getY().getValue() + parent.getHeight().getValue() ) - ( paddedByBorder ? ( borderThickness ) : 0 ) ) - titleHeight );
			}
		}

	}

}
