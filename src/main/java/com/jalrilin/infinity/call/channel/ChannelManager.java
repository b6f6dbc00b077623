/*
 * Abstract registry of channel instances keyed by Long id. Each ChannelInstance pairs an id with
 * the actions that send on its stream and the listener that receives its events. Subclasses supply
 * the storage through getInstance, addInstance and removeInstance.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.transfer.Transferable;

public abstract class ChannelManager
{
	public class ChannelInstance<ReceiverMessage extends Transferable, SenderMessage extends Transferable>
	{
		private Long id;
		private ChannelActions<SenderMessage> actions;
		private ChannelListener<ReceiverMessage, SenderMessage> listener;
		
		public ChannelInstance( Long id, ChannelActions<SenderMessage> actions, ChannelListener<ReceiverMessage, SenderMessage> listener )
		{
			this.id = id;
			this.actions = actions;
			this.listener = listener;
		}
		
		public Long getId( )
		{
			return id;
		}
		
		public ChannelActions<SenderMessage> getActions( )
		{
			return actions;
		}
		
		public ChannelListener<ReceiverMessage, SenderMessage> getListener( )
		{
			return listener;
		}
	}
	
	/**
	 * Generic per call, so the caller picks the message types of the returned instance.
	 */
	protected abstract < ReceiverMessage extends Transferable, SenderMessage extends Transferable> ChannelInstance<ReceiverMessage, SenderMessage> getInstance( Long id );
	
	protected abstract < ReceiverMessage extends Transferable, SenderMessage extends Transferable> void addInstance( ChannelInstance<ReceiverMessage, SenderMessage> instance );
	
	protected abstract void removeInstance( Long id );
}
