/*
 * Thrown when the client sends a close frame, ending the read loop.
 */
package com.jalrilin.infinity.call.channel.websocket;

public class WebSocketClosedCondition extends Throwable
{
	private static final long serialVersionUID = 1;
}
