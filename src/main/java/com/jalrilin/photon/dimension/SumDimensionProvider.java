package com.jalrilin.photon.dimension;

/**
 * A way of adding providers together
 */
public class SumDimensionProvider implements DimensionProvider
{
    /**
     * The arguments of this provider
     */
    private DimensionProvider[] providers;
    /**
     * If this is set to true, every argument after the first will be subtracted from the first argument instead of added to it
     */
    private boolean negate;

    /**
     * Create a new sum dimension provider
     *
     * @param providers
     *            The arguments of this provider
     */
    public SumDimensionProvider( DimensionProvider...providers )
    {
        this( false, providers );
    }

    /**
     * Create a new sum dimension provider
     *
     * @param negate
     *            If this is set to true, every argument after the first will be subtracted from the first argument instead of added to it
     * @param providers
     *            The arguments of this provider
     */
    public SumDimensionProvider( boolean negate, DimensionProvider...providers )
    {
        this.negate = negate;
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
        // An empty list gives 0, and a single provider gives its own value whether or not negate
        // is set.
        float result = 0;
        for( int i = 0; i < providers.length; i++ )
        {
            // Negation never applies to the first argument. With negate set, 100, 30 and 20 give
            // 50; without it they give 150.
            if( !negate || ( i == 0 ) )
            {
                result += providers[i].provideDimension( context );
            }
            else
            {
                result -= providers[i].provideDimension( context );
            }
        }
        return result;
    }
}
