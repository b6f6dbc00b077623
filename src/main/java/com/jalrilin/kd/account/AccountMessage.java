/*
 * Carries a default message text plus an Attributes map of localized variants. getLocalizedMessage
 * passes the locale and the default text to localeMap.getValue.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.transfer.Transferable;

public class AccountMessage implements Transferable
{
	private static final long	serialVersionUID	= 1L;
	
	private String					message;
	
	private Attributes<String>	localeMap;
	
	protected AccountMessage()
	{
		super();
	}
	
	public AccountMessage(String message, Attributes<String> localeMap)
	{
		super();
		
		this.message = message;
		
		this.localeMap = localeMap;
	}

	public String getMessage()
	{
		return message;
	}

	public String getLocalizedMessage(String locale)
	{
		return localeMap.getValue(locale, message);
	}

	/**
	 * Builds a new object without super.clone. The copy shares the same Attributes instance, so
	 * changes to the map show in both objects.
	 */
	@Override
	public AccountMessage clone()
	{
		return new AccountMessage(message, localeMap);
	}
}

// End of File
