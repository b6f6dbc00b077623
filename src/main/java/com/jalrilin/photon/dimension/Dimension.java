package com.jalrilin.photon.dimension;

/**
 * A way of declaring a dimension either statically or dynamically
 */
public class Dimension
{
    /**
     * Holds the last value set or calculated. While a provider is attached, the next
     * calculateValue overwrites anything passed to setValue.
     */
    private float value;
    /**
     * The provider of the dimension
     */
    private DimensionProvider provider;

    public Dimension( float value )
    {
        this.value = value;
        this.provider = null;
    }

    public Dimension( float value, DimensionProvider provider )
    {
        this.value = value;
        this.provider = provider;
    }

    /**
     * Get the value of the dimension
     *
     * @return The dimension
     */
    public float getValue( )
    {
        return value;
    }

    /**
     * Set the value of the dimension
     */
    public void setValue( float value )
    {
        this.value = value;
    }

    /**
     * Set the provider of the dimension
     */
    public void setProvider( DimensionProvider provider )
    {
        this.provider = provider;
    }

    /**
     * Caluculate the value of the dimension
     *
     * @param context
     *            The context in which to caluculate the dimension
     */
    public void calculateValue( Dimensional context )
    {
        // With no provider the stored value is kept, so a static dimension never changes here.
        if( provider != null )
        {
            value = provider.provideDimension( context );
        }
    }
}
