package com.jalrilin.photon.dimension;

/**
 * A way of specifying an object's dimensions
 */
public interface Dimensional
{
    /**
     * Get the x dimension
     * 
     * @return The dimension
     */
    public Dimension getX( );

    /**
     * Get the y dimension
     * 
     * @return The dimension
     */
    public Dimension getY( );

    /**
     * Get the width dimension
     * 
     * @return The dimension
     */
    public Dimension getWidth( );

    /**
     * Get the height dimension
     * 
     * @return The dimension
     */
    public Dimension getHeight( );

    /**
     * Get the inner bound width dimension The inner bound of an object is an optional rectangle that tells the height and width of an invisible rectangle in which a child element can be put. This
     * is the actual maximum height and width. You can think of it as being the width and height of the element without any padding or borders.
     *
     * @return The inner bound width
     */
    public float getInnerBoundWidth( );

    /**
     * Get the inner bound height
     *
     * @return The inner bound height
     */
    public float getInnerBoundHeight( );
}
