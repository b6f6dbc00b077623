/*
 * Carries an email, a password and client details from client to server. When handled, it passes
 * them unchanged, in the same order, to the account service's email-and-password login and returns
 * that result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to log in with email and password.
 */
public class AccountLogInEmailPasswordRequest extends Request<ManagementClientSession,ManagementServerOperations,AccountLogInResult>{

	private static final long serialVersionUID = 1L;

	private String email;
	private String password;

	private String platform;

	private String platformVariant;

	private String location;

	private String region;
	private double gameVersion;

	/**
	 * Leaves every field at its default, meaning null strings and a zero game version; only the
	 * public constructor fills them.
	 */
	protected AccountLogInEmailPasswordRequest(){

	}

	public AccountLogInEmailPasswordRequest(String email, String password, String platform, String platformVariant, String location, String region, double gameVersion){
		this.email = email;
		this.password = password;
		this.platform = platform;
		this.platformVariant = platformVariant;
		this.location = location;
		this.region = region;
		this.gameVersion = gameVersion;
	}

	/**
	 * The session argument is never read, so no existing session is needed; all input comes from
	 * the fields set by the public constructor.
	 */
	@Override
	protected AccountLogInResult onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAccountService().logInWithEmailPassword(email, password, platform, platformVariant, location, region, gameVersion);
	}

}
