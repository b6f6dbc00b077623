/*
 * The tests start StubServers once, ask its HTTP endpoint for the management server's address, and
 * send every request through one shared SocketRequestCaller. Each test registers a new guest
 * account with a random token and a time-based alias, so tests do not share account state. The
 * requests cover three flows: guest sign-in before and after registration, a gem purchase followed
 * by refused purchases, and a ladder search whose match channel must report that the match
 * started. StubServers.start has to run before the address lookup, because the lookup goes to its
 * HTTP port.
 */
package com.jalrilin.kd.stub.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.socket.SocketChannelManager;
import com.jalrilin.infinity.call.request.RequestException;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.match.instance.MatchEvent;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountLogInResult;
import com.jalrilin.kd.server.management.account.ItemStatusRequest;
import com.jalrilin.kd.server.management.account.payment.ProductInitiatePurchaseOrderRequest;
import com.jalrilin.kd.server.management.account.payment.ProductProcessPurchaseOrderRequest;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderInitiation;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderInitiationMetadata;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderProcessingMetadata;
import com.jalrilin.kd.server.management.account.token.AccountLogInWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.AccountRegistrationWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.guest.GuestAuthenticationToken;
import com.jalrilin.kd.server.management.match.LadderMatchSearchRequest;
import com.jalrilin.kd.server.management.match.MatchConnectionProperties;
import com.jalrilin.kd.server.management.session.ManagementClientSession;
import com.jalrilin.kd.server.match.MatchChannel;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchServerOperations;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs the stand-in servers let the client's own requests run, sent as AndroidGameClient
 * sends them.
 */
public class StubServersTest
{
	/**
	 * Product id base: the tests add "-x1" for the pack bought with gems and "-x10" for the one
	 * that must be refused without a billing purchase.
	 */
	private static final String PACK = "card-pack-standard-human";
	
	/**
	 * Set once in startServers and used by every test; requests made before sign-in pass an empty
	 * session key.
	 */
	private static SocketRequestCaller<ManagementClientSession,ManagementServerOperations> requestCaller;
	
	@BeforeClass
	public static void startServers() throws Throwable
	{
		StubServers.start();
		// The time-based v parameter makes each request URL different; the trimmed reply is split
		// on ':' into host at index 0 and port at index 1, so a reply without ':' fails on the
		// next line.
		String[] host = ServerUtils.sendHttpRequest("http://" + StubServers.HOST + ":" + StubServers.HTTP_PORT + "/management_server.host?v=" + System.currentTimeMillis(),false).trim().split(":");
		requestCaller = new SocketRequestCaller<ManagementClientSession,ManagementServerOperations>(host[0],Integer.parseInt(host[1]),new DefaultSocketFactoryProvider());
	}
	
	@Test
	public void guestSignInNeedsRegistration() throws Throwable
	{
		// A random UUID means the server cannot know this guest before the registration below.
		GuestAuthenticationToken token = new GuestAuthenticationToken(UUID.randomUUID().toString(),System.currentTimeMillis(),"12345678901234567890");
		try
		{
			requestCaller.send("",new AccountLogInWithTokenRequest("GUEST","Android - test","en",null,token,0.14));
			fail("An unregistered guest signed in.");
		}
		catch(RequestException error)
		{
			// The failure reaches the client as a RequestException, so the check looks for the
			// server's exception name inside the message.
			assertTrue(error.getMessage().contains("AccountNotRegisteredException"));
		}
		// nanoTime modulo 10^9 keeps at most nine digits, e.g. 12345678901234 gives
		// "guest678901234".
		String alias = "guest" + System.nanoTime() % 1000000000L;
		requestCaller.send("",new AccountRegistrationWithTokenRequest("GUEST",token,alias,"en","en"));
		AccountLogInResult result = requestCaller.send("",new AccountLogInWithTokenRequest("GUEST","Android - test","en",null,token,0.14));
		assertEquals(alias,result.getAccount().getAlias());
		assertFalse(result.getSessionKey().isEmpty());
	}
	
	@Test
	public void gemPurchaseSpendsGemsAndMoneyPurchaseIsRefused() throws Throwable
	{
		AccountLogInResult login = registerGuest();
		String sessionKey = login.getSessionKey();
		// Gems are read before buying so the check below can compare against the human faction's
		// count from sign-in.
		int gems = login.getItems().getGemCount(Faction.FACTION_HUMAN);
		AccountItems items = buyWithGems(sessionKey);
		assertEquals(gems - GameUtils.CARD_PACK_VIRTUAL_CURRENCY_COST,items.getGemCount(Faction.FACTION_HUMAN));
		assertEquals(login.getItems().getPurchaseItemCount(PACK) + 1,items.getPurchaseItemCount(PACK));
		try
		{
			// This assumes a new guest's starting gems cover exactly one pack, so the second
			// purchase must fail.
			buyWithGems(sessionKey);
			fail("A pack was bought without the gems.");
		}
		catch(RequestException refused)
		{
			assertTrue(refused.getMessage().contains("Not enough gems."));
		}
		try
		{
			requestCaller.send(sessionKey,new ProductInitiatePurchaseOrderRequest(PACK + "-x10",new GooglePurchaseOrderInitiationMetadata("","","",100)));
			fail("A pack was bought without a billing purchase.");
		}
		catch(RequestException refused)
		{
			// A fresh ItemStatusRequest shows that the refused order added no packs beyond the one
			// bought with gems.
			assertEquals(items.getPurchaseItemCount(PACK),requestCaller.send(sessionKey,new ItemStatusRequest()).getPurchaseItemCount(PACK));
		}
	}
	
	@Test
	public void ladderSearchStartsAMatch() throws Throwable
	{
		AccountLogInResult login = registerGuest();
		Account account = login.getAccount();
		Account.FactionState state = account.getFactionStates().get(account.getPlayFaction());
		// The search uses the play deck, avatar and border of the faction the new account plays.
		MatchConnectionProperties properties = requestCaller.send(login.getSessionKey(),new LadderMatchSearchRequest(account.getPlayFaction(),state.getPlayDeck(),state.getAvatar(),state.getAvatarBorder()),90000);
		// The match socket is opened on the host and port returned by the search and authenticated
		// with the management session key.
		SocketChannelManager<MatchClientSession,MatchServerOperations> channelManager = new SocketChannelManager<MatchClientSession,MatchServerOperations>(properties.getHost(),properties.getSocketPort(),login.getSessionKey(),new DefaultSocketFactoryProvider());
		final CountDownLatch started = new CountDownLatch(1);
		channelManager.open(new MatchChannel(properties.getMatchId(),account.getId(),properties.getMatchKey(),0),new ChannelListener<MatchEvent,MatchCommand>()
		{
			@Override
			public void onStreamOpen(ChannelActions<MatchCommand> actions)
			{
			}
			
			@Override
			public void onMessage(MatchEvent event)
			{
				// Only the start event counts; every other event, error and close is ignored, so a
				// failure shows up only as the timeout below.
				if(event instanceof MatchEvent.MatchStartedEvent)
				{
					started.countDown();
				}
			}
			
			@Override
			public void onError(Exception error)
			{
			}
			
			@Override
			public void onStreamClosed()
			{
			}
		});
		// Waits at most 30 seconds for MatchStartedEvent before the test fails.
		assertTrue(started.await(30,TimeUnit.SECONDS));
	}
	
	/**
	 * Registers a new guest, then signs in with the same token and returns the session key,
	 * account and items.
	 */
	private static AccountLogInResult registerGuest() throws Throwable
	{
		GuestAuthenticationToken token = new GuestAuthenticationToken(UUID.randomUUID().toString(),System.currentTimeMillis(),"12345678901234567890");
		requestCaller.send("",new AccountRegistrationWithTokenRequest("GUEST",token,"guest" + System.nanoTime() % 1000000000L,"en","en"));
		return requestCaller.send("",new AccountLogInWithTokenRequest("GUEST","Android - test","en",null,token,0.14));
	}
	
	private static AccountItems buyWithGems(String sessionKey) throws Throwable
	{
		// A purchase takes two requests: initiation returns a transaction id, and processing that
		// id returns the updated AccountItems.
		PurchaseOrderInitiation initiation = requestCaller.send(sessionKey,new ProductInitiatePurchaseOrderRequest(PACK + "-x1",new GooglePurchaseOrderInitiationMetadata("","","",100)));
		return requestCaller.send(sessionKey,new ProductProcessPurchaseOrderRequest(PACK + "-x1",initiation.getTransactionId(),new GooglePurchaseOrderProcessingMetadata("","","",100)));
	}
}

// End of File
