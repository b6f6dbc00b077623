/*
 * A clickable panel built from two child panels: a background panel sized from the button's own
 * dimensions that shows the rest or hover sprite, and a content panel inset by the padding that
 * holds the caller's elements in a flow layout. Element, component, layout and clear calls on the
 * button are redirected to the content panel. Hover, rest and selection events are forwarded to
 * the background panel, whose inner class swaps the sprite and runs the matching Runnable read
 * from the button's fields at that moment, so setters take effect on the next event.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.ZeroDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.layout.UILayout;

import org.lwjgl.util.vector.Vector2f;

public class UIButton extends UIPanel
{

    /**
     * Shown while the button is at rest; put on the background element at construction, by
     * setRestSprite and on every rest event.
     */
    private Sprite            restSprite;
    /**
     * Shown on hover; the one-sprite constructor passes the same sprite for both, so hovering then
     * changes no image.
     */
    private Sprite            hoverSprite;
    /**
     * Used both for the content panel's inset and in getInnerBoundWidth and getInnerBoundHeight,
     * so one provider controls both.
     */
    private DimensionProvider paddingProvider;
    private Runnable          onSelectedLeftMouse;
    /**
     * The single onSelected constructor argument fills both this and the left-mouse field; the
     * setters let the two differ.
     */
    private Runnable          onSelectedRightMouse;
    private Runnable          onHover;
    private Runnable          onRest;

    private ButtonBackgroundPanel backgroundPanel;

    private Element  backgroundElement;
    private UIPanel  contentPanel;

    public UIButton(Sprite sprite, Element... elements)
    {
        this(sprite, sprite, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, Element... elements)
    {
        // Zero padding and no callbacks.
        this(restSprite, hoverSprite, new ZeroDimensionProvider(), null, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, DimensionProvider paddingProvider, Element... elements)
    {
        this(restSprite, hoverSprite, paddingProvider, null, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, Runnable onSelected, Element... elements)
    {
        // Zero padding, with onHover and onRest left null.
        this(restSprite, hoverSprite, new ZeroDimensionProvider(), onSelected, null, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, DimensionProvider paddingProvider, Runnable onSelected, Element... elements)
    {
        this(restSprite, hoverSprite, paddingProvider, onSelected, null, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, DimensionProvider paddingProvider, Runnable onSelected, Runnable onHover, Element... elements)
    {
        this(restSprite, hoverSprite, paddingProvider, onSelected, onHover, null, elements);
    }

    public UIButton(Sprite restSprite, Sprite hoverSprite, DimensionProvider paddingProvider, Runnable onSelected, Runnable onHover, Runnable onRest, Element... elements)
    {
        this.restSprite = restSprite;
        this.hoverSprite = hoverSprite;

        this.paddingProvider = paddingProvider;
        this.onSelectedLeftMouse = onSelected;
        this.onSelectedRightMouse = onSelected;

        this.onHover = onHover;
        this.onRest = onRest;

        // Each of the background panel's four dimensions is taken from the matching dimension of
        // this button, using the index note below.
        backgroundPanel = new ButtonBackgroundPanel();

        // Dimension indices: 0 = x, 1 = y, 2 = width, 3 = height
        backgroundPanel.getX().setProvider(new FactorDimensionProvider(this, 0, 1, 0));
        backgroundPanel.getY().setProvider(new FactorDimensionProvider(this, 1, 1, 0));
        backgroundPanel.getWidth().setProvider(new FactorDimensionProvider(this, 2, 1, 0));
        backgroundPanel.getHeight().setProvider(new FactorDimensionProvider(this, 3, 1, 0));

        backgroundElement = new Element(this);
        // The background starts on the rest sprite.
        backgroundElement.setSprite(restSprite);
        backgroundPanel.addElement(backgroundElement);

        // User content lives in its own panel so it can be inset by the padding while the
        // background stays on the button's bounds.
        contentPanel = new UIPanel(new UIFlowLayout(0, 0, 3));

        // x and y combine the button's position with the padding; width and height combine the
        // button's size with the padding listed twice, one per side, in the SumDimensionProvider
        // form flagged true.
        contentPanel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { new FactorDimensionProvider(this, 0, 1, 0), paddingProvider }));
        contentPanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] { new FactorDimensionProvider(this, 1, 1, 0), paddingProvider }));
        contentPanel.getWidth().setProvider(new SumDimensionProvider(true, new DimensionProvider[] { new FactorDimensionProvider(this, 2, 1, 0), paddingProvider, paddingProvider }));
        contentPanel.getHeight().setProvider(new SumDimensionProvider(true, new DimensionProvider[] { new FactorDimensionProvider(this, 3, 1, 0), paddingProvider, paddingProvider }));

        for (Element element : elements)
        {
            contentPanel.addElement(element);
        }

        // super.addComponent is needed because this class's addComponent forwards to the content
        // panel, which would place the content panel inside itself.
        super.addComponent(backgroundPanel);
        super.addComponent(contentPanel);
    }

    @Override
    public void setLayout(UILayout layout)
    {
        // Only the content layout changes; the background keeps its provider-driven bounds.
        this.contentPanel.setLayout(layout);
    }

    @Override
    public void clear()
    {
        // Clears only the content panel, so the background panel and its element remain.
        this.contentPanel.clear();
    }

    @Override
    public void removeElement(Element element)
    {
        this.contentPanel.removeElement(element);
    }

    @Override
    public void addElement(Element element)
    {
        this.contentPanel.addElement(element);
    }

    @Override
    public void addComponent(UIComponent component)
    {
        this.contentPanel.addComponent(component);
    }

    @Override
    public float getInnerBoundWidth()
    {
        // Example: with padding 4 and an inner bound of 100 from UIPanel, the button reports 108,
        // the padding counted on both sides.
        float padding = paddingProvider.provideDimension(this);

        return super.getInnerBoundWidth() + (padding * 2);
    }

    @Override
    public float getInnerBoundHeight()
    {
        // Same rule vertically: padding 4 on an inner height of 20 gives 28.
        float padding = paddingProvider.provideDimension(this);

        return super.getInnerBoundHeight() + (padding * 2);
    }

    @Override
    public void setCursorType(int type)
    {
        // The child panels carry their own cursor type, so the value is passed down to both.
        super.setCursorType(type);
        backgroundPanel.setCursorType(type);
        contentPanel.setCursorType(type);
    }

    public void setOnSelectedLeftMouse(Runnable onSelectedLeftMouse)
    {
        this.onSelectedLeftMouse = onSelectedLeftMouse;
    }

    public void setOnSelectedRightMouse(Runnable onSelectedRightMouse)
    {
        this.onSelectedRightMouse = onSelectedRightMouse;
    }

    public void setOnHover(Runnable onHover)
    {
        this.onHover = onHover;
    }

    public void setOnRest(Runnable onRest)
    {
        this.onRest = onRest;
    }

    public Sprite getRestSprite()
    {
        return (restSprite);
    }

    public void setRestSprite(Sprite restSprite)
    {
        this.restSprite = restSprite;
        // The new sprite shows at once, even while the button is hovered, until the next hover
        // event puts the hover sprite back.
        this.backgroundElement.setSprite(restSprite);
    }

    public Sprite getHoverSprite()
    {
        return (hoverSprite);
    }

    public void setHoverSprite(Sprite hoverSprite)
    {
        // Unlike setRestSprite this leaves the background element alone; the new sprite appears on
        // the next hover event.
        this.hoverSprite = hoverSprite;
    }

    @Override
    public void onRest()
    {
        // The background panel owns the sprite swap and the callbacks, so each state event is
        // handed to it.
        this.backgroundPanel.onRest();
    }

    @Override
    public void onHover()
    {
        this.backgroundPanel.onHover();
    }

    @Override
    public void onSelected(boolean isLeftMouse)
    {
        this.backgroundPanel.onSelected(isLeftMouse);
    }

    public Element getBackgroundElement()
    {
        return (backgroundElement);
    }

    @Override
    public void onSwiped(Vector2f start, Vector2f end)
    {
        // A swipe is treated as a left mouse selection
        onSelected(true);
    }

    /**
     * Being an inner class, it reads the button's current sprite and Runnable fields each time an
     * event arrives, not copies taken at construction.
     */
    private class ButtonBackgroundPanel extends UIPanel
    {

        @Override
        public void onHover()
        {
            // The sprite changes before the callback runs, so the callback sees the hover sprite
            // already in place; a null callback is skipped.
            backgroundElement.setSprite(hoverSprite);

            if (onHover != null)
            {
                onHover.run();
            }
        }

        @Override
        public void onRest()
        {
            backgroundElement.setSprite(restSprite);

            if (onRest != null)
            {
                onRest.run();
            }
        }

        @Override
        public void onSelected(boolean isLeftMouse)
        {
            // Left picks onSelectedLeftMouse, anything else onSelectedRightMouse; either may be
            // null and is then skipped.
            if (isLeftMouse)
            {
                if (onSelectedLeftMouse != null)
                {
                    onSelectedLeftMouse.run();
                }
            }
            else
            {
                if (onSelectedRightMouse != null)
                {
                    onSelectedRightMouse.run();
                }
            }
        }

    }

}
