/*
 * Asks the server to start a friendly match with the player named by friendAlias: onHandle first
 * stores the chosen faction, deck, avatar and avatar border for the session, then passes the
 * account, session key and session region to the match service, whose returned connection details
 * go back to the client.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class FriendlyMatchInitiationRequest extends Request< ManagementClientSession, ManagementServerOperations, MatchConnectionProperties >
{
	private static final long serialVersionUID = 1L;

	private int faction;
	private int deckIndex;
	private String avatar;
	private String avatarBorder;
	/**
	 * Alias of the friend to be matched with, passed to the match service unchanged.
	 */
	private String friendAlias;

	protected FriendlyMatchInitiationRequest()
	{
	}

	public FriendlyMatchInitiationRequest( int faction, int deckIndex, String avatar, String avatarBorder, String friendAlias )
	{
		this.faction = faction;
		this.deckIndex = deckIndex;
		this.avatar = avatar;
		this.avatarBorder = avatarBorder;
		this.friendAlias = friendAlias;
	}

	@Override
	protected MatchConnectionProperties onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		operations.getAccountService().setPlayDeckAndAvatar( session, faction, deckIndex, avatar, avatarBorder );

		return operations.getMatchService().initiateFriendlyMatch( session.getAccount(), getSessionKey(), session.getRegion(), friendAlias );
	}
}
