/*
 * Holds what a successful login hands back: the session key, the account, its items, its campaign
 * state and its messages. All of them are set once by the constructor and only read afterwards,
 * since there are no setters.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.account.AccountMessage;

import java.util.List;

/**
 * Account data sent back on successful log in.
 */
public class AccountLogInResult implements Transferable {

	private static final long serialVersionUID = 1L;
	private String sessionKey;
	private Account account;
	private AccountItems items;
	private AccountCampaignState campaignState;
	private List<AccountMessage> messages;

	/**
	 * Leaves every field null, and nothing in this class sets them later.
	 */
	protected AccountLogInResult(){

	}

	public AccountLogInResult(String sessionKey, Account account, AccountItems items, AccountCampaignState campaignState, List<AccountMessage> messages){
		this.sessionKey = sessionKey;
		this.account = account;
		this.items = items;
		this.campaignState = campaignState;
		this.messages = messages;
	}

	public String getSessionKey(){
		return sessionKey;
	}

	public Account getAccount(){
		return account;
	}
	
	public AccountItems getItems(){
		return items;
	}
	
	public AccountCampaignState getCampaignState() {
		return campaignState;
	}
	
	/**
	 * Returns the list given to the constructor itself, not a copy, so changes made through it are
	 * seen by every holder of this result.
	 */
	public List<AccountMessage> getMessages(){
		return messages;
	}

}
