package com.jalrilin.photon.dimension;

/**
 * A way of calculating a new value from an old one
 */
public class MultiplierDimensionProvider implements DimensionProvider
{
    /**
     * The factor that affects this dimension
     */
    private DimensionProvider factorProvider;

    /**
     * The value to multiply
     */
    private DimensionProvider valueProvider;

    /**
     * Create a new multiplier dimension provider
     *
     * @param valueProvider
     *            The value to multiply
     * @param factor
     *            The factor that affects this dimension
     */
    public MultiplierDimensionProvider( DimensionProvider valueProvider, DimensionProvider factor )
    {
        this.valueProvider = valueProvider;
        this.factorProvider = factor;
    }

    /**
     * Create a new multiplier dimension provider
     *
     * @param valueProvider
     *            The value to multiply
     * @param factor
     *            The static factor that affects this dimension
     */
    public MultiplierDimensionProvider( DimensionProvider valueProvider, float factor )
    {
        this.valueProvider = valueProvider;
        // A constant factor is wrapped so both factors are evaluated the same way.
        this.factorProvider = new StaticDimensionProvider( factor );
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
        // The value provider runs before the factor provider, and both receive the same context.
        // For example, a value of 40 and a factor of 0.25 give 10.
        return valueProvider.provideDimension( context )*factorProvider.provideDimension( context );
    }
}
