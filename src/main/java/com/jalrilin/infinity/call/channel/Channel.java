/*
 * Base call for a channel: subclasses implement onHandle, and getReadTimeout returns zero for all
 * channels.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.call.Call;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;

public abstract class Channel<S extends Session, O extends ServerOperations<S>, ReceiverMessage extends Transferable, SenderMessage extends Transferable>
		extends Call
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * ChannelAdapter calls this on its own worker thread, passing the session found by the call's
	 * session key.
	 */
	protected abstract void onHandle( O operations, S session, ChannelListener<ReceiverMessage, SenderMessage> listener ) throws Throwable;
	
	@ Override
	public int getReadTimeout( )
	{
		return 0;
	}
}
