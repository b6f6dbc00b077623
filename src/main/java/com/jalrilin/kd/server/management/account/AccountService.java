package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.infinity.transfer.TransferableString;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderInitiation;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderOptions;
import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.season.LoadLadderRanksResult;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.List;

/**
 * Interface for player account management.
 */
public interface AccountService{

	/**
	 * Process account log in for an accounts password.
	 * 
	 * @param email
	 *            The email of the account.
	 * @param password
	 *            The password for the account.
	 * @param platform
	 *            The login platform.
	 * @param platformVariant
	 *            The platform variant.
	 * @param location
	 *            The location of the client.
	 * @param region
	 *            The region of the client.
	 * @param gameVersion
	 *            The game version number.
	 * @return The data for the logged in account.
	 * @throws Throwable
	 *             If an error encountered.
	 */
	public AccountLogInResult logInWithEmailPassword(String email, String password, String platform, String platformVariant, String location, String region, double gameVersion) throws Throwable;

	/**
	 * Process account log in for an account with an authentication token.
	 * 
	 * @param token
	 *            The authentication token.
	 * @param platform
	 *            The login platform.
	 * @param platformVariant
	 *            The platform variant.
	 * @param location
	 *            The location of the client.
	 * @param region
	 *            The region of the client.
	 * @param gameVersion
	 *            The game version number.
	 * @return The data for the logged in account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <T extends AccountAuthenticationToken> AccountLogInResult loginWithAuthenticationToken(T token, String platform, String platformVariant, String location, String region, double gameVersion) throws Throwable;

	/**
	 * Registers a bot account with login details supplied.
	 * 
	 * @param email
	 *            The email for the account.
	 * @param password
	 *            The password for the account.
	 * @param alias
	 *            The alias for the account.
	 * @param location
	 *            The location with which to set the account in.
	 * @throws Throwable
	 *             If server error occurs.
	 */
	public void registerBot(String email, String password, String alias, String location) throws Throwable;

	/**
	 * Register an account with login details supplied.
	 * 
	 * @param email
	 *            The email for the account.
	 * @param password
	 *            The password for the account.
	 * @param alias
	 *            The alias for the account.
	 * @param language
	 *            The language with which to set the account in.
	 * @param location
	 *            The location with which to set the account in.
	 * @throws Throwable
	 *             If server error encountered.
	 */
	public void registerWithEmailPassword(String email, String password, String alias, String language, String location) throws Throwable;

	/**
	 * Attempts to create an account using the authentication details supplied
	 * by the {@link AccountAuthenticationToken}.
	 * 
	 * @param token
	 *            The authentication token to register with.
	 * @param alias
	 *            The alias for the account.
	 * @param location
	 *            The location for the account.
	 * @param language
	 *            The language for the account.
	 * @param region
	 *            The region for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <T extends AccountAuthenticationToken> void registerWithAuthenticationToken(String alias, T token, String language, String location, String region) throws Throwable;

	/**
	 * Generate a reset password code for an account.
	 * 
	 * @param email
	 *            The email of the account to generate a reset password code for.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public void generateResetPasswordCode(String email) throws Throwable;

	/**
	 * Reset an account password.
	 * 
	 * @param email
	 *            The email of the account.
	 * @param newPassword
	 *            The new password for the account.
	 * @param resetPasswordCode
	 *            The reset password code provided for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public void resetPassword(String email, String newPassword, String resetPasswordCode) throws Throwable;

	/**
	 * Removes an account from the service and deletes any stored data
	 * associated.
	 * 
	 * @param session
	 *            The session for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public void deleteAccount(ManagementClientSession session) throws Throwable;

	/**
	 * @param session
	 *            The session for an account to perform the operation for.
	 * @param player
	 *            The name of the account to request friendship with.
	 * @throws Throwable
	 *             If an error occurs
	 */
	public void requestFriend(ManagementClientSession session, String player)
			throws Throwable;

	/**
	 * @param session
	 *            The session for an account to perform the operation for.
	 * @param player
	 *            The name of the account to remove friendship with.
	 * @throws Throwable
	 *             If an error occurs
	 */
	public void removeFriend(ManagementClientSession session, String player)
			throws Throwable;

	/**
	 * @param session
	 *            The session for an account to perform the operation for.
	 * @return The list of friends.
	 * @throws Throwable
	 *             If an error occurs
	 */
	public TransferableList<FriendState> loadFriends(ManagementClientSession session)
			throws Throwable;

	/**
	 * @param session
	 *            The session for the account.
	 * @return The messages for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public TransferableList<AccountMessage> loadAccountMessages(ManagementClientSession session)
			throws Throwable;

	/**
	 * @param session
	 *            The session for the account.
	 * @return The campaign status.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public AccountCampaignState getCampaignStatus(ManagementClientSession session) throws Throwable;
	
	/**
	 * @param session
	 *            The session for the account.
	 * @param facetype
	 *            The face-type of the card pack to open.
	 * @return The card pack for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public CardPack openCardPack(ManagementClientSession session, String facetype) throws Throwable;

	/**
	 * @param session
	 *            The session for the account.
	 * @return The status of the account items.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public AccountItems getItemStatus(ManagementClientSession session) throws Throwable;

	/**
	 * @param session
	 *            The session for the account.
	 * @param productId
	 *            The short identifier for the product.
	 * @param amount
	 *            The amount to process payment for.
	 * @param metadata
	 *            Metadata associated with the purchase.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <I extends PurchaseOrderMetadata, P extends PurchaseOrderMetadata> AccountItems processProductPurchaseOrder(ManagementClientSession session, String productId, long amount, P metadata) throws Throwable;

	/**
	 * @param session
	 *            The session for the account.
	 * @param productId
	 *            The short identifier for the product.
	 * @param metadata
	 *            Metadata associated with the purchase.
	 * @return The resulting purchase order initiation with IDs from external providers.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <I extends PurchaseOrderMetadata, P extends PurchaseOrderMetadata> PurchaseOrderInitiation initiateProductPurchaseOrder(ManagementClientSession session, String productId, I metadata) throws Throwable;

	/**
	 * @param productId
	 *            The id for the product.
	 * @return The available metadata options for the product.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public PurchaseOrderOptions loadProductPurchaseOrderOptions(String productId) throws Throwable;
	
	/**
	 * @param session
	 *            The session for the account.
	 * @param productId
	 *            The short identifier for the product.
	 * @param name
	 *            The name of the card to get.
	 * @param quantity
	 *            The quantity of the card to get.
	 * @return The status of the items for the account.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public AccountItems processProductUnlockItem(ManagementClientSession session, String productId, String name, int quantity) throws Throwable;
	
	/**
	 * Reports a campaign match victory for an account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param campaignId
	 *            The id of the campaign.
	 * @param stage
	 *            The stage of the campaign reported.
	 * @param result
	 *            The match results.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public void onReportCampaignMatchVictory(ManagementClientSession session, String campaignId, int stage, MatchRecord result) throws Exception;

	/**
	 * Sets the referrer of an account.
	 * 
	 * @param session
	 *            The session for the account to set the referrer for.
	 * @param referrerId
	 *            The id of the referrer.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public void onReportReferrer(ManagementClientSession session, String referrerId) throws Exception;
	
	/**
	 * Processes a card redeem request for the account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param cardId
	 *            The card to redeem.
	 * @return The users new item-state.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public AccountItems processCardRedeem(ManagementClientSession session, String cardId) throws Throwable;

	/**
	 * Processes a card scrap request for the account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param cardId
	 *            The card to scrap.
	 * @param facetype
	 *            The face-type the account will receive in aether as a
	 *            redemption.
	 * @return The users new item-state.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public AccountItems processCardScrap(ManagementClientSession session, String cardId, int facetype) throws Throwable;

	/**
	 * Creates a new deck for an account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param faction
	 *            The faction for the deck.
	 * @param deckIndex
	 *            The index to store the deck at.
	 * @return The created deck.
	 * @throws Throwable
	 *             If error occurs.
	 */
	public Deck createDeck(ManagementClientSession session, int faction, int deckIndex) throws Throwable;

	/**
	 * Alters an existing deck for an account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param faction
	 *            The previous faction for the deck.
	 * @param deckIndex
	 *            The index of the deck to update.
	 * @param name
	 *            The new name for the deck.
	 * @param cardNames
	 *            The list of card names for the deck.
	 * @return The updated deck.
	 * @throws Throwable
	 *             If error occurs.
	 */
	public Deck updateDeck(ManagementClientSession session, int faction, int deckIndex, String name, List<String> cardNames) throws Throwable;

	/**
	 * Sets which deck an account wants to play for an optional match.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param faction
	 *            The faction of the deck to set to play.
	 * @param deckIndex
	 *            The index of the deck to set to play.
	 * @throws Throwable
	 *             If error occurs.
	 */
	public void setPlayDeck(ManagementClientSession session, int faction, int deckIndex) throws Throwable;

	/**
	 * Sets which deck an account wants to play for an optional match and the
	 * sigil it will use.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param faction
	 *            The faction of the deck to set to play.
	 * @param deckIndex
	 *            The index of the deck to set to play.
	 * @param sigil
	 *            The identifier of the sigil to display.
	 * @param border
	 *            The identifier of the border to set.
	 * @throws Throwable
	 *             If error occurs.
	 */
	public void setPlayDeckAndAvatar(ManagementClientSession session, int faction, int deckIndex, String sigil, String border) throws Throwable;

	/**
	 * Generates a linking code for an account.
	 * 
	 * @param accountId
	 *            The id of the account.
	 * @return The linking code.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public String generateLinkingCode(String accountId) throws Throwable;
	
	/**
	 * Links the client with the account using an authentication token.
	 * 
	 * @param accountId
	 *            The id of the account to link with.
	 * @param token
	 *            The token to use.
	 * @param platform
	 *            The platform to link.
	 * @param platformId
	 *            The platform vendor id to link.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <T extends AccountAuthenticationToken> void linkWithAuthenticationToken(String accountId, T token, String platform, String platformId) throws Throwable;
	
	/**
	 * Links the client with multiple platforms.
	 * 
	 * @param accountId
	 *            The id of the account to link with.
	 * @param firstToken
	 *            The first token to link.
	 * @param firstPlatformName
	 *            The platform name of the first token.
	 * @param secondToken
	 *            The second token to link.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public <T extends AccountAuthenticationToken, E extends AccountAuthenticationToken> void linkWithMultipleTokens(String accountId, T firstToken, String firstPlatformName, E secondToken) throws Throwable;

	/**
	 * Logs a user out of an account.
	 * 
	 * @param id
	 *            The id of the account to log out.
	 * @param sessionKey
	 *            The session key received on logging in.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public void logOut(String id, String sessionKey) throws Throwable;

	/**
	 * Looks up all accounts which start with the given name.
	 * 
	 * @param alias
	 *            The alias to search for.
	 * @param startsWith
	 *            The start of an alias to search for.
	 * @return The list of alias' for accounts whos alias starts the same as the
	 *         one given.
	 */
	public TransferableString lookupAccount(String alias, String startsWith) throws Throwable;

	/**
	 * Loads the quest status for an account.
	 * 
	 * @param session
	 *            The session for the account.
	 * @param questGroup
	 *            The group of quests to update.
	 * @return The quest status for the accounts active quests.
	 * @throws Throwable
	 *             If an error occurs.
	 */
	public LoadQuestsResult loadQuestStatus(ManagementClientSession session, int questGroup) throws Throwable;
	
	/**
	 * Loads the ladder ranks for a season.
	 * 
	 * @param seasonId
	 *            The id of the season.
	 * @return The ladder ranks for the season.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public LoadLadderRanksResult loadLadderRanks(String seasonId) throws Exception;
	
	/**
	 * Loads ladder information for one season: the statistics, the season id and when the season
	 * ends, as carried by LadderInformation. No session is taken, so the result cannot depend on
	 * the calling account.
	 */
	public LadderInformation lookupLadderInformation(String seasonId) throws Throwable;
	
}
