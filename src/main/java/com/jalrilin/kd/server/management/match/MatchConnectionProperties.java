/*
 * Returned to the client by the campaign, friendly and ladder match requests, giving the match id
 * and key, the client's player index, and a host with separate WebSocket and socket ports for
 * joining the match.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.transfer.Transferable;

public class MatchConnectionProperties implements Transferable
{
	private static final long serialVersionUID = 1L;

	/** The id of the match */
	private String matchId;
	private String matchKey;
	private int playerIndex;
	private String host;
	private int websocketPort;
	/**
	 * Both ports belong to the single host field, so a client can pick either transport.
	 */
	private int socketPort;

	protected MatchConnectionProperties()
	{
	}

	public MatchConnectionProperties( String matchId, String matchKey, int playerIndex, String host, int websocketPort, int socketPort )
	{
		this.matchId = matchId;
		this.matchKey = matchKey;
		this.playerIndex = playerIndex;
		this.host = host;
		this.websocketPort = websocketPort;
		this.socketPort = socketPort;
	}

	public String getMatchId()
	{
		return matchId;
	}

	public String getMatchKey()
	{
		return matchKey;
	}

	public int getPlayerIndex()
	{
		return playerIndex;
	}

	public String getHost()
	{
		return host;
	}

	public int getWebsocketPort()
	{
		return websocketPort;
	}

	public int getSocketPort()
	{
		return socketPort;
	}
}
