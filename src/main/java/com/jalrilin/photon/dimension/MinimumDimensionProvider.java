package com.jalrilin.photon.dimension;

/**
 * A way of providing the lowest from multiple providers
 */
public class MinimumDimensionProvider implements DimensionProvider
{
    /**
     * The arguments of this provider
     */
    private DimensionProvider[] providers;

    /**
     * Create a new minimum dimension provider
     *
     * @param providers
     *            The arguments of this provider
     */
    public MinimumDimensionProvider( DimensionProvider...providers )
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
        // -1 marks "no value yet". An empty list returns -1.
        float result = -1;
        for( int i = 0; i < providers.length; i++ )
        {
            // Whenever the running result is exactly -1, the next provider's value replaces it
            // instead of being compared.
            if( result == -1 )
            {
                result = providers[i].provideDimension( context );
            }
            else
            {
                result = Math.min( result, providers[i].provideDimension( context ) );
            }
        }
        return result;
    }
}
