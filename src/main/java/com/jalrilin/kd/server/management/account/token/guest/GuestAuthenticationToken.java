package com.jalrilin.kd.server.management.account.token.guest;

import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;

/**
 * The class used to perform guest authentication
 * against the server.
 * 
 */
public class GuestAuthenticationToken implements AccountAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are not final so serialization can fill them through the protected constructor;
	 * the public constructor stores all three values unchecked.
	 */
	private String guestId;
	private long timestamp;
	private String passcode;

	/**
	 * Creates a new GuestAuthenticationToken for
	 * serialization.
	 */
	protected GuestAuthenticationToken()
	{
	}

	/**
	 * Creates a new GuestAuthenticationToken from the supplied arguments.
	 * 
	 * @param guestId The identifier of the guest being authenticated
	 * @param timestamp The time stamp
	 * @param passcode The passcode
	 */
	public GuestAuthenticationToken( String guestId, long timestamp, String passcode )
	{
		this.guestId = guestId;
		this.timestamp = timestamp;
		this.passcode = passcode;
	}

	public String getGuestId()
	{
		return guestId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getPasscode()
	{
		return passcode;
	}
}
