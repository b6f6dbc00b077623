// Stand-in for the game's servers: what the stand-in management and match servers share. Each runs
// the project's infinity Server from the config.ini, temp/ and logs/ of its own working folder, and
// is its own ServerOperations.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.Server;
import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.session.Session;

abstract class StubServer<S extends Session,O extends ServerOperations<S>> extends Server<S,O> implements Runnable
{
	private final String folder;
	private Attributes<String> attributes;
	
	protected StubServer(String folder)
	{
		this.folder = folder;
	}
	
	/**
	 * Server.start blocks until the server terminates, so each stand-in runs on a thread of its own.
	 */
	@Override
	public void run()
	{
		try
		{
			start();
		}
		catch(Throwable error)
		{
			ServerUtils.log("The stand-in server in " + folder + " stopped:",error);
		}
	}
	
	@Override
	protected String getConfigPath()
	{
		return folder + "config/";
	}
	
	@Override
	protected String getTempPath()
	{
		return folder + "temp/";
	}
	
	@Override
	protected String getLogPath()
	{
		return folder + "logs/";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected O createServerOperations(Attributes<String> attributes,long adminKey)
	{
		this.attributes = attributes;
		return (O)this;
	}
	
	public Attributes<String> getAttributes()
	{
		return attributes;
	}
	
	public void onFatalError(String message,Exception exception)
	{
		ServerUtils.log(message,exception);
	}
	
	public Class<?> getClass(String reference)
	{
		throw new UnsupportedOperationException();
	}
	
	public ServerOperations.LogicBlock createLogicBlock(int threads)
	{
		throw new UnsupportedOperationException();
	}
	
	public void terminate(String message,int code)
	{
		throw new UnsupportedOperationException();
	}
}

// End of File
