/*
 * Callbacks that a channel's onHandle uses to report stream open, incoming messages, errors and
 * stream closure.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.transfer.Transferable;

public interface ChannelListener<ReceiverMessage extends Transferable, SenderMessage extends Transferable>
{
	public void onStreamOpen( ChannelActions<SenderMessage> actions );
	
	public void onMessage( ReceiverMessage message );
	
	public void onError( Exception exception );
	
	public void onStreamClosed( );
}
