/*
 * Holds the sprites for the background, the title and the eight frame pieces, together with an
 * optional border thickness provider. A UIBorderedPanel reads every getter once in its constructor
 * to build its elements. It uses getBorderThicknessProvider only when no thickness provider is
 * passed to the panel itself. The fields are set only in the constructor and have no setters, so a
 * theme never changes after it is built.
 */
package com.jalrilin.photon.ui.border;

import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.sprite.Sprite;

public class UIBorderedPanelTheme
{

	/**
	 * A panel uses this only when it is built with a title height provider.
	 */
	private Sprite titleSprite;
	private Sprite backgroundSprite;
	private Sprite borderLeftSprite;
	private Sprite borderRightSprite;
	private Sprite borderTopSprite;
	private Sprite borderBottomSprite;
	private Sprite borderTopLeftSprite;
	private Sprite borderTopRightSprite;
	private Sprite borderBottomLeftSprite;
	private Sprite borderBottomRightSprite;

	/**
	 * Default thickness for panels that do not supply their own. It may be null, as with the
	 * ten-sprite constructor.
	 */
	private DimensionProvider borderThicknessProvider;

	public UIBorderedPanelTheme( final Sprite titleSprite, final Sprite backgroundSprite, final Sprite borderLeftSprite, final Sprite borderRightSprite, final Sprite borderTopSprite, final Sprite borderBottomSprite, final Sprite borderTopLeftSprite, final Sprite borderTopRightSprite, final Sprite borderBottomLeftSprite, final Sprite borderBottomRightSprite )
	{
		// Builds a theme with no thickness provider. Any panel that uses this theme must then pass
		// its own provider.
		this( titleSprite, backgroundSprite, borderLeftSprite, borderRightSprite, borderTopSprite, borderBottomSprite, borderTopLeftSprite, borderTopRightSprite, borderBottomLeftSprite, borderBottomRightSprite, null );
	}

	public UIBorderedPanelTheme( final Sprite titleSprite, final Sprite backgroundSprite, final Sprite borderLeftSprite, final Sprite borderRightSprite, final Sprite borderTopSprite, final Sprite borderBottomSprite, final Sprite borderTopLeftSprite, final Sprite borderTopRightSprite, final Sprite borderBottomLeftSprite, final Sprite borderBottomRightSprite, final DimensionProvider borderThicknessProvider )
	{
		this.titleSprite = titleSprite;
		this.backgroundSprite = backgroundSprite;
		this.borderLeftSprite = borderLeftSprite;
		this.borderRightSprite = borderRightSprite;
		this.borderTopSprite = borderTopSprite;
		this.borderBottomSprite = borderBottomSprite;
		this.borderTopLeftSprite = borderTopLeftSprite;
		this.borderTopRightSprite = borderTopRightSprite;
		this.borderBottomLeftSprite = borderBottomLeftSprite;
		this.borderBottomRightSprite = borderBottomRightSprite;

		this.borderThicknessProvider = borderThicknessProvider;
	}

	public Sprite getTitleSprite()
	{
		return titleSprite;
	}

	public Sprite getBackgroundSprite()
	{
		return backgroundSprite;
	}

	public Sprite getBorderLeftSprite()
	{
		return borderLeftSprite;
	}

	public Sprite getBorderRightSprite()
	{
		return borderRightSprite;
	}

	public Sprite getBorderTopSprite()
	{
		return borderTopSprite;
	}

	public Sprite getBorderBottomSprite()
	{
		return borderBottomSprite;
	}

	public Sprite getBorderTopLeftSprite()
	{
		return borderTopLeftSprite;
	}

	public Sprite getBorderTopRightSprite()
	{
		return borderTopRightSprite;
	}

	public Sprite getBorderBottomLeftSprite()
	{
		return borderBottomLeftSprite;
	}

	public Sprite getBorderBottomRightSprite()
	{
		return borderBottomRightSprite;
	}

	/**
	 * Returns the stored provider, which is null when the ten-sprite constructor was used.
	 */
	public DimensionProvider getBorderThicknessProvider()
	{
		return borderThicknessProvider;
	}

}
