/*
 * Envelope for channel traffic: each ChannelDelivery wraps one Content, and the receiver
 * dispatches on that content's exact class. Initiation carries a new instance id and its Channel,
 * Message a payload for an instance, Closure and Error an instance id, and Termination ends the
 * whole connection. The nested interfaces declare GWT RPC services for fetching one delivery and
 * for sending one.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RemoteService;

public class ChannelDelivery implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each service returns one delivery per call; its Async interface is the callback-based
	 * counterpart used on the client.
	 */
	public interface ChannelDeliveryReceiverService extends RemoteService
	{
		public ChannelDelivery service( );
	}
	
	public interface ChannelDeliveryReceiverServiceAsync
	{
		public void service( AsyncCallback<ChannelDelivery> asyncCallback );
	}
	
	public interface ChannelDeliverySenderService extends RemoteService
	{
		public void service( ChannelDelivery delivery );
	}
	
	public interface ChannelDeliverySenderServiceAsync
	{
		public void service( ChannelDelivery delivery, AsyncCallback<Void> asyncCallback );
	}
	
	public interface Content extends Transferable
	{
		
	}
	
	public static class Error implements Content
	{
		private static final long serialVersionUID = 1L;
		private long instanceId;
		private TransferableThrowable error;
		
		/**
		 * Empty constructor kept so the serialization framework can create the object before
		 * filling its fields.
		 */
		@
			SuppressWarnings ( "unused" )
		protected Error( )
		{
			
		}
		
		public Error( long instanceId, Throwable error )
		{
			// Wraps the raw Throwable as a TransferableThrowable so it can be carried inside a
			// delivery.
			this( instanceId, new TransferableThrowable( error ) );
		}
		
		public Error( long instanceId, TransferableThrowable error )
		{
			this.instanceId = instanceId;
			this.error = error;
		}
		
		public long getInstanceId( )
		{
			return instanceId;
		}
		
		public TransferableThrowable getError( )
		{
			return error;
		}
	}
	
	/**
	 * Has no fields, because it targets the whole connection rather than one instance.
	 */
	public static class Termination implements Content
	{
		private static final long serialVersionUID = 1L;
	}
	
	public static class Initiation<S extends Session, O extends ServerOperations<S>, ReceiverMessage extends Transferable, SenderMessage extends Transferable> implements Content
	{
		private static final long serialVersionUID = 1L;
		/**
		 * A boxed Long, unlike the primitive ids of the other contents; ChannelAdapter uses it as
		 * the instance map key.
		 */
		private Long id;
		private Channel<S, O, ReceiverMessage, SenderMessage> channel;
		
		protected Initiation( )
		{
			
		}
		
		public Initiation( Long id, Channel<S, O, ReceiverMessage, SenderMessage> channel )
		{
			this.id = id;
			this.channel = channel;
		}
		
		public Long getId( )
		{
			return id;
		}
		
		public Channel<S, O, ReceiverMessage, SenderMessage> getChannel( )
		{
			return channel;
		}
	}
	
	public static class Message<T extends Transferable> implements Content
	{
		private static final long serialVersionUID = 1L;
		private long instanceId;
		private T content;
		
		@
			SuppressWarnings ( "unused" )
		protected Message( )
		{
			
		}
		
		public Message( long instanceId, T content )
		{
			this.instanceId = instanceId;
			this.content = content;
		}
		
		public long getInstanceId( )
		{
			return instanceId;
		}
		
		public T getContent( )
		{
			return content;
		}
	}
	
	public static class Closure implements Content
	{
		private static final long serialVersionUID = 1L;
		private long instanceId;
		
		@
			SuppressWarnings ( "unused" )
		protected Closure( )
		{
			
		}
		
		public Closure( long instanceId )
		{
			this.instanceId = instanceId;
		}
		
		public long getInstanceId( )
		{
			return instanceId;
		}
	}
	
	private
	ChannelDelivery.Content content;
	
	@ SuppressWarnings ( "unused" )
	protected ChannelDelivery( )
	{
		
	}
	
	public ChannelDelivery( ChannelDelivery.Content content )
	{
		this.content = content;
	}
	
	public ChannelDelivery.Content getContent( )
	{
		return content;
	}
}
