/*
 * Supplies plain, unencrypted sockets from the JDK default factories. It needs no attributes, so
 * initialise does nothing.
 */
package com.jalrilin.infinity.call.socket;

import com.jalrilin.infinity.Attributes;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public class DefaultSocketFactoryProvider extends SocketFactoryProvider {
	
	@Override
	public void initialise(final Attributes<String> attributes) throws Exception {}
	
	@Override
	public SocketFactory createSocketFactory() {
		
		return SocketFactory.getDefault();
	}

	@Override
	public ServerSocketFactory createServerSocketFactory() {
		
		return ServerSocketFactory.getDefault();
	}
}
