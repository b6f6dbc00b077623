/*
 * Declares the client's account operations. Getters return the current local state directly.
 * Operations that change state, such as login, registration, decks, purchases, friends and quests,
 * take a Callback through which the result arrives later, so callers continue in the callback
 * instead of after the call returns. setLoginType and the login methods both affect how the user
 * is signed in, so setLoginType is typically called before login.
 */
package com.jalrilin.kd.client.service;

import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.kd.server.management.account.FriendState;
import com.jalrilin.kd.server.management.account.LadderInformation;
import com.jalrilin.kd.server.management.account.LoadQuestsResult;
import com.jalrilin.photon.texture.Texture;

import java.util.List;

public interface AccountService
{   
    /* Data */
    
    boolean isLocalLoginType();
    
    /**
     * This getter and the two button texture getters expose what the sign-in screen needs to draw
     * its buttons; getSigninButtonWidthRatio gives the button's width as a ratio rather than in
     * pixels.
     */
    boolean requiresSigninButton();
    
    String getLocale();
    
    String getLastAccountEmail();
    
    Texture getSigninButtonTexture();
    
    Texture getLocalLoginButtonTexture();
    
    float getSigninButtonWidthRatio();
    
    Account getCurrentAccount();
    
    AccountCampaignState getAccountCampaignState();
    
    AccountItems getAccountItems();
    
    List<AccountMessage> getAccountMessages();
    
    /* Update */
    
    void setLoginType(boolean isLocal);
    
    /**
     * Takes only a callback with no result value, so callers learn only whether the checks
     * finished or failed.
     */
    void performPreLoadingChecks(Callback<Void> callback);
    
    /**
     * The Boolean result tells the caller whether an automatic login happened, as opposed to a
     * failure reported through the callback.
     */
    void attemptAutoLogin(Callback<Boolean> callback);
    
    void loginWithEmailPassword(String emailAddress, String password, boolean graphicalClient, boolean loginOnline, Callback<Void> callback);
    
    void loginWithAuthenticationToken(Callback<Void> callback);
    
    void registerWithEmailPassword(String emailAddress, String password, String displayName, String locale, Callback<Void> callback);
    
    void registerWithAuthenticationToken(String provider, String token, Callback<Void> callback);
    
    void linkWithAuthenticationToken(String provider, String token, Callback<Void> callback);
    
    /**
     * Unlike the other methods, the callback comes first here; localOnly is the second argument.
     */
    void logout(Callback<Void> callback, boolean localOnly);
    
    void deleteAccount(Callback<Void> callback);
    
    void createDeck(int heroIndex, int allegiance, Callback<Void> callback);
    
    void updateDeck(int deckIndex, int heroIndex, String deckName, List<String> cardIds, Callback<Void> callback);
    
    /**
     * The opened pack's contents arrive as the CardPack passed to the callback.
     */
    void openCardPack(String purchaseType, Callback<CardPack> callback);
    
    void processScrapCard(int deckIndex, String cardId, Callback<Void> callback);
    
    void processUnlockItem(String itemType, String itemId, int quantity, Callback<Void> callback);
    
    void processRedeemCard(String code, Callback<Void> callback);
    
    void processPurchaseOrder(String id, Callback<Void> callback);
    
    void generateResetPasswordCode(String emailAddress, Callback<Void> callback);
    
    void resetPassword(String code, String emailAddress, String password, Callback<Void> callback);
    
    void loadFriends(Callback<TransferableList<FriendState>> callback);
    
    void updateItemStatus(Callback<Void> callback);
    
    void requestFriend(String friendName, Callback<Void> callback);
    
    void removeFriend(String friendName, Callback<Void> callback);
    
    void generateLinkingCode(Callback<String> callback);
    
    void loadLadderInformation(Callback<LadderInformation> callback);
    
    /**
     * numQuests is passed through as given; the result type carries the quest status for that
     * request.
     */
    void loadQuestStatus(int numQuests, Callback<LoadQuestsResult> callback);
    
    /**
     * Returns the price text directly rather than through a callback, unlike the other account
     * operations.
     */
    String getPurchaseOrderPrice(String purchaseType);
}
