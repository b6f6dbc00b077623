/*
 * Handle that a channel passes to its listener, used to send outgoing messages and to end the
 * stream.
 */
package com.jalrilin.infinity.call.channel;

import com.jalrilin.infinity.transfer.Transferable;

public interface ChannelActions<SenderMessage extends Transferable>
{
	public void send( SenderMessage message ) throws Exception;
	
	public void terminate( );
}
