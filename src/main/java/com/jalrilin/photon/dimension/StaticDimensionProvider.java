package com.jalrilin.photon.dimension;

/**
 * A way of providing a static dimension
 */
public class StaticDimensionProvider implements DimensionProvider
{
    /**
     * The value of this dimension
     */
    private float value;

    /**
     * Create a new static dimension provider
     *
     * @param value
     *            The value of this dimension
     */
    public StaticDimensionProvider( float value )
    {
        this.value = value;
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
        // The context is ignored. The value is fixed at construction and has no setter.
        return value;
    }
}
