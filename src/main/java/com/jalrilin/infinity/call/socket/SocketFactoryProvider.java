/*
 * Creates socket factory providers by implementation class name and caches them. The class name is
 * read from the attribute key passed in. The first request for a class instantiates it
 * reflectively and initialises it with that call's attributes. Later requests reuse the cached
 * instance and ignore their own attributes. A fair lock serialises creation, so each class is
 * built and initialised at most once.
 */
package com.jalrilin.infinity.call.socket;

import com.jalrilin.infinity.Attributes;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketFactoryProvider {
	
	private static HashMap<String,SocketFactoryProvider> providers=new HashMap<String,SocketFactoryProvider>();
	
	private static ReentrantLock providerLock=new ReentrantLock(true);
	
	public static SocketFactoryProvider create(final Attributes<String> attributes,final String className) throws Exception {
		
		attributes.validate(className);
		
		final String implementation=attributes.getValue(className);
		
		providerLock.lock();
		
		try{
		
			SocketFactoryProvider provider=providers.get(implementation);
			
			if(provider==null){
				
				// Reflective creation needs an accessible no-argument constructor.
				provider=(SocketFactoryProvider)Class.forName(implementation).newInstance();
				provider.initialise(attributes);
				// The provider is cached only after initialise succeeds, so a provider that failed
				// is built again on the next call.
				providers.put(implementation,provider);
			}
			
			return provider;
		}finally{providerLock.unlock();}
	}
	
	public abstract void initialise(final Attributes<String> attributes) throws Exception;
	
	public abstract SocketFactory createSocketFactory();
	
	public abstract ServerSocketFactory createServerSocketFactory();
}
