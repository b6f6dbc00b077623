/*
 * A dialog panel laid out by a flow layout and tied to a UIViewPanel context from construction on.
 * It keeps its own list of registered components, along with embedded views and close listeners.
 * remove clears its children, asks the context to drop it, and then runs each close listener in
 * the order they were added.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.View;
import com.jalrilin.photon.ui.layout.UIFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class UIDialog extends UIPanel {

	private UIViewPanel context;
	private List<View> embeddedViews;
	private List<Runnable> closeListeners;
	private boolean closeWhenClickNotInBounds;
	private List<UIComponent> components;
	private boolean removed;
	protected Element fadeElement;

	protected UIDialog ( UIViewPanel context, boolean closeWhenClickNotInBounds ) {
		super(new UIFlowLayout(1, 3, 3));
		this.context = context;
		embeddedViews = new ArrayList<>();
		closeListeners = new ArrayList<>();
		this.closeWhenClickNotInBounds = closeWhenClickNotInBounds;
		components = new ArrayList<>();
		removed = false;

		// The parent is set at once, so calls that forward to the parent reach the context before
		// any child is added.
		onAddedToParent(context);
	}

	protected List<View> getEmbeddedViews ( ) {
		return embeddedViews;
	}

	protected void addEmbeddedView ( View embeddedView ) {
		embeddedViews.add(embeddedView);
	}

	protected void removeEmbeddedView ( View embeddedView ) {
		embeddedViews.remove(embeddedView);
	}

	public Element getFadeElement ( ) {
		return fadeElement;
	}

	public void setFadeElement ( Element fadeElement ) {
		this.fadeElement = fadeElement;
	}

	@Override
	public void remove ( ) {
		// The flag is set first, so code run during clear or by a close listener already sees the
		// dialog as removed.
		removed = true;

		// Remove all components of the dialog
		clear();

		// Remove the dialog from the panel
		context.removeDialog(this);

		// Listeners run only after the context has dropped the dialog. A listener added twice runs
		// twice.
		for ( Runnable closeListener : closeListeners ) {
			closeListener.run();
		}
	}

	public boolean isRemoved ( ) {
		return removed;
	}

	protected boolean shouldCloseWhenClickNotInBounds ( ) {
		return closeWhenClickNotInBounds;
	}

	@Override
	protected void registerComponent ( UIComponent component ) {
		// Components are stored here, not passed up to the context, so getComponents lists only
		// what belongs to this dialog.
		components.add(component);
	}

	@Override
	protected void deregisterComponent ( UIComponent component ) {
		components.remove(component);
	}

	protected List<UIComponent> getComponents ( ) {
		return components;
	}

	public void addCloseListener ( Runnable callback ) {
		closeListeners.add(callback);
	}

	public void removeCloseListener ( Runnable callback ) {
		closeListeners.remove(callback);
	}

}
