/*
 * Sizes and positions each child on its own by asking that child's dimensions to compute their
 * values, with no reference to siblings; the view and panel arguments are not read. Sizes are
 * computed in one pass and positions in the next, height before width and y before x for each
 * child.
 */
package com.jalrilin.photon.ui.layout;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimensional;

import java.util.Collection;

public class UIBasicLayout implements UILayout
{
    @Override
    public void onCalculateSizes(View view, Dimensional panel, Collection<Dimensional> dimensions)
    {
        for(Dimensional dimension : dimensions)
        {
            dimension.getHeight().calculateValue(dimension);
            dimension.getWidth().calculateValue(dimension);
        }
    }

    @Override
    public void onCalculatePositions(View view, Dimensional panel, Collection<Dimensional> dimensions)
    {
        for(Dimensional dimension : dimensions)
        {
            dimension.getY().calculateValue(dimension);
            dimension.getX().calculateValue(dimension);
        }
    }
}
