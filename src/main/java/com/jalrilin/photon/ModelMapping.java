/*
 * Records where a model sits in shared buffers as a start and length for its vertex range and for
 * its index range. All four values are -1 after construction and after invalidate, which marks the
 * mapping as not yet placed.
 */
package com.jalrilin.photon;

public class ModelMapping
{
	private int indexMappingIndex;
	private int indexMappingLength;
	private int vertexMappingIndex;
	private int vertexMappingLength;
	
	public ModelMapping()
	{
		invalidate();
	}
	
	protected int getVertexMappingIndex()
	{
		return vertexMappingIndex;
	}
	
	protected void setVertexMappingIndex(int vertexMappingIndex)
	{
		this.vertexMappingIndex=vertexMappingIndex;
	}
	
	protected int getVertexMappingLength()
	{
		return vertexMappingLength;
	}
	
	protected void setVertexMappingLength(int vertexMappingLength)
	{
		this.vertexMappingLength=vertexMappingLength;
	}
	
	protected int getIndexMappingIndex()
	{
		return indexMappingIndex;
	}
	
	protected void setIndexMappingIndex(int indexMappingIndex)
	{
		this.indexMappingIndex=indexMappingIndex;
	}
	
	protected int getIndexMappingLength()
	{
		return indexMappingLength;
	}
	
	protected void setIndexMappingLength(int indexMappingLength)
	{
		this.indexMappingLength=indexMappingLength;
	}
	
	/**
	 * Resets every field, so a caller must set both ranges again before reading them as real
	 * positions.
	 */
	public void invalidate()
	{
		vertexMappingIndex=-1;
		vertexMappingLength=-1;
		indexMappingIndex=-1;
		indexMappingLength=-1;
	}
}
