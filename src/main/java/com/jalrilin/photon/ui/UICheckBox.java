/*
 * A toggle drawn as one element filling the panel, whose sprite always matches the checked flag.
 * Selecting it flips the flag, swaps the sprite and runs onChecked or onCleared for the new state;
 * setChecked changes the flag and sprite without running either callback.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;

public class UICheckBox extends UIPanel
{

    /**
     * Created at field initialisation, before the constructor gives it its dimension providers.
     */
    private Element  element = new Element();
    private Runnable onChecked;
    private Runnable onCleared;
    private Sprite   checkedSprite;
    private Sprite   clearedSprite;
    private boolean  checked;

    public UICheckBox(Sprite checkedSprite, Sprite clearedSprite, boolean checked)
    {
        this(checkedSprite, clearedSprite, null, null, checked);
    }

    public UICheckBox(Sprite checkedSprite, Sprite clearedSprite, Runnable onChecked, Runnable onCleared, boolean checked)
    {
        // Dimension indices: 0 = x, 1 = y, 2 = width, 3 = height
        this.element.getX().setProvider(new FactorDimensionProvider(this, 0, 1, 0));
        this.element.getY().setProvider(new FactorDimensionProvider(this, 1, 1, 0));
        this.element.getWidth().setProvider(new FactorDimensionProvider(this, 2, 1, 0));
        this.element.getHeight().setProvider(new FactorDimensionProvider(this, 3, 1, 0));

        this.onChecked = onChecked;
        this.onCleared = onCleared;

        this.checkedSprite = checkedSprite;
        this.clearedSprite = clearedSprite;

        this.checked = checked;
        // The initial sprite follows the starting state, and no callback runs here.
        this.element.setSprite(checked ? checkedSprite : clearedSprite);

        addElement(this.element);
    }

    public void setOnChecked(Runnable onChecked)
    {
        this.onChecked = onChecked;
    }

    public void setOnCleared(Runnable onCleared)
    {
        this.onCleared = onCleared;
    }

    public boolean isChecked()
    {
        return (checked);
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // No callback runs, unlike a toggle through onSelected.
        this.element.setSprite(this.checked ? this.checkedSprite : this.clearedSprite);
    }

    @Override
    public void onSelected(boolean isLeftMouse)
    {
        // Any mouse button toggles, since isLeftMouse is not consulted. Example: unchecked becomes
        // checked, shows checkedSprite, then runs onChecked if it is set.
        this.checked = !this.checked;
        this.element.setSprite(this.checked ? this.checkedSprite : this.clearedSprite);

        if (this.checked)
        {
            if (this.onChecked != null)
            {
                this.onChecked.run();
            }
        }
        else
        {
            if (this.onCleared != null)
            {
                this.onCleared.run();
            }
        }
    }

    /**
     * Hover and rest do nothing, so the checkbox gives no hover feedback.
     */
    @Override
    public void onHover()
    {
    }

    @Override
    public void onRest()
    {
    }

}
