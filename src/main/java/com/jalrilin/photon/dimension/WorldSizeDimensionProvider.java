package com.jalrilin.photon.dimension;

import com.jalrilin.photon.View;

/**
 * A way of providing a dimension from the 2 dimensional projection of a size in 3D space
 */
public class WorldSizeDimensionProvider implements DimensionProvider
{
    /**
     * The view to project a size with
     */
    private View view;
    /**
     * The size to project
     */
    private float worldSize;

    /**
     * Create a new size dimension provider
     *
     * @param view
     *            The view to project the size with
     * @param worldSize
     *            The size to project
     */
    public WorldSizeDimensionProvider( View view, float worldSize )
    {
        this.view = view;
        this.worldSize = worldSize;
    }

    /**
     * Provide a size dimension
     *
     * @param context
     *            The context in which to provide the dimension
     * @return The dimension
     */
    @Override
    public float provideDimension( Dimensional context )
    {
        // The context is ignored and the view height's stored value is used. For example, a
        // worldSize of 0.1 and a height of 600 give 0.2 * 600 + 1 = 121.
        return ( ( worldSize*2 )*view.getHeight( ).getValue( ) )+1;
    }
}
