/*
 * Bridges a View and a panel's UI tree: a dimension adapter registered on the view copies the
 * view's bounds into the panel and reruns size and position passes, including those of stacked
 * dialogs, until they settle. Pointer, touch and key input enter through the public methods, which
 * record the last pointer point and send each event either to the panel or, while any dialog is
 * open, only to the topmost dialog. The panel tracks one selected and one hovered component and
 * fires their callbacks when either changes. Dialogs form a stack: opening one hides the embedded
 * views beneath it, and closing one reveals the views of whatever is then on top.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.View;
import com.jalrilin.photon.ViewDimensionAdapter;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.cursor.UICursor;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
* A UIPanel that exists over a view for which it contains UIComponents
*/
public abstract class UIViewPanel extends UIPanel
{
    /**
     * Caps the extra layout passes: the do-while stops once the counter passes this value, so at
     * most five passes run.
     */
    private static final int MAX_ITERATIONS = 4;
    private View view;
    /**
     * Last pointer position seen by select, hover, drag, touchDrag or pinchZoom; scroll and key
     * use it, and it is (-1, -1) until the first such event.
     */
    private Vector2f mousePoint;
    /**
     * Views registered by components outside any open dialog; they are hidden while a dialog is
     * open and shown again when the stack empties.
     */
    private List<View> embeddedViews;

    private UICursor cursor;
    private UIComponent hoverComponent;
    private UIComponent selectedComponent;

    /**
     * The last entry is the top dialog, the only one that receives input; entries may be removed
     * from any position by removeDialog.
     */
    private List<UIDialog> dialogStack;

    /**
     * Components of the panel itself, in registration order; this order sets the tab order that
     * key() walks.
     */
    private List<UIComponent> components;
	
	/**
	 * Handle of the most recent adapter registration; deregister and remove cancel only this one.
	 */
	private View.DimensionViewAdapterRegistration viewAdapterRegistration;

    public UIViewPanel(View view,UICursor cursor)
    {
        this.view = view;
		
        //We create a view adapter for our view and change our dimensions according to the view dimensions
		embeddedViews = new ArrayList<View>();
		register();
		
		mousePoint = new Vector2f(-1, -1);
		dialogStack = new ArrayList<UIDialog>();
        components = new ArrayList<UIComponent>();
        this.cursor = cursor;
    }
    
    /**
     * Registers a new adapter and replaces the stored registration with it.
     */
    public void reregister()
    {
        register();
    }
    
    private void register()
    {
        // The adapter runs whenever the view recalculates its dimensions, keeping the panel's
        // bounds and its components' layout in step with the view.
        viewAdapterRegistration = view.registerDimensionAdapter(new ViewDimensionAdapter()
		{
			@Override
			public void onCalculateDimensions() throws Exception
			{
				//Keep our dimensions equal to the view
				getX().setValue(view.getX().getValue());
				// Each dimension is copied as a plain value at this moment, so the panel follows
				// the view only through this callback.
				getY().setValue(view.getY().getValue());
				getWidth().setValue(view.getWidth().getValue());
				getHeight().setValue(view.getHeight().getValue());
				
                //Loop through looking for positions and sizes that may have altered until two passes leave values unchanged or the iteration limit is hit
				boolean sizesChanged;
				boolean positionsChanged;
                // Counts unchanged passes in total, not in a row. If the first two passes change
                // nothing, the loop stops after two; if every pass changes something, it stops
                // after five.
                int stableIterations = 0;
                int iterations = 0;
				do
				{
					// Both calls run on every pass even when sizes already changed, so positions
					// always see the newest sizes.
					sizesChanged = onRecalculateSizes(view);
					positionsChanged = onRecalculatePositions(view);
					if(!sizesChanged && !positionsChanged)stableIterations++;
				}while(stableIterations != 2 && ++iterations <= MAX_ITERATIONS);
			}
		});
    }
	
    /**
     * Stops the ViewDimensionAdapter for this ViewPanel and allows it to be garbage collected
     */
    public void deregister()
    {
        viewAdapterRegistration.deregister();
    }
    
	@Override
    protected boolean onRecalculateSizes(View view) throws Exception
    {
		// Dialogs are laid out after the panel's own components, and any dialog change marks the
		// pass as changed.
		boolean changed = super.onRecalculateSizes(view);
		
		for(UIDialog dialog : dialogStack)
		{
			// The dialog's own width and height are computed before its children are resized, and
			// the fade element is resized last so it can follow the recalculated layout.
			dialog.getWidth().calculateValue(dialog);
			dialog.getHeight().calculateValue(dialog);
			if(dialog.onRecalculateSizes(view))changed = true;
			dialog.getFadeElement().recalculateSize();
		}
		
		return changed;
	}
	
    @Override
    protected boolean onRecalculatePositions(View view) throws Exception
    {
		boolean changed = super.onRecalculatePositions(view);

		for(UIDialog dialog : dialogStack)
		{
			// Same order as the size pass: the dialog's position first, then its children, then
			// its fade element.
			dialog.getX().calculateValue(dialog);
			dialog.getY().calculateValue(dialog);
			if(dialog.onRecalculatePositions(view))changed = true;
			dialog.getFadeElement().recalculatePosition();
		}
		
		return changed;
	}
    
    public boolean anyDialogActive()
    {
        return !dialogStack.isEmpty();
    }
    
    /*********************************************
     *              ELEMENT FUNCTIONS            *
     *********************************************/

	@Override
    public void registerElement(Element element)
    {
        // Failures from the view go to onError instead of propagating, so callers never see an
        // exception here.
        try
        {
            view.addElement(element);
        }
        catch (Exception e)
        {
            onError(e);
        }
    }

	@Override
    public void deregisterElement(Element element)
    {
        try
        {
            view.removeElement(element);
        }
        catch (Exception e)
        {
            onError(e);
        }
    }
    
    /*********************************************
     *            COMPONENT FUNCTIONS            *
     *********************************************/

    @Override
    protected void registerComponent(UIComponent component)
    {
        // Only the panel's own list is changed; components of a dialog are read through the
        // dialog's getComponents.
        components.add(component);
    }

    @Override
    protected void deregisterComponent(UIComponent component)
    {
        components.remove(component);
    }
    
    /*********************************************
     *                VIEW FUNCTIONS             *
     *********************************************/
	
	@Override
	protected void registerView(UIComponent component,View view)
	{
		// The view is always attached to the host view; the loop only decides who owns it for
		// hiding and showing.
		this.view.addView(view);
		
		for(UIDialog dialog : dialogStack)
		{
			// Matches only when the registering component is a stacked dialog itself; the view
			// then belongs to that dialog and not to the panel.
			if(dialog.equals(component))
			{
				dialog.addEmbeddedView(view);
				return;
			}
		}
		
		embeddedViews.add(view);
	}
	
	@Override
	protected void deregisterView(UIComponent component,View view)
	{
		// Mirrors registerView: detaches from the host view, then drops the view from the owning
		// dialog or the panel's list.
		this.view.removeView(view);
		
		for(UIDialog dialog : dialogStack)
		{
			if(dialog.equals(component))
			{
				dialog.removeEmbeddedView(view);
				return;
			}
		}
		
		embeddedViews.remove(view);
	}
	
    /*********************************************
     *               EVENT FUNCTIONS             *
     *********************************************/
    
	@Override
    protected UIComponent onSelection(Vector2f point,boolean shift)
    {
        // With no dialog open, selection goes to the panel; otherwise only the top dialog can be
        // hit.
        if(dialogStack.isEmpty())
        {
            return super.onSelection(point,shift);
        }
        else
        {
            UIDialog dialog = dialogStack.get(dialogStack.size() - 1);
            if(dialog.containsPoint(point))
            {
                return dialog.onSelection(point,shift);
            }
            
            // A click outside the top dialog may close it, but the dialog is still returned, so
            // select() gives the dialog the selection instead of any component under it.
            if(dialog.shouldCloseWhenClickNotInBounds())
            {
                dialog.remove();
            }
            return dialog;
        }
    }
	
	@Override
	protected boolean onScroll(Vector2f point,int distance)
	{
		// This and the handlers below share one rule: while any dialog is open the panel's own
		// handling is skipped and the event goes only to the top dialog.
		if(dialogStack.isEmpty())
		{
			return super.onScroll(point,distance);
		}
		else
		{
			return dialogStack.get(dialogStack.size() - 1).onScroll(point,distance);
		}
	}
    
	@Override
    protected boolean onSwipe(Vector2f start,Vector2f end)
    {
        if(dialogStack.isEmpty())
        {
            return super.onSwipe(start,end);
        }
        else
        {
            return dialogStack.get(dialogStack.size() - 1).onSwipe(start,end);
        }
    }

	@Override
    protected UIComponent onHover(Vector2f point)
    {
        if(dialogStack.isEmpty())
        {
            return super.onHover(point);
        }
        else
        {
            return dialogStack.get(dialogStack.size() - 1).onHover(point);
        }
    }

	@Override
    protected boolean onDrag(Vector2f point, boolean selectPress)
    {
        if(dialogStack.isEmpty())
        {
            return super.onDrag(point,selectPress);
        }
        else
        {
            return dialogStack.get(dialogStack.size() - 1).onDrag(point,selectPress);
        }
    }
    
    @Override
    protected boolean onTouchDrag(Vector2f previous,Vector2f current)
    {
        if(dialogStack.isEmpty())
        {
            return super.onTouchDrag(previous,current);
        }
        else
        {
            return dialogStack.get(dialogStack.size() - 1).onTouchDrag(previous,current);
        }
    }
	
	@Override
    protected boolean onPinchZoom(Vector2f center,float scale)
    {
        if(dialogStack.isEmpty())
        {
            return super.onPinchZoom(center,scale);
        }
        else
        {
            return dialogStack.get(dialogStack.size() - 1).onPinchZoom(center,scale);
        }
    }
	
    @Override
    protected void onKey(Vector2f point,int key, boolean shift)
    {
        if(dialogStack.isEmpty())
        {
            super.onKey(point,key,shift);
        }
        else
        {
            dialogStack.get(dialogStack.size() - 1).onKey(point,key,shift);
        }
    }
	
    /*********************************************
     *                 FUNCTIONS                 *
     *********************************************/

    public boolean select(UIComponent component,boolean shift)
    {
        // With nothing selected, a non-null component becomes selected and true is returned; a
        // null component does nothing and returns false.
        if(selectedComponent == null)
        {
            if(component != null)
            {
                selectedComponent = component;
                component.onSelected(shift);
                return true;
            }
        }
        else
        {
            if(component != null)
            {
                // Selecting a different component first deselects the old one; selecting the same
                // one again fires onSelected again without any deselect.
                if(!selectedComponent.equals(component))
                {
                    selectedComponent.onDeselected();
                    selectedComponent = component;
                    component.onSelected(shift);
                }
                else
                {
                    component.onSelected(shift);
                }
                return true;
            }
            else
            {
                // A null hit clears the selection and returns false, so a click on empty space
                // deselects.
                selectedComponent.onDeselected();
                selectedComponent = null;
            }
        }
        return false;
    }
    
    public boolean select(Vector2f point,boolean shift)
    {
		mousePoint = point;
		
        // The point is stored before routing, so later scroll and key events use it.
        return select(onSelection(point,shift),shift);
    }

	public boolean hover(Vector2f point)
    {
		mousePoint = point;
		
        UIComponent component = onHover(point);
        // Works like select, but hovering the same component again fires no callbacks and still
        // returns true.
        if(hoverComponent == null)
        {
            if(component != null)
            {
                hoverComponent = component;
                // The cursor is switched to the new component's cursor type before that
                // component's onHover runs.
                cursor.set(component.getCursorType());
                component.onHover();
                return true;
            }
        }
        else
        {
            if(component != null)
            {
                if(!hoverComponent.equals(component))
                {
                    hoverComponent.onRest();
                    hoverComponent = component;
                    cursor.set(component.getCursorType());
                    component.onHover();
                }
                return true;
            }
            else
            {
                // Leaving every component resets the cursor and rests the old hover component
                // before it is cleared.
                cursor.set(0);
                hoverComponent.onRest();
                hoverComponent = null;
            }
        }
        return false;
    }
    
    public boolean drag(Vector2f point,boolean selectPress)
    {
        mousePoint = point;
        
        return onDrag(point, selectPress);
    }
    
    public boolean scroll(int distance)
    {
        // Scroll carries no point of its own, so it is routed with the last recorded pointer
        // position.
        return onScroll(mousePoint,distance);
    }
    
    public boolean swipe(Vector2f start,Vector2f end)
    {
		// Unlike the other gestures, swipe leaves the stored pointer position unchanged.
		return onSwipe(start,end);
    }
	
	public boolean touchDrag(Vector2f previous,Vector2f current)
    {
		mousePoint = current;
		
        return onTouchDrag(previous,current);
    }
	
	public boolean pinchZoom(Vector2f center,float factor)
    {
		mousePoint = center;
		
        return onPinchZoom(center,factor);
    }
	
    public void key(int key,boolean shift)
    {
        //Key 545 cycles the selection to the next (or with shift the previous) tab instance
        if(key == 545 && selectedComponent != null && selectedComponent.canTabToNextInstance())
        {
            List<UIComponent> components;
            // Tabbing stays inside the top dialog's components while one is open, otherwise inside
            // the panel's.
            if(dialogStack.isEmpty())
            {
                components = this.components;
            }
            else
            {
                components = dialogStack.get(dialogStack.size() - 1).getComponents();
            }
            int componentIndex = components.indexOf(selectedComponent);
            // If the selection is not in the active list, nothing happens and the key is not
            // passed to onKey either.
            if(componentIndex >= 0)
            {
                int searchIndex = componentIndex;
                do
                {
                    if(shift)
                    {
                        searchIndex--;
                    }
                    else
                    {
                        searchIndex++;
                    }
                    
                    // The index wraps at both ends. With four components and index 3 selected,
                    // forward search visits 0, 1, 2 and stops at 3 if none qualifies; with shift
                    // from 0 it visits 3, 2, 1.
                    if(searchIndex >= components.size())
                    {
                        searchIndex = 0;
                    }
                    if(searchIndex < 0)
                    {
                        searchIndex = components.size() - 1;
                    }
                    
                    if(searchIndex == componentIndex)
                    {
                        break;
                    }
                    
                    UIComponent component = components.get(searchIndex);
                    // Only components that the selected one accepts through isTabInstance are
                    // candidates; the others are skipped.
                    if(component.equals(selectedComponent) || !selectedComponent.isTabInstance(component))
                    {
                        continue;
                    }
                    
                    selectedComponent.onDeselected();
                    selectedComponent = component;
                    // The new selection always receives true here, whether or not shift was held.
                    selectedComponent.onSelected(true);
                    break;
                }
                while(true);
            }
        }
        else
        {
            // All other keys, and the tab key when it cannot tab, go through normal routing at the
            // last pointer position.
            onKey(mousePoint,key,shift);
        }
    }
	
	public UIDialog createDialog(Sprite background)
	{
		// Dialogs opened through this overload close when a click lands outside them.
		return createDialog(background,true);
	}
    
	public UIDialog createDialog(Sprite background,boolean closeIfClickOutsideBounds)
	{
		UIDialog dialog = new UIDialog(this, closeIfClickOutsideBounds);
		// The fade element's four dimensions are all factors of the view, so it tracks the view's
		// bounds and sits under the dialog as its backdrop.
		Element darkElement = new Element(
			new Dimension(0, new FactorDimensionProvider(view, 2, 0, 0)), 
			new Dimension(0, new FactorDimensionProvider(view, 3, 0, 0)), 
			new Dimension(0, new FactorDimensionProvider(view, 2, 1, 0)), 
			new Dimension(0, new FactorDimensionProvider(view, 3, 1, 0)) 
		);
		darkElement.setSprite(background);
		
		dialog.setFadeElement(darkElement);
		
		try
		{
			// The backdrop is added to the view directly; removeDialog later takes it out through
			// getFadeElement.
			view.addElement(darkElement);
		}
		catch(Exception e)
		{
			onError(e);
		}
		
		//Position our dialog in the center of the view by default
		DimensionProvider xProvider = new SumDimensionProvider(true,new DimensionProvider[]{
			new FactorDimensionProvider(view, 2, 0.5f, 0),
			new FactorDimensionProvider(2, 0.5f, 0)
		});
		dialog.getX().setProvider(xProvider);
		DimensionProvider yProvider = new SumDimensionProvider(true,new DimensionProvider[]{
			new FactorDimensionProvider(view, 3, 0.5f, 0),
			new FactorDimensionProvider(3, 0.5f, 0)
		});
		dialog.getY().setProvider(yProvider);
		
		dialog.getWidth().setProvider(new FactorDimensionProvider(6, 1, 0));
		dialog.getHeight().setProvider(new FactorDimensionProvider(7, 1, 0));
		
		//Hide all the embedded views and push the dialog to the top of the stack
		for(View embeddedEmbeddedView : embeddedViews)
		{
			embeddedEmbeddedView.setVisible(false);
		}
		for(UIDialog embeddedDialog : dialogStack)
		{
			for(View embeddedEmbeddedView : embeddedDialog.getEmbeddedViews())
			{
				embeddedEmbeddedView.setVisible(false);
			}
		}
		dialogStack.add(dialog);
		
		return dialog;
	}
    
    public void removeAllDialogs()
    {
        while(!dialogStack.isEmpty())
        {
            // Always removes the current top, so dialogs close from newest to oldest.
            removeDialog(dialogStack.get(dialogStack.size() - 1));
        }
    }
    
    protected void removeDialog(UIDialog dialog)
    {
        // Works for a dialog at any stack position, not only the top; the views of whatever is
        // then on top are shown.
        dialogStack.remove(dialog);
        // The dialog is cleared and its backdrop removed from the view before the views underneath
        // are revealed.
        dialog.clear();
        try
        {
            view.removeElement(dialog.getFadeElement());
        }
        catch (Exception e)
        {
            onError(e);
        }
        // When the last dialog closes, the panel's own embedded views become visible again.
        if(dialogStack.isEmpty())
        {
            for(View embeddedEmbeddedView : embeddedViews)
            {
                embeddedEmbeddedView.setVisible(true);
            }
        }
        else
        {
            for(View embeddedEmbeddedView : dialogStack.get(dialogStack.size() - 1).getEmbeddedViews())
            {
                embeddedEmbeddedView.setVisible(true);
            }
        }
    }
    
	/*********************************************
     *                    MISC                   *
     *********************************************/

	@Override
    public void remove()
    {
		///Cancel the ViewDimensionAdapter so it can be garbage collected
		viewAdapterRegistration.deregister();
		
		// The adapter is cancelled before the parent removal runs, so the view stops updating this
		// panel.
		super.remove();
    }
    
    /**
     * Receives every exception caught while adding or removing elements in the view.
     */
    public abstract void onError(Exception e);
}
