/*
 * Starts one server with a socket request adapter and a socket channel adapter on two free ports;
 * every test in the class shares it. Request tests check the three outcomes of TestServer's
 * session lookup. Channel tests use Client to collect replies, errors and the close in one queue,
 * which they read with timeouts, and they set Echo.closed first because the server-side Echo
 * counts that static latch down.
 */
package com.jalrilin.infinity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrilin.infinity.TestServer;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.socket.SocketChannelManager;
import com.jalrilin.infinity.call.request.RequestException;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.infinity.transfer.TransferableString;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests and channels over sockets, to a server started from its config.ini.
 */
public class SocketCallTest
{
	private static int requestPort;
	private static int channelPort;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Both ports are chosen before the config is written, since the server reads them from
		// config.ini.
		requestPort = TestServer.freePort();
		channelPort = TestServer.freePort();
		
		new TestServer(String.join("\n",
			"SOCKET_REQUEST_ADAPTER_POOL=0","SOCKET_REQUEST_ADAPTER_PORT=" + requestPort,"SOCKET_REQUEST_ADAPTER_BACKLOG=10",
			"SOCKET_REQUEST_ADAPTER_ADDRESS=127.0.0.1","SOCKET_REQUEST_ADAPTER_PROVIDER=" + TestServer.DEFAULT_PROVIDER,
			"SOCKET_CHANNEL_ADAPTER_POOL=0","SOCKET_CHANNEL_ADAPTER_PORT=" + channelPort,"SOCKET_CHANNEL_ADAPTER_BACKLOG=10",
			"SOCKET_CHANNEL_ADAPTER_ADDRESS=127.0.0.1","SOCKET_CHANNEL_ADAPTER_PROVIDER=" + TestServer.DEFAULT_PROVIDER)).launch();
	}
	
	@Test
	public void requestIsAnsweredThroughTheSessionLookup() throws Throwable
	{
		SocketRequestCaller<TestServer.User,TestServer.Operations> caller = new SocketRequestCaller<>("127.0.0.1",requestPort,new DefaultSocketFactoryProvider());
		
		// An empty session key still gets an answer, with no user; key-ann resolves to ann.
		assertEquals("pong anonymous",caller.send("",new TestServer.Ping()).getValue());
		assertEquals("pong ann",caller.send("key-ann",new TestServer.Ping(),2000).getValue());
		
		try
		{
			// key-bob is unknown to the session service, so send throws a RequestException whose
			// cause carries the service's message.
			caller.send("key-bob",new TestServer.Ping());
			fail();
		}
		catch(RequestException exception)
		{
			assertTrue(exception.getCause().getMessage().contains("Unknown session key-bob"));
		}
	}
	
	@Test
	public void channelExchangesMessagesBothWaysAndCloses() throws Exception
	{
		Client client = new Client();
		TestServer.Echo.closed = new CountDownLatch(1);
		
		// The next line reads actions at once, so the test relies on onStreamOpen having run by
		// the time open returns.
		new SocketChannelManager<TestServer.User,TestServer.Operations>("127.0.0.1",channelPort,"key-ann",new DefaultSocketFactoryProvider()).open(new TestServer.Echo(),client);
		client.actions.send(new TransferableString("hello"));
		client.actions.send(new TransferableString("again"));
		
		// Replies come in send order with " ann" appended. A poll that times out returns null and
		// fails the assertion.
		assertEquals("hello ann",client.messages.poll(5,TimeUnit.SECONDS));
		assertEquals("again ann",client.messages.poll(5,TimeUnit.SECONDS));
		
		client.actions.terminate();
		
		// The latch reaching zero shows that the server-side Echo.terminate ran after the client
		// closed.
		assertTrue(TestServer.Echo.closed.await(5,TimeUnit.SECONDS));
	}
	
	@Test
	public void terminatingAnOldChannelLeavesTheNextConnectionOpen() throws Exception
	{
		Client first = new Client();
		Client second = new Client();
		// This latch is never awaited; it only has to exist because Echo.terminate counts it down.
		TestServer.Echo.closed = new CountDownLatch(2);
		SocketChannelManager<TestServer.User,TestServer.Operations> manager = new SocketChannelManager<>("127.0.0.1",channelPort,"key-ann",new DefaultSocketFactoryProvider());
		
		manager.open(new TestServer.Echo(),first);
		first.actions.terminate();
		
		manager.open(new TestServer.Echo(),second);
		second.actions.send(new TransferableString("hello"));
		assertEquals("hello ann",second.messages.poll(5,TimeUnit.SECONDS));
		
		// Terminating the first channel a second time must leave the second channel, opened
		// through the same manager, working.
		first.actions.terminate();
		second.actions.send(new TransferableString("again"));
		assertEquals("again ann",second.messages.poll(5,TimeUnit.SECONDS));
	}
	
	@Test
	public void channelWithUnknownSessionReportsErrorAndCloses() throws Exception
	{
		Client client = new Client();
		
		new SocketChannelManager<TestServer.User,TestServer.Operations>("127.0.0.1",channelPort,"key-bob",new DefaultSocketFactoryProvider()).open(new TestServer.Echo(),client);
		
		// An unknown session reaches the client first through onError, then through
		// onStreamClosed.
		assertTrue(client.messages.poll(5,TimeUnit.SECONDS).contains("Unknown session key-bob"));
		assertEquals("closed",client.messages.poll(5,TimeUnit.SECONDS));
	}
	
	/**
	 * Puts what reaches the client, in order, in one queue.
	 */
	static class Client implements ChannelListener<TransferableString,TransferableString>
	{
		ChannelActions<TransferableString> actions;
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		
		@Override
		public void onStreamOpen(ChannelActions<TransferableString> actions)
		{
			this.actions = actions;
		}
		
		@Override
		public void onMessage(TransferableString message)
		{
			messages.add(message.getValue());
		}
		
		@Override
		public void onError(Exception exception)
		{
			// String.valueOf turns a null message into "null", since the queue takes no null
			// elements.
			messages.add(String.valueOf(exception.getMessage()));
		}
		
		@Override
		public void onStreamClosed()
		{
			messages.add("closed");
		}
	}
}

// End of File
