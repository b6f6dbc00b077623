// Stand-in for the game's servers: starts, in this process and on this machine, the stand-in match
// server, the stand-in management server and the HTTP answer that tells the client the management
// server's host:port. Each server gets a working folder with its own config.ini, temp/ and logs/,
// and reads the game data that AssetGenerator writes, as the client ships it.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.data.AssetGenerator;
import com.jalrilin.kd.server.management.match.GetMatchServerRegionDetailsRequest;
import com.jalrilin.kd.server.match.PingRequest;
import com.jalrilin.kd.stub.asset.FileAssetProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

public class StubServers
{
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18080;
	public static final int MANAGEMENT_PORT = 18081;
	public static final int MATCH_PORT = 18082;
	public static final int MATCH_CHANNEL_PORT = 18083;
	
	private static boolean started;
	private static StubAccountService accounts;
	
	/**
	 * Starts the servers once per process; later calls return at once.
	 */
	public static synchronized void start() throws Throwable
	{
		if(started)
		{
			return;
		}
		final File work = Files.createTempDirectory("kd-servers").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> ServerUtils.deleteFileOrDirectory(work)));
		AssetGenerator.main(new String[] { new File(work,"data").getPath() });
		AssetProvider assets = new FileAssetProvider(new File(work,"data"));
		accounts = new StubAccountService(assets);
		StubMatchService matches = new StubMatchService(accounts);
		matches.matchServer = new StubMatchServer(folder(work,"match",adapter("SOCKET_REQUEST_ADAPTER",MATCH_PORT) + adapter("SOCKET_CHANNEL_ADAPTER",MATCH_CHANNEL_PORT)),assets,accounts,matches);
		launch(matches.matchServer,MATCH_PORT,new PingRequest());
		launch(new StubManagementServer(folder(work,"management",adapter("SOCKET_REQUEST_ADAPTER",MANAGEMENT_PORT)),assets,accounts,matches),MANAGEMENT_PORT,new GetMatchServerRegionDetailsRequest());
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST,HTTP_PORT),0);
		http.createContext("/management_server.host",exchange ->
		{
			byte[] body = (HOST + ":" + MANAGEMENT_PORT).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200,body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		started = true;
	}
	
	/**
	 * The accounts and sessions the management server holds, for the host and tests to look at.
	 */
	public static StubAccountService accounts()
	{
		return accounts;
	}
	
	private static String adapter(String name,int port)
	{
		return name + "_POOL=0\n" + name + "_PORT=" + port + "\n" + name + "_BACKLOG=50\n" + name + "_ADDRESS=" + HOST + "\n" + name + "_PROVIDER=" + DefaultSocketFactoryProvider.class.getName() + "\n";
	}
	
	private static String folder(File work,String name,String adapters) throws Exception
	{
		File folder = new File(work,name);
		new File(folder,"config").mkdirs();
		new File(folder,"temp").mkdirs();
		new File(folder,"logs").mkdirs();
		ServerUtils.writeLocalFile(new File(folder,"config/config.ini").getPath(),"ADMIN_KEY=" + new SecureRandom().nextLong() + "\n" + adapters,false);
		return folder.getPath() + File.separator;
	}
	
	/**
	 * Adapters bind on threads of their own: the first request answered shows the server listens.
	 */
	private static <S extends Session,O extends ServerOperations<S>> void launch(StubServer<S,O> server,int port,Request<S,O,?> request) throws Throwable
	{
		Thread thread = new Thread(server,server.getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		SocketRequestCaller<S,O> caller = new SocketRequestCaller<S,O>(HOST,port,new DefaultSocketFactoryProvider());
		for(int attempt = 1;;attempt++)
		{
			try
			{
				caller.send("",request);
				return;
			}
			catch(ConnectException refused)
			{
				if(attempt == 100)
				{
					throw refused;
				}
				Thread.sleep(100);
			}
		}
	}
}

// End of File
