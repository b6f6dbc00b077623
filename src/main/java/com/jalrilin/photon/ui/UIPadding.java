/*
 * An empty component that only takes up space. On each size pass its width and height come from
 * the given providers. It draws nothing, ignores all input, and returns null from hover and
 * selection so it never claims an event.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.DimensionProvider;

import org.lwjgl.util.vector.Vector2f;

public class UIPadding extends UIComponent {

	private DimensionProvider width;
	private DimensionProvider height;

	public UIPadding ( DimensionProvider provider ) {
		// The same provider is used for both axes, which gives a square gap when it returns one
		// value.
		this(provider, provider);
	}

	public UIPadding ( DimensionProvider width, DimensionProvider height ) {
		super();
		this.width = width;
		this.height = height;
	}

	@Override
	protected boolean onRecalculatePositions ( View view ) {
		// N/A
		return false;
	}

	@Override
	protected boolean onRecalculateSizes ( View view ) {
		// The size comes from the providers each time, so a change in what they return shows up on
		// the next pass. Inner bounds equal the outer size because there is no content.
		getWidth().setValue(width.provideDimension(this));
		getHeight().setValue(height.provideDimension(this));
		setInnerBoundWidth(getWidth().getValue());
		setInnerBoundHeight(getHeight().getValue());
		return false;
	}

	@Override
	protected boolean onDrag ( Vector2f position, boolean released ) {
		// N/A
		return false;
	}

	@Override
	protected boolean onScroll ( Vector2f position, int amount ) {
		// N/A
		return false;
	}

	@Override
	protected boolean onSwipe ( Vector2f start, Vector2f end ) {
		// N/A
		return false;
	}

	@Override
	protected boolean onTouchDrag ( Vector2f position, Vector2f delta ) {
		// N/A
		return false;
	}

	@Override
	protected boolean onPinchZoom ( Vector2f position, float scale ) {
		// N/A
		return false;
	}

	@Override
	protected void onKey ( Vector2f position, int key, boolean down ) {
		// N/A

	}

	@Override
	protected UIComponent onHover ( Vector2f position ) {
		// N/A
		return null;
	}

	@Override
	protected UIComponent onSelection ( Vector2f position, boolean down ) {
		// N/A
		return null;
	}

	@Override
	protected void deregisterComponents ( ) {
		// N/A
	}

	@Override
	protected void deregisterElements ( ) {
		// N/A
	}

	@Override
	protected void deregisterViews ( ) {
		// N/A
	}

}
