/*
 * Base class for UI elements. It holds four Dimension values for position and size, the measured
 * inner bounds, a cursor type and a link to the owning UIPanel. Subclasses implement the abstract
 * layout and input callbacks. The register and deregister helpers pass elements, components and
 * views up to the parent, and do nothing while no parent is set. The parent is set by
 * onAddedToParent and cleared by remove, so a component that is not attached drops these calls
 * without error.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.Dimensional;

import org.lwjgl.util.vector.Vector2f;

public abstract class UIComponent implements Dimensional {

	private Dimension x;
	private Dimension y;
	private Dimension width;
	private Dimension height;

	private UIPanel parent;

	/**
	 * Inner bounds start at 0 and are set by subclasses while they recalculate sizes, usually from
	 * their measured content.
	 */
	private float innerBoundWidth;
	private float innerBoundHeight;

	private int cursorType;

	public UIComponent ( ) {
		// Each axis gets its own Dimension instance, so setting a provider or value on one does
		// not touch the others.
		this(new Dimension(0F), new Dimension(0F), new Dimension(0F), new Dimension(0F));
	}

	public UIComponent ( Dimension initialX, Dimension initialY, Dimension initialWidth, Dimension initialHeight ) {
		x = initialX;
		y = initialY;
		width = initialWidth;
		height = initialHeight;
		cursorType = 0;
	}

	@Override
	public Dimension getX ( ) {
		return x;
	}

	@Override
	public Dimension getY ( ) {
		return y;
	}

	@Override
	public Dimension getWidth ( ) {
		return width;
	}

	@Override
	public Dimension getHeight ( ) {
		return height;
	}

	@Override
	public float getInnerBoundWidth ( ) {
		return innerBoundWidth;
	}

	@Override
	public float getInnerBoundHeight ( ) {
		return innerBoundHeight;
	}

	public void setInnerBoundWidth ( float innerBoundWidth ) {
		this.innerBoundWidth = innerBoundWidth;
	}

	public void setInnerBoundHeight ( float innerBoundHeight ) {
		this.innerBoundHeight = innerBoundHeight;
	}

	protected abstract boolean onRecalculatePositions ( View view ) throws Exception;

	protected abstract boolean onRecalculateSizes ( View view ) throws Exception;

	protected abstract boolean onDrag ( Vector2f position, boolean released );

	protected abstract boolean onScroll ( Vector2f position, int amount );

	protected abstract boolean onSwipe ( Vector2f start, Vector2f end );

	protected abstract boolean onTouchDrag ( Vector2f position, Vector2f delta );

	protected abstract boolean onPinchZoom ( Vector2f position, float scale );

	protected abstract void onKey ( Vector2f position, int key, boolean down );

	/**
	 * Hover and selection return the component that took the event, or null when none did, as
	 * UIPadding does.
	 */
	protected abstract UIComponent onHover ( Vector2f position );

	protected abstract UIComponent onSelection ( Vector2f position, boolean down );

	protected abstract void deregisterComponents ( );

	protected abstract void deregisterElements ( );

	protected abstract void deregisterViews ( );

	/**
	 * Default: no component counts as a tab instance. Subclasses that take part in tabbing
	 * override this and canTabToNextInstance.
	 */
	protected boolean isTabInstance ( UIComponent component ) {
		return false;
	}

	public int getCursorType ( ) {
		return cursorType;
	}

	public void setCursorType ( int cursorType ) {
		this.cursorType = cursorType;
	}

	protected UIPanel getParent ( ) {
		return parent;
	}

	/**
	 * Only stores the link. Every forwarding helper below reads it, so anything registered before
	 * this call is dropped.
	 */
	protected void onAddedToParent ( UIPanel parent ) {
		this.parent = parent;
	}

	protected void registerElement ( Element element ) {
		if ( this.parent != null ) {
			this.parent.registerElement(element);
		}
	}

	protected void deregisterElement ( Element element ) {
		if ( this.parent != null ) {
			this.parent.deregisterElement(element);
		}
	}

	protected void registerComponent ( UIComponent component ) {
		if ( this.parent != null ) {
			this.parent.registerComponent(component);
		}
	}

	protected void deregisterComponent ( UIComponent component ) {
		if ( this.parent != null ) {
			this.parent.deregisterComponent(component);
		}
	}

	protected void registerView ( UIComponent layer, View view ) {
		if ( this.parent != null ) {
			this.parent.registerView(this, view);
		}
	}

	protected void deregisterView ( UIComponent layer, View view ) {
		if ( this.parent != null ) {
			this.parent.deregisterView(this, view);
		}
	}

	/**
	 * Asks the parent to drop this component, then clears the link so later register calls become
	 * no-ops. A second call does nothing.
	 */
	public void remove ( ) {
		if ( this.parent != null ) {
			this.parent.removeComponent(this);
			this.parent = null;
		}
	}

	/**
	 * Edges are inclusive. With x = 10 and width = 5, points with X from 10 to 15 pass, and the
	 * same holds for y and height.
	 */
	public boolean containsPoint ( Vector2f point ) {
		return x.getValue() <= point.getX() && x.getValue() + width.getValue() >= point.getX()
		        && y.getValue() <= point.getY() && y.getValue() + height.getValue() >= point.getY();
	}

	public boolean canScroll ( ) {
		return false;
	}

	public boolean canSwipe ( ) {
		return false;
	}

	public boolean canZoom ( ) {
		return false;
	}

	protected boolean canTabToNextInstance ( ) {
		return false;
	}

	/**
	 * The public no-op hooks below let subclasses react to selection, scrolling, gestures, hover
	 * and rest without having to override all of them.
	 */
	public void onSelected ( boolean down ) {
	}

	public void onScroll ( int amount ) {
	}

	public void onSwiped ( Vector2f start, Vector2f end ) {
	}

	public void onTouchDragged ( Vector2f position, Vector2f delta ) {
	}

	public void onPinchZoomed ( Vector2f position2f, float delta ) {
	}

	public void onHover ( ) {
	}

	public void onDeselected ( ) {
	}

	public void onRest ( ) {
	}

}
