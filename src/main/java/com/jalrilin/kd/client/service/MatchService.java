/*
 * Starts and cancels campaign, ladder and friendly matches, and reports match type and player
 * index. openMatchChannel then opens the live command channel for a match: the onOpen and onClose
 * runnables mark when the channel opens and closes, and the callback delivers the actions used to
 * send MatchCommands.
 */
package com.jalrilin.kd.client.service;

import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchListener;

public interface MatchService
{
    void startCampaignMission(String campaignMissionId, String tempId, Callback<Void> callback);
    
    void searchForLadderMatch(Callback<Void> callback);
    
    void cancelLadderMatchSearch();
    
    /**
     * The callback comes before friendName here, the reverse of the other methods.
     */
    void initiateFriendlyMatch(Callback<Void> callback, String friendName);
    
    void cancelFriendlyMatch();
    
    int getMatchType();
    
    /**
     * Declared to throw, so callers must handle failure.
     */
    int getPlayerIndex() throws Exception;
    
    void openMatchChannel(MatchListener matchListener, Runnable onOpen, Runnable onClose, Callback<ChannelActions<MatchCommand>> callback) throws Exception;
}
