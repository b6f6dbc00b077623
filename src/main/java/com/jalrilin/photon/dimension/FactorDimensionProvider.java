package com.jalrilin.photon.dimension;

/**
 * A way of calculating a new value from an old one
 */
public class FactorDimensionProvider implements DimensionProvider
{
    /**
     * The config specifying the parent's x factor
     */
    public static final int TYPE_X = 0;
    /**
     * The config specifying the parent's y factor
     */
    public static final int TYPE_Y = 1;
    /**
     * The config specifying the parent's width factor
     */
    public static final int TYPE_WIDTH = 2;
    /**
     * The config specifying the parent's height factor
     */
    public static final int TYPE_HEIGHT = 3;
    /**
     * The config specifying the parent's width factor if the width is lower than the height or the height factor if the width is larger than the height
     */
    public static final int TYPE_LOWEST_OF_WIDTH_AND_HEIGHT = 4;
    /**
     * The config specifying the parent's width factor if the width is larger than the height or the height factor if the width is lower than the height
     */
    public static final int TYPE_HIGHEST_OF_WIDTH_AND_HEIGHT = 5;
    /**
     * The config specifying the parent's inner bound width factor
     */
    public static final int TYPE_INNER_BOUND_WIDTH = 6;
    /**
     * The config specifying the parent's inner bound height factor
     */
    public static final int TYPE_INNER_BOUND_HEIGHT = 7;
    /**
     * The config specifying the lower of the parent's inner bound width and inner bound height as the factor
     */
    public static final int TYPE_LOWEST_OF_INNER_BOUND_WIDTH_AND_INNER_BOUND_HEIGHT = 8;
    /**
     * The config specifying the higher of the parent's inner bound width and inner bound height as the factor
     */
    public static final int TYPE_HIGHEST_OF_INNER_BOUND_WIDTH_AND_INNER_BOUND_HEIGHT = 9;

    /**
     * The factor that affects this dimension
     */
    private float factor;
    /**
     * The dimension offset
     */
    private float offset;
    /**
     * The type of dimension to get (see static fields)
     */
    private int type;
    /**
     * An optional value in place of the value passed during the provision
     */
    private Dimensional dependancy;

    /**
     * Create a new factor dimension provider
     *
     * @param type
     *            The type of dimension to get (see static fields)
     * @param factor
     *            The factor that affects this dimension
     * @param offset
     *            The dimension offset
     */
    public FactorDimensionProvider( int type, float factor, float offset )
    {
        // Without a dependancy, the context passed to provideDimension is the source.
        this( null, type, factor, offset );
    }

    /**
     * Create a new factor dimension provider
     *
     * @param dependancy
     *            The optional external dependancy
     * @param type
     *            The type of dimension to get (see static fields)
     * @param factor
     *            The factor that affects this dimension
     * @param offset
     *            The dimension offset
     */
    public FactorDimensionProvider( Dimensional dependancy, int type, float factor, float offset )
    {
        this.dependancy = dependancy;
        this.type = type;
        this.factor = factor;
        this.offset = offset;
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
        // A dependancy always replaces the given context, so the result no longer depends on which
        // element asks.
        if( dependancy != null )
        {
            context = dependancy;
        }
        // Every case returns source * factor + offset. For example, a width of 200 with factor 0.5
        // and offset 10 gives 110.
        switch( type )
        {
            case TYPE_X:
                // This reads the stored value of the source dimension without recalculating it.
                // The source must be calculated before this provider runs, or the result uses its
                // previous value.
                return ( context.getX( ).getValue( ) * factor ) + offset;
            case TYPE_Y:
                return ( context.getY( ).getValue( ) * factor ) + offset;
            case TYPE_WIDTH:
                return ( context.getWidth( ).getValue( ) * factor ) + offset;
            case TYPE_HEIGHT:
                return ( context.getHeight( ).getValue( ) * factor ) + offset;
            case TYPE_LOWEST_OF_WIDTH_AND_HEIGHT:
                // For example, width 300 and height 200 with factor 0.5 and offset 0 give 100.
                return ( Math.min( context.getWidth( ).getValue( ), context.getHeight( ).getValue( ) ) * factor ) + offset;
            case TYPE_HIGHEST_OF_WIDTH_AND_HEIGHT:
                return ( Math.max( context.getWidth( ).getValue( ), context.getHeight( ).getValue( ) ) * factor ) + offset;
            case TYPE_INNER_BOUND_WIDTH:
                // Inner bounds are read as plain floats straight from the context, not through a
                // Dimension.
                return ( context.getInnerBoundWidth( ) * factor ) + offset;
            case TYPE_INNER_BOUND_HEIGHT:
                return ( context.getInnerBoundHeight( ) * factor ) + offset;
            case TYPE_LOWEST_OF_INNER_BOUND_WIDTH_AND_INNER_BOUND_HEIGHT:
                return ( Math.min( context.getInnerBoundWidth( ), context.getInnerBoundHeight( ) ) * factor ) + offset;
            case TYPE_HIGHEST_OF_INNER_BOUND_WIDTH_AND_INNER_BOUND_HEIGHT:
                return ( Math.max( context.getInnerBoundWidth( ), context.getInnerBoundHeight( ) ) * factor ) + offset;
            default:
                // An unknown type ignores the context and yields just the offset, for finite
                // factors.
                return ( 0f * factor ) + offset;
        }
    }
}
