/*
 * Holds child components, elements and views, sizes and places them through a pluggable layout,
 * and routes pointer and key input down the tree. Each child is kept in its own typed list and
 * also in an insertion-ordered map from the child to a DimensionalState. The layout receives that
 * map's key set, and the state remembers the child's last position and size so a recalculation
 * pass can report whether anything moved or resized. A full pass runs sizes before positions. Each
 * of those handles the panel's own elements first, then the layout, then child panels recursively.
 * Input handlers offer each event to children in insertion order before hit-testing the panel's
 * own elements, and the first child that claims it wins.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.ui.layout.UIBasicLayout;
import com.jalrilin.photon.ui.layout.UILayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class UIPanel extends UIComponent  {

    // Fields
    private UILayout layout;
    /**
     * Children in insertion order; this order decides which child gets the first chance at every
     * input event.
     */
    private List<UIComponent> components;
    private List<Element> elements;
    private List<View> views;
    /**
     * Kept in insertion order (a LinkedHashMap is assigned in the constructor), so the layout and
     * the inner-bound calculation see children in the order they were added. Keys are the same
     * objects held in the three lists.
     */
    private HashMap<Dimensional,DimensionalState> dimensionals;

    // Constructors
    public UIPanel()  {
        this(new Dimension(0f),new Dimension(0f),new Dimension(0f),new Dimension(0f));
    }
    public UIPanel(Dimension x,Dimension y,Dimension width,Dimension height)  {
        this(new UIBasicLayout(),x,y,width,height);
    }
    public UIPanel(UILayout layout)  {
        this(layout,new Dimension(0f),new Dimension(0f),new Dimension(0f),new Dimension(0f));
    }
    public UIPanel(UILayout layout,Dimension x,Dimension y,Dimension width,Dimension height)  {
        super(x,y,width,height);
        this.layout = layout;
        this.components = new ArrayList<UIComponent>();
        this.elements = new ArrayList<Element>();
        this.views = new ArrayList<View>();
        this.dimensionals = new LinkedHashMap<Dimensional,DimensionalState>();
    }

    /**
     * Takes effect on the next size or position pass; nothing is recalculated here.
     */
    public void setLayout(UILayout layout)  {
        this.layout = layout;
    }

    /**
     * Own height and width are resolved before y and x, and children are sized before they are
     * positioned, so positions are computed from sizes already updated in this pass. Any exception
     * from a provider or the layout reaches the caller.
     */
    public void recalculateDimensions(View view) throws Exception  {
        getHeight().calculateValue(this);
        getWidth().calculateValue(this);
        getY().calculateValue(this);
        getX().calculateValue(this);
        onRecalculateSizes(view);
        onRecalculatePositions(view);
    }

    @Override
    protected boolean onRecalculateSizes(View view) throws Exception  {
        // Elements are sized first so the layout below works from their current sizes.
        for(Element element:this.elements)  {
            element.recalculateSize();
        }
        this.layout.onCalculateSizes(view,this,this.dimensionals.keySet());
        boolean changed = false;
        for(UIComponent component:this.components)  {
            if(component.onRecalculateSizes(view))  {
                changed = true;
            }
        }
        // Inner bounds are rebuilt only after every child has its new size. Own width and height
        // are then recalculated so any provider of them that reads the inner bounds sees the new
        // extent.
        recalculateInnerBounds();
        getWidth().calculateValue(this);
        getHeight().calculateValue(this);
        // The loop does not stop at the first change, because hasChangedSize also stores the
        // current size; every state must be visited to keep its cache current for the next pass.
        for(DimensionalState state:this.dimensionals.values())  {
            if(state.hasChangedSize())  {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected boolean onRecalculatePositions(View view) throws Exception  {
        for(Element element:this.elements)  {
            element.recalculatePosition();
        }
        // The layout places children after elements update their own positions and before child
        // panels recurse, so each nested pass starts from the position this layout gave it.
        this.layout.onCalculatePositions(view,this,this.dimensionals.keySet());
        boolean changed = false;
        for(UIComponent component:this.components)  {
            if(component.onRecalculatePositions(view))  {
                changed = true;
            }
        }
        // Every state is checked, as in the size pass, so each position cache is refreshed.
        for(DimensionalState state:this.dimensionals.values())  {
            if(state.hasChangedPosition())  {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Computes the width and height of the box spanning all children, using each child's
     * inner-bound extent rather than its width. For children at x=10 with inner width 20 and at
     * x=50 with inner width 5, farLeft is 10 and farRight is 55, giving 45. farRight and farBottom
     * start at 0, so the right and bottom edges used are never below 0.
     */
    protected void recalculateInnerBounds()  {
        // Without this early return the loop's starting values would give a negative extent of
        // about -Float.MAX_VALUE.
        if(this.dimensionals.isEmpty())  {
            setInnerBoundWidth(0f);
            setInnerBoundHeight(0f);
            return;
        }
        float farLeft = Float.MAX_VALUE,farRight = 0f,farTop = Float.MAX_VALUE,farBottom = 0f;
        for(Dimensional dimensional:this.dimensionals.keySet())  {
            farLeft = Math.min(farLeft,dimensional.getX().getValue());
            farRight = Math.max(farRight,dimensional.getX().getValue() + dimensional.getInnerBoundWidth());
            farTop = Math.min(farTop,dimensional.getY().getValue());
            farBottom = Math.max(farBottom,dimensional.getY().getValue() + dimensional.getInnerBoundHeight());
        }
        setInnerBoundWidth(farRight - farLeft);
        setInnerBoundHeight(farBottom - farTop);
    }

    @Override
    protected void onAddedToParent(UIPanel parent)  {
        super.onAddedToParent(parent);
        // Each state knows its child's kind, so this one loop re-registers elements, re-attaches
        // and registers components, and registers views.
        for(DimensionalState state:this.dimensionals.values())  {
            // Re-register all contents with the new parent
            state.register();
        }
    }

    /**
     * Each loop always takes index 0 because every removal shrinks the list, and a for-each loop
     * would fail on concurrent modification. The component loop ends only if component.remove()
     * takes the component out of this panel's list.
     */
    public void clear()  {
        while(!this.elements.isEmpty())  {
            removeElement(this.elements.get(0));
        }
        while(!this.components.isEmpty())  {
            this.components.get(0).remove();
        }
        while(!this.views.isEmpty())  {
            removeView(this.views.get(0));
        }
    }

    @Override
    protected void deregisterElements()  {
        for(Element element:this.elements)  {
            deregisterElement(element);
        }
        for(UIComponent component:this.components)  {
            component.deregisterElements();
        }
    }

    @Override
    protected void deregisterComponents()  {
        // Each child is deregistered before its own descendants, depth first.
        for(UIComponent component:this.components)  {
            deregisterComponent(component);
            component.deregisterComponents();
        }
    }

    @Override
    protected void deregisterViews()  {
        for(View view:this.views)  {
            deregisterView(this,view);
        }
        for(UIComponent component:this.components)  {
            component.deregisterViews();
        }
    }

    @Override
    public void remove()  {
        // The subtree is fully deregistered, in element, component, view order, before the
        // superclass removal runs.
        deregisterElements();
        deregisterComponents();
        deregisterViews();
        super.remove();
    }

    @Override
    protected UIComponent onSelection(Vector2f position,boolean down)  {
        for(UIComponent component:this.components)  {
            UIComponent selected = component.onSelection(position,down);
            if(selected != null)  {
                return selected;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                return this;
            }
        }
        return null;
    }

    @Override
    protected boolean onScroll(Vector2f position,int scroll)  {
        for(UIComponent component:this.components)  {
            if(component.onScroll(position,scroll))  {
                return true;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                if(canScroll())  {
                    onScroll(scroll);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onSwipe(final Vector2f start,final Vector2f end)  {
        for(UIComponent component:this.components)  {
            if(component.onSwipe(start,end))  {
                return true;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(start))  {
                if(canSwipe())  {
                    onSwiped(start,end);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onTouchDrag(Vector2f position,final Vector2f delta)  {
        for(UIComponent component:this.components)  {
            if(component.onTouchDrag(position,delta))  {
                return true;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                if(canSwipe())  {
                    onTouchDragged(position,delta);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onPinchZoom(Vector2f position,final float zoom)  {
        for(UIComponent component:this.components)  {
            if(component.onPinchZoom(position,zoom))  {
                return true;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                if(canZoom())  {
                    onPinchZoomed(position,zoom);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected UIComponent onHover(Vector2f position)  {
        for(UIComponent component:this.components)  {
            UIComponent hovered = component.onHover(position);
            if(hovered != null)  {
                return hovered;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                return this;
            }
        }
        return null;
    }

    @Override
    protected boolean onDrag(Vector2f position,boolean down)  {
        for(UIComponent component:this.components)  {
            if(component.onDrag(position,down))  {
                return true;
            }
        }
        for(Element element:this.elements)  {
            if(element.containsPoint(position))  {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onKey(Vector2f position,int character,boolean down)  {
        for(UIComponent component:this.components)  {
            component.onKey(position,character,down);
        }
    }

    /**
     * deregisterElement also recomputes inner bounds, and the map entry is already gone by then,
     * so the removed element no longer counts.
     */
    public void removeElement(Element element)  {
        this.elements.remove(element);
        this.dimensionals.remove(element);
        deregisterElement(element);
    }

    /**
     * The state is stored before registration, so the inner-bound recalculation inside
     * registerElement already includes the new element.
     */
    public void addElement(Element element)  {
        this.elements.add(element);
        this.dimensionals.put(element,new ElementDimensionalState(element));
        registerElement(element);
    }

    /**
     * Bounds are recalculated before the component is attached and registered.
     * ComponentDimensionalState.register later repeats the attach-then-register order.
     */
    public void addComponent(UIComponent component)  {
        this.components.add(component);
        this.dimensionals.put(component,new ComponentDimensionalState(component));
        recalculateInnerBounds();
        component.onAddedToParent(this);
        registerComponent(component);
    }

    /**
     * The map entry is dropped first so the final recalculateInnerBounds no longer counts the
     * component. Its whole subtree is deregistered before the component itself.
     */
    public void removeComponent(UIComponent component)  {
        this.dimensionals.remove(component);
        this.components.remove(component);
        component.deregisterElements();
        component.deregisterComponents();
        component.deregisterViews();
        deregisterComponent(component);
        recalculateInnerBounds();
    }

    /**
     * Unlike elements and components, adding a view does not recalculate inner bounds here; the
     * view is first counted at the next size pass.
     */
    public void addView(View view)  {
        this.views.add(view);
        this.dimensionals.put(view,new ViewDimensionalState(view));
        registerView(this,view);
    }

    public void removeView(View view)  {
        this.views.remove(view);
        this.dimensionals.remove(view);
        deregisterView(this,view);
    }

    /**
     * Every element registration or deregistration refreshes inner bounds, including
     * re-registration through ElementDimensionalState.
     */
    @Override
    protected void registerElement(Element element)  {
        recalculateInnerBounds();
        super.registerElement(element);
    }

    @Override
    protected void deregisterElement(Element element)  {
        recalculateInnerBounds();
        super.deregisterElement(element);
    }





    /**
     * Per-child cache of the last seen position and size. Both checks read and then overwrite the
     * cache, so a second call with no change in between returns false.
     */
    private abstract class DimensionalState  {

        // Fields
        private Dimensional dimensional;
        /**
         * Set to Float.MIN_VALUE, the smallest positive float, so the first check reports a change
         * unless a value equals exactly that.
         */
        private float lastX,lastY,lastWidth,lastHeight;

        // Constructors
        protected DimensionalState(Dimensional dimensional)  {
            this.dimensional = dimensional;
            this.lastX = Float.MIN_VALUE;
            this.lastY = Float.MIN_VALUE;
            this.lastWidth = Float.MIN_VALUE;
            this.lastHeight = Float.MIN_VALUE;
        }

        // Methods
        protected boolean hasChangedPosition()  {
            float x = this.dimensional.getX().getValue();
            float y = this.dimensional.getY().getValue();
            // Exact float comparison: any difference counts, and a NaN coordinate reports a change
            // on every call.
            boolean changed = (x != this.lastX || y != this.lastY);
            this.lastX = x;
            this.lastY = y;
            return changed;
        }

        protected boolean hasChangedSize()  {
            float width = this.dimensional.getWidth().getValue();
            float height = this.dimensional.getHeight().getValue();
            boolean changed = (width != this.lastWidth || height != this.lastHeight);
            this.lastWidth = width;
            this.lastHeight = height;
            return changed;
        }

        /**
         * Re-adds the child to this panel's registrations according to its kind; called from
         * onAddedToParent.
         */
        protected abstract void register();

    }





    /**
     * Re-registers through the panel's registerElement, so inner bounds are refreshed as well.
     */
    private class ElementDimensionalState extends DimensionalState  {

        // Fields
        private Element element;

        // Constructors
        protected ElementDimensionalState(Element element)  {
            super(element);
            this.element = element;
        }

        // Methods
        @Override
        protected void register()  {
            registerElement(this.element);
        }

    }





    /**
     * Re-attaches the component to this panel before registering it, in the same order as
     * addComponent.
     */
    private class ComponentDimensionalState extends DimensionalState  {

        // Fields
        private UIComponent component;

        // Constructors
        protected ComponentDimensionalState(UIComponent component)  {
            super(component);
            this.component = component;
        }

        // Methods
        @Override
        protected void register()  {
            this.component.onAddedToParent(UIPanel.this);
            registerComponent(this.component);
        }

    }





    /**
     * Re-registers by passing this panel along with the view, as addView does.
     */
    private class ViewDimensionalState extends DimensionalState  {

        // Fields
        private View view;

        // Constructors
        protected ViewDimensionalState(View view)  {
            super(view);
            this.view = view;
        }

        // Methods
        @Override
        protected void register()  {
            registerView(UIPanel.this,this.view);
        }

    }

}
