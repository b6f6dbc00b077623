/*
 * Receives either a result of type T through onSuccess or an Exception through onFailure.
 */
package com.jalrilin.kd.client;

public interface Callback<T>
{

	void onSuccess( T returnValue );
	void onFailure( Exception e );
	
}
