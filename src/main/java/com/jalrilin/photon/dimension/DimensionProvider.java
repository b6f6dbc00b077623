package com.jalrilin.photon.dimension;

/**
 * A way of providing a dimension
 */
public interface DimensionProvider
{
    /**
     * Provide a dimension
     *
     * @param context
     *            The context in which to provide the dimension
     * @return The dimension
     */
    public float provideDimension( Dimensional context );
}
