package com.jalrilin.kd.server.management.account.token.google;

import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;

/**
 * A token that performs authentication using a Google Sign-In ID Token.
 * 
 */
public class GoogleAuthenticationToken implements AccountAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id token from a Google User SignIn
	 */
	private String token;

	/**
	 * Creates a new GoogleAuthenticationToken for serialization.
	 */
	protected GoogleAuthenticationToken()
	{
	}

	/**
	 * Creates a new GoogleAuthenticationToken.
	 * 
	 * @param token The Google Sign-In token to verify
	 */
	public GoogleAuthenticationToken( String token )
	{
		this.token = token;
	}

	/**
	 * Protected, so only code in this package or a subclass can read the ID token, which the
	 * constructor stores exactly as given.
	 */
	protected String getToken()
	{
		return token;
	}
}
