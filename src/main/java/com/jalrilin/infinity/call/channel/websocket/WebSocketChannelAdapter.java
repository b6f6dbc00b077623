/*
 * Accepts TCP connections on a configured port, performs the WebSocket upgrade handshake by hand,
 * and then exchanges GWT-RPC-serialized ChannelDelivery objects as text frames. A single listener
 * thread accepts sockets and hands each one to a connection handler on the listen pool. Each
 * handler reads frames on that pool thread and passes the decoded deliveries to its channel
 * connection. Replies come back through the callback and are framed and written by the handler's
 * own single daemon thread. The channel connection is created before the handshake so that replies
 * already have a path. Both stop() and terminate() check a flag, so repeated calls do nothing.
 */
package com.jalrilin.infinity.call.channel.websocket;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.channel.ChannelDelivery;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.TransferableThrowable;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class WebSocketChannelAdapter<S extends Session,Operations extends ServerOperations<S>> extends ChannelAdapter<S,Operations>
{
	/**
	 * Opcode in the low four bits of a frame's first byte that marks a close frame; reading it
	 * ends the read loop through WebSocketClosedCondition.
	 */
	private static final short WEBSOCKET_OPCODE_CLOSE = 0x8;
	// The longest message, over all its frames, that a client may send; a longer one ends the connection.
	private static final long WEBSOCKET_MAX_MESSAGE_LENGTH = 1 << 20;

	/**
	 * Appended to the client's Sec-WebSocket-Key before SHA-1 hashing and Base64 encoding to form
	 * the Sec-WebSocket-Accept reply header.
	 */
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private Thread adapterThread;

	/**
	 * Set once by stop(). The accept loop and its error handler check it, so the exception caused
	 * by closing the listen socket is not reported as fatal.
	 */
	private volatile boolean stopped;

	/**
	 * Published by the listener thread once the socket is bound, so that stop() can close it;
	 * closing it is what unblocks a pending accept(), which interrupt alone does not do.
	 */
	private volatile ServerSocket listenSocket;

	private ExecutorService listenService;

	@Override
	public void start(final Operations operations) throws Throwable
	{
		// The three required attributes are checked before parsing; the bind address is optional,
		// and when it is absent the socket binds to all local addresses.
		operations.getAttributes().validate("WEBSOCKET_CHANNEL_ADAPTER_POOL","WEBSOCKET_CHANNEL_ADAPTER_PORT","WEBSOCKET_CHANNEL_ADAPTER_BACKLOG");
		start(operations,Integer.parseInt((String)operations.getAttributes().getValue("WEBSOCKET_CHANNEL_ADAPTER_POOL")),Integer.parseInt((String)operations.getAttributes().getValue("WEBSOCKET_CHANNEL_ADAPTER_PORT")),Integer.parseInt((String)operations.getAttributes().getValue("WEBSOCKET_CHANNEL_ADAPTER_BACKLOG")),(String)operations.getAttributes().getValue("WEBSOCKET_CHANNEL_ADAPTER_ADDRESS"));
	}
	
	public void start(final Operations operations, final int pool, final int port, final int backlog, final String address) throws Throwable
	{
		// A pool of zero gives an uncapped cached pool; any other value caps the number of
		// concurrent connections, and further accepted sockets wait in the executor queue.
		if(pool == 0)
		{
			listenService = Executors.newCachedThreadPool();
		}
		else
		{
			listenService = Executors.newFixedThreadPool(pool);
		}
			
		adapterThread = new Thread(new Runnable()
		{
			public void run()
			{
				ServerSocket serverSocket = null;
				
				try
				{
					if(address == null)
					{
						serverSocket = new ServerSocket(port,backlog);
						ServerUtils.log("WebSocket Channel Adapter listening on port "+port);
					}
					else
					{
						serverSocket = new ServerSocket(port,backlog,InetAddress.getByName(address));
						ServerUtils.log("WebSocket Channel Adapter listening on "+address+":"+port);
					}
					
					listenSocket = serverSocket;
					while(!stopped)
					{
						listenService.execute(new WebSocketChannelConnectionHandler(serverSocket.accept(),operations));
					}
				}
				catch(Exception exception)
				{
					// An exception after stop() is the expected result of closing the socket, so
					// only unexpected failures reach onFatalError.
					if(!stopped)
					{
						operations.onFatalError("Fatal error from wem socket channel adapter",exception);
					}
				}
				finally
				{
					ServerUtils.close(serverSocket);
				}
			}
		});
			
		adapterThread.start();
	}
	
	@Override
	public void stop()
	{
		if(!stopped)
		{
			// The flag is set first so that the listener thread treats the coming accept failure
			// as a shutdown; shutdown() takes no new handlers but does not stop running ones.
			stopped = true;
			adapterThread.interrupt();
			ServerUtils.close(listenSocket);
			listenService.shutdown();
			closeAllConnections();
		}
	}
		
	private class WebSocketChannelConnectionHandler implements Runnable
	{
		private Socket socket;
		
		private OutputStream out;
		
		private Operations operations;
		
		private ChannelConnection connection;
		
		/**
		 * Set once, either by terminate() or by a failed reply write; it is read by the frame loop
		 * and by reply().
		 */
		private volatile boolean terminated;

		/**
		 * The listen pool thread running run(); terminate() interrupts it when called from another
		 * thread, such as through the callback's terminateConnection.
		 */
		private Thread mainThread;

		private BufferedReader in;

		private PrintWriter pw;

		/**
		 * A single daemon thread, so reply frames are written one at a time, in the order reply()
		 * queued them, and never interleave on the socket.
		 */
		private ExecutorService replyService;

		private WebSocketChannelConnectionHandler(final Socket socket, final Operations operations)
		{
			ServerUtils.log("Accepted socket from "+socket.getRemoteSocketAddress().toString());
			this.socket = socket;
			this.operations = operations;
			
			replyService = Executors.newSingleThreadExecutor(new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable runnable)
				{
					Thread thread = new Thread(runnable);
					thread.setName("WebSocket Channel Adapter - Reply Thread");
					thread.setDaemon(true);
					return(thread);
				}
			});
			
			ServerUtils.log("Web socket connection created for "+socket.getRemoteSocketAddress()+" ("+socket.getLocalSocketAddress()+")");
		}
		
		@Override
		protected void finalize() throws Throwable
		{
			try
			{
				// Stops the reply thread if the handler is collected without terminate() having
				// run; failures are ignored because nothing can act on them here.
				replyService.shutdownNow();
			}
			catch(Exception exception)
			{
			}
			
			super.finalize();
		}

		@Override
		public void run()
		{
			ServerUtils.log("["+Thread.currentThread().getName()+"] RUNNING accepted socket from "+socket.getRemoteSocketAddress().toString());
			
			try
			{
				mainThread = Thread.currentThread();
				
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
				pw = new PrintWriter(out);
				
				ServerUtils.log("["+Thread.currentThread().getName()+"] attempting to create channel connection (lock path) from "+socket.getRemoteSocketAddress().toString());
				connection = createChannelConnection(socket.getRemoteSocketAddress().toString(),operations,new Callback()
				{
					@Override
					public void sendReplyDelivery(ChannelDelivery delivery)
					{
						try
						{
							sendDelivery(out,delivery);
						}
						catch(Exception exception)
						{
							handleError(new TransferableThrowable(exception));
						}
					}
	
					@Override
					public void handleError(TransferableThrowable throwable)
					{
						ServerUtils.log("[WebSocket Channel Adapter] Error during connection",throwable);
					}
					
					@Override
					public void terminateConnection()
					{
						WebSocketChannelConnectionHandler.this.terminate();
					}
				});
				
				ServerUtils.log("["+Thread.currentThread().getName()+"] reading sec line from socket from "+socket.getRemoteSocketAddress().toString());
				
				// Read the HTTP header
				String line;
				String wsKey = null;
				String wsProtocol = null;
				
				while(true)
				{
				    // Reads header lines up to the blank line that ends the request; only the key
				    // and protocol headers are kept, and end of stream also stops the loop.
				    line = in.readLine();
				    
				    if (line == null)
				    {
				    	//Catch the end of stream condition to avoid this thread accidentally hanging
				        break;
				    }
				    else if (line.startsWith("Sec-WebSocket-Key"))
				    {
				    	wsKey = line.substring(line.indexOf(":") + 1).trim();
				    }
				    else if (line.startsWith("Sec-WebSocket-Protocol"))
				    {
				    	wsProtocol = line.substring(line.indexOf(":") + 1).trim();
				    }
				    else if (line.equals(""))
				    {
				    	break;
				    }
				}
				
				// A handshake without a key cannot be answered, so the outer catch sends an error
				// delivery and terminates.
				if(wsKey == null)
				{
					throw new Exception("No WebSocket security key was provided by the client.");
				}
				
				String wsHash = Base64.encodeBase64String(DigestUtils.sha1(wsKey+WEBSOCKET_GUID));
	
				// Send the response
				pw.print("HTTP/1.1 101 Switching Protocols\r\n");
				pw.print("Upgrade: websocket\r\n");
				pw.print("Connection: Upgrade\r\n");
				// The requested protocol is echoed back unchanged when the client named one.
				if (wsProtocol != null)
				{
					pw.print("Sec-WebSocket-Protocol: " + wsProtocol + "\r\n");
				}
				pw.print("Sec-WebSocket-Accept: " + wsHash + "\r\n");
				pw.print("\r\n");
				pw.flush();
	
				int loopNum = 0;
				
				try
				{
					// Each pass reads one whole message, possibly split over several frames, and
					// hands the decoded delivery to the channel connection.
					while(!terminated)
					{
						ChannelDelivery delivery = readNextDeliveryItem(socket.getInputStream(),socket.getRemoteSocketAddress().toString()+"---LOOP:"+loopNum);
						
						// terminate() may have run from another thread while the read was blocked,
						// so a delivery read after that is dropped.
						if(terminated)
						{
							break;
						}
		
						connection.onDelivery(delivery);
						
						loopNum++;
					}
				}
				catch(WebSocketClosedCondition closed)
				{
					//Terminate the connection
					terminate();
					// Returning here skips the shared terminate() below, which this path has
					// already called.
					return;
				}
				catch(Exception exception)
				{
					ServerUtils.log("Error reading WebSocket delivery from "+socket.getRemoteSocketAddress(),exception);
				}
			}
			catch(Exception exception)
			{
				// Setup or handshake failures are sent to the client as an Error delivery with id
				// -1; the original exception is logged only if building or queuing that reply
				// fails.
				try
				{
					sendDelivery(out,new ChannelDelivery(new ChannelDelivery.Error(-1L,exception)));
				}
				catch(Exception replyException)
				{
					ServerUtils.log("Error receiving WebSocket connection from "+socket.getInetAddress(),exception);
				}
			}
			
			// Reached after a read error or a setup failure; a termination started earlier through
			// the callback does no harm because terminate() acts only once.
			terminate();
		}
		
		/**
		 * Synchronized with the reply thread's failure path so the streams close once;
		 * closeChannel runs before the streams close so that queued reply frames can still be
		 * written.
		 */
		private synchronized void terminate()
		{
			if(!terminated)
			{
				terminated = true;
				if(mainThread != Thread.currentThread())
				{
					mainThread.interrupt();
				}
				closeChannel();
				ServerUtils.close(in);
				ServerUtils.close(out);
				ServerUtils.close(socket);
			}
		}
		
		private void closeChannel()
		{
			replyService.shutdown();

			try
			{
				// Waits up to two seconds for queued frames to flush; an interrupt or a timeout
				// simply moves on to closing the connection.
				replyService.awaitTermination(2000,TimeUnit.MILLISECONDS);
			}
			catch(Exception exception)
			{
			}
			
			if(connection != null)
			{
				connection.close();
			}
		}

		private ChannelDelivery readNextDeliveryItem(InputStream inputStream, String org) throws WebSocketClosedCondition, Exception
		{
			// Reads exactly the bytes asked for; it buffers nothing of its own.
			DataInputStream frameInput = new DataInputStream(inputStream);
			byte[] buf;
			// Frames are read until one carries the FIN bit, and their decoded text is joined in
			// sbRead to form the message.
			boolean fin = false;
			StringBuilder sbRead = new StringBuilder();
			int emptyReads = 0;
			
			while(fin == false)
			{
				buf = new byte[2];
				frameInput.readFully(buf);
	
				// Final fragment flag
				fin = (buf[0] & 0x80) == 0x80;
	
				// A close frame from the client ends the stream
				int opCode = buf[0] & 0x0F;
				if (opCode == WEBSOCKET_OPCODE_CLOSE)
				{
					throw new WebSocketClosedCondition();
				}
	
				// Indicates encoded message or not
				boolean masked = (buf[1] & 0x80) == 0x80;
	
				// In the low seven bits, 0 to 125 is the length itself, 126 means a 16-bit length
				// follows and 127 means a 64-bit length follows.
				long dataLength = (byte) (buf[1] & 0x7F);
	
				if (dataLength == 126)
				{
					buf = new byte[2];
	
					frameInput.readFully(buf);
	
					// A big-endian 16-bit length; for example, the bytes 0x01 0x2C give 300.
					dataLength = (long) ((buf[0] & 0xFF) << 8);
					dataLength |= (long) ((buf[1] & 0xFF));
	
				}
				else if (dataLength == 127)
				{
					// Actual data length is an 64bit unsigned long
	
					buf = new byte[8];
					frameInput.readFully(buf);
					dataLength = (long) (buf[0] & 0xFF);
					for (int i = 1; i < 8; i++)
					{
						dataLength <<= 8;
						dataLength |= buf[i] & 0xFF;
					}
				}
				
				// A length past 2^63 reads as negative.
				if (dataLength < 0 || dataLength > WEBSOCKET_MAX_MESSAGE_LENGTH - sbRead.length())
				{
					throw new IOException("WebSocket message from " + org + " is longer than " + WEBSOCKET_MAX_MESSAGE_LENGTH + " bytes.");
				}
	
				// Get next four bytes for decoding... (These consist of a unique mask that changes per packet)
				byte[] mask = null;
	
				// A client frame carries a four-byte mask key after the length; an unmasked frame
				// has none.
				if (masked)
				{
					mask = new byte[4];
					frameInput.readFully(mask);
				}
				
				byte[] bufRead = new byte[1];
				ByteArrayOutputStream baosSegment = new ByteArrayOutputStream();
				
				if (masked)
				{
					// Payload byte k is XORed with mask[k mod 4]; the index wraps through & 0x3,
					// so the fifth byte reuses mask[0].
					for (int i = 0; dataLength > 0; i = (i + 1) & 0x3, dataLength--)
					{
						frameInput.readFully(bufRead);
						
						byte v = (byte) (bufRead[0] ^ mask[i]);
						baosSegment.write(v);
					}
				}
				else
				{
					for (; dataLength > 0; dataLength--)
					{
						frameInput.readFully(bufRead);
						baosSegment.write(bufRead[0]);
					}
				}
	
				// Each frame's payload is decoded on its own as UTF-8 before it is joined.
				String strSegment = new String(baosSegment.toByteArray(),"UTF-8");
	
				if(strSegment.isEmpty())
				{
					//If we get multiple empty frames, then the session is probably terminated
					emptyReads++;
					
					// After four empty segments in one message, the channel is closed and the
					// frames read so far are parsed as they are.
					if(emptyReads > 3)
					{
						ServerUtils.log("Terminating connection with "+org+" due to missing final fragment.");
						closeChannel();
						break;
					}
				}
				
				sbRead.append(strSegment);
			}

			// The joined text is one GWT-RPC-serialized ChannelDelivery, with its classes resolved
			// through the system class loader.
			ServerSerializationStreamReader serializationReader = new ServerSerializationStreamReader(ClassLoader.getSystemClassLoader(),null);
			serializationReader.prepareToRead(sbRead.toString());
			
			return((ChannelDelivery)serializationReader.readObject());
		}

		private void sendDelivery(OutputStream out, ChannelDelivery delivery) throws Exception
		{
			// Serializes with the default RPC policy; getBytes() uses the platform default charset
			// for the frame payload.
			ServerSerializationStreamWriter serializationWriter = new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy());
			serializationWriter.writeObject(delivery);
			reply(out,serializationWriter.toString().getBytes());
		}
		
		private void reply(final OutputStream out, final byte[] bytes)
		{
			// Nothing new is queued after termination, though frames already queued may still be
			// written during closeChannel's wait.
			if(terminated)
			{
				return;
			}
			
			int baseLen;
			byte lengthType;
	
			// Header size follows the payload length: 2 bytes up to 125, 4 bytes with a 16-bit
			// length up to 65535, and 10 bytes with a 64-bit length beyond that; for example, 300
			// bytes gives marker 126 followed by 0x01 0x2C.
			if (bytes.length >= 65536)
			{
				baseLen = 10;
				lengthType = (byte) 127;  // 64 bit unsigned long (2^63 max value)
			}
			else if (bytes.length >= 126)
			{
				baseLen = 4;
				lengthType = (byte) 126;  // 16 bit unsigned integer 	(0xFFFF max value - (2^16)-1)
			}
			else
			{
				baseLen = 2;
				lengthType = (byte) bytes.length; // 7 bit integer max value of 125
			}
	
			byte[] responseArr = new byte[baseLen];
	
			// Last fragment (FIN), text frame (opcode = 0x1)
			responseArr[0] = (byte) (Integer.valueOf(129).byteValue());
	
			// Apply the payload length bits (no mask)
			responseArr[1] |= (lengthType & 0x40) | (lengthType & 0x20) | (lengthType & 0x10) | (lengthType & 0x8) | (lengthType & 0x4) | (lengthType & 0x2) | (lengthType & 0x1);
			
			if (lengthType == 126)
			{
				// The cast to short keeps the low 16 bits, which for lengths up to 65535 are
				// exactly the unsigned value the frame needs.
				byte[] arr = toBytes((short) bytes.length);
				responseArr[2] = arr[0];
				responseArr[3] = arr[1];
			}
			else if (lengthType == 127)
			{
				byte[] arr = toBytes((long) bytes.length);
				for (int i = 0; i < 8; i++)
				{
					responseArr[2+i] = arr[i];
				}
			}
	
			byte[] merged = new byte[bytes.length + responseArr.length];
	
			for (int i = 0; i < responseArr.length; i++)
			{
				merged[i] = responseArr[i];
			}
			for (int i = 0; i < bytes.length; i++)
			{
				merged[responseArr.length + i] = bytes[i];
			}
			
			final byte[] frame = merged;

			// The write happens on the reply thread so callers never block on the socket; a failed
			// write marks the handler terminated and closes everything directly, under the handler
			// lock.
			replyService.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						out.write(frame);
 						out.flush();
					}
					catch(Exception exception)
					{
						//Mark the connection as terminated if it throws
						synchronized(WebSocketChannelConnectionHandler.this)
						{
							if(!terminated)
							{
								terminated = true;
								connection.close();
								ServerUtils.close(in);
								ServerUtils.close(out);
								ServerUtils.close(socket);
							}
						}
					}						
				}
			});
		}
		
		/**
		 * Convert a short into a byte array.
		 * @param shortVal value to convert.
		 * @return array of bytes.
		 */
		private byte[] toBytes(short shortVal)
		{
			// ByteBuffer writes big-endian, the byte order that WebSocket lengths use.
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.putShort(shortVal);
			((Buffer) bb).flip();
			return bb.array();
		}

		private byte[] toBytes(long data)
		{
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.putLong(data);
			((Buffer) bb).flip();
			return bb.array();
		}
	}
}
