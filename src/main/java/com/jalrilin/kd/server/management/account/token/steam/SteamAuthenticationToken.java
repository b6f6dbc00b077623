package com.jalrilin.kd.server.management.account.token.steam;

import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;

/**
 * A token that tries to authenticate an account with the supplied
 * Steam ticket.
 * 
 */
public class SteamAuthenticationToken implements AccountAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	private String steamId;
	/**
	 * ticketLength is kept separately from the array and nothing ties the two together. The array
	 * is stored by reference, so later changes by the caller show through.
	 */
	private byte ticketBytes[];
	private int ticketLength;

	/**
	 * Creates a new SteamAuthenticationToken for serialization.
	 */
	protected SteamAuthenticationToken()
	{
	}

	/**
	 * Creates a new SteamAuthenticationToken.
	 * 
	 * @param steamId The plain text steam user id 
	 * @param ticketBytes The bytes of the ticket
	 * @param ticketLength The length of the ticket
	 */
	public SteamAuthenticationToken( String steamId, byte [] ticketBytes, int ticketLength )
	{
		this.steamId = steamId;
		this.ticketBytes = ticketBytes;
		this.ticketLength = ticketLength;
	}

	protected String getSteamID()
	{
		return steamId;
	}

	protected byte[] getTicketBytes()
	{
		return ticketBytes;
	}

	protected int getTicketLength()
	{
		return ticketLength;
	}
}
