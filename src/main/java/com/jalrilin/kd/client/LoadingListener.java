/*
 * Receives loading progress as a float percentage, plus a separate completion signal.
 */
package com.jalrilin.kd.client;

public interface LoadingListener
{

	void onLoadingProgress( float percentage );
	void onComplete( );
	
}
