package com.jalrilin.photon;

import com.jalrilin.photon.mesh.Surface;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Static utility class to provide various helpful utility methods.
 * Call everything from here, makes things easier.
 */
public abstract class PhotonUtils {
    
    // System constants
    public static final String ENDLINE = "\n";
    
    // General constants
    public static final double MEGABYTE = 1024D * 1024D;
    
    // Common mathematic constants
    public static final float HALF_MAX_RADIANS = 3.1415927F;
    public static final float MAX_RADIANS = 6.2831855F;
    public static final double MAX_RADIANS_D = 6.283185307179586;
    
    // Commonly used vector constants (Try not to create these where possible)
    public static final Vector3f X_AXIS = new Vector3f(1, 0, 0);
    public static final Vector3f Y_AXIS = new Vector3f(0, 1, 0);
    public static final Vector3f Z_AXIS = new Vector3f(0, 0, 1);
    public static final Vector3f UP_VECTOR = new Vector3f(0, 1, 0);
    public static final Vector3f ORIGIN = new Vector3f(0, 0, 0);
    
    // Reusable vectors, try not to create vectors where possible
    private static final Vector3f reusableVectorA = new Vector3f();
    private static final Vector3f reusableVectorB = new Vector3f();
    private static final Vector3f reusableVectorC = new Vector3f();
    
    private static final Vector2f reusableVector2A = new Vector2f();
    private static final Vector2f reusableVector2B = new Vector2f();
    private static final Vector2f reusableVector2C = new Vector2f();
    
    /**
     * Elements of arrayA come first, then those of arrayB. Duplicates are kept, and the list holds
     * the same references as the arrays.
     */
    public static <T> ArrayList<T> combineArrays(T[] arrayA,T[] arrayB) {
        ArrayList<T> list = new ArrayList<>();
        
        for(int i=0;i<arrayA.length;i++) {
            list.add(arrayA[i]);
        }
        
        for(int i=0;i<arrayB.length;i++) {
            list.add(arrayB[i]);
        }
        
        return list;
    }
    
    /**
     * Also correct for negatives: -4 % 2 is 0 and -3 % 2 is -1.
     */
    public static boolean isEven(int number) {
        return number % 2 == 0;
    }
    
    /**
     * Expands a Vector3f to a Vector4f based on the given W
     * @param vector
     * @param w
     * @return 
     */
    public static Vector4f expandVector(Vector3f vector, float w) {
        return new Vector4f(vector.getX(), vector.getY(), vector.getZ(), w);
    }
    
    /**
     * The most common method for getting a midpoint, between two points
     * @param pointA
     * @param pointB
     * @return 
     */
    public static Vector2f getMidPoint(Vector2f pointA, Vector2f pointB) {
        return new Vector2f((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2);
    }

    /**
     * Gets a midpoint from 3 points
     * @param pointA
     * @param pointB
     * @param pointC
     * @return 
     */
    public static Vector2f getMidPoint(Vector2f pointA, Vector2f pointB, Vector2f pointC) {
        return new Vector2f((pointA.getX() + pointB.getX() + pointC.getX()) / 3, (pointA.getY() + pointB.getY() + pointC.getY()) / 3);
    }

    /**
     * The most common method for getting a midpoint, between two points 
     * @param pointA
     * @param pointB
     * @return 
     */
    public static Vector3f getMidPoint(Vector3f pointA, Vector3f pointB) {
        return new Vector3f((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2, (pointA.z + pointB.z) / 2);
    }

    /**
     * Gets a midpoint from 3 points
     * @param pointA
     * @param pointB
     * @param pointC
     * @return 
     */
    public static Vector3f getMidPoint(Vector3f pointA, Vector3f pointB, Vector3f pointC) {
        return new Vector3f((pointA.getX() + pointB.getX() + pointC.getX()) / 3, (pointA.getY() + pointB.getY() + pointC.getY()) / 3, (pointA.getZ() + pointB.getZ() + pointC.getZ()) / 3);
    }

    /**
     * Gets a midpoint for a collection of surfaces
     * Slow as shit because it calculates the most centred point, but still not 
     * perfect
     * @param surfaces
     * @return 
     */
    public static Vector3f getMidPoint(ArrayList<Surface> surfaces) {
        // A vertex shared between surfaces is added once per surface, and the pair search is
        // quadratic in the number of points. Fewer than two distinct points leave both ends null,
        // and getMidPoint then throws a NullPointerException.
        ArrayList<Vector3f> points = new ArrayList<>();
        
        surfaces.stream().forEach((surface) -> {
            points.add(surface.getVertexA().getLocation());
            points.add(surface.getVertexB().getLocation());
            points.add(surface.getVertexC().getLocation());
        });
        
        float highestDistance = 0;
        Vector3f farthestPointA = null;
        Vector3f farthestPointB = null;
        
        for(int i=0;i<points.size();i++) {
            Vector3f pointA = points.get(i);
            
            for(int j=i + 1;j<points.size();j++) {
                Vector3f pointB = points.get(j);
                float distance = getDistance(pointA, pointB);
                
                if(distance > highestDistance) {
                    farthestPointA = pointA;
                    farthestPointB = pointB;
                    highestDistance = distance;
                }
            }
        }
        
        return getMidPoint(farthestPointA, farthestPointB);
    }

    /**
     * Gets a midpoint for a collection of surfaces
     * Incorrect and offset, but very fast.
     * @param surfaces
     * @return 
     */
    public static Vector3f getMidPointFast(ArrayList<Surface> surfaces) {
        // Only vertex A of each surface is summed. An empty list divides 0 by 0, so every
        // component is NaN.
        float totalX = 0, totalY = 0, totalZ = 0;
        
        for(Surface surface: surfaces) {
            totalX += surface.getVertexA().getLocation().getX();
            totalY += surface.getVertexA().getLocation().getY();
            totalZ += surface.getVertexA().getLocation().getZ();
        }
        
        return new Vector3f(totalX / surfaces.size(), totalY / surfaces.size(), totalZ / surfaces.size());
    }

    /**
     * Gets the midpoint between the two entities that are farthest apart
     * @param entities
     * @return 
     */
    public static Vector3f getCenterPoint(List<? extends Entity> entities) {
        // Starting at -1 means any pair is accepted, even coincident ones. A list with fewer than
        // two entities still leaves both ends null, and getMidPoint throws a NullPointerException.
        float highestDistance = -1;
        Vector3f farthestPointA = null;
        Vector3f farthestPointB = null;
        
        for(int i=0;i<entities.size();i++) {
            Vector3f pointA = entities.get(i).getLocation();
            
            for(int j=i + 1;j<entities.size();j++) {
                Vector3f pointB = entities.get(j).getLocation();
                float distance = getDistance(pointA, pointB);
                
                if(distance > highestDistance) {
                    farthestPointA = pointA;
                    farthestPointB = pointB;
                    highestDistance = distance;
                }
            }
        }
        
        return getMidPoint(farthestPointA, farthestPointB);
    }

    /**
     * Gets the world co-ordinates of a point
     * @param screenPoint
     * @param perspective
     * @return 
     */
    public static Vector3f getWorldPoint(Vector2f screenPoint, Perspective perspective) {
        return getWorldPoint(screenPoint, 0, perspective);
    }
    
    /**
     * depth is used directly as normalised device z; the shorter overload passes 0.
     */
    public static Vector3f getWorldPoint(Vector2f screenPoint,float depth, Perspective perspective) {
        return getWorldPoint(screenPoint, depth, perspective, new Vector3f());
    }
    
    /**
     * Maps a pixel position with a bottom-left origin to normalised device x and y in [-1, 1],
     * un-projects it through the inverse view-projection and divides by w. Example: on an 800x600
     * viewport, pixel (400, 150) gives x = 0 and y = 2*150/600 - 1 = -0.5.
     */
    public static Vector3f getWorldPoint(Vector2f screenPoint, float depth, Perspective perspective, Vector3f worldPoint) {
        float x = (2.0f * screenPoint.getX()) / perspective.getViewport().getX() - 1.0f;
        float y = -(((2.0f * ((perspective.getViewport().getY() - screenPoint.getY())) / perspective.getViewport().getY() - 1.0f)));
        
        Matrix4f camInverse = new Matrix4f();
        Matrix4f.invert(perspective.getCamera().getViewProjectionMatrix(),camInverse);
        
        Vector4f screenPosition = new Vector4f();
        Matrix4f.transform(camInverse, new Vector4f(x, y, depth, 1.0f), screenPosition);
        
        // A point whose un-projected w is zero gives infinite coordinates here.
        float w_r = 1f / screenPosition.getW();
        
        worldPoint.set((screenPosition.getX() * w_r),(screenPosition.getY() * w_r),(screenPosition.getZ() * w_r));
        
        return worldPoint;
    }

    /**
     * Returns the screen (Render) point in a perspective
     * @param worldPoint
     * @param perspective
     * @return 
     */
    public static Vector2f getScreenPoint(Vector3f worldPoint, Perspective perspective) {
        return getScreenPoint(worldPoint, perspective, new Vector2f());
    }
    
    /**
     * Inverse of getWorldPoint for x and y. Clip space is divided by w, then -1..1 is mapped onto
     * 0..viewport with the origin at the bottom-left. Example: clip y = 0.5 on a 600-high viewport
     * gives 600 - (0.25 * 600) = 450.
     */
    public static Vector2f getScreenPoint(Vector3f worldPoint, Perspective perspective, Vector2f screenPoint) {
        Vector4f clipSpace = Matrix4f.transform(perspective.getCamera().getViewProjectionMatrix(),new Vector4f(worldPoint.getX(), worldPoint.getY(), worldPoint.getZ(), 1), new Vector4f());
        
        // A w of zero skips the divide, so raw clip x and y are used instead of infinities.
        if(clipSpace.getW() != 0) {
            clipSpace.setX(clipSpace.getX() / clipSpace.getW());
            clipSpace.setY(clipSpace.getY() / clipSpace.getW());
        }
        
        float screenX = (((clipSpace.getX() + 1) / 2) * perspective.getViewport().getX());
        float screenY = perspective.getViewport().getY() - (((1 - clipSpace.getY()) / 2) * perspective.getViewport().getY());
        
        screenPoint.set(screenX, screenY);
        
        return screenPoint;
    }

    /**
     * Builds a LookAt matrix
     * @param position
     * @param targetLocation
     * @param up_vector
     * @return 
     */
    public static Matrix4f lookAt(Vector3f position, Vector3f targetLocation, Vector3f up_vector) {
        new Matrix4f().setIdentity();

        Vector3f localDirection = reusableVectorA;
        Vector3f.sub(targetLocation, position, localDirection);
        localDirection = normaliseVector(localDirection);

        // This normalises the caller's up_vector in place, so the argument changes unless it is
        // already unit length.
        Vector3f localUpVector = normaliseVector(up_vector);

        Vector3f localRightVector = reusableVectorB;
        // If the view direction is parallel to the up vector, this cross product is zero,
        // normaliseVector leaves it zero, and the matrix is degenerate.
        Vector3f.cross(localDirection, localUpVector, localRightVector);
        localRightVector = normaliseVector(localRightVector);

        Vector3f localUp = reusableVectorC;
        Vector3f.cross(localRightVector, localDirection, localUp);

        // Only the rotation is filled in, with rows right, up and negated forward. No translation
        // from position is written, so that part stays as a new Matrix4f leaves it.
        Matrix4f direction = new Matrix4f();
        direction.m00 = localRightVector.x;
        direction.m01 = localUp.x;
        direction.m02 = -localDirection.x;
        direction.m10 = localRightVector.y;
        direction.m11 = localUp.y;
        direction.m12 = -localDirection.y;
        direction.m20 = localRightVector.z;
        direction.m21 = localUp.z;
        direction.m22 = -localDirection.z;

        return direction;
    }

    /**
     * Checks if given points are exactly the same location
     * @param pointA
     * @param pointB
     * @return 
     */
    public static boolean isSameLocation(Vector3f pointA, Vector3f pointB) {
        return (pointA.getX() == pointB.getX() && pointA.getY() == pointB.getY() && pointA.getZ() == pointB.getZ());
    }

    /**
     * Calculates a point on a line closest to a given point
     * @param lineStart
     * @param lineEnd
     * @param point
     * @return 
     */
    public static Vector3f getClosestPointOnLine(Vector3f lineStart, Vector3f lineEnd, Vector3f point) {
        return getClosestPointOnLine(lineStart, lineEnd, point, new Vector3f());
    }

    /**
     * u is the point's projection onto the line as a fraction of the line's length, clamped to the
     * segment ends. Example: start (0,0,0), end (10,0,0) and point (4,3,0) give u = 40 / 100 = 0.4
     * and the result (4,0,0).
     */
    public static Vector3f getClosestPointOnLine(Vector3f lineStart, Vector3f lineEnd, Vector3f point, Vector3f closest) {
        Vector3f lineVector = getProjectionVector(lineEnd, lineStart,reusableVectorA);
        float lineLength = lineVector.lengthSquared();
        Vector3f pointVector = getProjectionVector(point, lineStart, reusableVectorB);
        // When lineStart equals lineEnd, lineLength is 0 and u is NaN. NaN fails both range tests
        // below, so the result has NaN components.
        float u = Vector3f.dot(lineVector, pointVector) / lineLength;
        
        if(u < 0) {
            // Closest point is beyond A
            closest.set(lineStart);
            return closest;
        }
        else if(u > 1) {
            // Closest point is beyond B
            closest.set(lineEnd);
            return closest;
        }

        // Calculate cloest point on line
        Vector3f vector = reusableVectorC;
        vector.set(lineVector.getX()*u, lineVector.getY()*u, lineVector.getZ() * u);
        Vector3f.add(lineStart, vector, closest);
        
        return closest;
    }

    /**
     * Can help projection onto surfaces
     * @param lineStart
     * @param lineEnd
     * @param point
     * @return 
     */
    public static Vector2f getClosestPointOnLine(Vector2f lineStart, Vector2f lineEnd, Vector2f point) {
        return getClosestPointOnLine(lineStart, lineEnd, point, new Vector2f());
    }
    
    /**
     * Same clamped projection as the 3D overload, using the 2D scratch vectors.
     */
    public static Vector2f getClosestPointOnLine(Vector2f lineStart, Vector2f lineEnd, Vector2f point,Vector2f closest) {
        Vector2f lineVector = getProjectionVector(lineEnd, lineStart, reusableVector2A);
        float lineLength = lineVector.lengthSquared();
        Vector2f pointVector = getProjectionVector(point, lineStart, reusableVector2B);
        float u = Vector2f.dot(lineVector, pointVector) / lineLength;
        
        if(u < 0) {
            // Closest point is beyond A
            closest.set(lineStart);
            return closest;
        }
        else if(u > 1) {
            // Closest point is beyond B
            closest.set(lineEnd);
            return closest;
        }

        // Calculate cloest point on line
        Vector2f vector = reusableVector2C;
        vector.set(lineVector.getX() * u, lineVector.getY() * u);
        Vector2f.add(lineStart, vector, closest);
        
        return closest;
    }

    /**
     * Uses a line method to calculate
     * @param lineStart
     * @param lineEnd
     * @param point
     * @param cameraRay
     * @return 
     */
    public static Vector3f getIntersectionPoint(Vector3f lineStart, Vector3f lineEnd, Vector3f point, Vector3f cameraRay) {
        float lineDot = getDotProduct(lineEnd, cameraRay);
        
        if(Math.abs(lineDot) == 1) {
            // Line is parallel to the camera ray
            return null; 
        }
        
        // lineEnd is used as the line's direction, not an end point, and the formula holds for
        // unit-length directions. fraction is how far along that direction the closest approach to
        // the camera ray lies. Parallel unit directions make the denominator zero, and the
        // non-finite result becomes null below.
        float fraction = (getDotProduct(getProjectionVector(point, lineStart), lineEnd) - getDotProduct(getProjectionVector(point, lineStart), cameraRay) * lineDot) / (1 - lineDot * lineDot);
        Vector3f intersection = Vector3f.add(lineStart, new Vector3f(lineEnd.getX() * fraction, lineEnd.getY() * fraction, lineEnd.getZ() * fraction), new Vector3f());
        
        if(Float.isInfinite(intersection.getX()) || Float.isNaN(intersection.getX()) || Float.isInfinite(intersection.getY()) || Float.isNaN(intersection.getY()) || Float.isInfinite(intersection.getZ()) || Float.isNaN(intersection.getZ())) {
            return null;
        }
        
        return intersection;
    }

    /**
     * Solves |rayStart + t * rayVector - centre|² = r² as a quadratic in t. Only the discriminant
     * is tested, so any t counts as a hit, including negative t behind rayStart. Example: start at
     * the origin, vector (1,0,0), centre (5,0,0) and radius 1 give a = 1, b = -10, c = 24 and a
     * discriminant of 4, so the result is true.
     */
    public static boolean sphereIntersectsRay(Vector3f rayStart, Vector3f rayVector, Vector3f centreOfSphere, float radiusOfSphere) {
        float a = getDotProduct(rayVector, rayVector);
        float b = 2.0f * getDotProduct(rayVector, getProjectionVector(rayStart, centreOfSphere));
        float c = getDotProduct(rayStart, rayStart) + getDotProduct(centreOfSphere, centreOfSphere) - 2.0f * getDotProduct(rayStart, centreOfSphere) - (radiusOfSphere * radiusOfSphere);
        
        return (((b * b) - 4.0f * a * c) >= 0);
    }

    /**
     * http://mathworld.wolfram.com/Point-LineDistance3-Dimensional.html
     * @param sphereLocation
     * @param rayStart
     * @param rayVector
     * @param sphereRadius
     * @return 
     */
    public static boolean sphereIntersectsLine(Vector3f sphereLocation, Vector3f rayStart, Vector3f rayVector, float sphereRadius) {
        return (Vector3f.cross(rayVector, getProjectionVector(sphereLocation, rayStart), new Vector3f()).length() / rayVector.length() <= sphereRadius);
    }

    /**
     * Detects if two spheres intersect
     * @param centreA
     * @param radiusA
     * @param centreB
     * @param radiusB
     * @return 
     */
    public static boolean sphereIntersectsSphere(Vector3f centreA, float radiusA, Vector3f centreB, float radiusB) {
        // Squared lengths are compared, so no square root is needed. The strict greater-than means
        // spheres that only touch return false: radii 1 and 1 with centres 2 apart give 4 > 4,
        // which is false.
        double squaredRadius = (double) (radiusA + radiusB) * (radiusA + radiusB);
        double x = (centreA.getX() - centreB.getX());
        double y = (centreA.getY() - centreB.getY());
        double z = (centreA.getZ() - centreB.getZ());
        
        return (squaredRadius > ((x * x) + (y * y) + (z * z)));
    }
    
    /**
     * The point is inside when, for each edge, it lies on the same side as the opposite vertex.
     * The test uses >= 0, so points on an edge or vertex count as inside. The point is assumed to
     * lie in the triangle's plane.
     */
    public static boolean pointIntersectsTriangle(Vector3f intersectionPoint, Vector3f a, Vector3f b, Vector3f c) {
        return (sameSide(intersectionPoint, a, b, c) && sameSide(intersectionPoint, b, a, c) && sameSide(intersectionPoint, c, a, b));
    }
    
    private static boolean sameSide(Vector3f p1,Vector3f p2, Vector3f a, Vector3f b) {
        Vector3f cp1 = Vector3f.cross(getProjectionVector(b, a), getProjectionVector(p1, a), new Vector3f());
        Vector3f cp2 = Vector3f.cross(getProjectionVector(b, a), getProjectionVector(p2, a), new Vector3f());
        
        return Vector3f.dot(cp1, cp2) >= 0;
    }

    /**
     * Closest point on plane algorithm
     * @param point
     * @param planePoint
     * @param planeNormal
     * @return 
     */
    public static Vector3f getClosestPointOnPlane(Vector3f point, Vector3f planePoint, Vector3f planeNormal) {
        float dot = Vector3f.dot(Vector3f.sub(point, planePoint, new Vector3f()), planeNormal);
        float planeNormalDot = Vector3f.dot(planeNormal, planeNormal);
        float scale = dot / planeNormalDot;
        
        return new Vector3f(point.getX() - planeNormal.getX() * scale, point.getY() - planeNormal.getY() * scale, point.getZ() - planeNormal.getZ() * scale);
    }
    
    /**
     * Signed distance from a point to a plane.
     * http://mathworld.wolfram.com/Point-PlaneDistance.html
     * @param point
     * @param planePoint
     * @param planeNormal
     * @return 
     */
    public static float getDistanceToPlane(Vector3f point, Vector3f planePoint, Vector3f planeNormal) {
        // Signed: positive on the side planeNormal points to. It equals the true distance only
        // when planeNormal is unit length.
        return Vector3f.dot(planeNormal, Vector3f.sub(point, planePoint, new Vector3f()));
    }

    /**
     * Intersection point of a ray and a plane
     * @param origin
     * @param rayVector
     * @param planePoint
     * @param planeNormal
     * @return 
     */
    public static Vector3f getRayPlaneIntersection(Vector3f origin, Vector3f rayVector, Vector3f planePoint, Vector3f planeNormal) {
        // For a ray parallel to the plane, dot is 0 and is replaced by a tiny value, so u becomes
        // very large and a far-off point is returned instead of an infinity. Example: normal
        // (0,1,0) through the origin and a ray from (0,5,0) along (0,-1,0) give np = -5, dot = -1,
        // u = 5 and the point (0,0,0).
        float dot = Vector3f.dot(planeNormal, rayVector);
        float np = Vector3f.dot(planeNormal, Vector3f.sub(planePoint, origin, new Vector3f()));
        
        // Avoid divide by zero
        if(dot == 0) {
            dot = 0.0000001f;
        }
        
        float u = np / dot;
        
        return Vector3f.add(origin, new Vector3f(rayVector.getX() * u, rayVector.getY() * u, rayVector.getZ() * u), new Vector3f());
    }

    /**
     * https://stackoverflow.com/questions/5188561/signed-angle-between-two-
     * 3d-vectors-with-same-origin-within-the-same-plane
     * @param vectorA
     * @param vectorB
     * @return 
     */
    public static float getAngleBetweenVectors(Vector3f vectorA, Vector3f vectorB) {
        // The result is unsigned and lies in [0, π]. A zero-length input, or a cosine rounded just
        // outside [-1, 1], gives NaN, which is returned as 0.
        float angle = (float) Math.acos(Vector3f.dot(vectorA, vectorB) / (vectorA.length() * vectorB.length()));
        
        return Float.isNaN(angle)?0:angle;
    }

    /**
     * Gets a perfect middle vector between to vectors, as rotated from A to B
     * @param vectorA
     * @param vectorB
     * @return 
     */
    public static Vector3f getMiddleVector(Vector3f vectorA, Vector3f vectorB) {
        // Component average, not normalised: opposite vectors give zero, and the length shrinks as
        // the directions differ.
        return new Vector3f((vectorA.getX() + vectorB.getX()) / 2, (vectorA.getY() + vectorB.getY()) / 2, (vectorA.getZ() + vectorB.getZ()) / 2);
    }
    
    /**
     * Calculates the angle at point A of a triangle
     * @param sideA
     * @param sideB
     * @param sideC
     * @return 
     */
    public static float calculateAnglePointA(Vector3f sideA, Vector3f sideB, Vector3f sideC) {
        // Law of cosines: a and b are the sides meeting at sideA, and c is the side opposite it.
        // Example: A (0,0,0), B (1,0,0) and C (0,1,0) give (1 + 1 - 2) / 2 = 0, an angle of π/2.
        // Coincident points give 0/0 and NaN.
        float a = PhotonUtils.getDistance(sideA, sideB);
        float b = PhotonUtils.getDistance(sideA, sideC);
        float c = PhotonUtils.getDistance(sideB, sideC);
        
        return (float) Math.acos(((a * a) + (b * b) - (c * c)) / (2 * a * b));
    }

    /**
     * Returns a perpendicular projection of a point on a surface
     * @param point
     * @param planePoint
     * @param planeNormal
     * @return 
     */
    public static Vector3f projectPointToPlane(Vector3f point, Vector3f planePoint, Vector3f planeNormal) {
        // This is the signed distance to the plane only when planeNormal is unit length; moving
        // along the normal by it lands on the plane. Example: point (2,3,4) and a plane through
        // the origin with normal (0,1,0) give distance -3 and the result (2,0,4).
        float distance = -getDotProduct(getProjectionVector(point, planePoint), planeNormal);
        
        return new Vector3f(point.getX() + (planeNormal.getX() * distance), point.getY() + (planeNormal.getY() * distance), point.getZ() + (planeNormal.getZ() * distance));
    }

    /**
     * Rotates a flat surface to look towards a given vector
     * a is always the pivot
     * @param vertexA
     * @param vertexB
     * @param vertexC
     * @param newNormal
     */
    public static void rotateSurfaceToNormal(Vector3f vertexA, Vector3f vertexB, Vector3f vertexC, Vector3f newNormal) {
        // The normal must be computed before any vertex is written back, since all three vertices
        // are changed in place. The axis passes through the world origin and points use w = 1, so
        // the surface turns about the origin. Parallel normals give a zero cross product, which
        // normaliseVector leaves as zero.
        Vector3f currentNormal = calculateSurfaceNormal(vertexA, vertexB, vertexC);
        Vector3f crossVector = Vector3f.cross(currentNormal, newNormal, new Vector3f());
        float angle = getAngleBetweenVectors(currentNormal, newNormal);
        Matrix4f matrix = new Matrix4f();
        
        matrix.rotate(angle, normaliseVector(crossVector));
        
        Vector4f newVertexA = Matrix4f.transform(matrix, new Vector4f(vertexA.getX(), vertexA.getY(), vertexA.getZ(), 1), new Vector4f());
        Vector4f newVertexB = Matrix4f.transform(matrix, new Vector4f(vertexB.getX(), vertexB.getY(), vertexB.getZ(), 1), new Vector4f());
        Vector4f newVertexC = Matrix4f.transform(matrix, new Vector4f(vertexC.getX(), vertexC.getY(), vertexC.getZ(), 1), new Vector4f());
        
        vertexA.set(newVertexA.getX(), newVertexA.getY(), newVertexA.getZ());
        vertexB.set(newVertexB.getX(), newVertexB.getY(), newVertexB.getZ());
        vertexC.set(newVertexC.getX(), newVertexC.getY(), newVertexC.getZ());
    }

    /**
     * Transform a Vector using M * P (Position vector)
     * @param vector
     * @param transform
     * @return 
     */
    public static Vector3f transformPoint(Vector3f vector, Matrix4f transform) {
        // w = 1, so the matrix translation applies. The resulting w is dropped without a
        // perspective divide.
        Vector4f newVector = Matrix4f.transform(transform, new Vector4f(vector.getX(), vector.getY(), vector.getZ(), 1), new Vector4f());
        
        return new Vector3f(newVector.getX(), newVector.getY(), newVector.getZ());
    }

    /**
     * Transform a Vector using M * P (Direction vector)
     * @param vector
     * @param transform
     * @return 
     */
    public static Vector3f transformDirection(Vector3f vector, Matrix4f transform) {
        // w = 0, so translation is ignored and only rotation and scale apply.
        Vector4f newVector = Matrix4f.transform(transform, new Vector4f(vector.getX(), vector.getY(), vector.getZ(), 0), new Vector4f());
        
        return new Vector3f(newVector.getX(), newVector.getY(), newVector.getZ());
    }

    /**
     * Borked support for rotating points to a surface
     * @param newNormal
     * @param vertexC
     * @param currentNormal
     * @return 
     */
    public static Vector3f rotatePointToNormal(Vector3f newNormal, Vector3f vertexC, Vector3f currentNormal) {
        Vector3f crossVector = Vector3f.cross(newNormal, currentNormal, new Vector3f());
        float angle = getAngleBetweenVectors(newNormal, currentNormal);
        Matrix4f matrix = new Matrix4f();
        
        matrix.rotate(angle, normaliseVector(crossVector));
        
        Vector4f newVertexA = Matrix4f.transform(matrix, new Vector4f(vertexC.getX(), vertexC.getY(), vertexC.getZ(), 1), new Vector4f());
        
        return new Vector3f(newVertexA.getX(), newVertexA.getY(), newVertexA.getZ());
    }

    /**
     * Converts BLOB UV co-ordinates to actual 3D points
     * @param surface
     * @param u
     * @param v
     * @return 
     */
    public static Vector3f convertBarycentricsToCartesian(Surface surface, float u, float v) {
        return convertBarycentricsToCartesian(surface.getVertexA().getLocation(), surface.getVertexB().getLocation(), surface.getVertexC().getLocation(), u, v);
    }
    
//public method to convert barycentric into cartesian
    public static Vector3f convertBarycentricsToCartesian(Surface surface, float u, float v,Matrix4f transform) {
        // The vertices are transformed before blending, so u and v keep their meaning in the
        // transformed triangle.
        return convertBarycentricsToCartesian(transformPoint(surface.getVertexA().getLocation(), transform), transformPoint(surface.getVertexB().getLocation(), transform), 
                transformPoint(surface.getVertexC().getLocation(), transform),u, v);
    }
 
    //SEEE:
    //https://computergraphics.stackexchange.com/questions/1866/how-to-map-square-texture-to-triangle
    //https://stackoverflow.com/questions/38285229/calculating-aspect-ratio-of-perspective-projection-matrix
    //core public method to calculate where exactly a vertex is in the 3D world
    public static Vector3f convertBarycentricsToCartesian(Vector3f a,Vector3f b, Vector3f c,float u,float v) {
        // a is weighted by 1 - u - v, b by u and c by v. Example: u = v = 0 returns a, u = 1
        // returns b, and u = v = 1/3 returns the centroid. Weights outside [0, 1] give points
        // outside the triangle.
        float w = 1.0f - u - v;
        Vector3f a1 = new Vector3f(a.getX()* w,a.getY() * w,a.getZ() * w);
        Vector3f b1 = new Vector3f(b.getX()*u ,b.getY()*u,b.getZ() * u);
        Vector3f c1 = new Vector3f(c.getX()*v,c.getY()*v ,c.getZ() * v);

        return Vector3f.add(Vector3f.add(a1, b1, new Vector3f()), c1, new Vector3f());
    }

    /**
     * Returns the weights of b and c in the same order as the u and v taken by
     * convertBarycentricsToCartesian, so the two methods round-trip. A point off the plane gets
     * the weights of its projection onto the plane. A degenerate triangle makes denom zero and the
     * result NaN or infinite.
     */
    public static Vector2f convertCartesianToBarycentrics(Vector3f point, Vector3f a, Vector3f b, Vector3f c) {
        Vector3f v0 = getProjectionVector(b, a);
        Vector3f v1 = getProjectionVector(c, a);
        Vector3f v2 = getProjectionVector(point, a);
        float d00 = getDotProduct(v0, v0);
        float d01 = getDotProduct(v0, v1);
        float d11 = getDotProduct(v1, v1);
        float d20 = getDotProduct(v2, v0);
        float d21 = getDotProduct(v2, v1);
        float denom = d00 * d11 - d01 * d01;
        float v = (d11 * d20 - d01 * d21) / denom;
        float w = (d00 * d21 - d01 * d20) / denom;
        
        return new Vector2f(v, w);
    }

    /**
     * Returns the direction of an edge on a surface
     * edgeA is the edge
     * edgeB is the edge
     * centre is the centre point
     * @return 
     */
    public static Vector3f getEdgeDirection(Vector3f edgeA, Vector3f edgeB, Vector3f centre) {
        // The edge vector is edgeA - edgeB, and centre is used as a vector from the origin. The
        // result is unit length, or zero when the two are parallel.
        return normaliseVector(Vector3f.cross(getProjectionVector(edgeA, edgeB), centre, new Vector3f()));
    }

    /**
     * Calculates the normal of a surface
     * http://mathonline.wikidot.com/the-cross-product-of-vectors-in-threedimensional-space
     * @param vertexA
     * @param vertexB
     * @param vertexC
     * @return 
     */
    public static Vector3f calculateSurfaceNormal(Vector3f vertexA, Vector3f vertexB, Vector3f vertexC) {
        // Both edges point back toward vertexA, so the result equals (B - A) x (C - A). For A
        // (0,0,0), B (1,0,0) and C (0,1,0) it is (0,0,1). Collinear vertices give a zero vector,
        // which normaliseVector leaves as it is.
        Vector3f vectorA = getProjectionVector(vertexA, vertexB);
        Vector3f vectorB = getProjectionVector(vertexA, vertexC);
        
        return normaliseVector(Vector3f.cross(vectorA, vectorB, new Vector3f()));
    }
    
    public static Vector3f calculateSurfaceNormal(Surface surface) {
        return calculateSurfaceNormal(surface.getVertexA().getLocation(),surface.getVertexB().getLocation(),surface.getVertexC().getLocation());
    }

    /**
     * Returns the longest length of the surfaces edges
     * @param surface
     * @return 
     */
    public static float getLongestEdgeSize(Surface surface) {
        float sideA = getDistance(surface.getVertexA().getLocation(), surface.getVertexB().getLocation());
        float sideB = getDistance(surface.getVertexA().getLocation(), surface.getVertexC().getLocation());
        float sideC = getDistance(surface.getVertexB().getLocation(), surface.getVertexC().getLocation());
        
        return sideA > sideB ? (sideA > sideC ? sideA : sideC) : (sideB > sideC ? sideB : sideC);
    }

    /**
     * Returns the distance travelled in a direction
     * @param pointA
     * @param direction
     * @param distance
     * @return 
     */
    public static Vector3f translateInDirection(Vector3f pointA, Vector3f direction, float distance) {
        // Scales direction by distance directly, so the point moves by distance only when
        // direction is unit length.
        return new <Vector3f>Vector3f(pointA.getX() + (direction.getX() * distance), pointA.getY() + (direction.getY() * distance), pointA.getZ() + (direction.getZ() * distance));
    }

    /**
     * Better than the above, take a final argument of a point to store
     * @param pointA
     * @param direction
     * @param distance
     * @param finalPoint
     * @return 
     */
    public static Vector3f translateInDirection(Vector3f pointA, Vector3f direction, float distance, Vector3f finalPoint) {
        // finalPoint may be pointA itself, since all components are read before set writes them.
        finalPoint.set(pointA.getX() + (direction.getX() * distance), pointA.getY() + (direction.getY() * distance), pointA.getZ() + (direction.getZ() * distance));
        
        return finalPoint;
    }

    public static Vector2f translateInDirection(Vector2f pointA, Vector2f direction, float distance) {
        return new Vector2f(pointA.getX() + (direction.getX() * distance), pointA.getY() + (direction.getY() * distance));
    }
    
    public static Vector2f translateInDirection(Vector2f pointA, Vector2f direction, float distance, Vector2f finalPoint) {
        finalPoint.set(pointA.getX() + (direction.getX() * distance), pointA.getY() + (direction.getY() * distance));
        
        return finalPoint;
    }

    /**
     * http://mathworld.wolfram.com/CrossProduct.html
     * @param vectorA
     * @param vectorB
     * @return 
     */
    public static Vector3f multiplyVectors(Vector3f vectorA, Vector3f vectorB) {
        // This is the cross product a x b, the same as Vector3f.cross, not a component-wise
        // product.
        return new Vector3f((vectorA.getY() * vectorB.getZ()) - (vectorA.getZ() * vectorB.getY()), (vectorA.getZ() * vectorB.getX()) - (vectorA.getX() * vectorB.getZ()), (vectorA.getX() * vectorB.getY()) - (vectorA.getY() * vectorB.getX()));
    }

    /**
     * Finds the magnitude of the vector
     * The length of a vector
     * @param a
     * @param b
     * @param c
     * @return 
     */
    public static float getVectorMagnitude(float a, float b, float c) {
        return (float) Math.sqrt((a * a) + (b * b) + (c * c));
    }

    /**
     * So we don't have to type it over and over
     * @param vector
     * @return 
     */
    public static float getVectorMagnitude(Vector3f vector) {
        return (float) Math.sqrt((vector.getX() * vector.getX()) + (vector.getY() * vector.getY()) + (vector.getZ() * vector.getZ()));
    }

    /**
     * Normalises the given vector if the length is not 0
     * @param <T>
     * @param vector
     * @return The normalised vector
     */
    public static <T extends Vector> T normaliseVector(T vector) {
        // A zero-length vector comes back unchanged. Otherwise the vector is normalised in place
        // and the same object is returned, so the caller's input is modified.
        return vector.length() != 0 ? (T)vector.normalise(): vector;
    }

    /**
     * Rehashed method to get the vector that projects from A to B
     * @param vectorA
     * @param vectorB
     * @return 
     */
    public static Vector3f getProjectionVector(Vector3f vectorA, Vector3f vectorB) {
        // The result is vectorA - vectorB, pointing from vectorB to vectorA.
        return new Vector3f(vectorA.getX() - vectorB.getX(), vectorA.getY() - vectorB.getY(), vectorA.getZ() - vectorB.getZ());
    }

    /**
     * Stores the projection vector in a local value
     * @param vectorA
     * @param vectorB
     * @param vector
     * @return 
     */
    public static Vector3f getProjectionVector(Vector3f vectorA, Vector3f vectorB, Vector3f vector) {
        vector.set(vectorA.getX() - vectorB.getX(), vectorA.getY() - vectorB.getY(), vectorA.getZ() - vectorB.getZ());
        
        return vector;
    }

    /**
     * Rehashed method to get the vector that projects from A to B
     * For Vector2f
     * @param vectorA
     * @param vectorB
     * @return 
     */
    public static Vector2f getProjectionVector(Vector2f vectorA, Vector2f vectorB) {
        return new Vector2f(vectorA.getX() - vectorB.getX(), vectorA.getY() - vectorB.getY());
    }

    /**
     * Stores the projection vector in a local value
     * @param vectorA
     * @param vectorB
     * @param vector
     * @return 
     */
    public static Vector2f getProjectionVector(Vector2f vectorA, Vector2f vectorB, Vector2f vector) {
        vector.set(vectorA.getX() - vectorB.getX(), vectorA.getY() - vectorB.getY());
        
        return vector;
    }

    /**
     * Just cause I can be an idiot sometimes
     * @param pointA
     * @param pointB
     * @return 
     */
    public static float getRadialDifference(float pointA, float pointB) {
        // Assumes both angles are already in [0, 2π]; the gap is folded to at most π. Example: 0.1
        // and 6.2 differ by 6.1, which becomes 2π - 6.1, about 0.18.
        float difference = getDifference(pointA, pointB);
        
        return difference > HALF_MAX_RADIANS ? MAX_RADIANS - difference : difference;
    }

    /**
     * Helper for Vector2f
     * @param pointA
     * @param pointB
     * @return the scalar product
     */
    public static float getDotProduct(Vector2f pointA, Vector2f pointB) {
        return Vector2f.dot(pointA, pointB);
    }

    /**
     * Helper for Vector3f
     * @param pointA
     * @param pointB
     * @return the scalar product
     */
    public static float getDotProduct(Vector3f pointA, Vector3f pointB) {
        return Vector3f.dot(pointA, pointB);
    }

    /**
     * Gets the distance between two 2D points
     * @param pointA
     * @param pointB
     * @return 
     */
    public static float getDistance(float pointA, float pointB) {
        return getDifference(pointA, pointB);
    }

    /**
     * Gets the distance between two 2D points
     * Optimised because it only takes integers
     * @param pointAX
     * @param pointBX
     * @param pointAY
     * @param pointBY
     * @return 
     */
    public static float getDistance(int pointAX, int pointBX, int pointAY, int pointBY) {
        // The squares are computed in int, so a sum of squares above Integer.MAX_VALUE overflows
        // before the square root. Any axis difference above 46340 is enough.
        int dX = getDifference(pointAX, pointBX);
        int dY = getDifference(pointAY, pointBY);
        
        return (float) Math.sqrt((dX * dX) + (dY * dY));
    }

    /**
     * Optimised for Vector2f
     * @param pointA
     * @param pointB
     * @return The Distance between two points
     */
    public static float getDistance(Vector2f pointA, Vector2f pointB) {
        float dX = getDistance(pointA.getX(), pointB.getX());
        float dY = getDistance(pointA.getY(), pointB.getY());
        
        return (float) Math.sqrt((dX * dX) + (dY * dY));
    }

    /**
     * An incorrect version which just adds all axis together and divides by 
     * the axis itself.
     * @param pointA
     * @param pointB
     * @return 
     */
    public static float getDistanceFast(Vector2f pointA, Vector2f pointB) {
        // Mean of the absolute axis differences, not the Euclidean distance: (0,0) to (3,4) gives
        // 3.5 rather than 5.
        return (getDistance(pointA.getX(), pointB.getX()) + getDistance(pointA.getY(), pointB.getY())) / 2;
    }

    /**
     * Optimised for Vector3f
     * @param pointA
     * @param pointB
     * @return The Distance between two points
     */
    public static float getDistance(Vector3f pointA, Vector3f pointB) {
        float dX = getDistance(pointA.getX(), pointB.getX());
        float dY = getDistance(pointA.getY(), pointB.getY());
        float dZ = getDistance(pointA.getZ(), pointB.getZ());
        
        return (float) Math.sqrt((dX * dX) + (dY * dY) + (dZ * dZ));
    }

    public static float getDistanceFast(Vector3f pointA, Vector3f pointB) {
        // The same mean of absolute axis differences, over three axes.
        return (getDistance(pointA.getX(), pointB.getX()) + getDistance(pointA.getY(), pointB.getY()) + getDistance(pointA.getZ(), pointB.getZ())) / 3;
    }
    
    public static float getYaw(Vector3f vector) {
        // atan2(x, z) makes 0 face +Z and π/2 face +X, matching getForwardDirectionY. The round
        // trip through degrees wraps the result into [0, 2π].
        return (float) Math.toRadians(normaliseDegrees((float) Math.toDegrees(((float)Math.atan2(vector.getX(), vector.getZ())))));
    }

    /**
     * @param angle
     * @return The direction in ordinal (Cartesian) co-ordinates from the given angle
     */
    public static Vector3f getForwardDirection(double angle) {
        // The angle is a turn about the Y axis.
        return getForwardDirectionY(angle);
    }

    public static Vector3f getForwardDirectionX(double angle) {
        return normaliseVector(new Vector3f(0, (float) Math.sin(angle), (float) Math.cos(angle)));
    }

    public static Vector3f getForwardDirectionX(double angle,Vector3f vector) {
        vector.set(0, (float) Math.sin(angle), (float) Math.cos(angle));
        return normaliseVector(vector);
    }
    
    public static Vector3f getForwardDirectionY(double angle) {
        // sin and cos already give unit length, so normaliseVector changes nothing here.
        return normaliseVector(new Vector3f((float) Math.sin(angle), 0, (float) Math.cos(angle)));
    }

    public static Vector3f getForwardDirectionY(double angle,Vector3f vector) {
        vector.set((float) Math.sin(angle), 0, (float) Math.cos(angle));
        return normaliseVector(vector);
    }

    public static Vector3f getForwardDirectionZ(double angle) {
        return normaliseVector(new Vector3f((float) Math.sin(angle), (float) Math.cos(angle), 0));
    }

    public static Vector3f getForwardDirectionZ(double angle,Vector3f vector) {
        vector.set((float) Math.sin(angle), (float) Math.cos(angle), 0);
        return normaliseVector(vector);
    }

    /**
     * Converts an RGB colour in ints into an LWJGL Vector3f
     * fucking inprecise.
     * @param red
     * @param green
     * @param blue
     * @return 
     */
    public static Vector3f getColorFromRgb(int red, int green, int blue) {
        // Maps 0-255 onto 0-1 with no clamping.
        return new Vector3f(red / 255f, green / 255f, blue / 255f);
    }

    public static Vector3f lightenColor(Vector3f color, float amount) {
        // Scales each channel by amount with no clamping: below 1 darkens, above 1 brightens.
        return new Vector3f(color.getX() * amount, color.getY() * amount, color.getZ() * amount);
    }

    /**
     * https://docs.oracle.com/javase/7/docs/api/java/awt/Color.html#RGBtoHSB(int,%20int,%20int,%20float[])
     * @param hue
     * @param saturation
     * @param brightness
     * @return 
     */
    public static Vector3f getColorFromHsb(float hue, float saturation, float brightness) {
        int r = 0, g = 0, b = 0;
        
        if (saturation == 0) {
            // Zero saturation gives grey at the given brightness.
            r = g = b = (int) (brightness * 255.0f + 0.5f);
        } else {
            // Only the fractional part of hue is used, so 1.25 and -0.75 both act as 0.25. h
            // selects one of six 60-degree sectors, and f is the position within it. Example: hue
            // 0.5, saturation 1 and brightness 1 give h = 3, f = 0 and cyan (0, 255, 255).
            float h = (hue - (float)Math.floor(hue)) * 6.0f;
            float f = h - (float)Math.floor(h);
            float p = brightness * (1.0f - saturation);
            float q = brightness * (1.0f - saturation * f);
            float t = brightness * (1.0f - (saturation * (1.0f - f)));
            
            switch ((int) h) {
                case 0:
                    r = (int) (brightness * 255.0f + 0.5f);
                    g = (int) (t * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 1:
                    r = (int) (q * 255.0f + 0.5f);
                    g = (int) (brightness * 255.0f + 0.5f);
                    b = (int) (p * 255.0f + 0.5f);
                    break;
                case 2:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (brightness * 255.0f + 0.5f);
                    b = (int) (t * 255.0f + 0.5f);
                    break;
                case 3:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (q * 255.0f + 0.5f);
                    b = (int) (brightness * 255.0f + 0.5f);
                    break;
                case 4:
                    r = (int) (t * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (brightness * 255.0f + 0.5f);
                    break;
                case 5:
                    r = (int) (brightness * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b = (int) (q * 255.0f + 0.5f);
                    break;
            }
        }
        
        // Channels are rounded to whole 0-255 values first, so the result is quantised to steps of
        // 1/255.
        return getColorFromRgb(r, g, b);
    }

    /**
     * https://docs.oracle.com/javase/7/docs/api/java/awt/Color.html#RGBtoHSB(int,%20int,%20int,%20float[])
     * @param r float
     * @param g float
     * @param b float
     * @return The Hue, Saturation and Brightness values in a Vector3f native 
     * LWJGL object
     */
    public static Vector3f getHsbFromRgb(float r, float g, float b) {
        // The inputs and v share a scale, normally 0-1. h lies in [0, 1) and is 0 for greys. When
        // two channels tie for the maximum, red is checked before green. Example: (1, 0, 0) gives
        // (0, 1, 1).
        float h, s, v;
        float cmin = Math.min(r, Math.min(g, b));
        float cmax = Math.max(r, Math.max(g, b));
        v = cmax;
        
        if (cmax != 0) {
            s = (cmax - cmin) / cmax;
        } else {
            s = 0;
        }
        
        if (s == 0) {
            h = 0;
        } else {
            float redDist = (cmax - r) / (cmax - cmin);
            float greenDist = (cmax - g) / (cmax - cmin);
            float blueDist = (cmax - b) / (cmax - cmin);
            
            if (r == cmax) {
                h = blueDist - greenDist;
            } else if (g == cmax) {
                h = 2 + redDist - blueDist;
            } else {
                h = 4 + greenDist - redDist;
            }
            
            h = h / 6;
            
            if (h < 0) {
                h = h + 1;
            }
        }
        
        return new Vector3f(h, s, v);
    }

    public static float getHue(float r, float g, float b) {
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        
        // Greys return 0, and this check also keeps max - min from being zero in the divisions
        // below.
        if (max == min) {
            return 0;
        }
        
        float hue = 0;
        
        if (max == r) {
            hue = (((g - b) / (max - min)));
        } else if (max == g) {
            hue = (2 + ((b - r) / (max - min)));
        } else {
            hue = (4 + ((r - g) / (max - min)));
        }
        
        hue = hue * 60;
        hue = normaliseDegrees(hue);
        hue = hue / 360;
        
        return hue;
    }

    /**
     * Generates an array of given size of double values for a set of gaussian
     * weights.
     * @param size
     * @param sigma
     * @return 
     */
    public static double[] generateGaussianWeights(int size, double sigma) {
        // One-sided kernel: index 0 is the centre, and index i holds the weight at offset i,
        // scaled so the array sums to 1. Example: size 3 and sigma 1 give roughly 0.574, 0.348 and
        // 0.078. A sigma of 0 makes the centre 0/0 and every weight NaN; size 0 returns an empty
        // array.
        double[] weights = new double[size];
        double totalWeight = 0;

        for (int i = 0; i < weights.length; i++) {
            double position = i;
            weights[i] = Math.exp(-position * position / (2 * sigma * sigma));
            totalWeight += weights[i];
        }
        
        for (int i = 0; i < weights.length; i++) {
            weights[i] = weights[i] / totalWeight;
        }

        return weights;
    }

    public static void close(Closeable closeable) {
        // Every Exception is swallowed, including the NullPointerException from a null argument.
        try {
            closeable.close();
        } catch(Exception e) {}
    }

    public static double getDifference(double pointA, double pointB) {
        if(pointA > pointB) {
            return pointA - pointB;
        }
        
        return pointB - pointA;
    }

    public static float getDifference(float pointA, float pointB) {
        if(pointA > pointB) {
            return pointA - pointB;
        }
        
        return pointB - pointA;
    }

    public static int getDifference(int pointA, int pointB) {
        // Absolute difference. For ints far apart, such as opposite extremes, the subtraction
        // overflows.
        if(pointA > pointB) {
            return pointA - pointB;
        }
        
        return pointB - pointA;
    }

    /**
     * Wraps into [0, 360]: 360 itself is kept and -360 becomes 0. NaN is returned unchanged. For
     * infinite or very large input, subtracting 360 stops changing the float and the loop never
     * ends.
     */
    public static float normaliseDegrees(float degrees) {
        while(degrees > 360) {
            degrees -= 360;
        }
        
        while(degrees < 0) {
            degrees += 360;
        }
        
        return degrees;
    }

    public static double normaliseRadians(double radians) {
        while(radians > MAX_RADIANS_D) {
            radians -= MAX_RADIANS_D;
        }
        
        while(radians < 0) {
            radians += MAX_RADIANS_D;
        }
        
        return radians;
    }

    /**
     * Wraps into [0, 2π] in the same way. Values too large for subtracting 2π to change them,
     * including infinity, loop forever.
     */
    public static float normaliseRadians(float radians) {
        while(radians > MAX_RADIANS) {
            radians -= MAX_RADIANS;
        }
        
        while(radians < 0) {
            radians += MAX_RADIANS;
        }
        
        return radians;
    }
    
    public static double toMegabytes(double maxMemory) {
        return maxMemory / MEGABYTE;
    }
}
