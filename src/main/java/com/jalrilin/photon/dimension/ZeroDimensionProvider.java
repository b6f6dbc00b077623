package com.jalrilin.photon.dimension;

/**
 * A way of providing no dimension
 */
public class ZeroDimensionProvider implements DimensionProvider
{
    /**
     * Create a new zero dimension provider
     *
     */
    public ZeroDimensionProvider( )
    {
    }

    /**
     * Provide a dimension
     *
     * @param context
     *            The context in which to provide the dimension
     * @return The dimension
     */
    @Override
    public float provideDimension( Dimensional context )
    {
        // Always 0, whatever the context.
        return 0;
    }
}
