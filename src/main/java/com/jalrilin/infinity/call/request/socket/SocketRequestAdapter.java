/*
 * Accepts serialized requests on a server socket and hands each connection to a worker pool. start
 * reads the pool size, port, backlog and optional bind address from the attributes, picks a socket
 * factory provider, and launches one accept thread that passes every accepted socket to a
 * RequestHandler on the executor. Each handler reads one request object, resolves it through
 * handleRequest from the RequestAdapter hierarchy, writes back either the result or a
 * TransferableThrowable, and closes the connection. stop sets the stopped flag before closing the
 * server socket, so the exception this causes in the accept loop is not reported as fatal.
 */
package com.jalrilin.infinity.call.request.socket;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.call.socket.SocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketRequestAdapter<S extends Session,T extends ServerOperations<S>> extends RequestAdapter<S,T> {
	
	private ExecutorService service;
	private Thread adapterThread;
	private volatile boolean stopped;
	private volatile ServerSocket serverSocket;
	
	@Override
	public void start(final T operations) throws Throwable {
		
		operations.getAttributes().validate("SOCKET_REQUEST_ADAPTER_POOL","SOCKET_REQUEST_ADAPTER_PORT","SOCKET_REQUEST_ADAPTER_BACKLOG");
		
		//Determine socket factory provider
		final SocketFactoryProvider provider=SocketFactoryProvider.create(operations.getAttributes(),"SOCKET_REQUEST_ADAPTER_PROVIDER");
		
		final int pool=Integer.parseInt((String)operations.getAttributes().getValue("SOCKET_REQUEST_ADAPTER_POOL"));
		final int port=Integer.parseInt((String)operations.getAttributes().getValue("SOCKET_REQUEST_ADAPTER_PORT"));
		final int backlog=Integer.parseInt((String)operations.getAttributes().getValue("SOCKET_REQUEST_ADAPTER_BACKLOG"));
		
		final String address=(String)operations.getAttributes().getValue("SOCKET_REQUEST_ADAPTER_ADDRESS");
		
		// A pool of 0 selects an unbounded cached pool. Any other value goes to
		// newFixedThreadPool, which rejects negative values with IllegalArgumentException.
		if(pool==0){this.service=Executors.newCachedThreadPool();}else{this.service=Executors.newFixedThreadPool(pool);}
		
		this.adapterThread=new Thread(new Runnable() {

			@Override
			public void run() {
				
				ServerSocket socket=null;
				
				try {
					
					if(address==null){socket=provider.createServerSocketFactory().createServerSocket(port,backlog);ServerUtils.log("Socket Request Adapter listening on port "+port);}
					else{socket=provider.createServerSocketFactory().createServerSocket(port,backlog,InetAddress.getByName(address));ServerUtils.log("Socket Request Adapter listening on "+address+":"+port);}
					
					// Published through the volatile field so that stop, running on another
					// thread, can close this socket and unblock accept.
					SocketRequestAdapter.this.serverSocket=socket;
					// The flag is only checked between accepts. A blocked accept ends when stop
					// closes the socket, and the resulting exception is ignored because stopped is
					// already true.
					while(!stopped){SocketRequestAdapter.this.service.execute(new RequestHandler(socket.accept(),operations));}
				}catch(final Exception exception){if(!stopped){operations.onFatalError("Fatal error from socket request adapter", exception);}}finally{ServerUtils.close(socket);}
			}
		});
		
		adapterThread.start();
	}

	@Override
	public void stop() {
		
		if(!stopped){
			// Set before closing the socket so the accept thread treats the close as a shutdown,
			// not a fatal error. Later calls do nothing.
			stopped=true;
			adapterThread.interrupt();
			ServerUtils.close(serverSocket);
			// shutdownNow interrupts running handlers and drops queued connections without running
			// them.
			service.shutdownNow();
		}
	}
    
    private class RequestHandler implements Runnable{
    	
    	private Socket socket;
    	private T operations;
    	
    	private RequestHandler(final Socket socket,final T operations){
    		
    		this.socket=socket;
    		this.operations=operations;
    	}
    	
		@Override
		public void run() {
			
			ObjectInputStream input=null;
			ObjectOutputStream output=null;
			
			try{
				
				input=new ObjectInputStream(socket.getInputStream());
				// The ObjectInputStream constructor has already read the stream header, and the
				// filter takes effect before any object is read.
				input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ServerUtils.TRANSFER_CLASSES));
				// Opened after the input stream. The caller sends its header and request before
				// opening its own input, so neither side blocks waiting for the other's header.
				output=new ObjectOutputStream(socket.getOutputStream());
				
				output.writeUnshared(readAndHandle(input));output.flush();
			}catch(final Throwable error){try{output.writeUnshared(new TransferableThrowable(error));output.flush();}catch(final Exception exception){}}
			finally{ServerUtils.close(output);ServerUtils.close(input);ServerUtils.close(socket);}
		}
		
		@SuppressWarnings("unchecked")
		private <R extends Transferable> R readAndHandle(final ObjectInputStream input) throws Throwable{
			
			// After erasure only the cast to Request is checked. Any other object throws
			// ClassCastException here, and run sends that back to the client as a
			// TransferableThrowable.
			final Request<S,T,R> request=(Request<S,T,R>)input.readUnshared();
			
			return handleRequest(request,operations);
		}
    }
}
