package com.jalrilin.photon.dimension;

/**
 * A way of providing the highest from multiple providers
 */
public class MaximumDimensionProvider implements DimensionProvider
{
    /**
     * The arguments of this provider
     */
    private DimensionProvider[] providers;

    /**
     * Create a new maximum dimension provider
     *
     * @param providers
     *            The arguments of this provider
     */
    public MaximumDimensionProvider( DimensionProvider...providers )
    {
        this.providers = providers;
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
        // Starting at 0 means the result is never negative. Providers returning -5 and -3 give 0,
        // and an empty list gives 0.
        float result = 0;
        for( int i = 0; i < providers.length; i++ )
        {
            result = Math.max( result, providers[i].provideDimension( context ) );
        }
        return result;
    }
}
