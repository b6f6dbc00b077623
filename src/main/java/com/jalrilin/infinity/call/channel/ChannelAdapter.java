/*
 * Runs server-side channel instances for named connections. A connection's onDelivery dispatches
 * on the class of each ChannelDelivery's content to start, feed, close or end instances. Each
 * instance runs its Channel's onHandle on a worker thread and reports messages, errors and closure
 * back as deliveries through the connection's Callback. Outgoing messages that arrive before the
 * stream opens are queued, then flushed in order. Connections stay listed from creation until
 * their own close, and subclasses start and stop the transport.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ChannelAdapter<S extends Session, Operations extends ServerOperations<S>>
{
	/**
	 * Guarded by connectionListLock; a connection leaves it only through its own close.
	 */
	private List<ChannelConnection> connections;
	private ReentrantLock connectionListLock;
	
	/**
	 * Outbound side of a connection: instances push deliveries through sendReplyDelivery, received
	 * Error contents go to handleError, and terminateConnection is the last step of a connection
	 * close.
	 */
	public interface Callback
	{
		public void sendReplyDelivery( ChannelDelivery delivery );
		
		public void handleError( TransferableThrowable error );
		
		public void terminateConnection( );
	}
	
	/**
	 * One named connection that owns the instances it started, keyed by the id from each
	 * Initiation.
	 */
	public class ChannelConnection
	{
		private String name;
		private Operations operations;
		private Callback callback;
		/**
		 * Guarded by instanceMapLock; each instance removes its own entry when it closes.
		 */
		private HashMap<Long, Instance<?, ?>> instances;
		private ReentrantLock instanceMapLock;
		private boolean closed;
		
		private ChannelConnection( String name, Operations operations, Callback callback )
		{
			this.name = name;
			this.operations = operations;
			this.callback = callback;
			this.instances = new HashMap<Long, Instance<?, ?>>( );
			this.instanceMapLock = new ReentrantLock( true );
			this.closed = false;
		}
		
		/**
		 * Runs one Channel: the worker thread drives onHandle, while onMessage forwards outgoing
		 * messages to the stream the channel opens.
		 */
		public class Instance<ReceiverMessage extends Transferable, SenderMessage extends Transferable>
		{
			private ChannelActions<SenderMessage> channelActions;
			private Thread thread;
			private Long id;
			private Channel<S, Operations, ReceiverMessage, SenderMessage> channel;
			/**
			 * Holds outgoing messages until the stream opens; its monitor also orders the
			 * connected flag against direct sends.
			 */
			private ConcurrentLinkedQueue<SenderMessage> waitingMessages;
			private AtomicBoolean connected;
			private AtomicBoolean closed;
			
			protected Instance( Long id, Channel<S, Operations, ReceiverMessage, SenderMessage> channel )
			{
				this.id = id;
				this.channel = channel;
				this.waitingMessages = new ConcurrentLinkedQueue<SenderMessage>( );
				this.connected = new AtomicBoolean( false );
				this.closed = new AtomicBoolean( false );
			}
			
			/**
			 * onHandle runs on the new thread with the session looked up by the channel's session
			 * key, so this returns without waiting for the channel.
			 */
			public void start( )
			{
				thread = new Thread( new Runnable( )
				{
					@ Override
					public void run( )
					{
						try
						{
							channel.onHandle( operations, operations.getSessionService( ).getSession( channel.getSessionKey( ) ), new ChannelListener<ReceiverMessage, SenderMessage>( )
							{
								@ Override
								public void onStreamOpen( ChannelActions<SenderMessage> newChannelActions )
								{
									// An instance already closed, for example by a Closure
									// delivery, terminates the late stream at once instead of
									// keeping it.
									if ( closed.get( ) )
									{
										newChannelActions.terminate( );
									}
									
									else
									{
										channelActions = newChannelActions;
										
										try
										{
											// connected is set inside the monitor that onMessage
											// takes, so with A and B queued and C arriving
											// mid-flush, C waits and goes out after A and B.
											synchronized ( waitingMessages )
											{
												connected.set( true );
												
												// Flush messages queued before the stream opened
												while( waitingMessages.isEmpty( ) == false )
												{
													channelActions.send( waitingMessages.poll( ) );
												}
											}
										}
										
										catch( Exception exception )
										{
											// A failed send is reported as an Error for this
											// instance, and then the instance closes, which also
											// sends its Closure.
											callback.sendReplyDelivery( new ChannelDelivery( new ChannelDelivery.Error( id, exception ) ) );
											close( );
										}
									}
								}
								
								@ Override
								public void onMessage( ReceiverMessage message )
								{
									callback.sendReplyDelivery( new ChannelDelivery( new ChannelDelivery.Message<ReceiverMessage>( id, message ) ) );
								}
								
								@ Override
								public void onError( Exception exception )
								{
									// A reported error leaves the instance open; only
									// onStreamClosed or a failure closes it.
									callback.sendReplyDelivery( new ChannelDelivery( new ChannelDelivery.Error( id, exception ) ) );
								}
								
								@ Override
								public void onStreamClosed( )
								{
									close( );
								}
							} );
						}
						
						catch( Throwable t )
						{
							// Any throwable from onHandle or the session lookup is logged,
							// reported for this instance and ends it.
							ServerUtils.log( "Channel error:", t );
							callback.sendReplyDelivery( new ChannelDelivery( new ChannelDelivery.Error( id, t ) ) );
							close( );
						}
					}
				} );
				
				thread.start( );
			}
			
			/**
			 * Queued before the stream opens and sent directly afterwards; a send failure
			 * propagates to the caller of onDelivery.
			 */
			protected void onMessage( SenderMessage message )
					throws Exception
			{
				synchronized ( waitingMessages )
				{
					if ( connected.get( ) )
					{
						channelActions.send( message );
					}
					
					else
					{
						waitingMessages.offer( message );
					}
				}
			}
			
			protected void close( )
			{
				// getAndSet lets only the first close run, whether it comes from the worker, a
				// Closure delivery or the connection's close; the Closure is sent before the
				// stream ends.
				if ( closed.getAndSet( true ) == false )
				{
					callback.sendReplyDelivery( new ChannelDelivery( new ChannelDelivery.Closure( id ) ) );
					
					if ( channelActions != null )
					{
						channelActions.terminate( );
					}
					
					thread.interrupt( );
					
					removeInstance( id );
				}
			}
		}
		
		public String getName( )
		{
			return name;
		}
		
		/**
		 * The instance is registered before the caller starts it, so deliveries for its id can
		 * find it once the worker runs.
		 */
		private < ReceiverMessage extends Transferable, SenderMessage extends Transferable> Instance<ReceiverMessage, SenderMessage> createInstance( Long id, Channel<S, Operations, ReceiverMessage, SenderMessage> channel )
		{
			instanceMapLock.lock( );
			try
			{
				Instance<ReceiverMessage, SenderMessage> instance = new Instance<ReceiverMessage, SenderMessage>( id, channel );
				instances.put( id, instance );
				return instance;
			}
			finally
			{
				instanceMapLock.unlock( );
			}
		}
		
		@ SuppressWarnings ( { "unchecked", "rawtypes" } )
		public < ReceiverMessage extends Transferable, SenderMessage extends Transferable> void onDelivery( ChannelDelivery delivery )
				throws Exception
		{
			// Exact class comparison means a subclass of a content type matches no branch; for
			// example, a Message for instance 7 is queued or sent, or dropped if no instance 7
			// exists.
			if ( delivery.getContent( ).getClass( ).equals( ChannelDelivery.Message.class ) )
			{
				ChannelDelivery.Message<SenderMessage> message = ( ChannelDelivery.Message<SenderMessage> ) delivery.getContent( );
				
				Instance instance = getInstance( message.getInstanceId( ) );
				
				if ( instance != null )
				{
					instance.onMessage( message.getContent( ) );
				}
			}
			
			else if ( delivery.getContent( ).getClass( ).equals( ChannelDelivery.Initiation.class ) )
			{
				ChannelDelivery.Initiation<S, Operations, ReceiverMessage, SenderMessage> initiation = ( ChannelDelivery.Initiation<S, Operations, ReceiverMessage, SenderMessage> ) delivery.getContent( );
				
				createInstance( initiation.getId( ), initiation.getChannel( ) ).start( );
			}
			
			else if ( delivery.getContent( ).getClass( ).equals( ChannelDelivery.Closure.class ) )
			{
				ChannelDelivery.Closure closure = ( ChannelDelivery.Closure ) delivery.getContent( );
				
				// A Closure for an unknown or already removed id is ignored.
				Instance instance = getInstance( closure.getInstanceId( ) );
				
				if ( instance != null )
				{
					instance.close( );
				}
			}
			
			else if ( delivery.getContent( ).getClass( ).equals( ChannelDelivery.Termination.class ) )
			{
				close( );
			}
			
			else if ( delivery.getContent( ).getClass( ).equals( ChannelDelivery.Error.class ) )
			{
				ChannelDelivery.Error error = ( ChannelDelivery.Error ) delivery.getContent( );
				
				// Error contents go straight to the callback; their instance id is not used here.
				callback.handleError( error.getError( ) );
			}
		}
		
		/**
		 * The cast is unchecked, so the message types are whatever the caller's type parameters
		 * say.
		 */
		@ SuppressWarnings ( "unchecked" )
		protected < ReceiverMessage extends Transferable, SenderMessage extends Transferable> Instance<ReceiverMessage, SenderMessage> getInstance( Long id )
		{
			instanceMapLock.lock( );
			try
			{
				return ( Instance<ReceiverMessage, SenderMessage> ) instances.get( id );
			}
			finally
			{
				instanceMapLock.unlock( );
			}
		}
		
		protected void removeInstance( Long id )
		{
			instanceMapLock.lock( );
			try
			{
				instances.remove( id );
			}
			finally
			{
				instanceMapLock.unlock( );
			}
		}
		
		public boolean isClosed( )
		{
			return closed;
		}
		
		/**
		 * Marks the connection closed, closes every instance so each sends its Closure, leaves the
		 * adapter's list, and only then calls terminateConnection.
		 */
		public void close( )
		{
			closed = true;
			
			// Each pass closes the first remaining instance. Instance close removes its own entry,
			// and the explicit remove below covers the case where close threw. The entry is read
			// under the map lock, but closed outside it; the loop only ends once the map is empty.
			while( true )
			{
				long instanceId;
				Instance<?, ?> instance;
				
				instanceMapLock.lock( );
				try
				{
					if ( instances.isEmpty( ) )
					{
						break;
					}
					
					Map.Entry<Long, Instance<?, ?>> entry = instances.entrySet( ).iterator( ).next( );
					instanceId = entry.getKey( );
					instance = entry.getValue( );
				}
				finally
				{
					instanceMapLock.unlock( );
				}
				
				// A failure in one instance is swallowed so that the remaining instances still
				// close.
				try
				{
					instance.close( );
				}
				
				catch( Exception exception )
				{
					
				}
				
				removeInstance( instanceId );
			}
			
			removeConnection( this );
			
			callback.terminateConnection( );
		}
	}
	
	public int getConnectionCount( )
	{
		connectionListLock.lock( );
		try
		{
			return connections.size( );
		}
		
		finally
		{
			connectionListLock.unlock( );
		}
	}
	
	/**
	 * Appends the class name, the connection count, and each connection's name and instance count
	 * without separators; a failure on one connection is skipped.
	 */
	public void getInfo( StringBuilder builder )
	{
		builder.append( "[" + getClass( ).getSimpleName( ) + "] connections: " + connections.size( ) );
		
		for ( int i = 0 ; i < connections.size( ) ; i++ )
		{
			try
			{
				ChannelConnection connection = connections.get( i );
				
				builder.append( "Connection [" + connection.getName( ) + "] instances:" + connection.instances.size( ) );
			}
			
			catch( Throwable t )
			{
				
			}
		}
	}
	
	public ChannelAdapter( )
	{
		connections = new ArrayList<ChannelConnection>( );
		connectionListLock = new ReentrantLock( true );
	}
	
	/**
	 * Works on a snapshot because each close calls removeConnection, which changes the list; one
	 * failing connection does not stop the rest.
	 */
	protected void closeAllConnections( )
	{
		List<ChannelConnection> copy;
		connectionListLock.lock( );
		try
		{
			copy = new ArrayList<ChannelConnection>( connections );
		}
		
		finally
		{
			connectionListLock.unlock( );
		}
		
		for ( int i = 0 ; i < copy.size( ) ; i++ )
		{
			try
			{
				copy.get( i ).close( );
			}
			
			catch( Throwable t )
			{
				
			}
		}
	}
	
	protected ChannelConnection createChannelConnection( String name, Operations operations, Callback callback )
	{
		ChannelConnection connection = new ChannelConnection( name, operations, callback );
		connectionListLock.lock( );
		try
		{
			connections.add( connection );
		}
		
		finally
		{
			connectionListLock.unlock( );
		}
		
		return connection;
	}
	
	private void removeConnection( ChannelConnection connection )
	{
		connectionListLock.lock( );
		try
		{
			connections.remove( connection );
		}
		
		finally
		{
			connectionListLock.unlock( );
		}
	}
	
	public abstract void start( Operations operations )
			throws Throwable;
	
	public abstract void stop( );
}
