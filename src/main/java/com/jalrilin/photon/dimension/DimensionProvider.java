package com.jalrilin.photon.dimension;

/**
 * A way of providing a dimension
 */
public interface DimensionProvider
{
    public static final int DIMENSION_X = FactorDimensionProvider.TYPE_X, DIMENSION_Y = FactorDimensionProvider.TYPE_Y, DIMENSION_WIDTH = FactorDimensionProvider.TYPE_WIDTH, DIMENSION_HEIGHT = FactorDimensionProvider.TYPE_HEIGHT;

    /**
     * Provide a dimension
     *
     * @param context
     *            The context in which to provide the dimension
     * @return The dimension
     */
    public float provideDimension( Dimensional context );
}
