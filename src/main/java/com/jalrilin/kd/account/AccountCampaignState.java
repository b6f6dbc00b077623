/*
 * Keeps the completed missions as a list of strings that starts empty. There is no setter, so
 * callers change it through the list that the getter returns.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.ArrayList;
import java.util.List;

public class AccountCampaignState implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private List<String> missonsCompleted;
	
	public AccountCampaignState()
	{
		super();
		
		this.missonsCompleted = new ArrayList<String>();
	}
	
	public List<String> getMissonsCompleted()
	{
		return missonsCompleted;
	}
}

// End of File
