/*
 * Entry into one match instance, used by MatchChannel to attach a client and receive its events
 * and actions.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.Reference;

public interface MatchInstanceService
{
	public void joinGame(MatchClientSession session,String key,MatchListener listener,int fromIndex,Runnable onFailure,Reference<MatchActions> matchActionsReference,Runnable onMatchActionsPrepared) throws Exception;
}
