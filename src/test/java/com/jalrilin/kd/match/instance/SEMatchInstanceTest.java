package com.jalrilin.kd.match.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.account.LadderStatistics;
import com.jalrilin.kd.data.AssetGenerator;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.kd.stub.asset.FileAssetProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matches run by SEMatchInstance on the generated game data: a campaign mission against
 * BasicBotAI played to an outcome, and the turn clock of a ladder match.
 */
public class SEMatchInstanceTest
{
	private static FileAssetProvider assets;

	@BeforeClass
	public static void generateData() throws Exception
	{
		File folder = Files.createTempDirectory("kd-assets").toFile();
		AssetGenerator.main(new String[] { folder.getPath() });
		assets = new FileAssetProvider(folder);
	}

	@Test
	public void campaignMissionAgainstTheBotRunsToAnOutcome() throws Exception
	{
		CompletableFuture<MatchRecord> record = new CompletableFuture<>();
		Seat seat = new Seat();
		// The bot's deck holds only armies. From the mission's own deck it may draw, even after a
		// redraw, only supports and power cards, which it can't play with no army and no power.
		List<Pair<PlayerMeta,String>> players = Arrays.asList(
			player("p0", "Tester", Faction.FACTION_HUMAN, Arrays.asList("war_hounds", "call_to_arms", "war_hounds", "call_to_arms"), "key"),
			player("", "Ranger", Faction.FACTION_ELF, Collections.nCopies(20, "elven_wardens"), "local"));
		SEMatchInstance match = new SEMatchInstance("local", assets, players, 2, "human_c1_m1", false, (matchRecord, winner, loser) -> record.complete(matchRecord));
		match.joinGame(new MatchClientSession("p0"), "key", seat.listener, 0, null, new Reference<MatchActions>(), null);

		// A mission starts with seat 0: 4 gold, 2 power and all four cards of this deck in hand.
		MatchActions actions = (MatchActions) seat.await("onGameStarted", -1, null)[0];
		List<String> hand = new ArrayList<>();
		for (int card = 0; card < 4; card++)
		{
			hand.add((String) seat.await("onPlayerDrawCard", 0, 0)[1]);
		}
		seat.await("onTurn", 0, 0);

		// Tile 20 is next to no castle, tile 12 is next to this seat's castle (11).
		actions.playCard(hand.indexOf("war_hounds"), 20);
		seat.await("onGameMessage", -1, null);
		actions.playCard(hand.indexOf("war_hounds"), 12);
		assertEquals(12, seat.await("onPlayerPlayCard", 2, "war_hounds")[3]);
		hand.remove("war_hounds");
		actions.moveUnit(12, 13);
		assertEquals(13, seat.await("onPlayerMoveCard", 1, 12)[2]);
		actions.playCard(hand.indexOf("call_to_arms"), 6);
		assertEquals("foot_soldiers", seat.await("onUnitSummoned", 1, 6)[2]);
		actions.moveUnit(-1, 0);
		assertEquals("Invalid Tile at index -1", seat.await("onGameMessage", -1, null)[0]);

		// The bot plays its turn and hands the turn back.
		actions.endTurn();
		seat.await("onTurn", 0, 1);
		seat.await("onPlayerPlayCard", 0, 1);
		seat.await("onTurn", 0, 0);
		actions.surrender();
		MatchResult result = (MatchResult) seat.await("onMatchOutcome", -1, null)[0];
		assertEquals(1, result.getVictoriousPlayer());
		assertEquals(MatchResult.VICTORY_REASON_SURRENDER, result.getVictoryReason());
		assertEquals(1, record.get(10, TimeUnit.SECONDS).getResult().getVictoriousPlayer());
	}

	@Test
	public void aLadderTurnRunsOutOfTimeAndPasses() throws Exception
	{
		Seat[] seats = { new Seat(), new Seat() };
		List<Pair<PlayerMeta,String>> players = Arrays.asList(
			player("a", "A", Faction.FACTION_HUMAN, AssetGenerator.deck(Faction.FACTION_HUMAN), "ka"),
			player("b", "B", Faction.FACTION_ELF, AssetGenerator.deck(Faction.FACTION_ELF), "kb"));
		// Each turn starts with no time left instead of 60 s, so the clock runs out at once.
		SEMatchInstance match = new SEMatchInstance("ladder", assets, players, 0, "meadow", false, (matchRecord, winner, loser) -> {})
		{
			@Override
			protected void onNextTurn(int currentTurn, PlayerState turnPlayer)
			{
				turnPlayer.setTurnTimer(0);
				super.onNextTurn(currentTurn, turnPlayer);
			}
		};
		match.joinGame(new MatchClientSession("a"), "ka", seats[0].listener, 0, null, new Reference<MatchActions>(), null);
		match.joinGame(new MatchClientSession("b"), "kb", seats[1].listener, 0, null, new Reference<MatchActions>(), null);
		MatchActions[] actions = { (MatchActions) seats[0].await("onGameStarted", -1, null)[0], (MatchActions) seats[1].await("onGameStarted", -1, null)[0] };

		int first = (Integer) seats[0].await("onTurn", -1, null)[0];
		actions[first].notifyTurnStarted();
		assertEquals(first, seats[0].await("onTimeUp", 0, first)[0]);
		assertEquals(1 - first, seats[0].await("onTurn", -1, null)[0]);
		actions[0].surrender();
		assertNotNull(seats[0].await("onMatchOutcome", -1, null));
	}

	@Test
	public void aRadiusTwoSearchFindsEveryTileWithinTwoSteps() throws Exception
	{
		List<Pair<PlayerMeta,String>> players = Arrays.asList(
			player("a", "A", Faction.FACTION_HUMAN, AssetGenerator.deck(Faction.FACTION_HUMAN), "ka"),
			player("b", "B", Faction.FACTION_ELF, AssetGenerator.deck(Faction.FACTION_ELF), "kb"));
		SEMatchInstance match = new SEMatchInstance("radius", assets, players, 0, "meadow", false, (matchRecord, winner, loser) -> {});
		Field field = MatchInstance.class.getDeclaredField("tiles");
		field.setAccessible(true);
		List<?> tiles = (List<?>) field.get(match);
		Method radius = tiles.get(0).getClass().getMethod("getTilesInRadius", boolean.class, int.class);
		radius.setAccessible(true);

		// Within two steps: the neighbours of every tile within one step.
		for (Object tile : tiles)
		{
			Set<Object> expected = new HashSet<>();
			for (Object near : (List<?>) radius.invoke(tile, true, 1))
			{
				expected.addAll((List<?>) radius.invoke(near, true, 1));
			}
			assertEquals(expected, new HashSet<>((List<?>) radius.invoke(tile, true, 2)));
			expected.remove(tile);
			assertEquals(expected, new HashSet<>((List<?>) radius.invoke(tile, false, 2)));
		}
	}

	private static Pair<PlayerMeta,String> player(String id, String alias, int faction, List<String> cards, String key)
	{
		Deck deck = new Deck("deck", faction);
		deck.getCards().addAll(cards);
		return Pair.create(new PlayerMeta(id, new Player(alias, Faction.FACTION_NAMES[faction].toLowerCase(), "plain", faction), new LadderStatistics(), deck), key);
	}

	/**
	 * One player's end of a match: every listener call is queued with its arguments.
	 */
	private static class Seat
	{
		private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

		private final MatchListener listener = (MatchListener) Proxy.newProxyInstance(MatchListener.class.getClassLoader(),
			new Class<?>[] { MatchListener.class }, (proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class)
				{
					return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "seat";
				}
				List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
				call.addAll(Arrays.asList(args));
				calls.add(call.toArray());
				return null;
			});

		/**
		 * Skips calls until one of that name whose argument at index (unless -1) equals value, and
		 * returns its arguments.
		 */
		Object[] await(String name, int index, Object value) throws Exception
		{
			long end = System.currentTimeMillis() + 30000;
			while (true)
			{
				Object[] call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				assertNotNull("no " + name, call);
				if (call[0].equals(name) && (index < 0 || call[index + 1].equals(value)))
				{
					return Arrays.copyOfRange(call, 1, call.length);
				}
				assertTrue("refused: " + call[1], !call[0].equals("onGameMessage") || name.equals("onGameMessage"));
			}
		}
	}
}

// End of File
