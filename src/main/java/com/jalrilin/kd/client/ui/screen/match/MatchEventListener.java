/*
 * Receives match events through MatchListener callbacks and turns each into a UI-side action or
 * task that animates and updates the shared MatchScreenState. onGameStarted has to run before the
 * others, because it fills the map, the per-player states and the local player index that later
 * callbacks index into, and then schedules MatchSetupTask. Most callbacks queue their work through
 * addGameAction. Timer updates, timer removals and the pre-start match end go straight to the
 * engine's next frame instead. The two animate helpers turn tile positions into distance and
 * direction values and post them as engine events for attack animations.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.ui.UIPanel;

import org.lwjgl.util.vector.Vector3f;

/**
 * Package-private listener built from the screen state and the panel that setup will fill; each
 * callback builds its task from this listener or from the shared state.
 */
class MatchEventListener extends MatchScreenStateListener implements MatchListener
{
	/**
	 * Kept only to be handed to MatchSetupTask when the game starts.
	 */
	private final UIPanel panel;

	MatchEventListener(MatchScreen.MatchScreenState matchScreenState, UIPanel panel)
	{
		super(matchScreenState);
		// Keeps its own reference to the same state object given to the superclass, so every
		// callback and every task built from this listener reach one shared state.
		this.matchScreenState = matchScreenState;
		this.panel = panel;
	}

	/**
	 * Final and assigned once in the constructor, although it is declared after it.
	 */
	final MatchScreen.MatchScreenState matchScreenState;

	@Override
	public void onGameStarted(MatchActions matchActions, MatchMeta matchMeta)
	{
		// Any exception during setup, such as a failed map lookup or an index past the end of an
		// array, is sent to uiContext.onError instead of reaching the caller of the listener.
		try
		{
			matchScreenState.matchActions = matchActions;
			matchScreenState.matchMeta = matchMeta;
			matchScreenState.map = matchScreenState.services.getAssetService().get(Map.class, matchMeta.getMapId());

			// One PlayerState per player, in the order given by the match meta, so the playerIndex
			// values in later callbacks index this array; getStartingTileIndices must have at
			// least as many entries as there are players.
			matchScreenState.players = new MatchScreen.MatchScreenState.PlayerState[matchMeta.getPlayers().length];
			for (int i = 0; i < matchScreenState.players.length; i++)
			{
				MatchScreen.MatchScreenState.PlayerState[] playerStates = matchScreenState.players;
				MatchScreen.MatchScreenState localMatchScreenState = matchScreenState;
				Player player = matchMeta.getPlayers()[i];
				int start = matchMeta.getStartingTileIndices()[i];
				// Uses inner-class creation on matchScreenState, so each PlayerState is bound to
				// this screen state.
				playerStates[i] = (matchScreenState.new PlayerState(i, player, start));
			}
			// The index must fall within the players array; for example, an index of 1 in a
			// two-player match makes players[1] the current player.
			matchScreenState.currentPlayerIndex = matchScreenState.services.getMatchService().getPlayerIndex();

			matchScreenState.currentPlayer = matchScreenState.players[matchScreenState.currentPlayerIndex];

			// Setup is deferred to the next engine frame, after every state field above has been
			// assigned, so the task can read all of them.
			matchScreenState.graphicsContext.getEngine().runNextFrame(new MatchSetupTask
					(this, panel, matchMeta));
		}
		catch (Exception e)
		{
			matchScreenState.uiContext.onError(e);
		}
	}

	public void onEmote(int playerIndex, int emoteType)
	{
		matchScreenState.addGameAction(new EmoteAction
				(this, playerIndex, emoteType));
	}

	public void onRedrawOption(int playerIndex)
	{
		matchScreenState.addGameAction(new RedrawOfferAction
				(this, playerIndex));
	}

	public void onRedraw(int playerIndex)
	{
		matchScreenState.addGameAction(new RedrawAction
				(matchScreenState, playerIndex));
	}

	public void onMatchOutcome(MatchResult matchResult)
	{
		// Set before either branch, so the flag is true whether the end is queued or delayed.
		matchScreenState.gameResultReceived = true;
		if (matchScreenState.matchStarted)
		{
			// Once the match has started, the end result goes through the action queue like any
			// other event.
			matchScreenState.addGameAction(new MatchEndTask
					(this, matchResult));
		}
		else
		{
			// Before the match has started, MatchEndDelayTask is scheduled on the next frame
			// instead of joining the action queue.
			matchScreenState.graphicsContext.getEngine().runNextFrame(new MatchEndDelayTask(this, matchResult));
		}
	}

	public void onCommandProcessed(int commandIndex)
	{
		matchScreenState.addGameAction(new ClearLastPlayedTask
				(this));
	}

	public void onGameMessage(String message)
	{
		// resetFakeActions runs at once, when the message arrives, while the message task waits in
		// the action queue.
		matchScreenState.resetFakeActions();
		matchScreenState.addGameAction(new ErrorMessageTask(this, message));
	}

	public void onTimerUpdate(int remainingSeconds, int turnPlayerIndex)
	{
		// Timer updates skip addGameAction and run on the next engine frame.
		matchScreenState.graphicsContext.getEngine().runNextFrame(new TurnTimerTask
				(this, turnPlayerIndex, remainingSeconds));
	}

	public void onTimeUp(int timerSeconds, boolean forfeited)
	{
		// The timer display is removed on the next frame, while the time-up action is queued; the
		// forfeited flag is not forwarded.
		matchScreenState.graphicsContext.getEngine().runNextFrame(new TimeUpTimerRemovalTask(this));
		matchScreenState.addGameAction(new TimeUpAction
				(this, timerSeconds));
	}

	public void onTurn(int playerIndex)
	{
		// Reads players[playerIndex] while logging, so players must already be built and the index
		// valid, or this throws outside any try block.
		matchScreenState.uiContext.log("[RECEIVED ACTION] onTurn: " + playerIndex + " [DECK is size " + matchScreenState.players[playerIndex].getDeckCount() + "]");
		matchScreenState.graphicsContext.getEngine().runNextFrame(new NewTurnTimerRemovalTask(this));
		matchScreenState.addGameAction(new TurnStartAction(this, playerIndex));
	}

	public void onPlayerDrawCard(int playerIndex, String cardId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] drawCard: " + playerIndex + ", " + cardId);
		matchScreenState.addGameAction(new DrawCardAction
				(this, cardId, playerIndex));
	}

	public void onPlayerDiscardCard(int playerIndex, int handIndex, String cardId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onPlayerDiscardCard: " + playerIndex + ", " + handIndex + ", " + cardId);
		matchScreenState.addGameAction(new DiscardCardAction
				(this, playerIndex, handIndex, cardId));
	}

	public void onPlayerModifyGold(int playerIndex, int goldChange, int previousGold)
	{
		matchScreenState.addGameAction(new ModifyGoldAction
				(this, playerIndex, goldChange, previousGold));
	}

	public void onPlayerModifyPower(int playerIndex, int powerChange, int previousPower)
	{
		matchScreenState.addGameAction(new ModifyPowerAction
				(this, playerIndex, powerChange, previousPower));
	}

	public void onPlayerPlayCard(int playerIndex, int handIndex, String cardId, int tileIndex)
	{
		// The deck count is read at receipt time, before PlayCardAction has run, which is why the
		// log calls it the size prior to playing.
		matchScreenState.uiContext.log("[RECEIVED ACTION] onPlayerPlayCard: " + playerIndex + ", " + handIndex + ", " + cardId + ", " + tileIndex + " [Deck size prior to playing: " + matchScreenState.players[playerIndex].getDeckCount() + "]");
		matchScreenState.addGameAction(new PlayCardAction
				(this, cardId, playerIndex, handIndex, tileIndex));
	}

	public void onPlayerMoveCard(int playerIndex, int sourceHandIndex, int targetHandIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onPlayerMoveCard: " + playerIndex + ", " + sourceHandIndex + ", " + targetHandIndex);
		matchScreenState.addGameAction(new MoveCardAction
				(this, playerIndex, sourceHandIndex, targetHandIndex));
	}

	public void onCastleDamaged(int playerIndex, int damage, int healthRemaining)
	{
		// CastleDamageAction takes healthRemaining first and playerIndex second, which is not the
		// callback's parameter order.
		matchScreenState.addGameAction(new CastleDamageAction
				(this, healthRemaining, playerIndex, damage));
	}

	public void onCastleRestored(int playerIndex, int restoredHealth)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onCastleRestored: " + playerIndex + ", " + restoredHealth);
		matchScreenState.addGameAction(new CastleRestoreAction
				(this, playerIndex, restoredHealth));
	}

	public void onUnitControlled(int unitId, int playerIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitControlled: " + unitId + ", " + playerIndex);
		// UnitControlAction takes playerIndex before unitId, the reverse of the callback's order.
		matchScreenState.addGameAction(new UnitControlAction
				(this, playerIndex, unitId));
	}

	public void onUnitHealed(int unitId, int restoredHealth)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitHealed: " + unitId + ", " + restoredHealth);
		matchScreenState.addGameAction(new HealUnitAction
				(this, unitId, restoredHealth));
	}

	/**
	 * The attacker is the unit on originTileIndex and the target is unitState. For ranged attacks
	 * the travel distance is halved, so units 6 apart give 3 for a ranged attack and 6 for melee.
	 * The direction is the normalised projection from origin toward target, and both locations are
	 * copied with new Vector3f before being handed to the event.
	 */
	final void animateUnitAttacked(MatchScreen.MatchScreenState.UnitState unitState, int damage, int originTileIndex, boolean critical, boolean ranged)
	{
		// The origin tile must hold a unit, because getUnit's result is used without a check.
		MatchScreen.MatchScreenState.UnitState originTileUnit = matchScreenState.tiles.get(originTileIndex).getUnit();
		Vector3f origin = new Vector3f(originTileUnit.getMapLocation());
		Vector3f target = new Vector3f(unitState.getMapLocation());
		float distance = PhotonUtils.getDistance(origin, target) * (ranged ? 0.5F : 1.0F);
		Vector3f projection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(target, origin));
		matchScreenState.graphicsContext.getEngine().addEngineEvent(new DamageAction
				(this, 200L, distance, critical, originTileUnit, origin, projection, damage, unitState));
	}

	/**
	 * Uses the castle tile's plate entity location as the target instead of a unit, and always
	 * halves the distance.
	 */
	final void animateCastleAttacked(int playerIndex, int castleTileIndex, int damage, int sourceTileIndex)
	{
		MatchScreen.MatchScreenState.UnitState sourceUnit = matchScreenState.tiles.get(sourceTileIndex).getUnit();
		Vector3f origin = new Vector3f(sourceUnit.getMapLocation());
		Vector3f goal = new Vector3f(matchScreenState.tiles.get(castleTileIndex).getPlateEntity().getLocation());
		// A fixed factor, so a source 8 apart from the castle plate gives a length of 4.
		float factor = (float) 0.5;
		float length = PhotonUtils.getDistance(origin, goal) * factor;
		Vector3f unit = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(goal, origin));
		matchScreenState.graphicsContext.getEngine().addEngineEvent(new ProjectileDamageEvent
				(this, 200L, length, sourceUnit, origin, unit, playerIndex, damage));
	}

	public void onUnitDamaged(int tileIndex, int damage, boolean critical, int health, boolean finishingMove)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitDamaged: " + tileIndex + ", " + damage + ", " + critical + ", " + health + ", " + finishingMove);
		matchScreenState.addGameAction(new UnitDamagedTask
				(this, tileIndex, damage, critical, health, finishingMove));
	}

	public void onUnitsMutuallyDamaged(int attacker, int sourceDamage, int target, int targetDamage, boolean finishingMove)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitsMutuallyDamaged: " + attacker + ", " + sourceDamage + ", " + target + ", " + targetDamage + ", " + finishingMove);
		// Passes both sides' damage in one task, so the two damage values arrive together instead
		// of as two separate onUnitDamaged events.
		matchScreenState.addGameAction(new MutualDamageTask
				(this, attacker, sourceDamage, target, targetDamage, finishingMove));
	}

	public void onUnitDestroyed(int tileIndex, int killingPlayerIndex, boolean byProxy)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitDestroyed: " + tileIndex + ", " + killingPlayerIndex + ", " + byProxy);
		matchScreenState.addGameAction(new UnitDestroyedTask
				(this, tileIndex, killingPlayerIndex, byProxy));
	}

	public void onSupportAssassinated(int killingPlayerIndex, int unitIndex)
	{
		// ReleaseGameAction is built from the state alone; neither argument is passed to it.
		matchScreenState.addGameAction(new ReleaseGameAction(matchScreenState));
	}

	public void onUnitBonusAdded(int tileIndex, int bonusType, int strength, int duration, String cardId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitBonusAdded: " + tileIndex + ", " + bonusType + ", " + strength + ", " + duration);
		matchScreenState.addGameAction(new UnitBonusAction
				(this, tileIndex, bonusType, strength, duration, cardId));
	}

	public void onUnitUpgraded(int tileIndex, String cardId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitUpgraded: " + tileIndex + ", " + cardId);
		matchScreenState.addGameAction(new UnitUpgradeAction
				(this, cardId, tileIndex));
	}

	public void onUnitSummoned(int tileIndex, int playerIndex, String cardId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitSummoned: " + tileIndex + ", " + playerIndex + ", " + cardId);
		matchScreenState.addGameAction(new UnitSummonAction
				(this, tileIndex, playerIndex, cardId));
	}

	public void onUnitTeleported(int tileIndex, int sourceTileIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitTeleported: " + tileIndex + ", " + sourceTileIndex);
		matchScreenState.addGameAction(new UnitTeleportAction
				(this, tileIndex, sourceTileIndex));
	}

	public void onUnitFeared(int tileIndex, int byUnitIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitFeared: " + tileIndex + ", " + byUnitIndex);
		matchScreenState.addGameAction(new UnitFearedAction
				(this, matchScreenState, tileIndex, byUnitIndex));
	}

	public void onUnitTraitGain(int tileIndex, int trait)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onUnitTraitGain: " + tileIndex + ", " + trait);
		// TraitGainAction, like VampirismAction below, is built from the shared state rather than
		// from this listener.
		matchScreenState.addGameAction(new TraitGainAction
				(matchScreenState, tileIndex, trait));
	}

	public void onUnitVampirismFeed(int tileIndex)
	{
		matchScreenState.addGameAction(new VampirismAction
				(matchScreenState, tileIndex));
	}

	public void onStateEffect(int playerIndex, int state, int duration, String originId)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onStateEffect: " + playerIndex + ", " + state + ", " + duration);
		// Used as the label when originId is null or the card lookup below fails.
		String originName = "Environment";
		if (originId != null)
		{
			try
			{
				// A failed lookup is swallowed, so the label stays "Environment"; a card named
				// Frost, for example, gives "Frost: ".
				CardArt spellCard = matchScreenState.services.getAssetService().get(CardArt.class, originId);
				originName = spellCard.getName();
			}
			catch (Exception e)
			{
			}
		}
		originName = originName + ": ";
		// playerIndex must be valid for the players array, because the owner is read here at
		// receipt time.
		MatchScreen.MatchScreenState.PlayerState owner = matchScreenState.players[playerIndex];
		matchScreenState.addGameAction(new RoundEffectAction
				(matchScreenState, state, duration, playerIndex, originName, owner));
	}

	public void onTileConverted(int tileIndex, int controllingPlayerIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onTileConverted: " + tileIndex + ", " + controllingPlayerIndex);
		// TileTypeAction receives the tile index and the new controlling player index in the
		// callback's own order.
		matchScreenState.addGameAction(new TileTypeAction
				(matchScreenState, tileIndex, controllingPlayerIndex));
	}

	public void onTileSieged(int playerIndex)
	{
		// Handled as a heartbeat from the server
		matchScreenState.lastHeartbeat = System.currentTimeMillis();
		// Printed to standard output rather than through uiContext.log, which the other callbacks
		// use.
		System.out.println("Received heartbeat");
	}

	public void onTileCaptured(int playerIndex, int enemyTileIndex)
	{
		// TileOwnerAction takes the captured tile index first and the capturing player index
		// second.
		matchScreenState.addGameAction(new TileOwnerAction
				(matchScreenState, enemyTileIndex, playerIndex));
	}

	public void onWildfire(int tileIndex)
	{
		// WildfireTask, like the consumed and extinguished tasks below, is keyed only by tile
		// index.
		matchScreenState.addGameAction(new WildfireTask
				(this, tileIndex));
	}

	public void onWildfireConsumed(int tileIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onWildfireConsumed: " + tileIndex);
		matchScreenState.addGameAction(new WildfireConsumedTask
				(this, tileIndex));
	}

	public void onWildfireExtinguished(int tileIndex)
	{
		matchScreenState.uiContext.log("[RECEIVED ACTION] onWildfireExtinguished: " + tileIndex);
		matchScreenState.addGameAction(new WildfireExtinguishTask
				(this, tileIndex));
	}

	public void onWebbed(int unitIndex, int duration)
	{
		// Only the unit index reaches WebbedTask; duration is not passed on.
		matchScreenState.addGameAction(new WebbedTask
				(this, unitIndex));
	}

	public void onLeystoneDiscovered(int playerIndex)
	{
		// Leystone events are queued per player index, with discovery and activation as separate
		// tasks.
		matchScreenState.addGameAction(new LeystoneDiscoveredTask
				(this, playerIndex));
	}

	public void onLeystoneActivated(int playerIndex)
	{
		matchScreenState.addGameAction(new LeystoneActivatedTask
				(this, playerIndex));
	}
}
