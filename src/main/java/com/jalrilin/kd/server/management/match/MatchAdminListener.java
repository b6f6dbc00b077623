/*
 * Receives admin events about match servers and matches; finished matches and reset servers are
 * identified only by id.
 */
package com.jalrilin.kd.server.management.match;

import java.util.List;

public interface MatchAdminListener
{
	void onLoadingComplete( List< MatchAdminServerInstance > servers );

	void onMatchCreated( MatchAdminMatchInstance match );

	void onMatchFinished( String matchId );

	void onMatchServerReset( String serverId );
}
