/*
 * Client side of the socket request protocol. Each send opens a new connection from the provider's
 * socket factory, writes one request tagged with the session key, and reads back a single object.
 * A reply that is a Throwable is wrapped in RequestException and thrown. Any other reply is cast
 * to the request's result type. The host name is resolved only once, in the constructor.
 */
package com.jalrilin.infinity.call.request.socket;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.RequestException;
import com.jalrilin.infinity.call.socket.SocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class SocketRequestCaller<S extends Session,Operations extends ServerOperations<S>> {
	
	private InetAddress address;
	private int port;
	
	private SocketFactory socketFactory;
	
	public SocketRequestCaller(final String host,final int port,final SocketFactoryProvider provider) throws UnknownHostException{
		
		this.address=InetAddress.getByName(host);
		this.port=port;
		
		this.socketFactory=provider.createSocketFactory();
	}
	
	public <T extends Transferable> T send(final String sessionKey,final Request<S,Operations,T> request) throws Throwable{
		
		// A timeout of 0 makes connect wait without limit.
		return send(sessionKey,request,0);
	}
	
	public <T extends Transferable> T send(final String sessionKey,final Request<S,Operations,T> request,final int timeoutMillis) throws Throwable{
		
		request.setSessionKey(sessionKey);
	    
	    ObjectOutputStream output=null;
	    ObjectInputStream input=null;
	    Socket socket=null;
	    
		try{
			
			// The timeout applies only to connecting. No read timeout is set, so waiting for the
			// reply can block indefinitely.
			socket=socketFactory.createSocket();socket.connect(new InetSocketAddress(address,port),timeoutMillis);
			output=new ObjectOutputStream(socket.getOutputStream());
			output.writeUnshared(request);
			
			input=new ObjectInputStream(socket.getInputStream());
			final Object object=input.readUnshared();
			
			if(object instanceof Throwable){throw new RequestException((Throwable)object);}
			
			// This cast is unchecked, so a reply of the wrong type only fails where the caller
			// uses the result.
			return (T)object;
		}finally{ServerUtils.close(socket);ServerUtils.close(input);ServerUtils.close(output);}
	}
}
