package com.jalrilin.photon;

/**
 * Lays out a view's elements when View.recalculateDimensions runs.
 */
public interface ViewDimensionAdapter
{
	/**
	 * This is called when a view needs to be recalculated
	 */
	public void onCalculateDimensions() throws Exception;
}
