/*
 * Triangle of three Vertex objects, with tests that compare triangles by vertex position through
 * Vertex.sameLocation: a shared edge, any shared corner, or the same three corners.
 */
package com.jalrilin.photon.mesh;

import java.io.Serializable;

import org.lwjgl.util.vector.Vector3f;

public class Surface implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private Vertex				vertexA;
	private Vertex				vertexB;
	private Vertex				vertexC;

	/**
	 * Calls set on the vector each vertex returns from getNormal rather than replacing it, so all
	 * three vertices end up with equal normals.
	 */
	public Surface(Vertex vertexA,Vertex vertexB,Vertex vertexC,Vector3f normal)
	{
		this(vertexA,vertexB,vertexC);

		vertexA.getNormal().set(normal);
		vertexB.getNormal().set(normal);
		vertexC.getNormal().set(normal);
	}

	public Surface(Vertex vertexA,Vertex vertexB,Vertex vertexC)
	{
		this.vertexA=vertexA;
		this.vertexB=vertexB;
		this.vertexC=vertexC;
	}

	public Surface(Surface surface)
	{
		// Wraps each source vertex in a new Vertex, so the copy holds its own Vertex objects.
		this(new Vertex(surface.getVertexA()),new Vertex(surface.getVertexB()),new Vertex(surface.getVertexC()));
	}

	public Vertex getVertexA()
	{
		return vertexA;
	}

	public Vertex getVertexB()
	{
		return vertexB;
	}

	public Vertex getVertexC()
	{
		return vertexC;
	}

	/**
	 * Walks our vertices in order and, for each one, all of theirs. Each location match records
	 * our vertex, and the second match returns. For example, if our B and C lie where two of
	 * theirs do, the result is [B, C] taken from this surface. Fewer than two matches gives null.
	 */
	public Vertex[] getSharedEdge(Surface surface)
	{
		Vertex edge[]=new Vertex[2];

		Vertex ourVertices[]={vertexA,vertexB,vertexC};
		Vertex theirVertices[]={surface.getVertexA(),surface.getVertexB(),surface.getVertexC()};

		int index=0;

		for(int ourIndex=0 ; ourIndex<3 ; ourIndex++)
		{
			Vertex ourVertex=ourVertices[ourIndex];

			for(int theirIndex=0 ; theirIndex<3 ; theirIndex++)
			{
				if(ourVertex.sameLocation(theirVertices[theirIndex]))
				{
					edge[index]=ourVertex;

					index++;

					if(index==2)
						return edge;
				}
			}
		}

		return null;
	}

	/**
	 * True when any corner of the other triangle lies on any of ours, so touching at a single
	 * point counts; use getSharedEdge to require a full edge.
	 */
	public boolean adjacentTo(Surface surface)
	{
		return ((surface.getVertexA().sameLocation(vertexA))||(surface.getVertexA().sameLocation(vertexB))||(surface.getVertexA().sameLocation(vertexC)))||((surface.getVertexB().sameLocation(vertexA))||(surface.getVertexB().sameLocation(vertexB))||(surface.getVertexB().sameLocation(vertexC)))||((surface.getVertexC().sameLocation(vertexA))||(surface.getVertexC().sameLocation(vertexB))||(surface.getVertexC().sameLocation(vertexC)));
	}

	/**
	 * Counts matching pairs over all nine comparisons and requires exactly 3, so vertex order does
	 * not matter: two triangles with the same distinct corners in any order give 3.
	 */
	public boolean sameLocation(Surface surface)
	{
		int same=0;

		Vertex ourVertices[]={vertexA,vertexB,vertexC};
		Vertex theirVertices[]={surface.getVertexA(),surface.getVertexB(),surface.getVertexC()};

		for(int ourIndex=0 ; ourIndex<3 ; ourIndex++)
		{
			Vertex ourVertex=ourVertices[ourIndex];

			for(int theirIndex=0 ; theirIndex<3 ; theirIndex++)
			{
				if(ourVertex.sameLocation(theirVertices[theirIndex]))
					same++;
			}
		}

		return same==3;
	}
}
