/*
 * Server-side operations for match requests and channels: looking up the service for a match id,
 * and creating a match from player metadata, which returns PlayerKeys.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.match.player.PlayerKeys;

public interface MatchServerOperations extends ServerOperations<MatchClientSession>
{
	public MatchInstanceService getMatchService(String matchId) throws Exception;
	
	public PlayerKeys createMatch(String matchId,String matchInitUrl,PlayerMeta[] playersMeta,int timeoutInSeconds,String randomSeed,boolean recordResult) throws Exception;
}
