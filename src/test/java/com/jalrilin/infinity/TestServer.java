/*
 * Sets up a throwaway server for tests. The constructor builds a temporary folder holding config/,
 * temp/ and logs/ and writes config.ini into it. launch then runs the inherited start on a daemon
 * thread and blocks until the server looks ready. The path overrides point the server at that
 * folder, and the adapter factories add an adapter of a kind only when the config names its port,
 * so a test picks its transports by the keys it writes. Operations holds the parsed attributes and
 * resolves sessions with a one-key lookup; Ping and Echo are the request and channel the tests
 * send.
 */
package com.jalrilin.infinity;

import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.socket.SocketChannelAdapter;
import com.jalrilin.infinity.call.channel.websocket.WebSocketChannelAdapter;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.call.request.http.HttpRequestAdapter;
import com.jalrilin.infinity.call.request.socket.SocketRequestAdapter;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.session.SessionService;
import com.jalrilin.infinity.transfer.TransferableString;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper: a server program as a game would write one, with config.ini, temp/ and logs/ in a
 * folder of its own; it runs the adapter of each kind whose port its config names.
 */
public class TestServer extends Server<TestServer.User,TestServer.Operations>
{
	/**
	 * Written into test configs as the value of the PROVIDER keys.
	 */
	public static final String DEFAULT_PROVIDER = "com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider";
	
	public static class User implements Session
	{
		final String name;
		
		User(String name)
		{
			this.name = name;
		}
	}
	
	public class Operations implements ServerOperations<User>
	{
		private final Attributes<String> attributes;
		
		Operations(Attributes<String> attributes)
		{
			this.attributes = attributes;
		}
		
		@Override
		public Attributes<String> getAttributes()
		{
			return attributes;
		}
		
		@Override
		public void onFatalError(String message,Exception exception)
		{
			ServerUtils.log(message,exception);
		}
		
		@Override
		public Class<?> getClass(String reference) throws Exception
		{
			return Class.forName(reference);
		}
		
		@Override
		public SessionService<User> getSessionService()
		{
			// Only "key-ann" is known, and it yields a new User named ann on each lookup. Any
			// other key throws with "Unknown session " plus the key, which is the text the tests
			// look for in error replies.
			return key ->
			{
				if(!key.equals("key-ann"))
				{
					throw new Exception("Unknown session " + key);
				}
				
				return new User("ann");
			};
		}
		
		@Override
		public LogicBlock createLogicBlock(int threads)
		{
			return new ServerLogicBlock(threads);
		}
		
		@Override
		public void terminate(String message,int code)
		{
			ServerUtils.log(message + " " + code);
		}
	}
	
	/**
	 * Answers with the name of the caller's session.
	 */
	public static class Ping extends Request<User,Operations,TransferableString>
	{
		private static final long serialVersionUID = 1L;
		
		@Override
		protected TransferableString onHandle(Operations operations,User user)
		{
			// With no user the reply reads "pong anonymous"; with the user from key-ann it reads
			// "pong ann".
			return new TransferableString("pong " + ((user == null) ? "anonymous" : user.name));
		}
	}
	
	/**
	 * Answers each message with the message and the session's name; its closing counts down CLOSED.
	 */
	public static class Echo extends Channel<User,Operations,TransferableString,TransferableString>
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Shared by every Echo on the server. A test assigns a fresh latch before opening a
		 * channel, since terminate counts down whichever latch is set at that moment.
		 */
		public static CountDownLatch closed;
		
		@Override
		protected void onHandle(Operations operations,User user,ChannelListener<TransferableString,TransferableString> listener)
		{
			listener.onStreamOpen(new ChannelActions<TransferableString>()
			{
				@Override
				public void send(TransferableString message)
				{
					// Answers straight back through the same listener with the session name
					// appended, so "hello" from ann returns as "hello ann". This reads user.name,
					// so it needs a resolved user.
					listener.onMessage(new TransferableString(message.getValue() + " " + user.name));
				}
				
				@Override
				public void terminate()
				{
					closed.countDown();
				}
			});
		}
	}
	
	final File folder;
	
	public TestServer(String config) throws Exception
	{
		folder = Files.createTempDirectory("server").toFile();
		
		for(String name : new String[] { "config","temp","logs" })
		{
			new File(folder,name).mkdir();
		}
		
		// ADMIN_KEY=7 is put before whatever lines the test passes, so every config carries an
		// admin key without the tests writing one.
		Files.writeString(new File(folder,"config/config.ini").toPath(),"ADMIN_KEY=7\n" + config);
	}
	
	/**
	 * Starts the server on a thread of its own and waits until each port in its config accepts.
	 */
	public TestServer launch() throws Exception
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				start();
			}
			catch(Throwable error)
			{
				ServerUtils.log("Test server failed",error);
			}
		});
		
		// Daemon, so the running server never keeps the test JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
		
		// Polls for server.state up to 100 times, 50 ms apart (about five seconds), and goes on
		// even if the file never appears. The attributes are read only after this wait.
		for(int i = 0;i < 100 && !new File(getTempPath() + "server.state").exists();i++)
		{
			Thread.sleep(50);
		}
		
		for(String key : operations.getAttributes().getKeys())
		{
			// Keys not ending in _PORT skip this loop. For a port key, the loop ends only when a
			// connection succeeds (break) or when the failure at i == 100 is rethrown, which
			// allows about five seconds of retries.
			for(int i = 0;key.endsWith("_PORT");i++)
			{
				try(Socket socket = new Socket("127.0.0.1",Integer.parseInt(operations.getAttributes().getValue(key))))
				{
					break;
				}
				catch(Exception exception)
				{
					if(i == 100)
					{
						throw exception;
					}
					
					Thread.sleep(50);
				}
			}
		}
		
		return this;
	}
	
	public static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick an unused port, and the socket closes on return so
		// the server can bind that number.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	@Override
	protected String getConfigPath()
	{
		return folder + "/config/";
	}
	
	@Override
	protected String getTempPath()
	{
		// The trailing slash matters because file names are appended directly, as launch does with
		// server.state.
		return folder + "/temp/";
	}
	
	@Override
	protected String getLogPath()
	{
		return folder + "/logs/";
	}
	
	@Override
	protected Operations createServerOperations(Attributes<String> attributes,long adminKey)
	{
		// adminKey is not kept; only the attributes reach Operations.
		return new Operations(attributes);
	}
	
	@Override
	protected List<RequestAdapter<User,Operations>> createRequestAdapters()
	{
		List<RequestAdapter<User,Operations>> adapters = new ArrayList<>();
		
		// Adds the socket adapter before the HTTP one; a config with neither key yields an empty
		// list.
		if(operations.getAttributes().has("SOCKET_REQUEST_ADAPTER_PORT"))
		{
			adapters.add(new SocketRequestAdapter<>());
		}
		
		if(operations.getAttributes().has("HTTP_REQUEST_ADAPTER_PORT"))
		{
			adapters.add(new HttpRequestAdapter<>());
		}
		
		return adapters;
	}
	
	@Override
	protected List<ChannelAdapter<User,Operations>> createChannelAdapters()
	{
		List<ChannelAdapter<User,Operations>> adapters = new ArrayList<>();
		
		// Same rule for channels: a socket adapter for SOCKET_CHANNEL_ADAPTER_PORT, then a
		// WebSocket one for WEBSOCKET_CHANNEL_ADAPTER_PORT.
		if(operations.getAttributes().has("SOCKET_CHANNEL_ADAPTER_PORT"))
		{
			adapters.add(new SocketChannelAdapter<>());
		}
		
		if(operations.getAttributes().has("WEBSOCKET_CHANNEL_ADAPTER_PORT"))
		{
			adapters.add(new WebSocketChannelAdapter<>());
		}
		
		return adapters;
	}
}

// End of File
