/*
 * Base lifecycle for a server whose operations object and adapters come from subclass factories.
 * start loads config.ini (ADMIN_KEY must parse as a long), builds them, culls old logs and runs
 * onInitialised. onInitialised starts the adapters, writes a started state file and parks the main
 * thread. terminate stops the adapters, records the code and interrupts that thread, which exits
 * the process with it. A daemon thread switches output to a dated log file just after each
 * midnight.
 */
package com.jalrilin.infinity;

import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class Server<S extends Session,Operations extends ServerOperations<S>>
{
	/**
	 * Two-digit day, two-digit month and four-digit year joined by underscores, giving one log
	 * file name per calendar day.
	 */
	private static final SimpleDateFormat LOG_FILE_FORMAT = new SimpleDateFormat("dd_MM_yyyy");
	
	private long adminKey;
	private Thread mainThread;
	private PrintStream logStream;
	/**
	 * Set by terminate before it interrupts the main thread, which reads it when exiting.
	 */
	private int terminationCode;
	private Attributes<String> attributes;
	
	protected Operations operations;
	protected List<ChannelAdapter<S,Operations>> channelAdapters;
	protected List<RequestAdapter<S,Operations>> requestAdapters;
	
	protected void start() throws Throwable
	{
		// Configuration must load first because cullLogs reads LOG_CULL_THRESHOLD from the
		// attributes.
		this.loadConfiguration();
		this.cullLogs();
		this.onInitialised();
	}
	
	protected void loadConfiguration() throws Throwable
	{
		this.attributes = ServerUtils.readConfigFile(getConfigPath() + "config.ini");
		
		this.attributes.validate("ADMIN_KEY");
		
		// A value that is not a valid long throws NumberFormatException out of start.
		this.adminKey = Long.parseLong(attributes.getValue("ADMIN_KEY"));
		
		this.operations = createServerOperations(attributes,adminKey);
		
		// Adapters are created after operations is assigned, so subclass factories can read it.
		this.requestAdapters = createRequestAdapters();
		this.channelAdapters = createChannelAdapters();
	}
	
	protected String getConfigPath()
	{
		return "config/";
	}
	
	protected String getTempPath()
	{
		return "temp/";
	}
	
	protected String getLogPath()
	{
		return "logs/";
	}
	
	protected void onInitialised() throws Throwable
	{
		// Until the first transition both output streams go to the console, and logStream is that
		// same stream.
		System.setErr(System.out);
		
		this.logStream = System.out;
		
		//Configure main thread
		this.mainThread = Thread.currentThread();
		
		mainThread.setName("LIVE-SERVER-MAIN");
		mainThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{

			@Override
			public void uncaughtException(Thread thread,Throwable exception)
			{
				ServerUtils.log("[WARNING] Un-caught exception:",exception);
			}
		});
		
		//Begin logical transition thread
		this.startTransitionThread();
		
		//Add shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread()
		{

			@Override
			public void run()
			{
				// Runs on any normal JVM exit, including the System.exit below, so the state file
				// does not outlive the process.
				new File(getTempPath() + "server.state").delete();
				new File(getTempPath() + "server.pid").delete();
			}
		});
		
		//START request adapters
		for(RequestAdapter<S,Operations> requestAdapter : this.requestAdapters)
		{
			// All request adapters start before any channel adapter, and each receives the shared
			// operations object.
			requestAdapter.start(operations);
		}
		
		//START channel adapters
		for(ChannelAdapter<S,Operations> channelAdapter : this.channelAdapters)
		{
			channelAdapter.start(operations);
		}
		
		//Any further startup logic
		this.onStarted();
		
		//Write started server state
		ServerUtils.writeLocalFile(this.getTempPath() + "server.state", "started", false);
		
		//Cull old logs
		this.cullLogs();
		
		// Any exception, including the InterruptedException caused by terminate, leads to
		// System.exit with the stored code.
		try
		{
			ServerUtils.log("Server initialised.");
			
			//Block the main thread until terminate() interrupts it
			Thread.sleep(Long.MAX_VALUE);
		}
		catch(Exception exception)
		{
			ServerUtils.log("Terminating with code " + terminationCode);
			
			System.exit(terminationCode);
		}
	}
	
	private void startTransitionThread()
	{
		Thread transitionThread = new Thread(new Runnable() 
		{

			@Override
			public void run() 
			{
				try
				{
					while(!Thread.currentThread().isInterrupted())
					{
						Calendar now = new GregorianCalendar();
						Calendar nextDay = new GregorianCalendar();
						
						// At 22:30 the target is 00:00:01 the next day, so the thread sleeps about
						// an hour and a half; the loop then recomputes for the following day.
						nextDay.set(Calendar.DAY_OF_YEAR,now.get(Calendar.DAY_OF_YEAR) + 1);
						nextDay.set(Calendar.HOUR_OF_DAY, 0);
						nextDay.set(Calendar.MINUTE,0);
						nextDay.set(Calendar.SECOND,1);
						
						Thread.sleep(nextDay.getTimeInMillis() - now.getTimeInMillis());
						
						
						onTransition();
					}
				}
				catch(InterruptedException exception)
				{
			
				}
				catch(Throwable error)
				{
					// Any failure other than interruption, including one from onTransition, shuts
					// the server down with code 8.
					ServerUtils.log("Error occurred during transition:",error);
					
					terminate(8);
				}
			}
		});
		
		transitionThread.setDaemon(true);
		transitionThread.setName("AEON-SERVER-TRANSITION");
		
		
		transitionThread.start();
	}
	
	protected void terminate(int terminationCode)
	{
		for(RequestAdapter<S,Operations> requestAdapter : this.requestAdapters)
		{
			requestAdapter.stop();
		}
		
		for(ChannelAdapter<S,Operations> channelAdapter : this.channelAdapters)
		{
			channelAdapter.stop();
		}
		
		this.terminationCode = terminationCode;

		mainThread.interrupt();
	}
	
	protected void onTransition() throws Throwable
	{
		//Transition log output
		ServerUtils.close(this.logStream);
		
		// The file is opened in append mode, so a restart on the same day continues the existing
		// log.
		String logFile = getLogPath() + LOG_FILE_FORMAT.format(new Date()) + ".log";
		
		this.logStream = new PrintStream(new FileOutputStream(logFile,true));
			
		System.setOut(logStream);
		System.setErr(logStream);
		
		ServerUtils.log("Log transitioned to " + logFile);
		
		this.cullLogs();
	}
	
	protected void cullLogs() throws Throwable
	{
		// A missing or zero threshold disables culling; a non-numeric value throws
		// NumberFormatException.
		int retentionCount = Integer.parseInt(attributes.getValue("LOG_CULL_THRESHOLD", "0"));
		
		if(retentionCount > 0)
		{
			File[] files = new File(getLogPath()).listFiles();
			
			if(files != null && files.length > 0)
			{
				List<File> filesByDate = Arrays.asList(files);
				
				// Sorts newest first by modification time, so the files kept are the most recently
				// written regardless of name.
				Collections.sort(filesByDate, new Comparator<File>() 
				{

					@Override
					public int compare(File lhs, File rhs)
					{
						Long leftDate = lhs.lastModified();
						Long rightDate = rhs.lastModified();
						
						return rightDate.compareTo(leftDate);
					}
				});
				
				// Keeps the newest retentionCount files. With 5 files and a threshold of 2,
				// indices 2 to 4 are deleted.
				for(int i = retentionCount;i < filesByDate.size();i++)
				{
					File file = filesByDate.get(i);
					
					ServerUtils.log("Culled old log file: " + file.getName());
					
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Hook that runs after all adapters have started and before the started state file is written.
	 */
	protected void onStarted() throws Throwable
	{
		
	}
	
	protected abstract Operations createServerOperations(Attributes<String> attributes,long adminKey) throws Throwable;
	protected abstract List<RequestAdapter<S,Operations>> createRequestAdapters();
	protected abstract List<ChannelAdapter<S,Operations>> createChannelAdapters();

}
