/*
 * Pairs a friend with the last avatar and border recorded for it, all set once by the constructor
 * and exposed only through getters. The account service returns lists of these when an account's
 * friends are loaded.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.account.Friend;

/**
 * A friend and the last player-state for a friend received from receiving its
 * handshake.
 */
public class FriendState implements Transferable {

	private static final long serialVersionUID = 1L;

	private Friend friend;

	private String lastAvatar;

	private String lastBorder;

	protected FriendState() {

	}

	public FriendState(Friend friend, String lastAvatar, String lastBorder) {
		this.friend = friend;
		this.lastAvatar = lastAvatar;
		this.lastBorder = lastBorder;
	}

	public Friend getFriend() {
		return friend;
	}

	public String getLastAvatar() {
		return lastAvatar;
	}

	public String getLastBorder() {
		return lastBorder;
	}

}
