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
        // -1 is the starting value. An empty list returns -1.
        float result = -1;
        for( int i = 0; i < providers.length; i++ )
        {
            // The first provider's value becomes the running result; each later value
            // is compared against it.
            if( i == 0 )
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
