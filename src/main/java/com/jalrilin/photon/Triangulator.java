/*
 * Builds triangles from a point set by testing every combination of three points. Each triangle is
 * kept when no remaining point lies inside it by a same-side test on cross products.
 */
package com.jalrilin.photon;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

public abstract class Triangulator
{
	/**
	 * Holds references to three vertices as given, without copying them.
	 */
	public static class Triangle
	{
		private Vector3f a;
		private Vector3f b;
		private Vector3f c;

		public Triangle(Vector3f a,Vector3f b,Vector3f c)
		{
			this.a = a;
			this.b = b;
			this.c = c;
		}

		public Vector3f getA()
		{
			return a;
		}

		public Vector3f getB()
		{
			return b;
		}

		public Vector3f getC()
		{
			return c;
		}
	}

	// Builds every triangle from three of the given points that contains none of the other points
	public static List<Triangle> triangulate(Vector3f... coordinates)
	{
		List<Triangle> triangles=new ArrayList<>();

		// Ordering index1<index2<index3 visits each triple once: n points give n(n-1)(n-2)/6
		// triples, e.g. 5 points give 10, each checked against the other n-3.
		for(int index1 = 0; index1<coordinates.length; index1++)
		{
			for(int index2 = index1 + 1; index2<coordinates.length; index2++)
			{
				for(int index3 = index2 + 1; index3<coordinates.length; index3++)
				{
					boolean containsPoint = false;

					for(int index4 = 0; index4<coordinates.length; index4++)
					{
						// A triangle's own corners are skipped, or every triple would contain its
						// own vertices and be rejected.
						if(index4==index1 || index4==index2 || index4==index3)
						{
							continue;
						}

						if(pointInTriangle(coordinates[index4],coordinates[index1],coordinates[index2],coordinates[index3]))
						{
							containsPoint = true;
							break;
						}
					}

					if(!containsPoint)
					{
						Triangle triangle = new Triangle(coordinates[index1],coordinates[index2],coordinates[index3]);
						triangles.add(triangle);
					}
				}
			}
		}

		return triangles;
	}

	private static boolean sameSide(Vector3f p1,Vector3f p2,Vector3f a,Vector3f b)
	{
		Vector3f point1ToPoint2 = Vector3f.sub(b,a,new Vector3f());
		Vector3f point1ToP1 = Vector3f.sub(p1,a,new Vector3f());
		Vector3f point1ToP2 = Vector3f.sub(p2,a,new Vector3f());

		Vector3f cross1 = Vector3f.cross(point1ToPoint2,point1ToP1,new Vector3f());
		Vector3f cross2 = Vector3f.cross(point1ToPoint2,point1ToP2,new Vector3f());

		// The cross products of edge ab with a->p1 and a->p2 point the same way when p1 and p2 lie
		// on one side of line ab. A zero cross product for a point on the line passes, so a point
		// on an edge counts as inside.
		return PhotonUtils.getDotProduct(cross1,cross2)>=0.0f;
	}

	/**
	 * A point is inside when it is on the same side of each edge as the vertex opposite that edge.
	 * The tests stop at the first failure.
	 */
	private static boolean pointInTriangle(Vector3f point,Vector3f triangleA,Vector3f triangleB,Vector3f triangleC)
	{
		if(!sameSide(point,triangleA,triangleB,triangleC))
		{
			return false;
		}
		
		if(!sameSide(point,triangleB,triangleA,triangleC))
		{
			return false;
		}
		
		return sameSide(point,triangleC,triangleA,triangleB);
	}
}
