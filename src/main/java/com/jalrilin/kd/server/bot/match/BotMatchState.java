/*
 * Mirrors a live match for a bot player by applying match events to its own tile, unit and player
 * model, and drives a bot AI from those events. The match calls the MatchListener returned by
 * getMatchListener. onGameStarted must arrive first, since it builds the players array and the
 * tile graph that every other handler indexes into. On the bot's turn, the AI's first action runs
 * on a single worker thread, and each later action is sent from onCommandProcessed once the
 * previous command is confirmed. filterTiles, getTilesInRadius and cardMeetsRequirement read the
 * same mirrored state so the AI can choose its moves.
 */
package com.jalrilin.kd.server.bot.match;

import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.Utils;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.calc.Count;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.bot.ai.BotAIMatchInstance;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the bot's view of one match; each instance is tied to one AI player index and one
 * executor.
 */
public class BotMatchState {

	// All posible tiles on the map
	private List<TileState> tiles;

	/**
	 * Index of the player whose turn began most recently, set by onTurn; handlers compare it with
	 * aiPlayerIndex to decide whether to act for the bot.
	 */
	private int turnPlayerIndex;

	/**
	 * Set in onGameStarted and null until then, so any handler that sends a command needs the game
	 * to have started.
	 */
	private MatchActions actions;
	/**
	 * One entry per player in the match meta, indexed by the match's player index.
	 */
	private PlayerState[] players;

	private MatchListener matchListener;

	private Map map;

	//////////////////////

	private int turnStatsCardsPlayed;
	/**
	 * Together with the counter above, these are reset to zero in every onTurn; solveCount reads
	 * them through count types 3 and 4.
	 */
	private int turnStatsPowerCardsPlayed;
	private int turnStatsArmiesVanquished;

	/**
	 * Unlike the turn counters, this is never reset; it counts only destroyed type 0 units owned
	 * by the bot.
	 */
	private int gameStatsFriendlyArmiesVanquished;
	/**
	 * Card of the most recent such unit; null until one is destroyed.
	 */
	private Card lastVanquishedFriendlyArmy;

	//////////////////////

	private boolean matchEnded;

	//////////////////////

	private int aiPlayerIndex;
	/**
	 * A single thread, so AI turn starts queued by onTurn run one after another, never overlapping
	 * each other; it is shut down when the outcome arrives.
	 */
	private ExecutorService aiProcessingExecutorService;

	/**
	 * Stays true until the first AI turn consumes it, so the AI is offered a redraw at most once
	 * per match.
	 */
	private boolean redrawOptionAvailable;
	/**
	 * -1 means no redraw is pending; onRedraw sets it to the bot's hand size and each drawn card
	 * counts it down.
	 */
	private int redrawCount;

	/**
	 * The bot's own hand. Discard and play events remove cards by hand index, so cards must be
	 * added in draw order.
	 */
	private List<Card> cardsInHand;

	private Random random;

	/**
	 * Only stores settings and builds the listener; no match state exists until onGameStarted is
	 * called on the listener from getMatchListener.
	 */
	public BotMatchState(final BotMatchOutcomeListener outcomeListener, final AssetProvider assetProvider, final BotAIMatchInstance ai, final int aiPlayerIndex, final boolean useFakeResponseDelay) {
		this.aiPlayerIndex = aiPlayerIndex;

		this.aiProcessingExecutorService = Executors.newSingleThreadExecutor();

		this.redrawOptionAvailable = true;
		// Starting at -1 keeps the countdown in onPlayerDrawCard idle during the opening draws.
		this.redrawCount = -1;

		this.cardsInHand = new ArrayList<>();

		// Used for the fake response delays
		this.random = new Random();

		// Every handler updates the mirrored state for all players, but only the bot's turn,
		// redraw and command events drive the AI.
		this.matchListener = new MatchListener() {
			@Override
			public void onGameStarted(MatchActions actions, MatchMeta meta) {
				// Stored before the try block, so handlers that end the turn after a failure still
				// have the actions object.
				BotMatchState.this.actions = actions;
				try {
					BotMatchState.this.players = new PlayerState[meta.getPlayers().length];
					for (int i = 0;i < meta.getPlayers().length;i++) {
						players[i] = new PlayerState(meta.getPlayers()[i]);
					}

					BotMatchState.this.map = assetProvider.get(Map.class, meta.getMapId());

					// Tiles must exist before starting ownership is set below, because the
					// starting indices address the tile list.
					createTiles();

					// Player i owns the tile at the i-th starting index.
					for (int i = 0;i < meta.getPlayers().length;i++) {
						BotMatchState.this.tiles.get(meta.getStartingTileIndices()[i]).setOwner(i);
					}

					// The AI is told about the game only after players, map and tiles are ready; a
					// failure above skips this call and is only logged.
					ai.onGameStarted(aiPlayerIndex, BotMatchState.this);
				} catch (Exception e) {
					onFatalError(e);
				}
			}

			@Override
			public void onGameMessage(String message) {
				ServerUtils.log("[GAME MESSAGE] " + message);
				// Any game message during the bot's own turn makes it end that turn; messages on
				// other turns are only logged.
				if (!matchEnded) {
					// End the turn if it is ours
					if (turnPlayerIndex == aiPlayerIndex) {
						try {
							actions.endTurn();
						} catch (Exception e) {
							onFatalError(e);
						}
					}
				}
			}

			@Override
			public void onTurn(int playerIndex) {
				turnPlayerIndex = playerIndex;

				// We should also reset turn statistics, because we are starting a new turn...
				turnStatsCardsPlayed = 0;
				turnStatsPowerCardsPlayed = 0;
				turnStatsArmiesVanquished = 0;

				// Increment all units 'turns on map' by one.
				for (TileState tile : tiles) {
					// This counts every unit on the map, from both players, each time any turn
					// starts.
					if (tile.getUnit() != null) {
						tile.getUnit().setTurnsOnMap(tile.getUnit().getTurnsOnMap() + 1);
					}
				}

				// Cleanup Round Effects...
				for (final Runnable roundEffectRemoval : players[turnPlayerIndex].getRoundEffectRemovals()) {
					// Removals queued for this player by onStateEffect and onWebbed are undone at
					// the start of that player's next turn, then the list is cleared so each runs
					// only once.
					roundEffectRemoval.run();
				}
				players[turnPlayerIndex].getRoundEffectRemovals().clear();

				// Turn start processing for the AI player.
				if (turnPlayerIndex == aiPlayerIndex) {
					for (TileState tile : tiles) {
						if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == aiPlayerIndex) {
							// Webbed units get 0 moves, units with trait 6 get 3 and all others
							// get 2; the cap of 50 is lowered only by onPlayerMoveCard.
							tile.getUnit().setRemainingMoves(tile.getUnit().isWebbed() ? 0 : tile.getUnit().getTraits().contains(6) ? 3 : 2);
							tile.getUnit().setMaxMovesRemaining(50);
						}
					}

					// Notify turn started
					try {
						// A failure here is ignored, so the AI still takes its turn.
						actions.notifyTurnStarted();
					} catch (Exception e) {}

					// The AI runs on its own thread
					aiProcessingExecutorService.execute(new Runnable() {
						@Override
						public void run() {
							// Read and cleared on the worker thread; only the first AI turn of the
							// match can redraw.
							if (redrawOptionAvailable) {
								redrawOptionAvailable = false;

								if (ai.shouldRedraw()) {
									try {
										// After a redraw the rest of the turn start is deferred:
										// onPlayerDrawCard resumes the AI once every replacement
										// card has arrived.
										actions.redraw();
										return;
									} catch (Exception e) {
										// ignore exceptions we can't do anything about them...
										try {
											actions.endTurn();
										} catch (Exception e1) {}
										onFatalError(e);
										return;
									}
								}
							}

							ai.onTurnStarted();

							try {
								if (useFakeResponseDelay) {
									// With the delay on, the AI waits 1000 to 5999 ms, since
									// nextInt(5000) yields 0 to 4999.
									Thread.sleep(random.nextInt(5 * 1000) + 1000);
								}

								// Only the first action is sent here; later ones come from
								// onCommandProcessed after each command is processed.
								ai.getNextAction().process(actions);
							} catch (Exception e) {
								// ignore exceptions we can't do anything about them...
								try {
									// On failure the bot tries to end its turn so the match can go
									// on, then logs the error; a failure of the end-turn call
									// itself is dropped.
									actions.endTurn();
								} catch (Exception e1) {}
								onFatalError(e);
							}

						}
					});
				}
			}

			@Override
			public void onRedraw(int playerIndex) {
				// The hand size must be read before the hand is cleared below; for example, a
				// 5-card hand sets redrawCount to 5.
				if (playerIndex == aiPlayerIndex) {
					// Store expected redraw count
					redrawCount = cardsInHand.size();
				}

				// Reset the number of cards in the player's hand, deck, and their hand contents....
				players[playerIndex].setDeckCount(40);
				// The deck count of 40 is set here rather than taken from the event.
				players[playerIndex].setHandCount(0);

				if (playerIndex == aiPlayerIndex) {
					// Clear cards in our hand as we will be drawing new cards...
					cardsInHand.clear();
				}
			}

			@Override
			public void onPlayerDrawCard(int playerIndex, String cardAssetId) {

				// Decrement the number of cards in deck
				players[playerIndex].setDeckCount(players[playerIndex].getDeckCount() - 1);

				// Increment the number of cards in hand
				players[playerIndex].setHandCount(players[playerIndex].getHandCount() + 1);

				// A failed lookup ends the bot's turn and logs the error, but the deck and hand
				// counters above have already changed.
				if (playerIndex == aiPlayerIndex) {
					try {
						cardsInHand.add(assetProvider.get(Card.class, cardAssetId));
					} catch (Exception e) {
						// ignore exceptions we can't do anything about them...
						try {
							actions.endTurn();
						} catch (Exception e1) {}
						onFatalError(e);
					}

					// Example: a redrawCount of 5 goes 4, 3, 2, 1, 0 over five draws, and the
					// fifth draw starts the AI turn. At -1 or 0 nothing happens, so if the hand
					// was empty when the redraw happened, this path never starts the turn. It runs
					// on the event's thread, not on the AI executor.
					if (redrawCount > 0) {
						redrawCount--;									// Decrement expected redraw count..
						if (redrawCount == 0) {
							ai.onTurnStarted();
							try {
								ai.getNextAction().process(actions);
							} catch (Exception e) {
								// ignore exceptions we can't do anything about them...
								try {
									actions.endTurn();
								} catch (Exception e1) {}
								onFatalError(e);
							}
						}
					}
				}
			}

			@Override
			public void onPlayerDiscardCard(int playerIndex, int handIndex, String cardAssetId) {
				// Decrement the number of cards in hand
				players[playerIndex].setHandCount(players[playerIndex].getHandCount() - 1);

				if (playerIndex == aiPlayerIndex) {
					// handIndex must be a valid position in cardsInHand, so the match's hand order
					// and this list must agree.
					cardsInHand.remove(handIndex);
				}
			}

			@Override
			public void onPlayerModifyGold(int playerIndex, int previousGold, int newGold) {
				// Set the gold value
				players[playerIndex].setGold(newGold);
			}

			@Override
			public void onPlayerModifyPower(int playerIndex, int previousPower, int newPower) {
				// Set the power value
				players[playerIndex].setPower(newPower);
			}

			@Override
			public void onPlayerPlayCard(int playerIndex, int handIndex, String cardAssetId, int targetTileIndex) {
				try {					
					TileState targetTile = null;
					// A negative target index leaves targetTile null; card types 0, 1 and 2 below
					// dereference the tile, so they need a valid index.
					if (targetTileIndex >= 0) {
						targetTile = tiles.get(targetTileIndex);
					}

					PlayerState player = players[playerIndex];

					// The hand count and hand list change before the card lookup, so a failed
					// lookup leaves them already updated.
					player.setHandCount(player.getHandCount() - 1);

					if (playerIndex == aiPlayerIndex) {
						cardsInHand.remove(handIndex);
					}

					Card card = assetProvider.get(Card.class, cardAssetId);
					turnStatsCardsPlayed++;

					// Types 0 and 1 place a new unit, type 2 attaches support to the unit already
					// on the tile, and type 4 only counts toward the stats; other types change no
					// tile.
					switch (card.getType()) {
					case 0: {
						targetTile.setUnit(new UnitState(playerIndex, card));
					} break;
					case 1: {
						targetTile.setUnit(new UnitState(playerIndex, card));
					} break;
					case 2: {
						targetTile.getUnit().setSupport(card);
					} break;
					case 4: {
						turnStatsPowerCardsPlayed++;
					} break;
					}

					// Type 4 cards cost power and every other type costs gold; for example, a
					// 3-cost type 4 card takes power from 7 to 4.
					if (card.getType() == 4) {
						player.setPower(player.getPower() - card.getCost());
					} else {
						player.setGold(player.getGold() - card.getCost());
					}
				} catch (Exception e) {
					// Ignore exceptions we can't do anything about them...
					try {
						actions.endTurn();
					} catch (Exception e1) {}
					onFatalError(e);
				}
			}

			@Override
			public void onPlayerMoveCard(int playerIndex, int sourceTileIndex, int targetTileIndex) {
				try {
					// The source is cleared before the target is filled, so if both indices are
					// the same the unit still ends up on that tile.
					TileState sourceTile = tiles.get(sourceTileIndex);
					UnitState unit = sourceTile.getUnit();
					sourceTile.setUnit(null);

					TileState targetTile = tiles.get(targetTileIndex);
					targetTile.setUnit(unit);

					// Branches are checked in order. A unit with trait 19 loses its moves unless
					// the map hex type, not the current tile type, is 2. A unit with neither trait
					// 6 nor trait 19 stops when it enters or leaves a tile of type 2. A trait 19
					// unit entering a tile of type 2 keeps its moves. Any other move spends one
					// from both counters.
					if (unit.getTraits().contains(19) && targetTile.getHex().getType() != 2) {
						unit.setRemainingMoves(0);
					} else if (!unit.getTraits().contains(6) && !unit.getTraits().contains(19) && (targetTile.getTileType() == 2 || sourceTile.getTileType() == 2)) {
						unit.setRemainingMoves(0);
					} else if (targetTile.getTileType() == 2 && unit.getTraits().contains(19)) {
						// Units with trait 19 moving onto tile type 2 keep their moves.
					} else {
						// Example: a unit with 2 moves and a cap of 50 ends at 1 and 49; when the
						// cap reaches 0, remaining moves are forced to 0 whatever they were.
						unit.setRemainingMoves(unit.getRemainingMoves() - 1);
						unit.setMaxMovesRemaining(unit.getMaxMovesRemaining() - 1);
						if (unit.getMaxMovesRemaining() == 0) {
							unit.setRemainingMoves(0);
						}
					}

				} catch (Exception e) {
					// ignore exceptions we can't do anything about them...
					try {
						actions.endTurn();
					} catch (Exception e1) {}
					onFatalError(e);
				}
			}

			@Override
			public void onUnitTeleported(int sourceTileIndex, int targetTileIndex) {
				// Unlike a move, a teleport leaves remaining moves and the cap untouched.
				TileState sourceTile = tiles.get(sourceTileIndex);
				UnitState unit = sourceTile.getUnit();
				sourceTile.setUnit(null);

				TileState targetTile = tiles.get(targetTileIndex);
				targetTile.setUnit(unit);
			}

			@Override
			public void onCastleDamaged(int victimPlayerIndex, int amount, int attackerTileIndex) {
				players[victimPlayerIndex].setCastleHitPoints(players[victimPlayerIndex].getCastleHitPoints() - amount);
				// A negative attacker index means no unit attacked; otherwise the attacker, if
				// still on its tile, cannot move again this turn.
				if (attackerTileIndex >= 0) {
					UnitState attacker = tiles.get(attackerTileIndex).getUnit();
					if (attacker != null) {
						attacker.setRemainingMoves(0);
					}
				}
			}

			@Override
			public void onCastleRestored(int playerIndex, int amount) {
				players[playerIndex].setCastleHitPoints(players[playerIndex].getCastleHitPoints() + amount);
			}

			@Override
			public void onUnitBonusAdded(int tileIndex, int supportDamageBonus, int damageBonus, int healthBonus, String sourcePropertyId) {
				TileState tile = tiles.get(tileIndex);
				// A health bonus also raises current health, so a unit at 3 of 5 health given +2
				// becomes 5 of 7.
				tile.getUnit().setSupportDamageBonus(tile.getUnit().getSupportDamageBonus() + supportDamageBonus);
				tile.getUnit().setDamageBonus(tile.getUnit().getDamageBonus() + damageBonus);
				tile.getUnit().setHealthBonus(tile.getUnit().getHealthBonus() + healthBonus);
				tile.getUnit().setRemainingHealth(tile.getUnit().getRemainingHealth() + healthBonus);
			}

			@Override
			public void onUnitControlled(int controllingPlayerIndex, int tileIndex) {
				TileState tile = tiles.get(tileIndex);
				tile.getUnit().setPlayerIndex(controllingPlayerIndex);
				tile.getUnit().setRemainingMoves(0);							// Units that were recently controlled cannot move.
			}

			@Override
			public void onUnitHealed(int tileIndex, int amount) {
				// The cap is base health plus health bonus: with base 5, bonus 1 and 4 health, a
				// heal of 3 gives min(6, 7) = 6.
				TileState tile = tiles.get(tileIndex);
				// Healing is capped at the unit's maximum health
				tile.getUnit().setRemainingHealth(Math.min(tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus(), tile.getUnit().getRemainingHealth() + amount));
			}

			@Override
			public void onUnitDamaged(int tileIndex, int damageAmount, boolean wasOnDefendingCard, int defenderTileIndex, boolean attackerDied) {
				TileState tile = tiles.get(tileIndex);
				// Health is clamped at 0; removing the unit is left to onUnitDestroyed.
				tile.getUnit().setRemainingHealth(Math.max(0, tile.getUnit().getRemainingHealth() - damageAmount));

				// When this flag is set, the unit at defenderTileIndex loses its moves, so that
				// index must hold a unit.
				if (wasOnDefendingCard) {
					tiles.get(defenderTileIndex).getUnit().setRemainingMoves(0);
				}
			}

			@Override
			public void onUnitsMutuallyDamaged(int damagedTileIndex, int freshDamageReceiverTileIndex, int damageAmount, int freshReceiverDamageAmount, boolean wasOnDefendingCard) {
				// Each tile takes its own amount, both clamped at 0, and only the first tile's
				// unit loses its moves.
				TileState tile = tiles.get(damagedTileIndex);
				tile.getUnit().setRemainingHealth(Math.max(0, tile.getUnit().getRemainingHealth() - damageAmount));

				TileState freshDamageReceiverTile = tiles.get(freshDamageReceiverTileIndex);
				freshDamageReceiverTile.getUnit().setRemainingHealth(Math.max(0, freshDamageReceiverTile.getUnit().getRemainingHealth() - freshReceiverDamageAmount));

				tile.getUnit().setRemainingMoves(0);									// The first damaged unit can no longer move
			}

			@Override
			public void onUnitDestroyed(int tileIndex, int lowestRemainingHealth, boolean wasOnDefendingCard) {
				TileState tile = tiles.get(tileIndex);

				// Only type 0 units count toward the turn's vanquished total; those owned by the
				// bot also raise the match total and become the last vanquished card.
				if (tile.getUnit().getCard().getType() == 0) {
					turnStatsArmiesVanquished++;
					if (tile.getUnit().getPlayerIndex() == aiPlayerIndex) {
						gameStatsFriendlyArmiesVanquished++;
						lastVanquishedFriendlyArmy = tile.getUnit().getCard();
					}
				}

				// The unit is marked inactive before the tile drops it; round effect removals that
				// captured this unit still refer to the same object.
				tile.getUnit().setActive(false);
				tile.setUnit(null);
			}

			@Override
			public void onSupportAssassinated(int tileIndex, int supportSkillAssetId) {
				tiles.get(tileIndex).getUnit().setSupport(null);
			}

			@Override
			public void onUnitUpgraded(int tileIndex, String upgradeCardId) {
				try {
					// A failure ends the bot's turn and logs the error, leaving the unit
					// unchanged.
					Card card = assetProvider.get(Card.class, upgradeCardId);
					tiles.get(tileIndex).getUnit().upgrade(card);
				} catch (Exception e) {
					// ignore exceptions we can't do anything about them...
					try {
						actions.endTurn();
					} catch (Exception e1) {}
					onFatalError(e);
				}
			}

			@Override
			public void onUnitSummoned(int controllingPlayerIndex, int targetTileIndex, String summonCardId) {
				try {
					Card card = assetProvider.get(Card.class, summonCardId);
					TileState targetTile = tiles.get(targetTileIndex);
					UnitState unit = new UnitState(controllingPlayerIndex, card);
					targetTile.setUnit(unit);

					// Summoned units can move at once: 3 moves with trait 6, otherwise 2, with no
					// webbed check.
					unit.setRemainingMoves(unit.getTraits().contains(6) ? 3 : 2);
				} catch (Exception e) {
					// ignore exceptions we can't do anything about them...
					try {
						actions.endTurn();
					} catch (Exception e1) {}
					onFatalError(e);
				}
			}

			@Override
			public void onUnitVampirismFeed(int tileIndex) {
				TileState tile = tiles.get(tileIndex);
				// Each feed adds 1 damage bonus and 1 health bonus and refills health to full:
				// base 4 with bonus 1 becomes bonus 2 and health 6.
				tile.getUnit().setDamageBonus(tile.getUnit().getDamageBonus() + 1);
				tile.getUnit().setHealthBonus(tile.getUnit().getHealthBonus() + 1);
				tile.getUnit().setRemainingHealth(tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus());
			}

			@Override
			public void onUnitTraitGain(int tileIndex, int trait) {
				// Gained traits feed the trait checks in the move, effect, count and start-of-turn
				// code.
				tiles.get(tileIndex).getUnit().getTraits().add(trait);
			}

			@Override
			public void onStateEffect(final int ownerPlayerIndex, int tileIndex, int effectType, String effectCardId) {
				// Each effect changes a unit and queues a Runnable that undoes the change on the
				// owner's round effect removals, which onTurn runs at the start of the owner's
				// next turn. An empty tile or an unmet condition applies nothing and queues
				// nothing.
				final TileState tile = tiles.get(tileIndex);
				final PlayerState player = players[ownerPlayerIndex];

				switch (effectType) {
				case 0: {
					if (tile.getUnit() != null) {
						final UnitState unit = tile.getUnit();
						// The undo sets the factor back to 1 rather than to its previous value, so
						// when effects overlap on one unit, the first undo clears them all.
						unit.setDamageReceivedFactor(0);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageReceivedFactor(1);
							}
						});
					}
				} break;
				// Enemy/Other Units
				case 1: {
					// Applies only to a unit that is not the effect owner's and lacks trait 5.
					if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != ownerPlayerIndex && !tile.getUnit().getTraits().contains(5)) {
						final UnitState unit = tile.getUnit();
						unit.setDamageDealtFactor(0);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageDealtFactor(1);
							}
						});
					}
				} break;
				case 2: {
					// Applies to the owner's units, and to other units only if they lack trait 5.
					if (tile.getUnit() != null && (tile.getUnit().getPlayerIndex() == ownerPlayerIndex || !tile.getUnit().getTraits().contains(5))) {
						final UnitState unit = tile.getUnit();
						unit.setDamageDealtFactor(2);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageDealtFactor(1);
							}
						});
					}
				} break;
				case 3: {
					if (tile.getUnit() != null && (tile.getUnit().getPlayerIndex() == ownerPlayerIndex || !tile.getUnit().getTraits().contains(5))) {
						final UnitState unit = tile.getUnit();
						unit.setDamageReceivedFactor(2);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageReceivedFactor(1);
							}
						});
					}
				}  break;
				// Friendly Units
				case 6: {
					if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex) {
						final UnitState unit = tile.getUnit();
						// Bonuses are added and later subtracted by the same amount, so stacked
						// effects from cases 6 to 8 undo step by step: +1 and +3 give +4, then
						// fall back one at a time.
						unit.setDamageBonus(tile.getUnit().getDamageBonus() + 1);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageBonus(unit.getDamageBonus() - 1);
							}
						});
					}
				} break;
				case 7: {
					if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex) {
						final UnitState unit = tile.getUnit();
						unit.setDamageBonus(tile.getUnit().getDamageBonus() + 3);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageBonus(unit.getDamageBonus() - 3);
							}
						});
					}
				} break;
				case 8: {
					if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex) {
						final UnitState unit = tile.getUnit();
						unit.setDamageBonus(tile.getUnit().getDamageBonus() + 5);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setDamageBonus(unit.getDamageBonus() - 5);
							}
						});
					}
				} break;

				case 9: {
					// Needs a support card with damage above 0 on one of the owner's units.
					if (tile.getUnit() != null && tile.getUnit().getSupport() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex && tile.getUnit().getSupportProperties().getStatistics().getDamage() > 0) {
						final UnitState unit = tile.getUnit();
						// Captured now so the undo subtracts exactly what was added, even if the
						// support changes later; support damage 2 adds 2 and later removes 2.
						final int supportDamage = tile.getUnit().getSupportProperties().getStatistics().getDamage();
						unit.setSupportDamageBonus(tile.getUnit().getSupportDamageBonus() + supportDamage);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								// The amount subtracted is the one added when the effect applied.
								unit.setSupportDamageBonus(unit.getSupportDamageBonus() - supportDamage);
							}
						});
					}
				} break;
				case 10: {
					if (tile.getUnit() != null && tile.getUnit().getSupport() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex && tile.getUnit().getSupportProperties().getStatistics().getDamage() > 0) {
						final UnitState unit = tile.getUnit();
						// The undo sets the flag to false rather than restoring it, like the
						// factors above.
						unit.setSupportFirstStrike(true);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setSupportFirstStrike(false);
							}
						});
					}
				}break;
				case 11: {
					if (tile.getUnit() != null && tile.getUnit().getSupport() != null && tile.getUnit().getPlayerIndex() == ownerPlayerIndex && tile.getUnit().getSupportProperties().getStatistics().getDamage() > 0) {
						final UnitState unit = tile.getUnit();
						unit.setSupportIgnoreProtected(true);

						player.getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setSupportIgnoreProtected(false);
							}
						});
					}
				}break;
				}
			}

			@Override
			public void onTileConverted(int tileIndex, int tileType) {
				// This is the current, changeable tile type; the hex-type filters in filterTiles
				// read the map hex instead, so conversions do not affect them.
				tiles.get(tileIndex).setTileType(tileType);
			}

			@Override
			public void onTileCaptured(int newOwnerPlayerIndex, int tileIndex) {
				// Filter 19 and onWebbed read ownership through the tile's getOwner.
				tiles.get(tileIndex).setOwner(newOwnerPlayerIndex);
			}

			@Override
			public void onWildfire(int tileIndex) {
				tiles.get(tileIndex).onWildfire();
			}

			@Override
			public void onWildfireConsumed(int tileIndex) {
				tiles.get(tileIndex).onWildfireConsumed();
			}

			@Override
			public void onWildfireExtinguished(int tileIndex) {
				tiles.get(tileIndex).onWildfireExtinguished();
			}

			@Override
			public void onWebbed(int tileIndex, int changingPlayerIndex) {
				final TileState tile = tiles.get(tileIndex);

				// A tile of type 6 webs the tile itself; any other type webs the unit on it, if
				// there is one.
				switch (tile.getTileType()) {
				case 6: {
					tile.setWebbed(true);
					// The undo is queued on the other of players 0 and 1: if the owner is 0 it
					// goes to player 1, and for any other owner it goes to player 0. The web lifts
					// when that player's turn starts.
					players[tile.getOwner() == 0 ? 1 : 0].getRoundEffectRemovals().add(new Runnable() {
						@Override
						public void run() {
							tile.setWebbed(false);
						}
					});
				} break;
				default: {
					if (tile.getUnit() != null) {
						final UnitState unit = tile.getUnit();
						unit.setWebbed(true);
						// The same choice is made by the unit's owner: a unit of player 0 is freed
						// when player 1's turn starts.
						players[unit.getPlayerIndex() == 0 ? 1 : 0].getRoundEffectRemovals().add(new Runnable() {
							@Override
							public void run() {
								unit.setWebbed(false);
							}
						});
					}
				}
				}
			}

			@Override
			public void onLeystoneDiscovered(int tileIndex) {
				// Discovery only sets tile type 11; activation is tracked separately.
				tiles.get(tileIndex).setTileType(11);
			}

			@Override
			public void onLeystoneActivated(int tileIndex) {
				tiles.get(tileIndex).setLeystoneActivated(true);
			}

			@Override
			public void onEmote(int fromPlayerIndex, int index) {

			}

			@Override
			public void onCommandProcessed(int playerIndex) {
				// After the match ends, no further actions are sent.
				if (matchEnded)
					return;
				if (playerIndex == aiPlayerIndex) {
					// Only the bot's own commands during its own turn trigger the next action;
					// this loop continues the turn until the AI ends it.
					if (turnPlayerIndex == aiPlayerIndex) {
						// Our previous command was processed, so send the next action
						try {
							// The delay is 1000 to 3999 ms, and it sleeps on the thread that
							// delivers this event.
							if (useFakeResponseDelay) {
								Thread.sleep(random.nextInt(3 * 1000) + 1000);
							}
							ai.getNextAction().process(actions);
						} catch (Exception e) {
							onFatalError(e);
						}
					}
				}
			}

			@Override
			public void onMatchOutcome(MatchResult result) {
				// Set before the executor stops, so handlers and onFatalError stay quiet for late
				// events or failures.
				matchEnded = true;

				// Any victorious index other than the bot's is reported as false. shutdownNow
				// interrupts the worker, so an interrupted delay sleep fails and its catch tries
				// endTurn; onFatalError stays silent because matchEnded is already set.
				outcomeListener.onMatchOutcome(result.getVictoriousPlayer() == aiPlayerIndex);

				// Shutdown AI thread, we don't need it anymore.
				aiProcessingExecutorService.shutdownNow();
			}

			@Override
			public void onTimerUpdate(int playerIndex, int seconds) {

			}

			@Override
			public void onTimeUp(int playerIndex, boolean cancelTurn) {

			}

			@Override
			public void onTileSieged(int tileIndex) {

			}

			@Override
			public void onUnitFeared(int playerIndex, int tileIndex) {

			}

			@Override
			public void onRedrawOption(int playerIndex) {

			}
		};
	}

	/**
	 * Creates tiles from the map hex data, creating a tile (initially unowned) for each hex and connecting
	 * tiles to one another.
	 */
	private void createTiles() {
		// Tiles are indexed in the row-by-row order of the map hexes; every tile index in match
		// events and starting indices is looked up in this list.
		this.tiles = new ArrayList<>();
		int index = 0;
		for (List<Map.Hex> hexesRow : map.getHexes()) {
			for (Map.Hex hex : hexesRow) {
				this.tiles.add(new TileState(hex, index));
				index++;
			}
		}

		// Set adjacent tiles (creating a graph) on each tile...
		for (TileState tile : tiles) {
			// Adjacency is built only after all tiles exist, since the neighbour searches scan the
			// full list.
			setAdjacentTiles(tile);
		}
	}

	/**
	 * @param x
	 * @param y
	 * @return the tile to the left and closest to (x, y) on the same y level, or null if no tile exists to the left
	 * on the same y level
	 */
	private TileState getLeftLeastTile(int x, int y) {
		// A linear scan of all tiles, so building the graph takes time quadratic in the tile
		// count. Example: in a row holding x = -2, 0 and 3, x = 1 returns the tile at 0 and x = -2
		// returns null.
		TileState left = null;
		for (TileState tile : tiles) {
			if (tile.getHex().getY() != y) {
				continue;
			}

			if (tile.getHex().getX() < x) {
				// This is on the left...

				if (left == null) {
					left = tile;
				} else {
					if (tile.getHex().getX() > left.getHex().getX()) {
						left = tile;
					}
				}
			}
		}

		return left;
	}

	/**
	 * @param x
	 * @param y
	 * @return the tile to the right and closest to (x, y) on the same y level, or null if no tile exists to
	 * the right on the same y level
	 */
	private TileState getRightLeastTile(int x, int y) {
		// Mirrors getLeftLeastTile: in the row with x = -2, 0 and 3, x = 1 returns 3 and x = 3
		// returns null.
		TileState right = null;
		for (TileState tile : tiles) {
			if (tile.getHex().getY() != y) {
				continue;
			}

			if (tile.getHex().getX() > x) {
				// This is on the right...

				if (right == null) {
					right = tile;
				} else {
					if (tile.getHex().getX() < right.getHex().getX()) {
						right = tile;
					}
				}
			}
		}

		return right;
	}

	/**
	 * Sets any adjacent tiles to this tile. Clears the current list of adjacent tiles first to ensure there are no duplicates.
	 *
	 * @param tile
	 */
	private void setAdjacentTiles(TileState tile) {

		// Clearing first makes the method safe to repeat on a tile without duplicating neighbours.
		tile.getAdjacentTiles().clear();

		// We require functions that iterate through our TileState's looking for a TileState with an (X, Y) coordinate that has the smallest value with respect to the X parameter.
		int x = tile.getHex().getX();
		int y = tile.getHex().getY();

		// A tile gets up to six neighbours: the nearest left and right in its own row, and two in
		// each of rows y - 1 and y + 1. A missing neighbour is passed to addAdjacentTile as null.
		tile.addAdjacentTile(getLeftLeastTile(x, y));
		tile.addAdjacentTile(getRightLeastTile(x, y));

		// D equals 11 minus |y| for every row, y = 0 included; only its parity is used below, so D
		// is even exactly when |y| is odd.
		int D = tile.getHex().getY() != 0 ? 11 - Math.abs(tile.getHex().getY()) : 11;

		// 4 additional adjacent hexes in the rows above and below, offset depending on the row parity
		boolean isEven = Utils.isEven(D);
		// Row parity decides where the search starts in the neighbouring rows. Example: y = 1
		// gives D = 10, which is even; for x = -2 it searches left of -1 and right of -2 in rows 0
		// and 2, while for x = 2 it searches left of 2 and right of 1.
		if (isEven) {
			tile.addAdjacentTile(getLeftLeastTile(x < 0 ? x + 1 : x, y - 1));
			tile.addAdjacentTile(getRightLeastTile(x > 0 ? x - 1 : x, y - 1));

			tile.addAdjacentTile(getLeftLeastTile(x < 0 ? x + 1 : x, y + 1));
			tile.addAdjacentTile(getRightLeastTile(x > 0 ? x - 1 : x, y + 1));
		} else {
			// An odd D, meaning even |y| including y = 0, shifts the other way: for x = 2 it
			// searches left of 3 and right of 2, and for x = -2 left of -2 and right of -3.
			tile.addAdjacentTile(getLeftLeastTile(x > 0 ? x + 1 : x, y - 1));
			tile.addAdjacentTile(getRightLeastTile(x < 0 ? x - 1 : x, y - 1));

			tile.addAdjacentTile(getLeftLeastTile(x > 0 ? x + 1 : x, y + 1));
			tile.addAdjacentTile(getRightLeastTile(x < 0 ? x - 1 : x, y + 1));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public List<TileState> getTilesInRadius(TileState origin, boolean includeOrigin, int radius) {
		// Returns a new list on each call, ordered by distance from the origin, with the origin
		// first when included.
		List<TileState> result = new ArrayList<>();
		findTilesInRadius(origin, includeOrigin, radius, result);
		return result;
	}

	/**
	 * Tiles are visited breadth-first, so each tile is expanded at most once, at its shortest
	 * distance. A radius below 1 stops expansion.
	 */
	private void findTilesInRadius(TileState tile, boolean includeTileInResults, int radius, List<TileState> result) {
		// The visited check uses List.contains, a linear scan that relies on TileState equality,
		// so its cost grows with the number of tiles reached.
		List<TileState> visited = new ArrayList<>();
		List<TileState> frontier = new ArrayList<>();
		// The origin is marked visited even when excluded from the results, so it is never added
		// back through a neighbour.
		visited.add(tile);
		frontier.add(tile);

		if (includeTileInResults) {
			result.add(tile);
		}

		// Each step expands one ring: radius 0 returns at most the origin, and radius 2 adds the
		// neighbours and then their new neighbours.
		for (int step = 0; step < radius; step++) {
			List<TileState> next = new ArrayList<>();
			for (TileState current : frontier) {
				for (TileState adjacent : current.getAdjacentTiles()) {
					if (!visited.contains(adjacent)) {
						visited.add(adjacent);
						next.add(adjacent);
						result.add(adjacent);
					}
				}
			}
			frontier = next;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public MatchListener getMatchListener() {
		// All mirrored state is updated through this listener's callbacks.
		return matchListener;
	}

	/**
	 * @return the players
	 */
	public PlayerState[] getPlayers() {
		// Returns the live array, which is null before onGameStarted.
		return players;
	}

	/**
	 * @return the tiles
	 */
	public List<TileState> getTiles() {
		// Returns the live list, which the listener keeps changing.
		return tiles;
	}

	/**
	 * @return the cardsInHand
	 */
	public List<Card> getCardsInHand() {
		// Returns the live list in hand order; hand indices in play and discard events refer to
		// its positions.
		return cardsInHand;
	}

	/**
	 * @return the turnStatsCardsPlayed
	 */
	public int getTurnStatsCardsPlayed() {
		return turnStatsCardsPlayed;
	}

	/**
	 * @return the turnStatsPowerCardsPlayed
	 */
	public int getTurnStatsPowerCardsPlayed() {
		return turnStatsPowerCardsPlayed;
	}

	/**
	 * @return the turnStatsArmiesVanquished
	 */
	public int getTurnStatsArmiesVanquished() {
		return turnStatsArmiesVanquished;
	}

	/**
	 * @return the gameStatsFriendlyArmiesVanquished
	 */
	public int getGameStatsFriendlyArmiesVanquished() {
		return gameStatsFriendlyArmiesVanquished;
	}

	/**
	 * @return the lastVanquishedFriendlyArmy
	 */
	public Card getLastVanquishedFriendlyArmy() {
		return lastVanquishedFriendlyArmy;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Evaluates a count for the given player, scaled by the count's multiplier. Unknown count types count as 1.
	 */
	private int solveCount(int playerIndex, Count count) {
		// Starts at 1, so a count type with no case contributes 1 times the multiplier.
		int subCount = 1;
		// Example: type 3 with 2 power cards played this turn and a multiplier of 3 gives 6; type
		// 1 always gives 0.
		switch (count.getType()) {
		case 1: {
			subCount = 0;
		} break;
		case 2: {
			subCount = 0;
			for (TileState tile : getTiles()) {
				// Type 2 counts the player's type 1 units standing on tiles whose current type is
				// 1.
				if (tile.getTileType() == 1 && tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex && tile.getUnit().getCard().getType() == 1) {
					subCount++;
				}
			}
		} break;
		case 3: {
			subCount = turnStatsPowerCardsPlayed;
		} break;
		case 4: {
			subCount = turnStatsArmiesVanquished;
		} break;
		case 5: {
			subCount = gameStatsFriendlyArmiesVanquished;
		} break;
		case 7: {
			subCount = 0;
			for (TileState tile : getTiles()) {
				if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex && tile.getUnit().getCard().getType() == 0) {
					subCount++;
				}
			}
		} break;
		case 8: {
			subCount = 0;
			for (TileState tile : getTiles()) {
				if (tile.isWildfire()) {
					subCount++;
				}
			}
		} break;
		case 9: {
			// Uses the hand count of the player whose turn it is, not of playerIndex.
			subCount = players[turnPlayerIndex].getHandCount();
		} break;
		case 11: {
			subCount = 0;
			for (TileState tile : getTiles()) {
				if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex) {
					// Type 11 counts type 1 units of other players that lack trait 5.
					if (tile.getUnit().getCard().getType() == 1 && !tile.getUnit().getTraits().contains(5)) {
						subCount++;
					}
				}
			}
		} break;
		}

		// The multiplier applies to every branch, including the fallback of 1.
		return subCount * count.getMultiplier();
	}

	public boolean cardMeetsRequirement(Card card) {
		// A missing requirement or operator 0 passes without solving any count.
		if (card.getRequirement() == null || card.getRequirement().getOperator() == 0) {
			return true;
		} else {
			// Both sides are solved for the bot's player index whatever card is passed, and
			// conditionMet compares the two totals.
			return card.getRequirement().conditionMet(solveCount(aiPlayerIndex, card.getRequirement().getLeft()), solveCount(aiPlayerIndex, card.getRequirement().getRight()));
		}
	}

	/**
	 * Returns the tiles that satisfy every filter in the list. Unknown filters are ignored.
	 */
	public List<TileState> filterTiles(List<Integer> filters) {
		// Example: filters 3 and 20 together can never match, since 3 needs a unit and 20 needs
		// none; an empty filter list returns every tile.
		List<TileState> result = new ArrayList<>();
		for (TileState tile : getTiles()) {
			// Filters combine with AND: a failing filter drops the tile, and later filters still
			// run but cannot restore it.
			boolean matches = true;
			for (int match : filters) {
				switch (match) {
				case 1: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 0) {
						matches = false;
					}
				} break;
				case 2: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 0 || tile.getUnit().getPlayerIndex() == aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 3: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 0 || tile.getUnit().getPlayerIndex() != aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 4: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 1) {
						matches = false;
					}
				} break;
				case 5: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 1 || tile.getUnit().getPlayerIndex() == aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 6: {
					if (tile.getUnit() == null || tile.getUnit().getCard().getType() != 1 || tile.getUnit().getPlayerIndex() != aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 7: {
					if (tile.getUnit() == null || !(tile.getUnit().getCard().getType() == 0 || tile.getUnit().getCard().getType() == 1)) {
						matches = false;
					}
				} break;
				case 8: {
					if (tile.getUnit() == null || !(tile.getUnit().getCard().getType() == 0 || tile.getUnit().getCard().getType() == 1) || tile.getUnit().getPlayerIndex() == aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 9: {
					if (tile.getUnit() == null || !(tile.getUnit().getCard().getType() == 0 || tile.getUnit().getCard().getType() == 1) || tile.getUnit().getPlayerIndex() != aiPlayerIndex) {
						matches = false;
					}
				} break;
				case 12: {
					// Filters 12 to 18 test the map hex type, which onTileConverted does not
					// change.
					if (tile.getHex().getType() != 1) {
						matches = false;
					}
				} break;
				case 13: {
					if (tile.getHex().getType() != 2) {
						matches = false;
					}
				} break;
				case 14: {
					if (tile.getHex().getType() != 0) {
						matches = false;
					}
				} break;
				case 15: {
					if (tile.getHex().getType() != 6) {
						matches = false;
					}
				} break;
				case 16: {
					if (tile.getHex().getType() != 7) {
						matches = false;
					}
				} break;
				case 17: {
					if (tile.getHex().getType() != 8) {
						matches = false;
					}
				} break;
				case 18: {
					if (tile.getHex().getType() != 9) {
						matches = false;
					}
				} break;
				case 19: {
					// Filter 19 keeps hexes of type 6 that anyone other than the bot owns.
					if (!(tile.getHex().getType() == 6 && tile.getOwner() != aiPlayerIndex)) {
						matches = false;
					}
				} break;
				case 20: {
					// Filter 20 keeps only tiles with no unit.
					if (tile.getUnit() != null) {
						matches = false;
					}
				} break;
				}
			}

			if (matches) {
				result.add(tile);
			}
		}

		return result;
	}

	/**
	 * Logs a fatal error, unless the match has already ended.
	 */
	private void onFatalError(Exception e) {
		// Only logs the error. Callers end the turn themselves before calling this, and once the
		// match has ended, failures are silent.
		if (!matchEnded) {
			ServerUtils.log("Fatal Error:", e);
		}
	}

}
