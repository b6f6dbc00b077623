/*
 * Holds the sprites used to draw scroll bars, a rest and a highlight sprite for up, down, left and
 * right and for the vertical and horizontal handles, plus a background per orientation, together
 * with two handle factors. Every value is set once by the constructor and exposed only through
 * getters, so the theme's own references cannot change after it is built.
 */
package com.jalrilin.photon.ui.scrollbar;

import com.jalrilin.photon.sprite.Sprite;

public class UIScrollBarTheme
{
    /**
     * Fourteen sprites, held as given; a null argument is stored and later returned as null, since
     * nothing here checks it.
     */
    private Sprite verticalBackgroundSprite, horizontalBackgroundSprite, upRestSprite, upHighlightSprite, downRestSprite, downHighlightSprite, leftRestSprite, leftHighlightSprite, rightRestSprite, rightHighlightSprite, verticalHandleRestSprite, verticalHandleHighlightSprite, horizontalHandleRestSprite, horizontalHandleHighlightSprite;
    /**
     * Stored unchanged; how they are applied is up to the code that reads them.
     */
    private float handleLengthFactor, handleWidthFactor;

    /**
     * Arguments are positional: the fourteen sprites in the order of the field list, then the
     * length factor, then the width factor. All sprites share one type, so two swapped sprite
     * arguments still compile and silently hand out the wrong image.
     */
    public UIScrollBarTheme(Sprite verticalBackgroundSprite, Sprite horizontalBackgroundSprite, Sprite upRestSprite, Sprite upHighlightSprite, Sprite downRestSprite, Sprite downHighlightSprite, Sprite leftRestSprite, Sprite leftHighlightSprite, Sprite rightRestSprite, Sprite rightHighlightSprite, Sprite verticalHandleRestSprite, Sprite verticalHandleHighlightSprite, Sprite horizontalHandleRestSprite, Sprite horizontalHandleHighlightSprite, float handleLengthFactor, float handleWidthFactor)
    {
        this.verticalBackgroundSprite = verticalBackgroundSprite;
        this.horizontalBackgroundSprite = horizontalBackgroundSprite;
        this.upRestSprite = upRestSprite;
        this.upHighlightSprite = upHighlightSprite;
        this.downRestSprite = downRestSprite;
        this.downHighlightSprite = downHighlightSprite;
        this.leftRestSprite = leftRestSprite;
        this.leftHighlightSprite = leftHighlightSprite;
        this.rightRestSprite = rightRestSprite;
        this.rightHighlightSprite = rightHighlightSprite;
        this.verticalHandleRestSprite = verticalHandleRestSprite;
        this.verticalHandleHighlightSprite = verticalHandleHighlightSprite;
        this.horizontalHandleRestSprite = horizontalHandleRestSprite;
        this.horizontalHandleHighlightSprite = horizontalHandleHighlightSprite;
        this.handleLengthFactor = handleLengthFactor;
        this.handleWidthFactor = handleWidthFactor;
    }
    
    public Sprite getVerticalBackgroundSprite()
    {
        return verticalBackgroundSprite;
    }
    
    public Sprite getHorizontalBackgroundSprite()
    {
        return horizontalBackgroundSprite;
    }
    
    public Sprite getUpRestSprite()
    {
        return upRestSprite;
    }

    public Sprite getUpHighlightSprite()
    {
        return upHighlightSprite;
    }
    
    public Sprite getDownRestSprite()
    {
        return downRestSprite;
    }
    
    public Sprite getDownHighlightSprite()
    {
        return downHighlightSprite;
    }
    
    public Sprite getLeftRestSprite()
    {
        return leftRestSprite;
    }
    
    public Sprite getLeftHighlightSprite()
    {
        return leftHighlightSprite;
    }
    
    public Sprite getRightRestSprite()
    {
        return rightRestSprite;
    }
    
    public Sprite getRightHighlightSprite()
    {
        return rightHighlightSprite;
    }
    
    public Sprite getVerticalHandleRestSprite()
    {
        return verticalHandleRestSprite;
    }
    
    public Sprite getVerticalHandleHighlightSprite()
    {
        return verticalHandleHighlightSprite;
    }
    
    public Sprite getHorizontalHandleRestSprite()
    {
        return horizontalHandleRestSprite;
    }
    
    public Sprite getHorizontalHandleHighlightSprite()
    {
        return horizontalHandleHighlightSprite;
    }
    
    /**
     * Returned exactly as passed to the constructor; no range is enforced, so zero or negative
     * factors reach callers unchanged.
     */
    public float getHandleLengthFactor()
    {
        return handleLengthFactor;
    }
    
    public float getHandleWidthFactor()
    {
        return handleWidthFactor;
    }
}
