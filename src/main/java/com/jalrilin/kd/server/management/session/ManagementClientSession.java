/*
 * Server-side session for a management client, pairing the Account it acts for with a region
 * string. Unlike the request types, it is not Transferable.
 */
package com.jalrilin.kd.server.management.session;

import com.jalrilin.infinity.session.Session;
import com.jalrilin.kd.account.Account;

public class ManagementClientSession implements Session
{
	private Account account;
	private String region;
	
	public ManagementClientSession(Account account,String region)
	{
		this.account = account;
		this.region = region;
	}
	
	public Account getAccount()
	{
		return account;
	}
	
	public String getRegion()
	{
		return region;
	}
}
