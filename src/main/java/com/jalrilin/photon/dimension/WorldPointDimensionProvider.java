package com.jalrilin.photon.dimension;

import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A way of providing a dimension from the 2 dimensional projection of a point in 3D space
 */
public class WorldPointDimensionProvider implements DimensionProvider
{
    /**
     * The type to provide the x dimension
     */
    public static final int TYPE_X = 0;
    /**
     * The type to provide the y dimension
     */
    public static final int TYPE_Y = 1;
    /**
     * The perspective through which to project this point
     */
    private Perspective perspective;
    /**
     * The point to project
     */
    private Vector3f worldPoint;
    /**
     * The type of dimension to provide
     */
    private int type;

    /**
     * Create a new world point dimension provider
     *
     * @param perspective
     *            The perspective through which to project the point
     * @param worldPoint
     *            The point to project
     * @param type
     *            The type of dimension to provide (see above)
     */
    public WorldPointDimensionProvider( Perspective perspective, Vector3f worldPoint, int type )
    {
        this.perspective = perspective;
        // The vector is held by reference, so changes to it after construction show up in later
        // results.
        this.worldPoint = worldPoint;
        this.type = type;
    }

    /**
     * Provide a point dimension
     *
     * @param context
     *            The context in which to provide the dimension
     * @return The dimension
     */
    @Override
    public float provideDimension( Dimensional context )
    {
        // The context is ignored. The point is projected again on every call, so it follows the
        // current perspective.
        Vector2f point = PhotonUtils.getScreenPoint( worldPoint, perspective );
        // Any type other than TYPE_X yields the y coordinate.
        return ( type == TYPE_X ) ? point.getX( ) : point.getY( );
    }
}
