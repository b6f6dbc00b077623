/*
 * Arranges a panel's children in two calls, one computing sizes and one positions; UIFlowLayout's
 * position call reads the lengths its size call set, so sizes go first.
 */
package com.jalrilin.photon.ui.layout;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimensional;

import java.util.Collection;

public interface UILayout
{
    public void onCalculateSizes(final View view, final Dimensional panel, final Collection<Dimensional> dimensions);
    public void onCalculatePositions(final View view, final Dimensional panel, final Collection<Dimensional> dimensions);
}
