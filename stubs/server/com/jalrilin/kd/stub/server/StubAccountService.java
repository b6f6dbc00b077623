// Stand-in for the game's servers: the management server's accounts and sessions, held in memory.
// Sign-in tokens are known by their serialized content; a new account gets a starter deck of each
// faction's core cards from the shipped card data. Gem purchases spend gems; money purchases need a
// billing purchase token, which the client only has once billing answers paid. E-mail is not sent:
// a password reset code is written to the log.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.session.SessionService;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.infinity.transfer.TransferableString;
import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.account.Friend;
import com.jalrilin.kd.account.LadderStatistics;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.UnlockableAsset;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.kd.quest.FactionQuests;
import com.jalrilin.kd.quest.QuestMeta;
import com.jalrilin.kd.quest.QuestState;
import com.jalrilin.kd.quest.Quests;
import com.jalrilin.kd.server.management.account.AccountLogInResult;
import com.jalrilin.kd.server.management.account.AccountNotRegisteredException;
import com.jalrilin.kd.server.management.account.AccountService;
import com.jalrilin.kd.server.management.account.FriendState;
import com.jalrilin.kd.server.management.account.InvalidPasswordException;
import com.jalrilin.kd.server.management.account.LadderInformation;
import com.jalrilin.kd.server.management.account.LoadQuestsResult;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderInitiation;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderOptions;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderInitiationMetadata;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderProcessingMetadata;
import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.management.season.LoadLadderRanksResult;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubAccountService implements AccountService, SessionService<ManagementClientSession>
{
	private static final String CARD_PACK = "card-pack-standard-";
	
	private final AssetProvider assets;
	private final Random random;
	private final HashMap<String,Record> accounts;
	private final HashMap<String,String> tokens;
	private final HashMap<Long,String> orders;
	private final ConcurrentHashMap<String,ManagementClientSession> sessions;
	private long nextId;
	
	public StubAccountService(AssetProvider assets)
	{
		this.assets = assets;
		this.random = new SecureRandom();
		this.accounts = new HashMap<String,Record>();
		this.tokens = new HashMap<String,String>();
		this.orders = new HashMap<Long,String>();
		this.sessions = new ConcurrentHashMap<String,ManagementClientSession>();
		this.nextId = 100000;
	}
	
	// Sessions
	
	/**
	 * The client logs in again when told "Invalid Session".
	 */
	@Override
	public ManagementClientSession getSession(String sessionKey) throws Exception
	{
		ManagementClientSession session = sessions.get(sessionKey);
		if(session == null)
		{
			throw new Exception("Invalid Session");
		}
		return session;
	}
	
	ManagementClientSession findSession(String sessionKey)
	{
		return sessions.get(sessionKey);
	}
	
	private AccountLogInResult logIn(Record record,String region)
	{
		String sessionKey = UUID.randomUUID().toString();
		sessions.put(sessionKey,new ManagementClientSession(record.account,region));
		return new AccountLogInResult(sessionKey,record.account,record.items,record.campaign,record.messages);
	}
	
	@Override
	public void logOut(String id,String sessionKey)
	{
		ManagementClientSession session = sessions.get(sessionKey);
		if(session != null && session.getAccount().getId().equals(id))
		{
			sessions.remove(sessionKey);
		}
	}
	
	private Record record(ManagementClientSession session) throws Exception
	{
		if(session == null)
		{
			throw new Exception("Invalid Session");
		}
		return accounts.get(session.getAccount().getId());
	}
	
	// Log in, registration and linking
	
	@Override
	public synchronized AccountLogInResult logInWithEmailPassword(String email,String password,String platform,String platformVariant,String location,String region,double gameVersion) throws Exception
	{
		Record record = findByEmail(email);
		if(record == null || !record.password.equals(password))
		{
			throw new Exception("Incorrect email or password.");
		}
		return logIn(record,region);
	}
	
	@Override
	public synchronized <T extends AccountAuthenticationToken> AccountLogInResult loginWithAuthenticationToken(T token,String platform,String platformVariant,String location,String region,double gameVersion) throws Exception
	{
		return logIn(findByToken(token),region);
	}
	
	@Override
	public void registerBot(String email,String password,String alias,String location)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void registerWithEmailPassword(String email,String password,String alias,String language,String location) throws Exception
	{
		if(findByEmail(email) != null)
		{
			throw new Exception("An account with this email already exists.");
		}
		checkPassword(password);
		create(email,alias,language,location).password = password;
	}
	
	/**
	 * The request passes the platform, token, alias, language and location in this order.
	 */
	@Override
	public synchronized <T extends AccountAuthenticationToken> void registerWithAuthenticationToken(String platform,T token,String alias,String language,String location) throws Exception
	{
		String key = tokenKey(token);
		if(tokens.containsKey(key))
		{
			throw new Exception("This sign-in already has an account.");
		}
		tokens.put(key,create(null,alias,language,location).account.getId());
	}
	
	@Override
	public synchronized void generateResetPasswordCode(String email) throws Exception
	{
		Record record = findByEmail(email);
		if(record == null)
		{
			throw new Exception("No account has this email.");
		}
		record.resetCode = code();
		ServerUtils.log("[Stand-in e-mail to " + email + "] Password reset code: " + record.resetCode);
	}
	
	@Override
	public synchronized void resetPassword(String email,String newPassword,String resetPasswordCode) throws Exception
	{
		Record record = findByEmail(email);
		if(record == null || record.resetCode == null || !record.resetCode.equals(resetPasswordCode))
		{
			throw new Exception("Incorrect email or reset code.");
		}
		checkPassword(newPassword);
		record.password = newPassword;
		record.resetCode = null;
	}
	
	@Override
	public synchronized void deleteAccount(ManagementClientSession session) throws Exception
	{
		Account account = record(session).account;
		accounts.remove(account.getId());
		sessions.values().removeIf(open -> open.getAccount().getId().equals(account.getId()));
		tokens.values().removeIf(account.getId()::equals);
		for(Record other : accounts.values())
		{
			other.friends.remove(account.getAlias());
		}
	}
	
	@Override
	public synchronized String generateLinkingCode(String accountId)
	{
		return accounts.get(accountId).linkingCode = code();
	}
	
	/**
	 * The request passes the platform, token, account id and linking code in this order.
	 */
	@Override
	public synchronized <T extends AccountAuthenticationToken> void linkWithAuthenticationToken(String platform,T token,String accountId,String linkingCode) throws Exception
	{
		Record record = accounts.get(accountId);
		if(record == null || record.linkingCode == null || !record.linkingCode.equals(linkingCode))
		{
			throw new Exception("Incorrect account id or linking code.");
		}
		record.linkingCode = null;
		tokens.put(tokenKey(token),accountId);
	}
	
	/**
	 * The request passes the new platform and token, then the platform and token of the account.
	 */
	@Override
	public synchronized <T extends AccountAuthenticationToken,E extends AccountAuthenticationToken> void linkWithMultipleTokens(String platform,T token,String existingPlatform,E existingToken) throws Exception
	{
		tokens.put(tokenKey(token),findByToken(existingToken).account.getId());
	}
	
	@Override
	public TransferableString lookupAccount(String alias,String startsWith)
	{
		throw new UnsupportedOperationException();
	}
	
	private Record create(String email,String alias,String language,String location) throws Exception
	{
		if(findByAlias(alias) != null)
		{
			throw new Exception("This alias is taken.");
		}
		Record record = new Record(new Account(String.valueOf(nextId++),email,alias,language,location));
		// A new account starts with a core deck, one card pack and the gems for another in each
		// faction, and the victory tokens to redeem two common cards.
		record.items.setVictoryTokenCount(2 * GameUtils.REDEMPTION_COSTS[Card.TIER_COMMON]);
		for(int faction = 1;faction < Faction.FACTION_NAMES.length;faction++)
		{
			Account.FactionState state = record.account.getFactionStates().get(faction);
			Deck deck = starterDeck(faction);
			for(String cardId : deck.getCards())
			{
				record.account.getCards().merge(cardId,1,Integer::sum);
			}
			state.getDecks().set(0,deck);
			state.setAvatar(free(Avatar.class));
			state.setAvatarBorder(free(AvatarBorder.class));
			record.items.setGemCount(faction,GameUtils.CARD_PACK_VIRTUAL_CURRENCY_COST);
			record.items.setPurchaseItemCount(CARD_PACK + Faction.FACTION_NAMES[faction].toLowerCase(),1);
		}
		accounts.put(record.account.getId(),record);
		return record;
	}
	
	private Deck starterDeck(int faction) throws Exception
	{
		List<Card> core = new ArrayList<Card>();
		for(Card card : cards(faction))
		{
			if(card.getTier() == Card.TIER_CORE)
			{
				core.add(card);
			}
		}
		Deck deck = new Deck("Starter",faction);
		for(int i = 0;!core.isEmpty() && i < Deck.MAX_CARDS;i++)
		{
			Card card = core.get(i % core.size());
			deck.getCards().add(card.getId());
			deck.getCardCount()[card.getType()]++;
		}
		return deck;
	}
	
	private List<Card> cards(int faction) throws Exception
	{
		List<Card> cards = new ArrayList<Card>();
		for(Card card : assets.getAll(Card.class))
		{
			if(card.getFaction() == faction)
			{
				cards.add(card);
			}
		}
		return cards;
	}
	
	/**
	 * The client treats an avatar or border that costs nothing as unlocked.
	 */
	private <T extends UnlockableAsset> String free(Class<T> type) throws Exception
	{
		for(T asset : assets.getAll(type))
		{
			if(asset.getCostToUnlock() == 0)
			{
				return asset.getId();
			}
		}
		return null;
	}
	
	private Record findByEmail(String email)
	{
		for(Record record : accounts.values())
		{
			if(email != null && email.equalsIgnoreCase(record.account.getEmail()))
			{
				return record;
			}
		}
		return null;
	}
	
	private Record findByAlias(String alias)
	{
		for(Record record : accounts.values())
		{
			if(record.account.getAlias().equalsIgnoreCase(alias))
			{
				return record;
			}
		}
		return null;
	}
	
	private Record findByToken(AccountAuthenticationToken token) throws Exception
	{
		String id = tokens.get(tokenKey(token));
		if(id == null)
		{
			throw new AccountNotRegisteredException();
		}
		return accounts.get(id);
	}
	
	/**
	 * The same sign-in sends the same token, so its serialized content identifies it.
	 */
	private static String tokenKey(AccountAuthenticationToken token) throws Exception
	{
		return Base64.getEncoder().encodeToString(ServerUtils.convertTransferableToBytes(token));
	}
	
	private static void checkPassword(String password) throws InvalidPasswordException
	{
		if(password == null || password.length() < 8)
		{
			throw new InvalidPasswordException("A password needs at least 8 characters.");
		}
	}
	
	private String code()
	{
		return String.valueOf(100000 + random.nextInt(900000));
	}
	
	// Friends
	
	@Override
	public synchronized void requestFriend(ManagementClientSession session,String player) throws Exception
	{
		Record record = record(session);
		Record friend = findByAlias(player);
		if(friend == null || friend == record)
		{
			throw new Exception("No other player has this alias.");
		}
		if(!record.friends.contains(friend.account.getAlias()))
		{
			record.friends.add(friend.account.getAlias());
		}
	}
	
	@Override
	public synchronized void removeFriend(ManagementClientSession session,String player) throws Exception
	{
		record(session).friends.remove(player);
	}
	
	@Override
	public synchronized TransferableList<FriendState> loadFriends(ManagementClientSession session) throws Exception
	{
		TransferableList<FriendState> friends = new TransferableList<FriendState>();
		for(String alias : record(session).friends)
		{
			Account friend = findByAlias(alias).account;
			Account.FactionState state = friend.getFactionStates().get(friend.getPlayFaction());
			friends.add(new FriendState(new Friend(alias),state.getAvatar(),state.getAvatarBorder()));
		}
		return friends;
	}
	
	// Status
	
	@Override
	public synchronized AccountCampaignState getCampaignStatus(ManagementClientSession session) throws Exception
	{
		return record(session).campaign;
	}
	
	@Override
	public synchronized AccountItems getItemStatus(ManagementClientSession session) throws Exception
	{
		return record(session).items;
	}
	
	public synchronized TransferableList<AccountMessage> loadAccountMessages(ManagementClientSession session) throws Exception
	{
		return record(session).messages;
	}
	
	/**
	 * A quest a day joins the current ones, each for two days; the next one is shown ahead.
	 */
	@Override
	public synchronized LoadQuestsResult loadQuestStatus(ManagementClientSession session,int questGroup) throws Exception
	{
		Record record = record(session);
		long now = System.currentTimeMillis();
		FactionQuests quests = record.quests.get(questGroup);
		if(quests == null || now - quests.getLastQuestGained() >= GameUtils.QUEST_REFRESH_TIME)
		{
			if(quests == null)
			{
				quests = new FactionQuests();
				record.quests.put(questGroup,quests);
			}
			quests.getCurrentQuests().removeIf(quest -> now - quest.getQuestGained() >= GameUtils.QUEST_EXPIRY_TIME);
			quests.getCurrentQuests().add(quests.getNextQuest() == null ? quest(questGroup,now,quests) : quest(quests.getNextQuest().getQuestType(),now));
			quests.setNextQuest(quest(questGroup,now + GameUtils.QUEST_REFRESH_TIME,quests));
			quests.setLastQuestGained(now);
		}
		LoadQuestsResult result = new LoadQuestsResult(quests,new ArrayList<QuestState>(record.completedQuests));
		record.completedQuests.clear();
		return result;
	}
	
	private QuestState quest(int faction,long gained,FactionQuests quests)
	{
		List<Integer> held = new ArrayList<Integer>();
		for(QuestState quest : quests.getCurrentQuests())
		{
			held.add(quest.getQuestType());
		}
		return quest(Quests.getRandomQuest(random,faction,held),gained);
	}
	
	private static QuestState quest(int type,long gained)
	{
		QuestMeta meta = Quests.getQuestMeta(type);
		return new QuestState(type,meta.getDescription(),meta.getIcon(),meta.getGemReward(),gained,0,meta.getCountGoal());
	}
	
	@Override
	public LoadLadderRanksResult loadLadderRanks(String seasonId)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A season lasts a calendar month (UTC).
	 */
	@Override
	public synchronized LadderInformation lookupLadderInformation(String accountId)
	{
		Calendar end = Calendar.getInstance(ServerUtils.TIMEZONE_UTC);
		String season = end.get(Calendar.YEAR) + "-" + (end.get(Calendar.MONTH) + 1);
		end.set(end.get(Calendar.YEAR),end.get(Calendar.MONTH),1,0,0,0);
		end.set(Calendar.MILLISECOND,0);
		end.add(Calendar.MONTH,1);
		return new LadderInformation(accounts.get(accountId).ladder,season,end.getTimeInMillis());
	}
	
	/**
	 * A ladder win pays gems and a victory token; quests progress by the match's statistics and
	 * pay their reward once complete. The bot has no account.
	 */
	synchronized void onMatchOutcome(String accountId,int faction,boolean won,QuestStatistics statistics)
	{
		Record record = accounts.get(accountId);
		if(record == null)
		{
			return;
		}
		int gems = won ? GameUtils.LADDER_MATCH_GEMS_REWARD : 0;
		record.items.setVictoryTokenCount(record.items.getVictoryTokenCount() + (won ? 1 : 0));
		FactionQuests quests = record.quests.get(faction);
		for(QuestState quest : quests == null || statistics == null ? new ArrayList<QuestState>() : new ArrayList<QuestState>(quests.getCurrentQuests()))
		{
			quest.addProgress(statistics.getProgress(quest.getQuestType()));
			if(quest.isCompleted())
			{
				quests.getCurrentQuests().remove(quest);
				record.completedQuests.add(quest);
				gems += quest.getQuestGemReward();
			}
		}
		record.items.setGemCount(faction,record.items.getGemCount(faction) + gems);
	}
	
	// Card packs and purchases
	
	@Override
	public synchronized CardPack openCardPack(ManagementClientSession session,String packItemId) throws Exception
	{
		Record record = record(session);
		int packs = record.items.getPurchaseItemCount(packItemId);
		if(packs < 1)
		{
			throw new Exception("You do not have any of these card packs.");
		}
		List<Card> neutral = cards(Faction.FACTION_NEUTRAL);
		List<Card> own = cards(faction(packItemId));
		List<String> drawn = new ArrayList<String>();
		for(int i = 0;i < CardPack.CARDS_IN_PACK;i++)
		{
			List<Card> pool = i < CardPack.NEUTRAL_IN_PACK && !neutral.isEmpty() ? neutral : own;
			String cardId = pool.get(random.nextInt(pool.size())).getId();
			drawn.add(cardId);
			record.account.getCards().merge(cardId,1,Integer::sum);
		}
		record.items.setPurchaseItemCount(packItemId,packs - 1);
		return new CardPack(drawn);
	}
	
	/**
	 * A single pack (item id ending -x1) is paid in gems; larger ones are paid through billing.
	 */
	@Override
	public synchronized <I extends PurchaseOrderMetadata,P extends PurchaseOrderMetadata> PurchaseOrderInitiation initiateProductPurchaseOrder(ManagementClientSession session,String productId,I metadata) throws Exception
	{
		Record record = record(session);
		boolean gems = productId.endsWith("-x1");
		faction(productId);
		if(!gems && purchaseToken(metadata).isEmpty())
		{
			throw new Exception("The purchase was not paid.");
		}
		long transactionId = nextId++;
		orders.put(transactionId,record.account.getId() + " " + productId);
		return new PurchaseOrderInitiation(gems,transactionId);
	}
	
	/**
	 * The request passes the transaction id where the amount is named.
	 */
	@Override
	public synchronized <I extends PurchaseOrderMetadata,P extends PurchaseOrderMetadata> AccountItems processProductPurchaseOrder(ManagementClientSession session,String productId,long transactionId,P metadata) throws Exception
	{
		Record record = record(session);
		if(!(record.account.getId() + " " + productId).equals(orders.remove(transactionId)))
		{
			throw new Exception("Unknown purchase order.");
		}
		int faction = faction(productId);
		int count = Integer.parseInt(productId.substring(productId.lastIndexOf("-x") + 2));
		if(count == 1)
		{
			int gems = record.items.getGemCount(faction) - GameUtils.CARD_PACK_VIRTUAL_CURRENCY_COST;
			if(gems < 0)
			{
				throw new Exception("Not enough gems.");
			}
			record.items.setGemCount(faction,gems);
		}
		else if(purchaseToken(metadata).isEmpty())
		{
			throw new Exception("The purchase was not paid.");
		}
		String pack = productId.substring(0,productId.lastIndexOf("-x"));
		record.items.setPurchaseItemCount(pack,record.items.getPurchaseItemCount(pack) + count);
		return record.items;
	}
	
	private static String purchaseToken(PurchaseOrderMetadata metadata)
	{
		String token = null;
		if(metadata instanceof GooglePurchaseOrderInitiationMetadata)
		{
			token = ((GooglePurchaseOrderInitiationMetadata)metadata).getPurchaseToken();
		}
		if(metadata instanceof GooglePurchaseOrderProcessingMetadata)
		{
			token = ((GooglePurchaseOrderProcessingMetadata)metadata).getPurchaseToken();
		}
		return token == null ? "" : token;
	}
	
	private static int faction(String itemId) throws Exception
	{
		for(int faction = 1;faction < Faction.FACTION_NAMES.length;faction++)
		{
			String pack = CARD_PACK + Faction.FACTION_NAMES[faction].toLowerCase();
			if(itemId.equals(pack) || itemId.startsWith(pack + "-x"))
			{
				return faction;
			}
		}
		throw new Exception("Unknown item " + itemId);
	}
	
	@Override
	public PurchaseOrderOptions loadProductPurchaseOrderOptions(String productId)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The request passes the asset class name, asset id and faction whose gems pay.
	 */
	@Override
	public synchronized AccountItems processProductUnlockItem(ManagementClientSession session,String itemType,String itemId,int faction) throws Exception
	{
		Record record = record(session);
		if(!record.items.isItemUnlocked(itemType,itemId))
		{
			UnlockableAsset asset = (UnlockableAsset)assets.get(Class.forName(itemType).asSubclass(UnlockableAsset.class),itemId);
			int gems = record.items.getGemCount(faction) - asset.getCostToUnlock();
			if(gems < 0)
			{
				throw new Exception("Not enough gems.");
			}
			record.items.setGemCount(faction,gems);
			record.items.unlockItem(itemType,itemId);
		}
		return record.items;
	}
	
	/**
	 * The request passes the mission id, the player's faction and the match record. The first
	 * victory in a mission pays its gems.
	 */
	@Override
	public synchronized void onReportCampaignMatchVictory(ManagementClientSession session,String missionId,int faction,MatchRecord result) throws Exception
	{
		Record record = record(session);
		if(!record.campaign.getMissonsCompleted().contains(missionId))
		{
			int reward = assets.get(CampaignMission.class,missionId).getGemReward();
			record.campaign.getMissonsCompleted().add(missionId);
			record.items.setGemCount(faction,record.items.getGemCount(faction) + reward);
		}
	}
	
	@Override
	public void onReportReferrer(ManagementClientSession session,String referrerId)
	{
		throw new UnsupportedOperationException();
	}
	
	// Cards and decks
	
	@Override
	public synchronized AccountItems processCardRedeem(ManagementClientSession session,String cardId) throws Exception
	{
		Record record = record(session);
		Card card = assets.get(Card.class,cardId);
		int tokens = record.items.getVictoryTokenCount() - GameUtils.REDEMPTION_COSTS[card.getTier()];
		if(card.getTier() == Card.TIER_CORE || tokens < 0)
		{
			throw new Exception("This card can't be redeemed with your victory tokens.");
		}
		record.items.setVictoryTokenCount(tokens);
		record.account.getCards().merge(cardId,1,Integer::sum);
		return record.items;
	}
	
	/**
	 * A copy beyond those of the fullest deck can be scrapped for gems of the given faction.
	 */
	@Override
	public synchronized AccountItems processCardScrap(ManagementClientSession session,String cardId,int faction) throws Exception
	{
		Record record = record(session);
		Card card = assets.get(Card.class,cardId);
		int inDecks = 0;
		for(Account.FactionState state : record.account.getFactionStates().subList(1,Faction.FACTION_NAMES.length))
		{
			for(Deck deck : state.getDecks())
			{
				inDecks = Math.max(inDecks,deck == null ? 0 : Collections.frequency(deck.getCards(),cardId));
			}
		}
		Integer owned = record.account.getCards().get(cardId);
		if(owned == null || owned <= inDecks)
		{
			throw new Exception("No spare copy of this card to scrap.");
		}
		record.account.getCards().put(cardId,owned - 1);
		record.items.setGemCount(faction,record.items.getGemCount(faction) + GameUtils.SCRAP_REWARDS[card.getTier()]);
		return record.items;
	}
	
	@Override
	public synchronized Deck createDeck(ManagementClientSession session,int faction,int deckIndex) throws Exception
	{
		List<Deck> decks = record(session).account.getFactionStates().get(faction).getDecks();
		if(decks.get(deckIndex) != null)
		{
			throw new Exception("This deck slot is taken.");
		}
		Deck deck = new Deck("Deck " + (deckIndex + 1),faction);
		decks.set(deckIndex,deck);
		return deck;
	}
	
	/**
	 * A deck holds only owned copies of its faction's and neutral cards.
	 */
	@Override
	public synchronized Deck updateDeck(ManagementClientSession session,int faction,int deckIndex,String name,List<String> cardNames) throws Exception
	{
		Account account = record(session).account;
		List<Deck> decks = account.getFactionStates().get(faction).getDecks();
		if(decks.get(deckIndex) == null || cardNames.size() > Deck.MAX_CARDS)
		{
			throw new Exception("This deck can't be saved.");
		}
		Deck deck = new Deck(name,faction);
		for(String cardId : cardNames)
		{
			Card card = assets.get(Card.class,cardId);
			Integer owned = account.getCards().get(cardId);
			deck.getCards().add(cardId);
			if((card.getFaction() != faction && card.getFaction() != Faction.FACTION_NEUTRAL) || owned == null || Collections.frequency(deck.getCards(),cardId) > owned)
			{
				throw new Exception("The deck holds a card you can't use in it.");
			}
			deck.getCardCount()[card.getType()]++;
		}
		decks.set(deckIndex,deck);
		return deck;
	}
	
	@Override
	public void setPlayDeck(ManagementClientSession session,int faction,int deckIndex)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void setPlayDeckAndAvatar(ManagementClientSession session,int faction,int deckIndex,String sigil,String border) throws Exception
	{
		Record record = record(session);
		Account.FactionState state = record.account.getFactionStates().get(faction);
		if(state.getDecks().get(deckIndex) == null || locked(record,Avatar.class,sigil) || locked(record,AvatarBorder.class,border))
		{
			throw new Exception("This deck or avatar can't be played.");
		}
		record.account.setPlayFaction(faction);
		state.setPlayDeck(deckIndex);
		state.setAvatar(sigil);
		state.setAvatarBorder(border);
	}
	
	private boolean locked(Record record,Class<? extends UnlockableAsset> type,String id) throws Exception
	{
		return id != null && !record.items.isItemUnlocked(type.getName(),id) && assets.get(type,id).getCostToUnlock() > 0;
	}
	
	// Matches
	
	synchronized PlayerMeta playerMeta(Account account)
	{
		Account.FactionState state = account.getFactionStates().get(account.getPlayFaction());
		Player player = new Player(account.getAlias(),state.getAvatar(),state.getAvatarBorder(),account.getPlayFaction());
		return new PlayerMeta(account.getId(),player,accounts.get(account.getId()).ladder,state.getDecks().get(state.getPlayDeck()));
	}
	
	/**
	 * The project's bot plays a starter deck of a faction that has core cards.
	 */
	synchronized PlayerMeta botMeta() throws Exception
	{
		List<Deck> decks = new ArrayList<Deck>();
		for(int faction = 1;faction < Faction.FACTION_NAMES.length;faction++)
		{
			Deck deck = starterDeck(faction);
			if(!deck.getCards().isEmpty())
			{
				decks.add(deck);
			}
		}
		Deck deck = decks.get(random.nextInt(decks.size()));
		return new PlayerMeta("",new Player("Bot",free(Avatar.class),free(AvatarBorder.class),deck.getFaction()),new LadderStatistics(),deck);
	}
	
	private static class Record
	{
		private final Account account;
		private final AccountItems items;
		private final AccountCampaignState campaign;
		private final TransferableList<AccountMessage> messages;
		private final LadderStatistics ladder;
		private final HashMap<Integer,FactionQuests> quests;
		private final List<QuestState> completedQuests;
		private final List<String> friends;
		private String password;
		private String linkingCode;
		private String resetCode;
		
		private Record(Account account)
		{
			this.account = account;
			this.items = new AccountItems();
			this.campaign = new AccountCampaignState();
			this.messages = new TransferableList<AccountMessage>();
			this.ladder = new LadderStatistics();
			this.quests = new HashMap<Integer,FactionQuests>();
			this.completedQuests = new ArrayList<QuestState>();
			this.friends = new ArrayList<String>();
		}
	}
}

// End of File
