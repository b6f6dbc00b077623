/*
 * Starts a ladder match search for the client: onHandle stores the chosen faction, deck, avatar
 * and avatar border for the session, then asks the match service to search within the session's
 * region and returns the connection details of the match it yields.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class LadderMatchSearchRequest extends Request< ManagementClientSession, ManagementServerOperations, MatchConnectionProperties >
{
	private static final long serialVersionUID = 1L;

	private int faction;
	private int deckIndex;
	private String avatar;
	private String avatarBorder;

	protected LadderMatchSearchRequest()
	{
	}

	public LadderMatchSearchRequest( int faction, int deckIndex, String avatar, String avatarBorder )
	{
		this.faction = faction;
		this.deckIndex = deckIndex;
		this.avatar = avatar;
		this.avatarBorder = avatarBorder;
	}

	@Override
	protected MatchConnectionProperties onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		operations.getAccountService().setPlayDeckAndAvatar( session, faction, deckIndex, avatar, avatarBorder );

		// The match service declares MatchSearchTimeoutException among its exceptions; nothing is
		// caught here, so any failure leaves onHandle unchanged.
		return operations.getMatchService().searchForLadderMatch( session.getAccount(), getSessionKey(), session.getRegion() );
	}
}
