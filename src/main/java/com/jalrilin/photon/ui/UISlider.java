/*
 * A horizontal slider built as a panel of three elements: a background tied to the panel, a
 * foreground track derived from the background, and a handle whose x provider is rebuilt from the
 * current value. Pressing or dragging over the background maps the pointer to a value between 0
 * and 1 through handleSliderChange. setValue then clips the foreground's visible bounds, moves the
 * handle and notifies the listener. Hovering swaps the handle between its rest and hover sprites.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;

import org.lwjgl.util.vector.Vector2f;

public class UISlider extends UIPanel  {

    // Fields
    private float value;
    /**
     * May be null; setValue then changes the value without notifying anyone.
     */
    private Listener listener;
    private Sprite handleRestSprite,handleHoverSprite;
    private Element backgroundElement,foregroundElement,handleElement;

    // Constructors
    public UISlider(Sprite backgroundSprite,Sprite foregroundSprite,Sprite handleRestSprite,Sprite handleHoverSprite,float foregroundInset,float handleHeight,float handleWidth,float initialValue,Listener listener)  {
        this.listener = listener;
        this.handleRestSprite = handleRestSprite;
        this.handleHoverSprite = handleHoverSprite;
        this.backgroundElement = new Element(backgroundSprite);
        this.backgroundElement.getX().setProvider(new FactorDimensionProvider(this,0,1f,0f));
        this.backgroundElement.getY().setProvider(new FactorDimensionProvider(this,1,1f,0f));
        this.backgroundElement.getWidth().setProvider(new FactorDimensionProvider(this,2,1f,0f));
        this.backgroundElement.getHeight().setProvider(new FactorDimensionProvider(this,3,1f,0f));
        this.foregroundElement = new Element(foregroundSprite);
        this.foregroundElement.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(this.backgroundElement,0,1f,0f),new FactorDimensionProvider(this.backgroundElement,2,foregroundInset,0f)}));
        this.foregroundElement.getY().setProvider(new FactorDimensionProvider(this.backgroundElement,1,1f,0f));
        // The track's width factor is 1 - 2 × foregroundInset, so an inset of 0.1 gives 0.8.
        this.foregroundElement.getWidth().setProvider(new FactorDimensionProvider(this.backgroundElement,2,1f - foregroundInset * 2f,0f));
        this.foregroundElement.getHeight().setProvider(new FactorDimensionProvider(this.backgroundElement,3,1f,0f));
        this.handleElement = new Element(handleRestSprite);
        // setValue at the end of the constructor replaces this x provider.
        this.handleElement.getX().setProvider(new FactorDimensionProvider(this.foregroundElement,0,1f,0f));
        this.handleElement.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(this.foregroundElement,1,1f,0f),new FactorDimensionProvider(this.foregroundElement,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f)}));
        this.handleElement.getWidth().setProvider(new FactorDimensionProvider(3,handleWidth,0f));
        this.handleElement.getHeight().setProvider(new FactorDimensionProvider(this.backgroundElement,3,handleHeight,0f));
        addElement(this.backgroundElement);
        addElement(this.foregroundElement);
        addElement(this.handleElement);
        // notify is false, so the listener is not called during construction.
        setValue(initialValue,false);
    }

    @Override
    protected UIComponent onHover(Vector2f position)  {
        if(this.handleElement.containsPoint(position))  {
            this.handleElement.setSprite(this.handleHoverSprite);
            return this;
        }
        UIComponent hovered = super.onHover(position);
        if(hovered != null)  {
            this.handleElement.setSprite(this.handleRestSprite);
        }
        return hovered;
    }

    @Override
    public void onRest()  {
        this.handleElement.setSprite(this.handleRestSprite);
        super.onRest();
    }

    @Override
    protected UIComponent onSelection(Vector2f position,boolean down)  {
        if(handleSliderChange(position))  {
            return this;
        }
        return super.onSelection(position,down);
    }

    @Override
    protected boolean onDrag(Vector2f position,boolean down)  {
        if(handleSliderChange(position))  {
            return true;
        }
        return super.onDrag(position,down);
    }

    /**
     * Clamps the pointer's offset into the track to the range 0 to 1. With the track at x=100 and
     * width 200, a point at x=150 gives (150-100)/200 = 0.25. Points on the background but outside
     * the track snap to 0 on its left and to 1 on its right. A point at exactly the track's x but
     * outside the track matches neither branch and returns false.
     */
    private boolean handleSliderChange(Vector2f position)  {
        if(this.backgroundElement.containsPoint(position))  {
            if(this.foregroundElement.containsPoint(position))  {
                setValue(Math.min(1f,Math.max(0f,(position.getX() - this.foregroundElement.getX().getValue()) / this.foregroundElement.getWidth().getValue())),true);
                return true;
            }
            if(position.getX() < this.foregroundElement.getX().getValue())  {
                setValue(0f,true);
                return true;
            }
            if(position.getX() > this.foregroundElement.getX().getValue())  {
                setValue(1f,true);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored float widened to double.
     */
    public double getValue()  {
        return this.value;
    }

    /**
     * No clamping is done here, unlike in handleSliderChange. The value feeds both the
     * foreground's visible bounds and the handle's x factor, and a new handle x provider is built
     * on every call.
     */
    public void setValue(float value,boolean notify)  {
        this.value = value;
        this.foregroundElement.setVisibleBounds(0f,value,0f,1f);
        this.handleElement.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(this.foregroundElement,0,1f,0f),new FactorDimensionProvider(this.foregroundElement,2,value,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
        // Any exception from recalculating the handle position is discarded, so the value update
        // and the listener call still happen.
        try  {
            this.handleElement.recalculatePosition();
        }catch(Exception exception)  {
        }
        if(notify)  {
            if(this.listener != null)  {
                this.listener.onValueChanged(value);
            }
        }
    }

    public static interface Listener  {

        public void onValueChanged(float value);

    }

}
