/*
 * Starts one server with an HTTP request adapter and a WebSocket channel adapter, then talks to
 * them with plain JDK clients the way a browser would. GWT-RPC bodies come from GwtClientStream:
 * call writes the service, method and parameter type, and object adds the argument. post sends
 * that text and returns the reply body whatever the status. The WebSocket test does its own
 * handshake and framing through send and receive, carrying ChannelDelivery objects encoded the
 * same way.
 */
package com.jalrilin.infinity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.infinity.TestServer;
import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.channel.ChannelDelivery;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.http.HttpRequestService;
import com.jalrilin.infinity.transfer.TransferableString;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GWT-RPC requests over HTTP and channels over WebSocket, as a browser client sends them.
 */
public class WebCallTest
{
	private static int httpPort;
	private static int webSocketPort;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		httpPort = TestServer.freePort();
		webSocketPort = TestServer.freePort();
		
		new TestServer(String.join("\n","HTTP_REQUEST_ADAPTER_POOL=0","HTTP_REQUEST_ADAPTER_PORT=" + httpPort,"HTTP_REQUEST_ADAPTER_BACKLOG=10",
			"HTTP_REQUEST_ADAPTER_ADDRESS=127.0.0.1","WEBSOCKET_CHANNEL_ADAPTER_POOL=0","WEBSOCKET_CHANNEL_ADAPTER_PORT=" + webSocketPort,
			"WEBSOCKET_CHANNEL_ADAPTER_BACKLOG=10","WEBSOCKET_CHANNEL_ADAPTER_ADDRESS=127.0.0.1")).launch();
	}
	
	@Test
	public void gwtRequestsAreAnswered() throws Exception
	{
		// "//OK" marks a normal reply and "//EX" a thrown exception, so an unknown session key
		// fails the call instead of answering anonymously.
		assertTrue(post(call("request",Request.class).object(new TestServer.Ping())).matches("//OK.*pong anonymous.*"));
		TestServer.Ping stranger = new TestServer.Ping();
		stranger.setSessionKey("key-unknown");
		assertTrue(post(call("request",Request.class).object(stranger)).startsWith("//EX"));
		
		TestServer.Echo echo = new TestServer.Echo();
		echo.setSessionKey("key-ann");
		assertTrue(post(call("encode",Channel.class).object(echo)).matches("//OK.*TestServer\\$Echo.*key-ann.*"));
		
		// A stream holding only the base URL and strong name carries no service call, and the
		// reply names IncompatibleRemoteServiceException.
		assertTrue(post(new GwtClientStream()).contains("IncompatibleRemoteServiceException"));
	}
	
	@Test
	public void healthAndStaticPageAreServed() throws Exception
	{
		assertEquals(200,((HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/health").openConnection()).getResponseCode());
		
		File page = new File("content/index.html");
		// made is true only when this test created the content folder, since createNewFile is not
		// reached otherwise. Only in that case are the page and folder removed afterwards.
		boolean made = page.getParentFile().mkdir() && page.createNewFile();
		
		try
		{
			Files.writeString(page.toPath(),"<html>cards</html>");
			assertEquals("<html>cards</html>",new String(new URL("http://127.0.0.1:" + httpPort + "/").openStream().readAllBytes()));
		}
		finally
		{
			if(made)
			{
				page.delete();
				page.getParentFile().delete();
			}
		}
	}
	
	@Test
	public void webSocketChannelExchangesMessagesAndCloses() throws Exception
	{
		TestServer.Echo.closed = new CountDownLatch(1);
		TestServer.Echo echo = new TestServer.Echo();
		echo.setSessionKey("key-ann");
		
		try(Socket socket = new Socket("127.0.0.1",webSocketPort))
		{
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
			
			// The server must answer with the accept value derived from the key sent above. The
			// key is fixed, so the expected header is fixed too.
			assertTrue(readHeader(in).contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
			
			// Channel id 1 ties the initiation, the message and the closure together.
			send(out,new ChannelDelivery(new ChannelDelivery.Initiation<>(1L,echo)));
			send(out,new ChannelDelivery(new ChannelDelivery.Message<>(1L,new TransferableString("hello"))));
			assertTrue(receive(in).matches(".*ChannelDelivery\\$Message.*hello ann.*"));
			
			send(out,new ChannelDelivery(new ChannelDelivery.Closure(1L)));
			assertTrue(receive(in).contains("ChannelDelivery$Closure"));
			assertTrue(TestServer.Echo.closed.await(5,TimeUnit.SECONDS));
			
			// A close frame with an empty payload; the server then ends the connection, so read
			// returns -1.
			out.write(new byte[] { (byte) 0x88,0 });
			assertEquals(-1,in.read());
		}
	}
	
	private static GwtClientStream call(String method,Class<?> parameter)
	{
		// Token 1 is the parameter count, placed between the method name and the one parameter
		// type.
		return new GwtClientStream().string(HttpRequestService.class.getName()).string(method).token(1).string(parameter.getName());
	}
	
	private String post(GwtClientStream stream) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/request").openConnection();
		// Turning on output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write(stream.toString().getBytes(StandardCharsets.UTF_8));
		// For an error status getInputStream throws, so the error stream is read instead to still
		// return the body.
		InputStream body = (connection.getResponseCode() == 200) ? connection.getInputStream() : connection.getErrorStream();
		
		return new String(body.readAllBytes(),StandardCharsets.UTF_8);
	}
	
	private static String readHeader(InputStream in) throws Exception
	{
		StringBuilder header = new StringBuilder();
		
		// Reads one byte at a time so nothing past the blank line ending the header is taken from
		// the frames that follow.
		while(!header.toString().endsWith("\r\n\r\n"))
		{
			header.append((char) in.read());
		}
		
		return header.toString();
	}
	
	/**
	 * Sends one masked text frame, as browsers do.
	 */
	private static void send(OutputStream out,ChannelDelivery delivery) throws Exception
	{
		byte[] payload = new GwtClientStream().object(delivery).toString().getBytes(StandardCharsets.UTF_8);
		byte[] mask = { 1,2,3,4 };
		
		// 0x81 is a final text frame. 0x80 | 126 sets the mask bit and announces a 16-bit length,
		// written high byte first, so 300 bytes go out as 0x01 0x2C. Payloads must stay under
		// 65536 bytes.
		out.write(new byte[] { (byte) 0x81,(byte) (0x80 | 126),(byte) (payload.length >> 8),(byte) payload.length });
		out.write(mask);
		
		for(int i = 0;i < payload.length;i++)
		{
			// Each byte is XORed with the mask byte at its position modulo 4, so byte 5 is XORed
			// with mask[1], which is 2.
			payload[i] ^= mask[i % 4];
		}
		
		out.write(payload);
	}
	
	private static String receive(DataInputStream in) throws Exception
	{
		// Skips the flags and opcode byte. The next byte is taken as the whole length field, so
		// frames from the server are expected unmasked, with 126 meaning a 16-bit length follows.
		in.readUnsignedByte();
		int length = in.readUnsignedByte();
		byte[] payload = new byte[(length == 126) ? in.readUnsignedShort() : length];
		in.readFully(payload);
		
		return new String(payload,StandardCharsets.UTF_8);
	}
}

// End of File
