/*
 * Plays one side of a hex-map card game. It returns one action per getNextAction call and falls
 * through to BotAIEndTurnAction only when nothing else qualifies. onGameStarted must run first: it
 * records both castle indexes, builds one VillageAssignment per type 7 tile, and sorts them by
 * path length from the own castle. onTurnStarted then releases stale village holders and refreshes
 * the HuntAssignment priorities that target choice reads. Within a turn, getNextAction tries type
 * 2, type 0 and type 1 cards, then power cards through selectPowerCard, then village assignment
 * and unit moves, judging every fight through calculateCombatResult.
 */
package com.jalrilin.kd.server.bot.ai.basic;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.server.bot.ai.BotAI;
import com.jalrilin.kd.server.bot.ai.BotAIAction;
import com.jalrilin.kd.server.bot.ai.BotAIEndTurnAction;
import com.jalrilin.kd.server.bot.ai.BotAIMatchInstance;
import com.jalrilin.kd.server.bot.ai.BotAIMoveUnitAction;
import com.jalrilin.kd.server.bot.ai.BotAIPlayCardAction;
import com.jalrilin.kd.server.bot.match.BotMatchState;
import com.jalrilin.kd.server.bot.match.PlayerState;
import com.jalrilin.kd.server.bot.match.TileState;
import com.jalrilin.kd.server.bot.match.UnitState;
import com.jalrilin.pathfinder.AccessabilityProvider;
import com.jalrilin.pathfinder.PathNode;
import com.jalrilin.pathfinder.astar.AStarPathFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Holds no match state itself: createMatchInstance returns a fresh BasicAIInstance on each call,
 * so every match keeps its own assignments, random source and path finder.
 */
public class BasicBotAI implements BotAI
{
	/**
	 * Gold threshold read by onTurnStarted: once the player's gold reaches this value, every
	 * village holder is released at the start of the turn.
	 */
	private static final int VILLAGE_ASSIGNMENT_MAX_GOLD = 15;
	
	@Override
	public BotAIMatchInstance createMatchInstance()
	{
		return(new BasicAIInstance());
	}
	
	@Override
	public void initialise() throws Exception
	{
	
	}
	
	/**
	 * Per-match bot state. The lists and the player and state references stay null until
	 * onGameStarted fills them, so that call must come before onTurnStarted, shouldRedraw or
	 * getNextAction.
	 */
	private class BasicAIInstance implements BotAIMatchInstance
	{
		/**
		 * Shared by the setup search in onGameStarted and by every unit move search; each call
		 * passes its own AccessabilityProvider, so the finder itself carries no movement rules.
		 */
		private MapPathFinder pathFinder;
		private Random random;
		private int playerIndex;
		/**
		 * Index of the type 6 tile owned by this player, taken from getTileIndex in onGameStarted;
		 * it stays 0 if no such tile is found.
		 */
		private int castleTileIndex;
		/**
		 * Index of a type 6 tile not owned by this player. If several exist, the last one scanned
		 * wins, and opponentPlayerIndex comes from that same tile.
		 */
		private int enemyCastleTileIndex;
		private int opponentPlayerIndex;
		/**
		 * Guards the village assignment pass in getNextAction so it runs at most once per turn;
		 * onTurnStarted clears it.
		 */
		private boolean armiesAssignedThisTurn;
		private PlayerState player;
		private BotMatchState state;
		
		/**
		 * One entry per type 7 tile, sorted once at game start nearest-first. The unit is null
		 * while the village has no holder.
		 */
		private List<VillageAssignment> villageAssignments;
		/**
		 * Keyed by foreign UnitState. Entries survive across turns and are dropped only by
		 * validateHuntAssignments once the target reports inactive.
		 */
		private HashMap<UnitState, HuntAssignment> huntAssignments;
		/**
		 * Rebuilt every turn from huntAssignments and sorted ascending, so the lowest priority
		 * value comes first.
		 */
		private List<HuntAssignment> huntAssignmentsByPriority;
		/**
		 * Villages lacking a valid holder this turn, kept in the same nearest-first order as
		 * villageAssignments; the assignment pass removes entries as it fills them.
		 */
		private List<VillageAssignment> unassignedVillageAssignments;
		
		public BasicAIInstance()
		{
			this.pathFinder = new MapPathFinder();
			this.random = new Random();
		}
		
		@Override
		public void onGameStarted(final int pIndex,final BotMatchState pState)
		{
			this.playerIndex = pIndex;
			this.player = pState.getPlayers()[this.playerIndex];
			this.state = pState;
			
			this.villageAssignments = new ArrayList<VillageAssignment>();
			this.unassignedVillageAssignments = new ArrayList<VillageAssignment>();
			this.huntAssignments = new HashMap<UnitState,HuntAssignment>();
			
			// Type 6 tiles set the two castle indexes by owner. Type 7 tiles become
			// VillageAssignments with no unit.
			for (final TileState tile:pState.getTiles())
			{
				final int type = tile.getTileType();
				
				if (type == 6)
				{
					if (tile.getOwner() == this.playerIndex)
					{
						this.castleTileIndex = tile.getTileIndex();
					}
					else
					{
						this.enemyCastleTileIndex = tile.getTileIndex();
						this.opponentPlayerIndex = tile.getOwner();
					}
				}
				else if (type == 7)
				{
					this.villageAssignments.add(new VillageAssignment(null,tile));
				}
			}
			
			// The own castle is fetched by list position, the same way every other index lookup in
			// this class reads getTiles.
			final TileState castleTile = pState.getTiles().get(this.castleTileIndex);
			
			// Setup-only rules: type 10 tiles block, type 2 tiles cost 4 against 1 elsewhere, and
			// units are ignored because no fight is being planned yet.
			final AccessabilityProvider<TileState> provider = new AccessabilityProvider<TileState>()
			{
				@Override
				public boolean cellAccessible(final TileState fromCell,final TileState toCell)
				{
					return(toCell.getTileType() != 10);
				}
				
				@Override
				public double getCellCost(final TileState forCell)
				{
					final int type = forCell.getTileType();
					return(type == 2 ? 4 : 1);
				}

				@Override
				public void highlightPath(final TileState cell)
				{
					
				}
			};

			// Path lengths per village, used only for the sort below.
			final HashMap<VillageAssignment,Integer> distances = new HashMap<VillageAssignment,Integer>();

			for (final VillageAssignment village:this.villageAssignments)
			{
				final PathNode path = this.pathFinder.findShortestPath(castleTile,village.getVillage(),provider,100);

				// Counts every node on the path, both ends included, with type 2 tiles counted as
				// 3. For example, castle, type 2 tile, plain tile, village gives 1+3+1+1 = 6. A
				// village with no path keeps 0 and so sorts ahead of every reachable one.
				int distance = 0;

				if (path != null)
				{
					// Walks back from the returned node through getParentNode until it reaches
					// null.
					for (PathNode node = path;node != null;node = (PathNode)node.getParentNode())
					{
						final TileState tileState = (TileState)node.getCell();
						
						if (tileState.getTileType() == 2)
						{
							distance+=3;
						}
						else
						{
							distance++;
						}
					}
				}
				
				distances.put(village,distance);
			}

			// The ascending sort puts the nearest village first. onTurnStarted copies this order
			// into unassignedVillageAssignments, so the nearest free village is offered first to
			// new armies and to the type 0 card placement.
			Collections.sort(this.villageAssignments,new Comparator<VillageAssignment>()
			{
				@Override
				public int compare(final VillageAssignment v1,final VillageAssignment v2)
				{
					return(Double.compare(distances.get(v1),distances.get(v2)));
				}
			});
		}
		
		/**
		 * Sends the exception to ServerUtils.log under a fixed tag.
		 */
		private void logError(final Exception ex)
		{
			ServerUtils.log("[ERROR - BASIC BOT AI]",ex);
		}
		
		/**
		 * Returns false as soon as the hand holds a type 0 card or a card with id raise_dead; an
		 * empty hand or a hand without either returns true.
		 */
		@Override
		public boolean shouldRedraw()
		{
			for (final Card card:this.state.getCardsInHand())
			{
				if (card.getType() == 0 ||
					card.getId().equals("raise_dead"))
				{
					return(false);
				}
			}
			
			return(true);
		}
		
		@Override
		public void onTurnStarted()
		{
			// Reset so the village assignment pass in getNextAction runs again this turn.
			this.armiesAssignedThisTurn = false;
			
			// Rebuilt from scratch each turn: a village is listed only while it has no valid
			// holder.
			this.unassignedVillageAssignments.clear();
			
			for (final VillageAssignment village:this.villageAssignments)
			{
				final UnitState unit = village.getUnit();
				
				// Releases the holder when it is missing, inactive or no longer this player's,
				// when gold has reached VILLAGE_ASSIGNMENT_MAX_GOLD, or when a foreign unit on the
				// village would leave a fight with it unharmed while hurting the holder. In that
				// last case wouldOverpower gets the holder first and the occupant second.
				if (village.getUnit() == null || 
					!village.getUnit().isActive() ||
					village.getUnit().getPlayerIndex() != this.playerIndex ||
					this.player.getGold() >= VILLAGE_ASSIGNMENT_MAX_GOLD ||
					(village.getUnit() != null &&
					 village.getVillage().getUnit() != null &&
					 village.getVillage().getUnit().getPlayerIndex() != this.playerIndex &&
					 this.wouldOverpower(village.getUnit(),village.getVillage().getUnit(),village.getVillage().getUnit())))
				{
					village.setUnit(null);

					this.unassignedVillageAssignments.add(village);
				}
			}
			
			// Every foreign unit seen for the first time gets a HuntAssignment. containsKey keeps
			// the existing entry, so a target is tracked once however many turns it survives.
			for (final TileState tile:this.state.getTiles())
			{
				final UnitState unit = tile.getUnit();

				if (unit == null ||
					unit.getPlayerIndex() == this.playerIndex ||
					this.huntAssignments.containsKey(unit))
				{
					continue;
				}
				
				this.huntAssignments.put(unit,new HuntAssignment(unit));
			}
			
			// Priorities are recomputed every turn because they depend on where each target now
			// stands relative to the own castle.
			this.huntAssignmentsByPriority = new ArrayList<HuntAssignment>(this.huntAssignments.values());
			
			for (final HuntAssignment huntingAssignment:this.huntAssignmentsByPriority)
			{
				huntingAssignment.calculatePriority();
			}
			
			// Uses HuntAssignment.compareTo, giving ascending priority order.
			Collections.sort(this.huntAssignmentsByPriority);
		}
		
		/**
		 * Drops hunt targets that are no longer active. It loops over a copy of the values because
		 * removing from the HashMap while iterating its own values view would throw
		 * ConcurrentModificationException.
		 */
		private void validateHuntAssignments()
		{
			final ArrayList<HuntAssignment> valuesCopy = new ArrayList<HuntAssignment>(this.huntAssignments.values());
			
			for (final HuntAssignment huntingAssignment:valuesCopy)
			{
				if (!huntingAssignment.getTarget().isActive())
				{
					this.huntAssignments.remove(huntingAssignment.getTarget());
				}
			}
		}
		
		/**
		 * Tries a fixed ladder of choices and returns the first one that finds a target. The order
		 * is: supports with trait 22, 30, damage and 11; the best remaining gold support; the
		 * costliest type 0 card; the costliest type 1 card; mid-turn power cards; one unit move;
		 * end-of-turn power cards; end turn.
		 */
		@Override
		public BotAIAction getNextAction() throws Exception
		{
			// First rung: an affordable type 2 card whose support traits include 22. It goes onto
			// the first village holder, in nearest-village order, that is a type 0 army without
			// support.
			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() == 2 &&
					card.getCost() <= this.player.getGold() &&
					((SupportProperties)card.castProperties()).getTraits().getTraits().contains(22))
				{
					for (final VillageAssignment assignment:this.villageAssignments)
					{
						if (assignment.getUnit() == null || 
							assignment.getUnit().getCard().getType() != 0 || 
							assignment.getUnit().getSupport() != null)
						{
							continue;
						}
						
						return(new BotAIPlayCardAction(cardIndex,assignment.getUnit().getTileIndex()));
					}
				}
			}
			
			// Second rung: a trait 30 support goes onto an own unsupported type 0 army standing
			// on, or next to, a type 1 tile without wildfire. The first such tile in board order
			// wins.
			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() == 2 &&
					card.getCost() <= this.player.getGold() &&
					((SupportProperties)card.castProperties()).getTraits().getTraits().contains(30))
				{
					for (final TileState tile:this.state.getTiles())
					{
						if (tile.getUnit() == null ||
							tile.getUnit().getPlayerIndex() != this.playerIndex ||
							tile.getUnit().getCard().getType() != 0 ||
							tile.getUnit().getSupport() != null)
						{
							continue;
						}
						
						// The army's own tile counts first; otherwise any adjacent type 1 tile
						// without wildfire qualifies.
						boolean found = tile.getTileType() == 1 && !tile.isWildfire();
						
						if (!found)
						{
							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getTileType() != 1 || neighbour.isWildfire())
								{
									continue;
								}
								
								found = true;
								break;
							}
						}
						
						if (!found)
						{
							continue;
						}
						
						return(new BotAIPlayCardAction(cardIndex,tile.getTileIndex()));
					}
				}
			}
			
			// Third rung: the first affordable type 2 card with support damage above zero. Hosts
			// are own unsupported type 0 armies next to a foreign unit that is not on type 10 and
			// lacks trait 2.
			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() == 2 &&
					card.getCost() <= this.player.getGold())
				{
					final SupportProperties attackSupport = ((SupportProperties)card.castProperties());
					
					if (attackSupport.getStatistics().getDamage() > 0)
					{
						final boolean necromancer = card.getId().equals("necromancer");
						
						TileState bestSurviverTile = null;
						float bestSurviverPriority = Float.MAX_VALUE;
						
						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null)
							{
								continue;
							}
							else if (
									 tile.getUnit().getPlayerIndex() != this.playerIndex ||
									 tile.getUnit().getCard().getType() != 0 ||
									 tile.getUnit().getSupport() != null)
							{
								continue;
							}
							
							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getTileType() == 10 ||
									neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									neighbour.getUnit().getTraits().contains(2))
								{
									continue;
								}
								
								// For the card id necromancer, a neighbour counts only if it has
								// at most 2 health left and the host's remaining health is no more
								// than the neighbour's base damage. For example, neighbour health
								// 2, damage 3 and host health 3 passes; host health 4 does not.
								if (necromancer &&
									(neighbour.getUnit().getRemainingHealth() > 2 ||
									 tile.getUnit().getRemainingHealth() > neighbour.getUnit().getArmyProperties().getStatistics().getDamage()))
								{
									continue;
								}
								
								// Untracked neighbours score 1. Tracked ones use their hunt
								// priority, and the host beside the lowest score wins, so a trait
								// 11 target with a negative priority beats all others.
								float priority = 1;
								
								final HuntAssignment assignment = this.huntAssignments.get(neighbour.getUnit());
								
								if (assignment != null)
								{
									priority = assignment.getPriority();
								}
								
								if (priority < bestSurviverPriority)
								{
									bestSurviverTile = tile;
									bestSurviverPriority = priority;
								}
							}
						}
						
						if (bestSurviverTile != null)
						{
							return(new BotAIPlayCardAction(cardIndex,bestSurviverTile.getTileIndex()));
						}
						
						// Leaves the card loop after the first damaging support card, so a later
						// damaging card in the hand is not tried even when this one found no host.
						break;
					}
				}
			}
			
			// Fourth rung: a trait 11 support goes onto the first own unsupported type 0 army
			// adjacent to the enemy castle.
			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() == 2 &&
					card.getCost() <= this.player.getGold() &&
					((SupportProperties)card.castProperties()).getTraits().getTraits().contains(11))
				{
					final TileState castleTile = this.state.getTiles().get(this.enemyCastleTileIndex);
					
					for (final TileState neighbour:castleTile.getAdjacentTiles())
					{
						if (neighbour.getUnit() == null ||
							neighbour.getUnit().getPlayerIndex() != this.playerIndex ||
							neighbour.getUnit().getCard().getType() != 0 ||
							neighbour.getUnit().getSupport() != null)
						{
							continue;
						}
						
						return(new BotAIPlayCardAction(cardIndex,neighbour.getTileIndex()));
					}
				}
			}
			
			// Fifth rung: the costliest affordable type 2 card not handled above. Traits 22 and 11
			// are skipped, and so are damaging supports unless the hand holds exactly 8 cards. The
			// strict greater-than keeps the earlier card on a cost tie.
			int bestGoldCard = -1;
			boolean bestGoldCardNeedsMultiSupport = false;
			int bestGoldCardCost = -1;

			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() == 2 &&
					card.getCost() <= this.player.getGold() &&
					card.getCost() > bestGoldCardCost )
				{
					final SupportProperties properties = (SupportProperties)card.castProperties();
					
					if ((properties.getStatistics().getDamage() != 0 && this.state.getCardsInHand().size() != 8) ||
						properties.getTraits().getTraits().contains(22) ||
						properties.getTraits().getTraits().contains(11))
					{
						continue;
					}
					
					bestGoldCard = cardIndex;
					bestGoldCardCost = card.getCost();
					// Cards with trait 8 later skip hosts whose base health plus health bonus is 1
					// or less.
					bestGoldCardNeedsMultiSupport = properties.getTraits().getTraits().contains(8);
				}
			}
			
			if (bestGoldCard >= 0)
			{
				// badMoves collects every eligible host. goodMoves keeps only hosts not holding a
				// village, and those are preferred.
				final List<TileState> badMoves = new ArrayList<TileState>();
				final List<TileState> goodMoves = new ArrayList<TileState>();
				
				for (final TileState tile:this.state.getTiles())
				{
					if (tile.getUnit() == null ||
						tile.getUnit().getPlayerIndex() != this.playerIndex ||
						tile.getUnit().getCard().getType() != 0 ||
						tile.getUnit().getSupport() != null ||
						(bestGoldCardNeedsMultiSupport &&
						 tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus() <= 1))
					{
						continue;
					}
					
					badMoves.add(tile);
					
					boolean assignedToVillage = false;
					
					for (final VillageAssignment assignment:this.villageAssignments)
					{
						if (assignment.getUnit() == null ||
							!assignment.getUnit().equals(tile.getUnit()))
						{
							continue;
						}
						
						assignedToVillage = true;
						break;
					}
					
					if (!assignedToVillage)
					{
						goodMoves.add(tile);
					}
				}
				
				if (goodMoves.size() > 0)
				{
					return(new BotAIPlayCardAction(bestGoldCard,goodMoves.get(this.random.nextInt(goodMoves.size())).getTileIndex()));
				}
				else if (badMoves.size() > 0 && this.random.nextDouble() < 0.4)
				{
					return(new BotAIPlayCardAction(bestGoldCard,badMoves.get(this.random.nextInt(badMoves.size())).getTileIndex()));
				}
			}
			
			// Sixth rung: the costliest affordable type 0 card. Play tiles are the empty
			// non-type-10 tiles from getTilesInRadius around the own castle, plus every empty type
			// 2 tile for trait 19 and every empty type 1 tile for trait 34.
			int highestCostCardType0 = this.getHighestCostCard(0);
			
			if (highestCostCardType0 >= 0)
			{
				final Card card = this.state.getCardsInHand().get(highestCostCardType0);
				final ArmyProperties army = (ArmyProperties)card.castProperties();
				List<TileState> playTiles = new ArrayList<TileState>();
				final List<TileState> preferredPlayTiles = new ArrayList<TileState>();
				
				for (final TileState neighbour:this.state.getTilesInRadius(this.state.getTiles().get(this.castleTileIndex),false,1))
				{
					if (neighbour.getTileType() == 10 || neighbour.getUnit() != null)
					{
						continue;
					}
					playTiles.add(neighbour);
				}
				
				if (army.getTraits().getTraits().contains(19))
				{
					for (final TileState tile:this.state.getTiles())
					{
						if (tile.getTileType() != 2 || tile.getUnit() != null)
						{
							continue;
						}
						
						playTiles.add(tile);
					}
				}
				
				if (army.getTraits().getTraits().contains(34))
				{
					for (final TileState tile:this.state.getTiles())
					{
						if (tile.getTileType() != 1 || tile.getUnit() != null)
						{
							continue;
						}
						
						playTiles.add(tile);
					}
				}
				
				// Wildfire tiles are used only when no other play tile exists.
				for (final TileState playTile:playTiles)
				{
					if (playTile.isWildfire())
					{
						continue;
					}
					
					preferredPlayTiles.add(playTile);
				}
				
				if (!preferredPlayTiles.isEmpty())
				{
					playTiles = preferredPlayTiles;
				}
				
				if (playTiles.size() > 0)
				{
					double bestTileValue = Double.MAX_VALUE;
					TileState bestTile = null;
					
					// While a village waits for a holder, the play tile with the smallest fast
					// distance to the first waiting village wins. The enemy castle search below
					// runs only if this search left bestTile null.
					if (!this.unassignedVillageAssignments.isEmpty())
					{
						final VillageAssignment assignment = this.unassignedVillageAssignments.get(0);
						
						for (final TileState checkTile:playTiles)
						{
							final double distance = this.getDistanceFast(assignment.getVillage(),checkTile);
							
							if (distance < bestTileValue)
							{
								bestTile = checkTile;
								bestTileValue = distance;
							}
						}
					}
					
					if (bestTile == null)
					{
						// The play tile nearest the enemy castle is chosen, with a random pick
						// only if no distance passed the comparison.
						final TileState enemyCastle = this.state.getTiles().get(this.enemyCastleTileIndex);
						
						for (final TileState checkTile:playTiles)
						{
							final double distance2 = this.getDistanceFast(enemyCastle,checkTile);
							
							if (distance2 < bestTileValue)
							{
								bestTile = checkTile;
								bestTileValue = distance2;
							}
						}
						
						if (bestTile == null)
						{
							bestTile = playTiles.get(this.random.nextInt(playTiles.size()));
						}
					}
					
					return(new BotAIPlayCardAction(highestCostCardType0,bestTile.getTileIndex()));
				}
			}
			
			// Seventh rung: the costliest affordable type 1 card. Base tiles ring the enemy castle
			// for trait 26 and the own castle otherwise, and type 10 tiles are allowed only for
			// trait 6.
			int highestCostCardType1 = this.getHighestCostCard(1);
			
			if (highestCostCardType1 >= 0)
			{
				final Card card = this.state.getCardsInHand().get(highestCostCardType1);
				
				final ArmyProperties army = (ArmyProperties)card.castProperties();
				final List<TileState> playTiles = new ArrayList<TileState>();
				final List<TileState> lurkerTiles = new ArrayList<TileState>();
				
				for (final TileState neighbour:this.state.getTilesInRadius(this.state.getTiles().get(army.getTraits().getTraits().contains(26) ? this.enemyCastleTileIndex : this.castleTileIndex),false,1))
				{
					if (neighbour.getUnit() != null ||
						(neighbour.getTileType() == 10 &&
						 !army.getTraits().getTraits().contains(6)))
					{
						continue;
					}
					playTiles.add(neighbour);
				}
				
				// Also adds empty tiles around own trait 48 units standing on type 12 tiles,
				// skipping tiles already listed.
				for (final TileState tile:this.state.getTiles())
				{
					if (tile.getUnit() == null ||
						tile.getTileType() != 12 ||
						tile.getUnit().getPlayerIndex() != this.playerIndex ||
						!tile.getUnit().getTraits().contains(48))
					{
						continue;
					}
					
					for (final TileState neighbour:tile.getAdjacentTiles())
					{
						if (neighbour.getUnit() != null ||
							(neighbour.getTileType() == 10 &&
							 !army.getTraits().getTraits().contains(6)) ||
							playTiles.contains(neighbour))
						{
							continue;
						}
						playTiles.add(neighbour);
					}
				}
				
				// Trait 19 adds every empty type 2 tile to both lists. These may repeat tiles
				// already in playTiles.
				if (army.getTraits().getTraits().contains(19))
				{
					for (final TileState tile:this.state.getTiles())
					{
						if (tile.getTileType() != 2 || tile.getUnit() != null)
						{
							continue;
						}
						
						playTiles.add(tile);
						lurkerTiles.add(tile);
					}
				}
				
				if (playTiles.size() > 0)
				{
					// Built from the card but never placed on the board; it only lets
					// wouldOverpower simulate fights from each candidate tile.
					final UnitState tempUnit = new UnitState(this.playerIndex,card);
					
					TileState desiredPlayTile = null;
					
					// Takes the first candidate where some foreign neighbour would be hurt while
					// tempUnit leaves the fight unharmed.
					for (final TileState playTile:playTiles)
					{
						for (final TileState neighbour:playTile.getAdjacentTiles())
						{
							if (neighbour.getUnit() == null ||
								neighbour.getUnit().getPlayerIndex() == this.playerIndex)
							{
								continue;
							}
							else if (this.wouldOverpower(neighbour.getUnit(),tempUnit,neighbour.getUnit()))
							{
								desiredPlayTile = playTile;
								break;
							}
						}
						
						if (desiredPlayTile != null)
						{
							break;
						}
					}
					
					// This loop keeps overwriting desiredPlayTile, so it ends on the last play
					// tile whose fast distance to the enemy castle is below Float.MAX_VALUE.
					if (desiredPlayTile == null)
					{
						for (final TileState playTile:playTiles)
						{
							if (this.getDistanceFast(playTile,this.state.getTiles().get(this.enemyCastleTileIndex)) < Float.MAX_VALUE)
							{
								desiredPlayTile = playTile;
							}
						}
					}
					
					if (desiredPlayTile == null)
					{
						if (army.getTraits().getTraits().contains(19))
						{
							desiredPlayTile = lurkerTiles.get(this.random.nextInt(playTiles.size()));
						}
						else
						{ 
							desiredPlayTile = playTiles.get(this.random.nextInt(playTiles.size()));
						}
					}
					
					return(new BotAIPlayCardAction(highestCostCardType1,desiredPlayTile.getTileIndex()));
				}
			}

			// Dead hunt targets are pruned here, before the power card code and the movement
			// scoring read huntAssignments.
			this.validateHuntAssignments();
						
			// Mid-turn power cards; passing false makes the end-of-turn-only cards decline.
			final Pair<Integer,Integer> powerCard = this.selectPowerCard(false);
			
			if (powerCard != null)
			{
				return(new BotAIPlayCardAction(powerCard.getKey(),powerCard.getValue()));
			}
			
			if (!this.armiesAssignedThisTurn)
			{
				this.armiesAssignedThisTurn = true;

				// Candidates are own type 0 armies with card cost below 5 that do not already hold
				// a village.
				final List<UnitState> unassignedArmies = new ArrayList<UnitState>();

				for (final TileState globalLoopTile:this.state.getTiles())
				{
					if (globalLoopTile.getUnit() == null ||
						globalLoopTile.getUnit().getCard().getCost() >= 5 ||
						globalLoopTile.getUnit().getPlayerIndex() != this.playerIndex ||
						globalLoopTile.getUnit().getCard().getType() != 0)
					{
						continue;
					}

					boolean assigned = false;

					for (final VillageAssignment assignment:this.villageAssignments)
					{
						if (assignment.getUnit() == null ||
							!assignment.getUnit().equals(globalLoopTile.getUnit()))
						{
							continue;
						}
						
						assigned = true;
						break;
					}
					
					if (!assigned)
					{
						unassignedArmies.add(globalLoopTile.getUnit());
					}
				}
				
				// Cheapest first by card cost plus support cost. For example, a cost 2 army
				// carrying a cost 1 support (3) sorts before a bare cost 4 army.
				Collections.sort(unassignedArmies,new Comparator<UnitState>()
				{
					@Override
					public int compare(final UnitState stateA,final UnitState stateB)
					{
						final int costA = stateA.getCard().getCost() + (stateA.getSupport() == null ? 0 : stateA.getSupport().getCost());
						final int costB = stateB.getCard().getCost() + (stateB.getSupport() == null ? 0 : stateB.getSupport().getCost());
						
						return(Integer.compare(costA, costB));
					}
				});
				
				// Fills waiting villages only while gold is below 15. Each village takes the
				// cheapest army that can hold it: the village is empty, is held by this player, or
				// its occupant would not leave a fight unharmed while hurting that army.
				if (this.player.getGold() < 15)
				{
					for (int i=0;i<this.unassignedVillageAssignments.size();i++)
					{
						final VillageAssignment assignment = this.unassignedVillageAssignments.get(i);

						if (unassignedArmies.isEmpty())
						{
							break;
						}
						else
						{
							for (int i2=0;i2<unassignedArmies.size();i2++)
							{
								final UnitState armyUnitState = unassignedArmies.get(i2);
								
								if (assignment.getVillage().getUnit() == null ||
									assignment.getVillage().getUnit().getPlayerIndex() == this.playerIndex ||
									!this.wouldOverpower(armyUnitState,assignment.getVillage().getUnit(),assignment.getVillage().getUnit()))
								{
									// Removing at i2 and at i and then stepping i back keeps the
									// outer index on the entry that slid into slot i.
									assignment.setUnit(armyUnitState);
									unassignedArmies.remove(i2);
									this.unassignedVillageAssignments.remove(i);
									i--;
									break;
								}
							}
						}
					}
				}
				
				// Swap pass: for each held village, the cheapest leftover army replaces the holder
				// when it costs less and can also hold the village. For example, a cost 2 leftover
				// replaces a cost 4 holder. The displaced holder is not returned to the leftover
				// list.
				for (final VillageAssignment assignment:this.villageAssignments)
				{
					if (assignment.getUnit() == null)
					{
						continue;
					}

					if (!unassignedArmies.isEmpty())
					{
						final UnitState unitToSwap = unassignedArmies.get(0);

						final int assignmentCost = assignment.getUnit().getCard().getCost() + (assignment.getUnit().getSupport() == null ? 0 : assignment.getUnit().getSupport().getCost());
						final int swapCost = unitToSwap.getCard().getCost() + (unitToSwap.getSupport() == null ? 0 : unitToSwap.getSupport().getCost());
						
						if (swapCost < assignmentCost &&
							(assignment.getVillage().getUnit() == null ||
							 assignment.getVillage().getUnit().getPlayerIndex() == this.playerIndex ||
							 !this.wouldOverpower(unitToSwap,assignment.getVillage().getUnit(),assignment.getVillage().getUnit())))
						{
							unassignedArmies.remove(0);
							assignment.setUnit(unitToSwap);
						}
					}
				}
			}
			
			// Own units with moves left, minus village holders that are already on their village
			// and units kept on type 2 tiles below.
			final List<UnitState> movableUnits = new ArrayList<UnitState>();

			for (final TileState globalLoopTile:this.state.getTiles())
			{
				if (globalLoopTile.getUnit() == null ||
					globalLoopTile.getUnit().getPlayerIndex() != this.playerIndex ||
					globalLoopTile.getUnit().getRemainingMoves() <= 0)
				{
					continue;
				}

				boolean movable = true;

				// A holder standing on its own village stays. Before that, it may strike an
				// adjacent foreign unit, not on type 10, that would be hurt while the holder
				// leaves unharmed; that attack is returned at once.
				for (final VillageAssignment assignment:this.villageAssignments)
				{
					if (assignment.getUnit() == null ||
						!assignment.getUnit().equals(globalLoopTile.getUnit()) ||
						!assignment.getVillage().equals(globalLoopTile))
					{
						continue;
					}
					
					for (final TileState villageNeighbour:globalLoopTile.getAdjacentTiles())
					{
						if (villageNeighbour.getUnit() == null ||
							villageNeighbour.getUnit().getPlayerIndex() == this.playerIndex ||
							villageNeighbour.getTileType() == 10 ||
							!this.wouldOverpower(villageNeighbour.getUnit(),globalLoopTile.getUnit(),villageNeighbour.getUnit()))
						{
							continue;
						}
						
						return(new BotAIMoveUnitAction(globalLoopTile.getTileIndex(),villageNeighbour.getTileIndex()));
					}

					movable = false;
					break;
				}
				
				// Trait 20 units on a type 2 tile stay there while power is below 10.
				if (movable &&
					globalLoopTile.getTileType() == 2 &&
					this.player.getPower() < 10 &&
					globalLoopTile.getUnit().getTraits().contains(20))
				{
					movable = false;
				}

				if (movable)
				{
					movableUnits.add(globalLoopTile.getUnit());
				}
			}

			// Units are drawn in random order. A unit that yields no usable step is discarded, and
			// the next one is tried.
			while (movableUnits.size() > 0)
			{
				final UnitState unitToMove = movableUnits.remove(this.random.nextInt(movableUnits.size()));

				final TileState tile = this.state.getTiles().get(unitToMove.getTileIndex());

				final boolean flyer = unitToMove.getTraits().contains(6);
				final boolean lurker = unitToMove.getTraits().contains(19);
				final boolean flamewalker = unitToMove.getTraits().contains(30);
				final boolean flameResistant = unitToMove.getTraits().contains(43);
				final boolean poisoned = unitToMove.getTraits().contains(13);
				final boolean weakened = unitToMove.getTraits().contains(10);
				final boolean protected_ =	unitToMove.getTraits().contains(2);
				final boolean aura = unitToMove.getTraits().contains(40);

				TileState forceUseEnemyCastleMove = null;
				
				// Trait 11 units head straight for the enemy castle and skip the adjacent attack
				// scoring.
				if (unitToMove.getTraits().contains(11))
				{
					forceUseEnemyCastleMove = this.state.getTiles().get(this.enemyCastleTileIndex);
				}

				if (forceUseEnemyCastleMove == null)
				{
					TileState bestMove = null;
					// Starts at -1, so only a move scoring 0 or more is taken.
					int bestMoveValue = -1;

					for (final TileState tile2:tile.getAdjacentTiles())
					{
						// An adjacent enemy castle scores base damage minus 1; for example, damage
						// 4 scores 3. Units with trait 10 skip this.
						if (tile2.getTileIndex() == this.enemyCastleTileIndex &&
							!weakened)
						{
							final int value = unitToMove.getArmyProperties().getStatistics().getDamage() - 1;
							
							if (value > bestMoveValue)
							{
								bestMove = tile2;
								bestMoveValue = value;
							}
							
							continue;
						}
						else if (tile2.getUnit() == null ||
								 tile2.getUnit().getPlayerIndex() == this.playerIndex ||
								 (!flyer && tile2.getTileType() == 10) ||
								 this.wouldOverpower(unitToMove,tile2.getUnit(),tile2.getUnit()))
						{
							continue;
						}
						else if (unitToMove.getCard().getCost() >= 5 &&
								 !poisoned &&
								 !this.wouldOverpower(tile2.getUnit(),unitToMove,tile2.getUnit()) &&
								 (tile2.getUnit().getTraits().contains(10) ||
								  tile2.getUnit().getTraits().contains(9)))
						{
							continue;
						}
						else if (tile2.getUnit().getDamageReceivedFactor() <= 0 ||
								 unitToMove.getDamageDealtFactor() <= 0)
						{
							continue;
						}
						
						// Value is damage dealt minus damage taken, each capped at remaining
						// health, with 10 added when a trait 11 target is hurt at all. For
						// example, dealing 3 to an enemy with 2 health and taking 1 gives 2 - 1 =
						// 1.
						final CombatResult fightResult = this.calculateCombatResult(tile2.getUnit(),unitToMove,tile2.getUnit());
						final int damageToUs = Math.min(fightResult.isVsDestroyed() ? unitToMove.getRemainingHealth() : fightResult.getVsDamage(),unitToMove.getRemainingHealth());
						int damageToEnemy = fightResult.isVictimDestroyed() ? tile2.getUnit().getRemainingHealth() : fightResult.getVictimDamage();
						
						if (damageToEnemy > tile2.getUnit().getRemainingHealth())
						{
							damageToEnemy = tile2.getUnit().getRemainingHealth();
						}
						
						if ((fightResult.getVictimDamage() > 0 || fightResult.isVictimDestroyed()) &&
							tile2.getUnit().getTraits().contains(11))
						{
							damageToEnemy+=10;
						}
						
						final int value = damageToEnemy - damageToUs;
						
						if (value > bestMoveValue)
						{
							bestMove = tile2;
							bestMoveValue = value;
						}
					}

					if (bestMove != null)
					{
						return(new BotAIMoveUnitAction(tile.getTileIndex(),bestMove.getTileIndex()));
					}
				}
				
				// A castle move with value -1, from base damage 0, is not picked above. This still
				// steps a unit without trait 10 onto an adjacent enemy castle.
				if (forceUseEnemyCastleMove == null &&
					!weakened)
				{
					for (final TileState neighbour:tile.getAdjacentTiles())
					{
						if (neighbour.getTileIndex() != this.enemyCastleTileIndex)
						{
							continue;
						}
						
						return(new BotAIMoveUnitAction(tile.getTileIndex(),neighbour.getTileIndex()));
					}
				}
				
				// Destination precedence: enemy castle for trait 11, then the unit's assigned
				// village, then the nearest type 2 tile for trait 20 units below 10 power.
				TileState moveTowards = forceUseEnemyCastleMove;
				
				for (final VillageAssignment assignment:this.villageAssignments)
				{
					if (assignment.getUnit() == null ||
						!assignment.getUnit().equals(unitToMove))
					{
						continue;
					}
					
					moveTowards = assignment.getVillage();
					break;
				}
				
				if (this.player.getPower() < 10 &&
					unitToMove.getTraits().contains(20))
				{
					TileState bestWater = null;
					float bestDistance = Float.MAX_VALUE;

					for (final TileState check:this.state.getTiles())
					{
						if (check.getTileType() != 2)
						{
							continue;
						}
						
						final float distance = this.getDistanceFast(check,tile);

						if (distance < bestDistance)
						{
							bestDistance = distance;
							bestWater = check;
						}
					}
					
					if (bestWater != null)
					{
						moveTowards = bestWater;
					}
				}
				
				TileState allowedTo;

				// With no fixed destination, every tile is scored and the lowest wins. The enemy
				// castle tile is always scored, even without a unit. Foreign units count only when
				// active, not a bad trade, and not trait 6 unless this unit has trait 6.
				if (moveTowards == null)
				{
					float bestDistance = Float.MAX_VALUE;

					allowedTo = null;

					for (final TileState aTile:this.state.getTiles())
					{
						if (aTile.getTileIndex() == this.enemyCastleTileIndex)
						{
							
						}
						else if (aTile.getUnit() == null ||
								 aTile.getUnit().getPlayerIndex() == this.playerIndex)
						{
							continue;
						}
						else if (!flyer &&
								 aTile.getUnit().getTraits().contains(6))
						{
							continue;
						}
						else if (this.isBadTrade(aTile.getUnit(),unitToMove))
						{
							continue;
						}
						else if (!aTile.getUnit().isActive())
						{
							continue;
						}
						
						float distance;
						
						// Castle scoring: fast distance plus 2 when base damage is below 4 and the
						// unit lacks trait 2 or has under 4 health, otherwise minus 2, and plus 12
						// for trait 10. For example, distance 6 with damage 3 scores 8, and with
						// damage 4 scores 4.
						if (aTile.getTileIndex() == this.enemyCastleTileIndex)
						{
							distance = this.getDistanceFast(aTile,tile);
							
							if (unitToMove.getArmyProperties().getStatistics().getDamage() < 4 && 
								(!protected_ || unitToMove.getRemainingHealth() < 4))
							{
								distance += 2;
							}
							else
							{
								distance -= 2;
							}
							
							if (weakened)
							{
								distance+=12;
							}
						}
						else
						{
							// Unit distance is multiplied by hunt priority. For example, distance
							// 4 at priority 1.5 scores 6 and beats a castle score of 8, while a
							// trait 11 target with a negative priority scores below every positive
							// distance.
							final HuntAssignment assignment = this.huntAssignments.get(aTile.getUnit());
							distance = this.getDistanceFast(aTile,tile) * (assignment == null ? 1 : assignment.getPriority());
						}

						// Trait 40 units add 8 against units whose card is type 1.
						if (aura &&
							aTile.getUnit() != null &&
							aTile.getUnit().getCard().getType() == 1)
						{
							distance+=8;
						}
						
						if (distance < bestDistance)
						{
							allowedTo = aTile;
							bestDistance = distance;
						}
					}

					if (allowedTo == null)
					{
						allowedTo = moveTowards;
					}
				}
				else
				{
					allowedTo = moveTowards;
				}

				// Falls back to the enemy castle, so the path search always has a target.
				if (allowedTo == null)
				{
					allowedTo = this.state.getTiles().get(this.enemyCastleTileIndex);
				}
				
				moveTowards = allowedTo;
				
				final TileState ultimateTarget = allowedTo;

				// Steps are allowed onto tiles that are type 10 only for trait 6 units. The tile
				// must be empty, hold a foreign unit that is not a bad trade, hold this unit
				// itself, or be the chosen target. The own type 6 tile is never entered.
				final AccessabilityProvider<TileState> provider = new AccessabilityProvider<TileState>()
				{
					@Override
					public boolean cellAccessible(final TileState fromCell,final TileState toCell)
					{
						return
						(
						 (flyer || toCell.getTileType() != 10) && 
						 (
						  toCell.getUnit() == null || 
						  (toCell.getUnit().getPlayerIndex() != BasicAIInstance.this.playerIndex && !BasicAIInstance.this.isBadTrade(toCell.getUnit(),unitToMove)) ||
						  toCell.getUnit().equals(unitToMove) ||
						  toCell.equals(ultimateTarget)
						 ) &&
						 (toCell.getTileType() != 6 || toCell.getOwner() != BasicAIInstance.this.playerIndex)
						);
					}

					@Override
					public double getCellCost(final TileState forCell)
					{
						// Base cost 1. Type 2 tiles cost 0.1 for trait 19 units and 4 for units
						// with neither trait 6 nor 19. Wildfire multiplies by 10, or by 0.2 for
						// traits 30 or 43.
						double cost = 1;
						
						if (lurker && forCell.getTileType() == 2)
						{
							cost = 0.1f;
						}
						else if (!flyer && !lurker && forCell.getTileType() == 2)
						{
							cost = 4;
						}
						
						if (forCell.isWildfire() && !flamewalker && !flameResistant)
						{
							cost*=10;
						}
						
						if (forCell.isWildfire() && (flamewalker || flameResistant))
						{
							cost*=0.2f;
						}
						
						//Situational tile costs
						//0 = no bad trade nearby, 1 = adjacent, 2 = two tiles away, 3 = three tiles away
						int nearEnemyLevel = 0;
						
						// Any adjacent foreign unit that would be a bad trade sets level 1 and
						// ends the check.
						for (final TileState neighbour:forCell.getAdjacentTiles())
						{
							if (neighbour.getUnit() == null ||
								neighbour.getUnit().getPlayerIndex() == BasicAIInstance.this.playerIndex) 
							{
								continue;
							}
							
							if (BasicAIInstance.this.isBadTrade(neighbour.getUnit(),unitToMove))
							{
								nearEnemyLevel = 1;
								break;
							}
						}
						
						// The multiplier is 10 for level 1, 6 for level 2 and this default 3 for
						// level 3. For example, a plain tile next to a bad trade costs 10, and a
						// type 2 tile there costs 40 for a unit without trait 6 or 19.
						int multiplier = 3;
						
						if (nearEnemyLevel == 0)
						{
							// twoAway are neighbours of forCell, threeAway are two steps out and
							// fourAway three. A three-step hit sets level 3 and moves on to the
							// next threeAway, where a later two-step hit can still replace it with
							// level 2. The outer loop stops once any level is set.
							for (final TileState twoAway:forCell.getAdjacentTiles())
							{
								ThreeAwayLoop:
								
								for (final TileState threeAway:twoAway.getAdjacentTiles())
								{
									if (threeAway.getUnit() != null &&
										threeAway.getUnit().getPlayerIndex() != BasicAIInstance.this.playerIndex &&
										BasicAIInstance.this.isBadTrade(threeAway.getUnit(),unitToMove))
									{
										nearEnemyLevel = 2;
										break;
									}
									
									for (final TileState fourAway:threeAway.getAdjacentTiles())
									{
										if (fourAway.getUnit() == null ||
											fourAway.getUnit().getPlayerIndex() == BasicAIInstance.this.playerIndex ||
											!BasicAIInstance.this.isBadTrade(fourAway.getUnit(),unitToMove))
										{
											continue;
										}
										
										nearEnemyLevel = 3;
										continue ThreeAwayLoop;
									}
								}
								
								if (nearEnemyLevel != 0)
								{
									break;
								}
							}
						}
						
						if (nearEnemyLevel > 0)
						{
							if (nearEnemyLevel == 1)
							{
								multiplier = 10;
							}
							else if (nearEnemyLevel == 2)
							{
								multiplier = 6;
							}
							
							cost*=multiplier;
						}
						
						// A trait 30 unit on a type 1 tile without wildfire pays nothing,
						// overriding every multiplier above.
						if (!forCell.isWildfire() && forCell.getTileType() == 1 && flamewalker)
						{
							cost*=0.0;
						}
						
						return(cost);
					}

					@Override
					public void highlightPath(
							TileState cell) {
						
					}
				};

				// The same pathFinder as setup, now with the unit-specific rules and a limit
				// argument of 50.
				PathNode path = this.pathFinder.findShortestPath(tile,moveTowards,provider,50);
				
				TileState bestMove = null;
				
				// With no path, the unit steps to the accessible neighbour with the smallest fast
				// distance to the target. The null check takes the first accessible neighbour
				// before any comparison.
				if (path == null)
				{
					float bestDance = -1;

					for (final TileState aTile:tile.getAdjacentTiles())
					{
						if (!provider.cellAccessible(tile,aTile))
						{
							continue;
						}
						final float distance = this.getDistanceFast(aTile,moveTowards);

						if (bestMove == null ||
							distance < bestDance)
						{
							bestMove = aTile;
							bestDance = distance;
						}
					}
				}
				else
				{
					// The returned node is the goal, and parents lead back to the start. Each
					// non-start cell overwrites bestMove, so it ends on the cell right after the
					// start, the first step. The continue in this do-while still evaluates the
					// condition, so the walk advances past the start cell.
					bestMove = (TileState)path.getCell();

					do
					{
						if (path.getCell().equals(tile))
						{
							continue;
						}

						bestMove = (TileState)path.getCell();
					}
					while((path = path.getParentNode()) != null);
				}

				// A step onto a tile holding an own unit is dropped, and the loop moves on to
				// another unit.
				if (bestMove == null ||
					!(bestMove.getUnit() == null ||
					  bestMove.getUnit().getPlayerIndex() != this.playerIndex))
				{
					continue;
				}

				return(new BotAIMoveUnitAction(tile.getTileIndex(),bestMove.getTileIndex()));
			}

			// End-of-turn power cards; passing true lets cards such as reinforce, tremor and
			// lights_gift qualify.
			final Pair<Integer,Integer> endTurnPowerCard = this.selectPowerCard(true);
			
			if (endTurnPowerCard != null)
			{
				return(new BotAIPlayCardAction(endTurnPowerCard.getKey(),endTurnPowerCard.getValue()));
			}
			
			return(new BotAIEndTurnAction());
		}
		
		/**
		 * Scans the hand for type 4 cards with cost no more than current power, and returns the
		 * first one whose case leaves useCard true, as a pair of card index and target tile index.
		 * targetIndex stays -1 for cards the case gives no target. A continue inside a case skips
		 * to the next card, and null means none qualified.
		 */
		private Pair<Integer,Integer> selectPowerCard(final boolean END_OF_TURN)
		{
			for (int cardIndex=0;cardIndex<this.state.getCardsInHand().size();cardIndex++)
			{
				final Card card = this.state.getCardsInHand().get(cardIndex);
				
				if (card.getType() != 4 ||
					this.player.getPower() < card.getCost())
				{
					continue;
				}
				
				boolean useCard = true;
				
				int targetIndex = -1;
				
				switch(card.getId())
				{
					// Never played.
					case "chaotic_storm":
						useCard = false;
						break;
					// Takes the foreign unit with the lowest remaining health, falling back to the
					// enemy castle, and targets an empty non-type-6 tile beside it. Without a
					// break, the last such neighbour wins; with none, the card is skipped.
					case "avatar_of_light":
					{
						targetIndex = this.enemyCastleTileIndex;
						
						TileState bestAvatarEnemy = null;
						for (final TileState check:this.state.getTiles())
						{
							if (check.getUnit() == null ||
								check.getUnit().getPlayerIndex() == this.playerIndex)
							{
								continue;
							}
							else if (bestAvatarEnemy == null ||
									 check.getUnit().getRemainingHealth() < bestAvatarEnemy.getUnit().getRemainingHealth())
							{
								bestAvatarEnemy = check;
							}
						}
						if (bestAvatarEnemy != null)
						{
							targetIndex = bestAvatarEnemy.getTileIndex();
						}
						 
						useCard = false;
						
						for (final TileState neighbour:this.state.getTiles().get(targetIndex).getAdjacentTiles())
						{
							if (neighbour.getUnit() != null ||
								neighbour.getTileType() == 6)
							{
								continue;
							}
							
							targetIndex = neighbour.getTileIndex();
							useCard = true;
						}
					}
					break;
					// These three cases leave useCard true with targetIndex -1, so they are played
					// as soon as they are affordable.
					case "corruption":
						break;
					case "raise_dead":
						break;
					// For each own unit, counts adjacent foreign units without trait 5. The tile
					// with the most neighbours wins once that count exceeds 1. Otherwise, the last
					// own unit whose weakest such neighbour has exactly 2 health becomes the
					// fallback target.
					case "life_drain":
					{
						int bestLifeDrainScore = 0;
						TileState bestLifeDrainTile = null;
						
						TileState wildTarget = null;
						
						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex)
							{
								continue;
							}
							
							int yourLargestScore = 0;
							
							// Starts at 100, so a unit with no qualifying neighbour never matches
							// the exactly-2 test.
							int woundedScore = 100;
							
							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									neighbour.getUnit().getTraits().contains(5))
								{
									continue;
								}
								
								yourLargestScore++;
								
								if (neighbour.getUnit().getRemainingHealth() < woundedScore)
								{
									woundedScore = neighbour.getUnit().getRemainingHealth();
								}
							}
							
							if (yourLargestScore > 1)
							{
								if (bestLifeDrainTile == null ||
									yourLargestScore > bestLifeDrainScore)
								{
									bestLifeDrainTile = tile;
									bestLifeDrainScore = yourLargestScore;
								}
							}
							else if (woundedScore == 2)
							{
								wildTarget = tile;
							}
						}
						
						if (bestLifeDrainTile != null)
						{
							useCard = true;
							targetIndex = bestLifeDrainTile.getTileIndex();
						}
						else
						{
							if (wildTarget != null)
							{
								targetIndex = wildTarget.getTileIndex();
								useCard = true;
							}
							else
							{
								useCard = false;
							}
						}
					}
					break;
					// Looks at own unsupported type 0 armies below 4 health and sums cost and
					// remaining health of qualifying neighbours. An adjacent enemy castle adds
					// cost 2 and health 4.
					case "skull_sorcery":
					{
						int bestSkullScore = 0;
						TileState bestSkullTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getRemainingHealth() >= 4 ||
								tile.getUnit().getSupport() != null)
							{
								continue;
							}

							boolean skeletonWithNoSupport = tile.getUnit().getCard().getId().equals("skeletons") && tile.getUnit().getSupport() == null;

							int nearbyEnemyUnitsCost = 0;
							int nearbyEnemyUnitsDamage = 0;

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getTileIndex() == this.enemyCastleTileIndex)
								{
									nearbyEnemyUnitsCost+=2;
									nearbyEnemyUnitsDamage+=4;
									continue;
								}
								else if (neighbour.getUnit() == null ||
										 neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
										 neighbour.getUnit().getTraits().contains(5))
								{
									continue;
								}

								nearbyEnemyUnitsCost+=neighbour.getUnit().getCard().getCost() + 
													  (neighbour.getUnit().getSupport() != null ? neighbour.getUnit().getSupport().getCost() : 0);
								nearbyEnemyUnitsDamage+=neighbour.getUnit().getRemainingHealth();
							}

							// A host qualifies if it is a skeletons card with neighbour health
							// above 1, or if neighbour cost exceeds its own cost. For example, a
							// cost 3 host beside the enemy castle and a cost 2 enemy has 4 > 3.
							// The highest summed health wins.
							if (((skeletonWithNoSupport && nearbyEnemyUnitsDamage > 1) ||
								 (nearbyEnemyUnitsCost > tile.getUnit().getCard().getCost() + 
								 						 (tile.getUnit().getSupport() != null ? tile.getUnit().getSupport().getCost() : 0))) &&
								(bestSkullTile == null ||
								 nearbyEnemyUnitsDamage > bestSkullScore))
							{
								bestSkullTile = tile;
								bestSkullScore = nearbyEnemyUnitsDamage;
							}
						}

						if (bestSkullTile != null)
						{
							targetIndex = bestSkullTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Prefers the healthiest foreign unit with at most 2 health and no trait 5.
					// The break there leaves the switch with useCard still true. Otherwise it
					// targets the first own unit missing at least 2 health, or skips the card.
					case "purge":
					{
						{
							TileState bestPurgeEnemy = null;

							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() == this.playerIndex ||
									tile.getUnit().getRemainingHealth() > 2 ||
									tile.getUnit().getTraits().contains(5))
								{
									continue;
								}
								else if (bestPurgeEnemy == null ||
										 tile.getUnit().getRemainingHealth() > bestPurgeEnemy.getUnit().getRemainingHealth())
								{
									bestPurgeEnemy = tile;
								}
							}

							if (bestPurgeEnemy != null)
							{
								targetIndex = bestPurgeEnemy.getTileIndex();
								break;
							}
						}

						{
							TileState allyToSacrifice = null;

							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() != this.playerIndex ||
									(tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus() - tile.getUnit().getRemainingHealth()) < 2)
								{
									continue;
								}

								allyToSacrifice = tile;
								targetIndex = tile.getTileIndex();
								break;
							}

							useCard = allyToSacrifice != null;
						}
					}
					break;
					// Only type 1 tiles are counted, both for wildfire and for the health missing
					// from units on them. The card is used with 4 or more such wildfire tiles, or
					// when allies are missing more than 2 health beyond what enemies are missing.
					case "tranquility":
					{
						int wildfireTiles = 0;

						int allyTotalHealthDrop = 0;
						int enemyTotalHealthDrop = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getTileType() != 1)
							{
								continue;
							}
							
							if (tile.isWildfire())
							{
								wildfireTiles++;
							}

							if (tile.getUnit() == null)
							{
								continue;
							}

							if (tile.getUnit().getPlayerIndex() == this.playerIndex)
							{
								allyTotalHealthDrop+=(tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus() - tile.getUnit().getRemainingHealth());
							}
							else
							{
								enemyTotalHealthDrop+=(tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus() - tile.getUnit().getRemainingHealth());
							}
						}

						if (wildfireTiles >= 4 || (allyTotalHealthDrop - enemyTotalHealthDrop) > 2)
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Counts own units with moves that sit beside the enemy castle, or beside a
					// foreign unit that neither side would overpower. The labelled continue counts
					// each unit once, and more than one is needed.
					case "ignite":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}
						
						int igniterScore = 0;

						block1:

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getRemainingMoves() <= 0)
							{
								continue;
							}

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if ((neighbour.getTileType() == 6 && neighbour.getOwner() != this.playerIndex) ||
									(neighbour.getUnit() != null &&
									 neighbour.getUnit().getPlayerIndex() != this.playerIndex &&
									 !this.wouldOverpower(tile.getUnit(),neighbour.getUnit(),neighbour.getUnit()) &&
									 !this.wouldOverpower(neighbour.getUnit(),tile.getUnit(),neighbour.getUnit())))
								{
									igniterScore++;
									continue block1;
								}
							}
						}
						
						if (igniterScore > 1)
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the first foreign type 0 unit without trait 5 found on a type 2
					// tile.
					case "torrent":
					{
						TileState bestTorrentEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getTileType() != 2 ||
								tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}

							bestTorrentEnemy = tile;
							break;
						}

						if (bestTorrentEnemy != null)
						{
							targetIndex = bestTorrentEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Skips units with trait 5 or 30. The first choice tracks the highest value
					// among units above 6 health. The second choice takes units at 6 health or
					// below, except those at 3 or below with value 4 or below; trait 9 admits any
					// unit. The second choice is preferred, and both need a value above 0.
					case "fireball":
					{
						TileState bestFireballEnemy = null;
						TileState secondChoiceFireballEnemy  = null;
						int bestFireballEnemyValue = 0;
						int secondChoiceFireballEnemyValue = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getTraits().contains(5) ||
								tile.getUnit().getTraits().contains(30))
							{
								continue;
							}
							else if (tile.getUnit().getRemainingHealth() > 6)
							{
								final int value = this.calculateUnitValue(tile);

								if (value > bestFireballEnemyValue)
								{
									bestFireballEnemyValue = value;
									bestFireballEnemy = tile;
								}
							}

							{
								final int value = this.calculateUnitValue(tile);

								if ((tile.getUnit().getRemainingHealth() > 6 ||
									 (tile.getUnit().getRemainingHealth() <= 3 && value <= 4)) &&
									!tile.getUnit().getTraits().contains(9))
								{
									continue;
								}
								else if (value > secondChoiceFireballEnemyValue)
								{
									secondChoiceFireballEnemyValue = value;
									secondChoiceFireballEnemy = tile;
								}
							}
						}
						
						if (secondChoiceFireballEnemy != null)
						{
							targetIndex = secondChoiceFireballEnemy.getTileIndex();
						}
						else if (bestFireballEnemy != null)
						{
							targetIndex = bestFireballEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the own unit without trait 30 that has the highest
					// calculateUnitValue, provided that value is above 0.
					case "fire_shield":
					{
						int bestValFS = 0;
						int bestTileFS = -1;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getTraits().contains(30))
							{
								continue;
							}

							final int value = this.calculateUnitValue(tile);

							if (value > bestValFS)
							{
								bestValFS = value;
								bestTileFS = tile.getTileIndex();
							}
						}

						if (bestValFS > 0)
						{
							targetIndex = bestTileFS;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Acts only while a foreign unit stands next to the own castle. It then
					// targets the first own type 0 army more than fast distance 4 from the castle.
					case "gateway":
					{
						final TileState castleTile = this.state.getTiles().get(this.castleTileIndex);
						TileState bestGateTile = null;

						boolean attackingEnemies = false;

						for (final TileState tile:castleTile.getAdjacentTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex)
							{
								continue;
							}

							attackingEnemies = true;
							break;
						}

						if (attackingEnemies)
						{
							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() != this.playerIndex ||
									tile.getUnit().getCard().getType() != 0 ||
									!(this.getDistanceFast(tile,castleTile) > 4))
								{
									continue;
								}

								bestGateTile = tile;
								break;
							}
						}

						if (bestGateTile != null)
						{
							targetIndex = bestGateTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}

						break;
					}
					// Targets the foreign unit without trait 5 with the highest card-plus-support
					// cost whose remaining health lies between 3 and current power inclusive.
					case "decay":
					{
						int bestEnemyValue = -1;
						TileState bestEnemyTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getTraits().contains(5) ||
								tile.getUnit().getRemainingHealth() > this.player.getPower() ||
								tile.getUnit().getRemainingHealth() <= 2)
							{
								continue;
							}

							int value = tile.getUnit().getCard().getCost() + (tile.getUnit().getSupport() == null ? 0 : tile.getUnit().getSupport().getCost());

							if (value > bestEnemyValue)
							{
								bestEnemyTile = tile;
								bestEnemyValue = value;
							}
						}

						if (bestEnemyTile != null)
						{
							targetIndex = bestEnemyTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Mid-turn only. Candidate targets are foreign neighbours of own units with
					// moves that lack trait 5, can deal damage, are reachable across type 10 only
					// with trait 6, and would not leave a fight with the own unit unharmed while
					// hurting it. Neighbours of own trait 16 units are preferred, and the pick is
					// random.
					case "curse":
					{
						if (END_OF_TURN)
						{
							useCard = false;
						}
						else
						{
							List<TileState> bestTargets = new ArrayList<TileState>();
							final List<TileState> poisonedTargets = new ArrayList<TileState>();
							
							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() != this.playerIndex ||
									tile.getUnit().getRemainingMoves() <= 0)
								{
									continue;
								}
								
								final boolean poisoned = tile.getUnit().getTraits().contains(16);
								
								for (final TileState neighbour:tile.getAdjacentTiles())
								{
									if (neighbour.getUnit() == null ||
										neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
										neighbour.getUnit().getTraits().contains(5) ||
										neighbour.getUnit().getDamageDealtFactor() <= 0 ||
										(neighbour.getTileType() == 10 && !tile.getUnit().getTraits().contains(6)) ||
										this.wouldOverpower(neighbour.getUnit(),tile.getUnit(),neighbour.getUnit()))
									{
										continue;
									}
									
									bestTargets.add(neighbour);
									
									if (poisoned)
									{
										poisonedTargets.add(neighbour);
									}
								}
							}
							
							if (!poisonedTargets.isEmpty())
							{
								bestTargets = poisonedTargets;
							}
							
							if (bestTargets.isEmpty())
							{
								useCard = false;
							}
							else
							{
								targetIndex = bestTargets.get(this.random.nextInt(bestTargets.size())).getTileIndex();
							}
						}
					}
					break;
					// Mid-turn, targets a foreign unit on a type 0 tile next to an own unit with
					// moves and army trait 14; a supported target needs the own unit to have trait
					// 2. The fallbacks, in order: a weak foreign unit on type 0 when natures_wrath
					// is in hand and power is at least 5; an own trait 48 unit on type 0 when an
					// affordable type 1 card is held; any random type 0 tile when the hand holds 8
					// cards.
					case "wild_growth":
					{
						boolean ok = false;
						
						if (!END_OF_TURN)
						{
							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() != this.playerIndex ||
									tile.getUnit().getRemainingMoves() <= 0 ||
									!tile.getUnit().getArmyProperties().getTraits().getTraits().contains(14))
								{
									continue;
								}
								
								final boolean ignoresSupports = tile.getUnit().getTraits().contains(2);
								
								for (final TileState neighbour:tile.getAdjacentTiles())
								{
									if (neighbour.getUnit() == null ||
										neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
										neighbour.getTileType() != 0 ||
										!(ignoresSupports || neighbour.getUnit().getSupport() == null))
									{
										continue;
									}
									
									targetIndex = neighbour.getTileIndex();
									ok = true;
									break;
								}
								
								if (ok)
								{
									break;
								}
							}
						}
						
						if (!ok && 
							this.player.getPower() >= 5)
						{
							for (int cardCheckIndex=0;cardCheckIndex<this.state.getCardsInHand().size();cardCheckIndex++)
							{
								final Card cardCheck = this.state.getCardsInHand().get(cardCheckIndex);
								
								if (!cardCheck.getId().equals("natures_wrath"))
								{
									continue;
								}
								
								for (final TileState tile:this.state.getTiles())
								{
									if (tile.getTileType() != 0 ||
										tile.getUnit() == null ||
										tile.getUnit().getPlayerIndex() == this.playerIndex ||
										tile.getUnit().getTraits().contains(5) ||
										tile.getUnit().getRemainingHealth() > 4)
									{
										continue;
									}
									
									targetIndex = tile.getTileIndex();
									ok = true;
									break;
								}
								
								if (ok)
								{
									break;
								}
							}
						}
						
						if (!ok)
						{
							for (int cardCheckIndex=0;cardCheckIndex<this.state.getCardsInHand().size();cardCheckIndex++)
							{
								final Card cardCheck = this.state.getCardsInHand().get(cardCheckIndex);
								
								if (cardCheck.getType() != 1 ||
									this.player.getGold() < cardCheck.getCost())
								{
									continue;
								}
								
								for (final TileState tile:this.state.getTiles())
								{
									if (tile.getTileType() != 0 ||
										tile.getUnit() == null ||
										tile.getUnit().getPlayerIndex() != this.playerIndex ||
										!tile.getUnit().getTraits().contains(48))
									{
										continue;
									}
									
									targetIndex = tile.getTileIndex();
									ok = true;
									break;
								}
								
								if (ok)
								{
									break;
								}
							}
						}
						
						if (!ok &&
							this.state.getCardsInHand().size() == 8)
						{
							final List<TileState> options = new ArrayList<TileState>();
							
							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getTileType() != 0)
								{
									continue;
								}
								
								options.add(tile);
							}
							
							if (options.size() > 0)
							{
								targetIndex = options.get(this.random.nextInt(options.size())).getTileIndex();
								ok = true;
							}
						}
						
						useCard = ok;
					}
					break;
					// Looks at own type 0 armies without trait 10 that have at least one foreign
					// neighbour. Those with trait 3, 0, 1 or 40 are preferred, and the pick is
					// random.
					case "imbued_poison":
					{
						final List<TileState> bestTargets = new ArrayList<TileState>();
						final List<TileState> goodTargets = new ArrayList<TileState>();
						
						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getTraits().contains(10))
							{
								continue;
							}
							
							boolean nearEnemy = false;
							
							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex)
								{
									continue;
								}
								else
								{
									nearEnemy = true;
								}
								
								break;
							}
							
							if (!nearEnemy)
							{
								continue;
							}
							
							bestTargets.add(tile);
							
							if (tile.getUnit().getTraits().contains(3) ||
								tile.getUnit().getTraits().contains(0) ||
								tile.getUnit().getTraits().contains(1) ||
								tile.getUnit().getTraits().contains(40))
							{
								goodTargets.add(tile);
							}
						}
						
						if (!goodTargets.isEmpty())
						{
							targetIndex = goodTargets.get(this.random.nextInt(goodTargets.size())).getTileIndex();
						}
						else if (!bestTargets.isEmpty())
						{
							targetIndex = bestTargets.get(this.random.nextInt(bestTargets.size())).getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Played only at end of turn, with no target.
					case "reinforce":
					{
						if (END_OF_TURN)
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Played whenever the hand holds fewer than 6 cards.
					case "divination":
					{
						useCard = this.state.getCardsInHand().size() < 6 ? true : false;
					}
					break;
					// With 2 or fewer cards or 10 or more power, the card is skipped unless the
					// hand holds exactly 8. It is then used with more than one own type 0 army,
					// more than 4 cards, or a raise_dead in hand.
					case "dark_ritual":
					{
						if (this.state.getCardsInHand().size() <= 2 ||
							this.player.getPower() >= 10)
						{
							if (this.state.getCardsInHand().size() != 8)
							{
								useCard = false;
								break;
							}
						}

						int friendlyArmyCountDarkRitual = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							friendlyArmyCountDarkRitual++;
						}

						if (friendlyArmyCountDarkRitual > 1 ||
							this.state.getCardsInHand().size() > 4)
						{
							useCard = true;
						}
						else
						{
							useCard = false;

							for (final Card card2:this.state.getCardsInHand())
							{
								if (!card2.getId().equals("raise_dead"))
								{
									continue;
								}

								useCard = true;
								break;
							}
						}

						break;
					}
					// Scores each wildfire tile by its neighbours: 4 for the enemy castle, -4 for
					// another type 6 tile, plus the value of foreign units and minus the value of
					// own units, skipping units with trait 5 or 30. It needs a score above 2. For
					// example, enemy castle plus a value 3 ally gives only 1.
					case "blaze":
					{
						int bestBlazeScore = 0;
						TileState bestBlazeTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (!tile.isWildfire())
							{
								continue;
							}

							int blazeScore = 0;

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getTileType() == 6)
								{
									if (neighbour.getTileIndex() == this.enemyCastleTileIndex)
									{
										blazeScore+=4;
									}
									else
									{
										blazeScore-=4;
									}
									
									continue;
								}
								else if (neighbour.getUnit() != null &&
										 neighbour.getUnit().getPlayerIndex() != this.playerIndex &&
										 !neighbour.getUnit().getTraits().contains(5) &&
										 !neighbour.getUnit().getTraits().contains(30))
								{
									blazeScore+=this.calculateUnitValue(neighbour);
								}
								
								if (neighbour.getUnit() != null &&
										 neighbour.getUnit().getPlayerIndex() == this.playerIndex &&
										 !neighbour.getUnit().getTraits().contains(5) &&
										 !neighbour.getUnit().getTraits().contains(30))
								{
									blazeScore-=this.calculateUnitValue(neighbour);
								}
							}

							if (blazeScore > bestBlazeScore)
							{
								bestBlazeScore = blazeScore;
								bestBlazeTile = tile;
							}
						}

						if (bestBlazeScore > 2)
						{
							targetIndex = bestBlazeTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}

						break;
					}
					// A wildfire tile is marked near an enemy when it touches a vulnerable foreign
					// unit, but any vulnerable own neighbour clears the mark. Unmarked tiles are
					// picked first at random.
					case "consume":
					{
						final List<TileState> emptyWildfires = new ArrayList<TileState>();
						final List<TileState> wildfiresWithEnemies = new ArrayList<TileState>();

						for (final TileState tile:this.state.getTiles())
						{
							if (!tile.isWildfire())
							{
								continue;
							}

							boolean nearEnemy = false;

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() != null &&
									neighbour.getUnit().getPlayerIndex() != this.playerIndex &&
									!neighbour.getUnit().getTraits().contains(5) &&
									!neighbour.getUnit().getTraits().contains(30))
								{
									nearEnemy = true;
								}

								if (neighbour.getUnit() != null &&
									neighbour.getUnit().getPlayerIndex() == this.playerIndex &&
									!neighbour.getUnit().getTraits().contains(5) &&
									!neighbour.getUnit().getTraits().contains(30))
								{
									nearEnemy = false;
									break;
								}
							}

							if (nearEnemy)
							{
								wildfiresWithEnemies.add(tile);
							}
							else
							{
								emptyWildfires.add(tile);
							}
						}

						if (emptyWildfires.size() > 0)
						{
							targetIndex = emptyWildfires.get(this.random.nextInt(emptyWildfires.size())).getTileIndex();
						}
						else if (wildfiresWithEnemies.size() > 0)
						{
							targetIndex = wildfiresWithEnemies.get(this.random.nextInt(wildfiresWithEnemies.size())).getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Every own type 0 army lands in allyTiles, because break block1 only leaves
					// the neighbour loop. Armies next to a foreign unit not on type 10 also go
					// into allyTilesWithEnemies, which is preferred.
					case "bless":
					{
						final List<TileState> allyTiles = new ArrayList<TileState>();
						final List<TileState> allyTilesWithEnemies = new ArrayList<TileState>();

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							block1:

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									neighbour.getTileType() == 10)
								{
									continue;
								}

								allyTilesWithEnemies.add(tile);
								break block1;
							}

							allyTiles.add(tile);
						}

						if (!allyTiles.isEmpty())
						{
							targetIndex = allyTilesWithEnemies.isEmpty() ? allyTiles.get(this.random.nextInt(allyTiles.size())).getTileIndex() 
									   									 : allyTilesWithEnemies.get(this.random.nextInt(allyTilesWithEnemies.size())).getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Skipped at 10 or more power. It targets the least healthy own unsupported
					// type 0 army, ignoring those on type 7 tiles while gold is 7 or less. That
					// army needs under 3 health, base damage under 4 and no trait 10, and the
					// player needs more than 2 such armies or a raise_dead.
					case "harvest":
					{
						if (this.player.getPower() >= 10)
						{
							useCard = false;
							break;
						}

						int raiseDeadCardCount = 0;
						for (final Card card2:this.state.getCardsInHand())
						{
							if (!card2.getId().equals("raise_dead"))
							{
								continue;
							}

							raiseDeadCardCount++;
						}

						int friendlyArmyCount = 0;

						TileState leastHealthyFriendlyArmyTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getSupport() != null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							friendlyArmyCount++;

							if (this.player.getGold() <= 7 && tile.getTileType() == 7)
							{
								continue;
							}

							if (tile.getUnit().getSupport() != null ||
								(leastHealthyFriendlyArmyTile != null &&
								 tile.getUnit().getRemainingHealth() >= leastHealthyFriendlyArmyTile.getUnit().getRemainingHealth()))
							{
								continue;
							}

							leastHealthyFriendlyArmyTile = tile;
						}

						if ((friendlyArmyCount > 2 || raiseDeadCardCount > 0) &&
							leastHealthyFriendlyArmyTile != null &&
							leastHealthyFriendlyArmyTile.getUnit().getRemainingHealth() < 3 &&
							leastHealthyFriendlyArmyTile.getUnit().getArmyProperties().getStatistics().getDamage() < 4 &&
							!leastHealthyFriendlyArmyTile.getUnit().getTraits().contains(10))
						{
							targetIndex = leastHealthyFriendlyArmyTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the own type 1 unit without trait 12 with the highest base health
					// plus bonus, provided that total is above 3.
					case "invigorate":
					{
						int bestHealthIncrease = 0;
						TileState bestInvigorateTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getTraits().contains(12))
							{
								continue;
							}

							final int healthIncrease = tile.getUnit().getHealthBonus() + tile.getUnit().getArmyProperties().getStatistics().getHealth();

							if (bestInvigorateTile == null ||
								healthIncrease > bestHealthIncrease)
							{
								bestInvigorateTile = tile;
								bestHealthIncrease = healthIncrease;
							}
						}

						if (bestInvigorateTile != null &&
							bestHealthIncrease > 3)
						{
							targetIndex = bestInvigorateTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Played as soon as affordable, with no target.
					case "magic_spring":
						break;
					// With 8 or more power and a raise_dead in hand, the card is skipped.
					// Otherwise it is played once more than 2 own skeletons units exist.
					case "metamorphosis":
					{
						if (this.player.getPower() >= 8)
						{
							boolean hasRaiseDead = false;

							for (final Card card2:this.state.getCardsInHand())
							{
								if (!card2.getId().equals("raise_dead"))
								{
									continue;
								}

								hasRaiseDead = true;
								break;
							}

							if (hasRaiseDead)
							{
								continue;
							}
						}

						int friendlyArmyCount = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								!tile.getUnit().getCard().getId().equals("skeletons"))
							{
								continue;
							}

							friendlyArmyCount++;
						}

						if (friendlyArmyCount > 2)
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}

						break;
					}
					// Played only at end of turn, with no target.
					case "tremor":
					{
						if (!END_OF_TURN)
						{
							useCard = false;
						}
						break;
					}
					// Targets a random own type 1 unit, preferring those with a foreign neighbour.
					case "evolution":
					{
						final List<TileState> friendlyTargetsWithEnemies = new ArrayList<TileState>();
						final List<TileState> friendlyTargets = new ArrayList<TileState>();
						
						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1)
							{
								continue;
							}
							
							friendlyTargets.add(tile);
							
							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex)
								{
									continue;
								}
								
								friendlyTargetsWithEnemies.add(tile);
								break;
							}
						}
						
						if (!friendlyTargetsWithEnemies.isEmpty())
						{
							targetIndex = friendlyTargetsWithEnemies.get(this.random.nextInt(friendlyTargetsWithEnemies.size())).getTileIndex();
						}
						else if (!friendlyTargets.isEmpty())
						{
							targetIndex = friendlyTargets.get(this.random.nextInt(friendlyTargets.size())).getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the foreign type 1 unit without trait 5 with the highest card cost;
					// the first one found wins ties. The cost must exceed 3.
					case "empathy":
					{
						TileState bestEmpathyEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getTraits().contains(5) ||
								(bestEmpathyEnemy != null &&
								 tile.getUnit().getCard().getCost() <= bestEmpathyEnemy.getUnit().getCard().getCost()))
							{
								continue;
							}

							bestEmpathyEnemy = tile;
						}

						if (bestEmpathyEnemy != null &&
							bestEmpathyEnemy.getUnit().getCard().getCost() > 3)
						{
							targetIndex = bestEmpathyEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the own type 1 unit without trait 2 with the highest
					// calculateUnitValue, provided that value is above 2.
					case "stone_skin":
					{
						int bestBarkskinVal = 0;
						int bestBarkskinTile = -1;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getTraits().contains(2))
							{
								continue;
							}

							int val = this.calculateUnitValue(tile);

							if (val > bestBarkskinVal)
							{
								bestBarkskinTile = tile.getTileIndex();
								bestBarkskinVal = val;
							}
						}

						if (bestBarkskinVal > 2)
						{
							targetIndex = bestBarkskinTile;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the first foreign unit without trait 5 that stands on a type 7 tile
					// or within fast distance 3 of the own castle.
					case "teleport":
					{
						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								(!(tile.getTileType() == 7 ||
								   this.getDistanceFast(tile,this.state.getTiles().get(this.castleTileIndex)) < 3)) ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}

							targetIndex = tile.getTileIndex();
							break;
						}

						useCard = targetIndex >= 0;
					}
					break;
					// Counts own units below base health plus bonus. Three or more always play the
					// card, and exactly two play it 30% of the time.
					case "healing_prayer":
					{
						int injuredFriendlies = 0;
						for (final TileState healCheck:this.state.getTiles())
						{
							if (healCheck.getUnit() == null ||
								healCheck.getUnit().getPlayerIndex() != this.playerIndex ||
								healCheck.getUnit().getRemainingHealth() >= healCheck.getUnit().getHealthBonus() + healCheck.getUnit().getArmyProperties().getStatistics().getHealth())
							{
								continue;
							}

							injuredFriendlies++;
						}

						if (injuredFriendlies > 2 ||
							(injuredFriendlies == 2 && this.random.nextDouble() < 0.3))
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Mid-turn only. Needs an own unit with moves carrying a damaging support next
					// to a foreign unit without trait 2 that also carries a damaging support.
					case "eagle_eye":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}

						boolean ok = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getRemainingMoves() <= 0 ||
								tile.getUnit().getSupport() == null ||
								tile.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
							{
								continue;
							}

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									neighbour.getUnit().getTraits().contains(2) ||
									neighbour.getUnit().getSupport() == null ||
									neighbour.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
								{
									continue;
								}

								ok = true;
								break;
							}

							if (ok)
							{
								break;
							}
						}

						useCard = ok;

						break;
					}
					// Mid-turn only. Needs an own unit with moves carrying a damaging support
					// beside a foreign unit that would not leave a fight with it unharmed while
					// hurting it.
					case "precision":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}

						boolean ok = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getRemainingMoves() <= 0 ||
								tile.getUnit().getSupport() == null ||
								tile.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
							{
								continue;
							}

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									this.wouldOverpower(neighbour.getUnit(),tile.getUnit(),neighbour.getUnit()))
								{
									continue;
								}

								ok = true;
								break;
							}

							if (ok)
							{
								break;
							}
						}

						useCard = ok;

						break;
					}
					// Wounded units whose card faction is 2 count in favour when own and against
					// when foreign. Every other unit without trait 5 counts in favour when foreign
					// and against when own. Favour must exceed against by more than 2.
					case "death_ripple":
					{
						int goodRippleCount = 0;
						int badRippleCount = 0;

						for (final TileState allyCheck:this.state.getTiles())
						{
							if (allyCheck.getUnit() == null)
							{
								continue;
							}
							else if (allyCheck.getUnit().getCard().getFaction() == 2)
							{
								if (allyCheck.getUnit().getRemainingHealth() < allyCheck.getUnit().getHealthBonus() + allyCheck.getUnit().getArmyProperties().getStatistics().getHealth())
								{
									if (allyCheck.getUnit().getPlayerIndex() == this.playerIndex)
									{
										goodRippleCount++;
									}
									else
									{
										badRippleCount++;
									}
								}
								continue;
							}
							else if (allyCheck.getUnit().getTraits().contains(5))
							{
								continue;
							}

							if (allyCheck.getUnit().getPlayerIndex() == this.playerIndex)
							{
								badRippleCount++;
							}
							else
							{
								goodRippleCount++;
							}
						}

						if (goodRippleCount - badRippleCount > 2)
						{
							useCard = true;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Mid-turn only. Targets the first own type 0 army with moves that can take
					// damage and is not on a type 7 tile, beside a reachable foreign unit that
					// would not leave a fight with it unharmed while hurting it.
					case "holy_protection":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}

						boolean ok = false;

						for (final TileState allyCheck:this.state.getTiles())
						{
							if (allyCheck.getUnit() == null ||
								allyCheck.getUnit().getPlayerIndex() != this.playerIndex ||
								allyCheck.getUnit().getCard().getType() != 0 ||
								allyCheck.getUnit().getRemainingMoves() <= 0 ||
								allyCheck.getUnit().getDamageReceivedFactor() <= 0)
							{
								continue;
							}

							for (final TileState adjacent:allyCheck.getAdjacentTiles())
							{
								if (adjacent.getUnit() == null ||
									adjacent.getUnit().getPlayerIndex() == this.playerIndex ||
									(adjacent.getTileType() == 10 && !allyCheck.getUnit().getTraits().contains(6)) ||
									allyCheck.getTileType() == 7 ||
									this.wouldOverpower(adjacent.getUnit(),allyCheck.getUnit(),adjacent.getUnit()))
								{
									continue;
								}

								targetIndex = allyCheck.getTileIndex();
								ok = true;
								break;
							}

							if (ok)
							{
								break;
							}
						}

						useCard = ok;

						break;
					}
					// The next five cases read only hand size, opponent power, turn statistics or
					// the last vanquished friendly army, and target nothing.
					case "deep_mine":
						useCard = this.state.getCardsInHand().size() < 8;
						break;
					case "exorcism":
						useCard = this.state.getPlayers()[this.opponentPlayerIndex].getPower() > 4;
						break;
					case "meditation":
						useCard = END_OF_TURN && this.state.getTurnStatsCardsPlayed() == 0;
						break;
					case "affinity":
						useCard = END_OF_TURN && this.state.getTurnStatsPowerCardsPlayed() >= 2;
						break;
					case "salvation":
						useCard = this.state.getGameStatsFriendlyArmiesVanquished() > 0 &&
								  this.state.getLastVanquishedFriendlyArmy().getCost() > 3;
						break;
					// With 6 or more power and a raise_dead in hand, the card is skipped.
					// Otherwise it is played once more than 2 own skeletons units exist.
					case "empower":
					{
						if (this.player.getPower() >= 6)
						{
							boolean hasRaiseDead = false;

							for (final Card card2:this.state.getCardsInHand())
							{
								if (!card2.getId().equals("raise_dead"))
								{
									continue;
								}

								hasRaiseDead = true;
								break;
							}

							if (hasRaiseDead)
							{
								continue;
							}
						}

						int skeletonCount = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								!tile.getUnit().getCard().getId().equals("skeletons"))
							{
								continue;
							}

							skeletonCount++;
						}

						useCard = skeletonCount > 2;
					}
					break;
					case "lights_fury":
					{
						// Damage is two per card beyond the first; for example, 4 cards in hand
						// give 6. Below 2, the card is skipped. It targets the healthiest killable
						// foreign unit without trait 5, provided its health exceeds 3.
						final int furyDamage = (this.player.getHandCount() - 1) * 2;

						if (furyDamage < 2)
						{
							continue;
						}

						TileState bestFuryEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getRemainingHealth() > furyDamage ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}
							else if (bestFuryEnemy == null ||
									 tile.getUnit().getRemainingHealth() > bestFuryEnemy.getUnit().getRemainingHealth())
							{
								bestFuryEnemy = tile;
							}
						}

						if (bestFuryEnemy != null &&
							bestFuryEnemy.getUnit().getRemainingHealth() > 3)
						{
							targetIndex = bestFuryEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// End of turn only. Played with more than 2 own type 0 armies, or with at
					// least one army and a full 8-card hand.
					case "lights_gift":
					{
						if (!END_OF_TURN)
						{
							useCard = false;
							break;
						}

						int friendlyArmyCount = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							friendlyArmyCount++;
						}

						useCard = friendlyArmyCount > 2 ||
								  (friendlyArmyCount > 0 && this.state.getCardsInHand().size() == 8);
					}
					break;
					// Targets the own type 0 army with the highest calculateUnitValue, doubled for
					// trait 3, provided the value is above 0.
					case "deep_forge":
					{
						int bestForgeValue = 0;
						int bestForgeTile = -1;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							int value = this.calculateUnitValue(tile);

							if (tile.getUnit().getTraits().contains(3))
							{
								value*=2;
							}

							if (value > bestForgeValue)
							{
								bestForgeTile = tile.getTileIndex();
								bestForgeValue = value;
							}
						}

						if (bestForgeValue > 0)
						{
							targetIndex = bestForgeTile;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Mid-turn only. The first pass takes an own type 1 unit with moves whose
					// first fightable foreign neighbour has more health than the unit's damage
					// plus bonus, and targets the own tile. The second pass checks only the first
					// fightable foreign type 1 neighbour of any own unit with moves, and targets
					// that neighbour.
					case "frenzy":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}

						boolean ok = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getRemainingMoves() <= 0)
							{
								continue;
							}

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									this.wouldOverpower(tile.getUnit(),neighbour.getUnit(),neighbour.getUnit()))
								{
									continue;
								}

								if (neighbour.getUnit().getRemainingHealth() > tile.getUnit().getDamageBonus() + tile.getUnit().getArmyProperties().getStatistics().getDamage())
								{
									targetIndex = tile.getTileIndex();
									ok = true;
								}

								break;
							}

							if (ok)
							{
								break;
							}
						}

						if (!ok)
						{
							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() != this.playerIndex ||
									tile.getUnit().getRemainingMoves() <= 0)
								{
									continue;
								}

								for (final TileState neighbour:tile.getAdjacentTiles())
								{
									if (neighbour.getUnit() == null ||
										neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
										neighbour.getUnit().getCard().getType() != 1 ||
										neighbour.getUnit().getTraits().contains(5) ||
										this.wouldOverpower(tile.getUnit(),neighbour.getUnit(),neighbour.getUnit()))
									{
										continue;
									}

									if (neighbour.getUnit().getRemainingHealth() > tile.getUnit().getDamageBonus() + tile.getUnit().getArmyProperties().getStatistics().getDamage())
									{
										targetIndex = neighbour.getTileIndex();
										ok = true;
									}

									break;
								}

								if (ok)
								{
									break;
								}
							}
						}

						useCard = ok;
					}
					break;
					// Targets the first empty tile that is not type 10 or type 6 next to the
					// foreign unit with the lowest remaining health.
					case "call_of_earth":
					{
						TileState weakestEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex)
							{
								continue;
							}
							else if (weakestEnemy == null ||
									 tile.getUnit().getRemainingHealth() < weakestEnemy.getUnit().getRemainingHealth())
							{
								weakestEnemy = tile;
							}
						}

						useCard = false;

						if (weakestEnemy != null)
						{
							for (final TileState neighbour:weakestEnemy.getAdjacentTiles())
							{
								if (neighbour.getUnit() != null ||
									neighbour.getTileType() == 10 ||
									neighbour.getTileType() == 6)
								{
									continue;
								}

								targetIndex = neighbour.getTileIndex();
								useCard = true;
								break;
							}
						}
					}
					break;
					// Prefers the first empty type 2 tile touching a foreign unit on type 2.
					// Otherwise it uses the tile nearest the enemy castle, and that nearest-tile
					// check runs for tiles of every type, not only type 2.
					case "call_of_water":
					{
						final TileState enemyCastle = this.state.getTiles().get(this.enemyCastleTileIndex);
						float closestDistance = Float.MAX_VALUE;
						boolean nearEnemy = false;
						TileState closestTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getTileType() == 2 && tile.getUnit() == null)
							{
								for (final TileState neighbour:tile.getAdjacentTiles())
								{
									if (neighbour.getTileType() == 2 &&
										neighbour.getUnit() != null &&
										neighbour.getUnit().getPlayerIndex() != this.playerIndex)
									{
										targetIndex = tile.getTileIndex();
										nearEnemy = true;
										break;
									}
								}

								if (nearEnemy)
								{
									break;
								}
							}

							if (!nearEnemy)
							{
								final float distance = this.getDistanceFast(tile,enemyCastle);

								if (distance < closestDistance)
								{
									closestTile = tile;
									closestDistance = distance;
								}
							}
						}

						if (!nearEnemy && closestTile != null)
						{
							targetIndex = closestTile.getTileIndex();
						}
						else
						{
							useCard = nearEnemy;
						}
					}
					break;
					// End of turn only. Counts own type 1 units on type 1 tiles; it needs more
					// than one, or one with at least 6 cards in hand.
					case "wisp_spirit":
					{
						if (!END_OF_TURN)
						{
							useCard = false;
							break;
						}

						int forestCreatureCount = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getTileType() != 1)
							{
								continue;
							}

							forestCreatureCount++;
						}

						useCard = forestCreatureCount > 1 ||
								  (forestCreatureCount > 0 && this.state.getCardsInHand().size() >= 6);
					}
					break;
					// Targets the own type 1 unit without trait 16 with the highest base health;
					// the first one found wins ties.
					case "blood_scourge":
					{
						TileState bestScourgeTile = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getTraits().contains(16) ||
								(bestScourgeTile != null &&
								 tile.getUnit().getArmyProperties().getStatistics().getHealth() <= bestScourgeTile.getUnit().getArmyProperties().getStatistics().getHealth()))
							{
								continue;
							}

							bestScourgeTile = tile;
						}

						if (bestScourgeTile != null)
						{
							targetIndex = bestScourgeTile.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the healthiest foreign unit on a type 1 tile with at most 4 health
					// and no trait 5. Failing that, with a 20% chance it targets the weakest
					// foreign unit on type 1.
					case "natures_wrath":
					{
						TileState bestWrathEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getTileType() != 1 ||
								tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getRemainingHealth() > 4 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}
							else if (bestWrathEnemy == null ||
									 tile.getUnit().getRemainingHealth() > bestWrathEnemy.getUnit().getRemainingHealth())
							{
								bestWrathEnemy = tile;
							}
						}

						if (bestWrathEnemy != null)
						{
							targetIndex = bestWrathEnemy.getTileIndex();
						}
						else if (this.random.nextDouble() < 0.2)
						{
							TileState weakestWrathEnemy = null;

							for (final TileState tile:this.state.getTiles())
							{
								if (tile.getTileType() != 1 ||
									tile.getUnit() == null ||
									tile.getUnit().getPlayerIndex() == this.playerIndex ||
									tile.getUnit().getTraits().contains(5))
								{
									continue;
								}
								else if (weakestWrathEnemy == null ||
										 tile.getUnit().getRemainingHealth() < weakestWrathEnemy.getUnit().getRemainingHealth())
								{
									weakestWrathEnemy = tile;
								}
							}

							if (weakestWrathEnemy != null)
							{
								targetIndex = weakestWrathEnemy.getTileIndex();
							}
							else
							{
								useCard = false;
							}
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the healthiest foreign type 0 unit with at most 2 health and no
					// trait 5.
					case "death_seed":
					{
						TileState bestSeedEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getRemainingHealth() > 2 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}
							else if (bestSeedEnemy == null ||
									 tile.getUnit().getRemainingHealth() > bestSeedEnemy.getUnit().getRemainingHealth())
							{
								bestSeedEnemy = tile;
							}
						}

						if (bestSeedEnemy != null)
						{
							targetIndex = bestSeedEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Among type 0 units, foreign ones without trait 7 are enemies, and the rest,
					// own units included, are others. Order: the healthiest enemy below 3 health,
					// else the weakest enemy, else a random other.
					case "haunt":
					{
						final List<TileState> weakEnemies = new ArrayList<TileState>();
						final List<TileState> enemies = new ArrayList<TileState>();
						final List<TileState> others = new ArrayList<TileState>();

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							if (tile.getUnit().getPlayerIndex() != this.playerIndex &&
								!tile.getUnit().getTraits().contains(7))
							{
								enemies.add(tile);

								if (tile.getUnit().getRemainingHealth() < 3)
								{
									weakEnemies.add(tile);
								}

								continue;
							}

							others.add(tile);
						}

						TileState hauntTarget = null;

						if (!weakEnemies.isEmpty())
						{
							for (final TileState tile:weakEnemies)
							{
								if (hauntTarget == null ||
									tile.getUnit().getRemainingHealth() > hauntTarget.getUnit().getRemainingHealth())
								{
									hauntTarget = tile;
								}
							}
						}
						else if (!enemies.isEmpty())
						{
							for (final TileState tile:enemies)
							{
								if (hauntTarget == null ||
									tile.getUnit().getRemainingHealth() < hauntTarget.getUnit().getRemainingHealth())
								{
									hauntTarget = tile;
								}
							}
						}
						else if (!others.isEmpty())
						{
							hauntTarget = others.get(this.random.nextInt(others.size()));
						}

						if (hauntTarget != null)
						{
							targetIndex = hauntTarget.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Mid-turn only. Counts own units with moves that touch a reachable foreign
					// unit and plays once two are found.
					case "blinding_light":
					{
						if (END_OF_TURN)
						{
							useCard = false;
							break;
						}

						boolean ok = false;
						int engagedUnits = 0;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getRemainingMoves() <= 0)
							{
								continue;
							}

							for (final TileState neighbour:tile.getAdjacentTiles())
							{
								if (neighbour.getUnit() == null ||
									neighbour.getUnit().getPlayerIndex() == this.playerIndex ||
									(neighbour.getTileType() == 10 && !tile.getUnit().getTraits().contains(6)))
								{
									continue;
								}

								engagedUnits++;

								if (engagedUnits > 1)
								{
									ok = true;
								}

								break;
							}

							if (ok)
							{
								break;
							}
						}

						useCard = ok;
					}
					break;
					// Targets the first own unit missing more than 3 health.
					case "restoration":
					{
						useCard = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getHealthBonus() + tile.getUnit().getArmyProperties().getStatistics().getHealth() - tile.getUnit().getRemainingHealth() <= 3)
							{
								continue;
							}

							targetIndex = tile.getTileIndex();
							useCard = true;
							break;
						}
					}
					break;
					// Targets the foreign unit without trait 5 with the lowest remaining health.
					case "lightning_bolt":
					{
						TileState weakestEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}
							else if (weakestEnemy == null ||
									 tile.getUnit().getRemainingHealth() < weakestEnemy.getUnit().getRemainingHealth())
							{
								weakestEnemy = tile;
							}
						}

						if (weakestEnemy != null)
						{
							targetIndex = weakestEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the empty wildfire tile nearest the enemy castle; tiles at fast
					// distance 100 or more are never chosen.
					case "call_of_fire":
					{
						final TileState enemyCastle = this.state.getTiles().get(this.enemyCastleTileIndex);
						float bestFireDistance = 100;
						int bestFireTile = -1;

						for (final TileState tile:this.state.getTiles())
						{
							if (!tile.isWildfire() ||
								tile.getUnit() != null)
							{
								continue;
							}

							final float distance = this.getDistanceFast(tile,enemyCastle);

							if (distance < bestFireDistance)
							{
								bestFireTile = tile.getTileIndex();
								bestFireDistance = distance;
							}
						}

						if (bestFireTile >= 0)
						{
							targetIndex = bestFireTile;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the own type 0 army with the lowest remaining health; health of 100
					// or more is never chosen.
					case "earth_shields":
					{
						int bestShieldTile = -1;
						int lowestHealth = 100;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getRemainingHealth() >= lowestHealth)
							{
								continue;
							}

							lowestHealth = tile.getUnit().getRemainingHealth();
							bestShieldTile = tile.getTileIndex();
						}

						if (bestShieldTile >= 0)
						{
							targetIndex = bestShieldTile;
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Targets the first foreign unit without trait 5 whose damage plus bonus is at
					// most 3 and whose health is above 2.
					case "lights_arrow":
					{
						useCard = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getArmyProperties().getStatistics().getDamage() + tile.getUnit().getDamageBonus() > 3 ||
								tile.getUnit().getRemainingHealth() <= 2 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}

							targetIndex = tile.getTileIndex();
							useCard = true;
							break;
						}
					}
					break;
					// Targets the first own type 0 army without trait 5.
					case "consecration":
					{
						useCard = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() != this.playerIndex ||
								tile.getUnit().getCard().getType() != 0 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}

							targetIndex = tile.getTileIndex();
							useCard = true;
							break;
						}
					}
					break;
					// Targets the foreign type 0 army without trait 5 with the highest
					// card-plus-support cost. That cost must exceed 4, or enemy armies must
					// outnumber own armies by more than 3.
					case "domination":
					{
						int friendlyArmyCount = 0;
						int enemyArmyCount = 0;
						TileState bestDominationEnemy = null;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getCard().getType() != 0)
							{
								continue;
							}

							if (tile.getUnit().getPlayerIndex() != this.playerIndex)
							{
								enemyArmyCount++;

								if (!tile.getUnit().getTraits().contains(5) &&
									(bestDominationEnemy == null ||
									 tile.getUnit().getCard().getCost() + (tile.getUnit().getSupport() == null ? 0 : tile.getUnit().getSupport().getCost()) >
									 bestDominationEnemy.getUnit().getCard().getCost() + (bestDominationEnemy.getUnit().getSupport() == null ? 0 : bestDominationEnemy.getUnit().getSupport().getCost())))
								{
									bestDominationEnemy = tile;
								}

								continue;
							}

							friendlyArmyCount++;
						}

						if (bestDominationEnemy != null &&
							(bestDominationEnemy.getUnit().getCard().getCost() + (bestDominationEnemy.getUnit().getSupport() == null ? 0 : bestDominationEnemy.getUnit().getSupport().getCost()) > 4 ||
							 enemyArmyCount - friendlyArmyCount > 3))
						{
							targetIndex = bestDominationEnemy.getTileIndex();
						}
						else
						{
							useCard = false;
						}
					}
					break;
					// Played with a full 8-card hand, or when gold is below the highest cost among
					// type 0, 1 and 2 cards in hand.
					case "fertility":
					{
						int highestCost = 0;

						for (final Card card2:this.state.getCardsInHand())
						{
							if ((card2.getType() != 0 && card2.getType() != 1 && card2.getType() != 2) ||
								card2.getCost() <= highestCost)
							{
								continue;
							}

							highestCost = card2.getCost();
						}

						useCard = this.state.getCardsInHand().size() == 8 || this.player.getGold() < highestCost;
					}
					break;
					// Played when any foreign type 1 unit without trait 5 exists, with no target.
					case "seeking_arrow":
					{
						useCard = false;

						for (final TileState tile:this.state.getTiles())
						{
							if (tile.getUnit() == null ||
								tile.getUnit().getPlayerIndex() == this.playerIndex ||
								tile.getUnit().getCard().getType() != 1 ||
								tile.getUnit().getTraits().contains(5))
							{
								continue;
							}

							useCard = true;
							break;
						}
					}
					break;
					default:
						useCard = false;
						break;
				}
				
				if (useCard)
				{
					return(Pair.create(cardIndex,targetIndex));
				}
			}
			
			return(null);
		}
		
		/**
		 * Value is card cost plus half the damage bonus plus a quarter of remaining health, in
		 * integer division, plus support cost, plus 4 for trait 11. For example, cost 3, bonus 3
		 * and health 7 gives 3+1+1 = 5. An empty tile is worth 0.
		 */
		private int calculateUnitValue(final TileState tile)
		{
			int val = 0;

			if (tile.getUnit() != null)
			{
				val=tile.getUnit().getCard().getCost() + (tile.getUnit().getDamageBonus() / 2) + (tile.getUnit().getRemainingHealth() / 4);

				if (tile.getUnit().getSupport() != null)
				{
					val+=tile.getUnit().getSupport().getCost();
				}

				if (tile.getUnit().getTraits().contains(11))
				{
					val+=4;
				}
			}
			
			return(val);
		}
		
		/**
		 * Returns the damage attacker would deal to victim. Webbing, trait 37 on type 2 tiles,
		 * trait 40 against type 0 army hits, and trait 0 against trait 42 all give 0. Trait 42
		 * against trait 0 deals the victim's whole remaining health.
		 */
		private int calculateDamage(
				int baseDamage, 
				final UnitState attacker,final UnitState victim,
				final boolean fatal, final int tileType, boolean asSupport)
		{
			if (attacker.isWebbed())
			{
				return(0);
			}
			else if (tileType == 2 &&
					 victim.getTraits().contains(37))
			{
				return(0);
			}
			else if (!asSupport &&
					 attacker.getCard().getType() == 0 &&
					 victim.getTraits().contains(40))
			{
				return(0);
			}
			else if (!asSupport && attacker.getTraits().contains(0) && victim.getTraits().contains(42))
			{
				return(0);
			}
			else if (!asSupport && attacker.getTraits().contains(42)  && victim.getTraits().contains(0) &&
					victim.getDamageReceivedFactor() > 0)
			{
				return(victim.getRemainingHealth());
			}
			else
			{
				// Base plus the matching bonus, then each factor is applied with ceiling. For
				// example, 3 with dealt factor 0.5 gives 1.5, rounded up to 2.
				int damage = baseDamage + (asSupport ? attacker.getSupportDamageBonus() : attacker.getDamageBonus());

				damage = (int)Math.ceil(damage * attacker.getDamageDealtFactor());
				damage = (int)Math.ceil(damage * victim.getDamageReceivedFactor());

				// The fatal flag turns any positive damage into the victim's full remaining health
				// unless the victim has trait 13. Callers pass the dealer's trait 10 flags here.
				if (damage > 0 && 
					!victim.getTraits().contains(13) && fatal)
				{
					damage = victim.getRemainingHealth();
				}

				return(damage);
			}
		}
		
		/**
		 * Simulates one fight between vs and currentUnitToMove without changing either unit. enemy
		 * only supplies the tile whose type and wildfire apply, and decides which of traits 0 and
		 * 1 give stronger damage. Supports resolve first, then armies, each round either
		 * simultaneous or ordered by first strike or stronger damage.
		 */
		private CombatResult calculateCombatResult(final UnitState vs,final UnitState currentUnitToMove,UnitState enemy)
		{
			final TileState tile = this.state.getTiles().get(enemy.getTileIndex());
			
			final boolean attackerHasSupport = vs.getSupport() != null;
			final boolean victimHasSupport = currentUnitToMove.getSupport() != null;
			
			// Support trait 3 grants first strike; later steps can add or override it.
			boolean attackerFirstStrike = attackerHasSupport && vs.getSupportProperties().getTraits().getTraits().contains(3);
			boolean victimFirstStrike = victimHasSupport && currentUnitToMove.getSupportProperties().getTraits().getTraits().contains(3);
			
			final boolean victimWeakened = currentUnitToMove.getTraits().contains(10);
			final boolean attackerWeakened = vs.getTraits().contains(10);

			final boolean victimSupportWeakens = victimHasSupport && currentUnitToMove.getSupportProperties().getTraits().getTraits().contains(10);
			final boolean attackerSupportWeakens = attackerHasSupport && vs.getSupportProperties().getTraits().getTraits().contains(10);
			
			// Trait 2 shields a unit from support damage unless the other side's support ignores
			// protection.
			boolean victimProtected = currentUnitToMove.getTraits().contains(2) && !vs.isSupportIgnoreProtected();
			boolean attackerProtected = vs.getTraits().contains(2) && !currentUnitToMove.isSupportIgnoreProtected();
			
			final boolean victimPoisoned = currentUnitToMove.getTraits().contains(13);
			final boolean attackerPoisoned = vs.getTraits().contains(13);

			final boolean victimLifeSteal = currentUnitToMove.getTraits().contains(49) && currentUnitToMove.getDamageDealtFactor() > 0 && vs.getDamageReceivedFactor() > 0;
			final boolean attackerLifeSteal = vs.getTraits().contains(49) && vs.getDamageDealtFactor() > 0 && currentUnitToMove.getDamageReceivedFactor() > 0;

			boolean attackerStrongerDamage = vs.getTraits().contains(3);
			boolean victimStrongerDamage = currentUnitToMove.getTraits().contains(3);

			// When currentUnitToMove is also the unit whose tile is used, trait 0 helps vs and
			// trait 1 helps currentUnitToMove; otherwise the roles swap.
			if (currentUnitToMove.equals(enemy))
			{
				if (vs.getTraits().contains(0))
				{
					attackerStrongerDamage = true;
				}
				if (currentUnitToMove.getTraits().contains(1))
				{
					victimStrongerDamage = true;
				}
			}
			else
			{
				if (vs.getTraits().contains(1))
				{
					attackerStrongerDamage = true;
				}
				if (currentUnitToMove.getTraits().contains(0))
				{
					victimStrongerDamage = true;
				}
			}
			
			// On a type 1 tile, support trait 14 grants first strike and army trait 14 grants
			// stronger damage.
			if (tile.getTileType() == 1)
			{
				if (victimHasSupport && currentUnitToMove.getSupportProperties().getTraits().getTraits().contains(14))
				{
					victimFirstStrike = true;
				}
				if (attackerHasSupport && vs.getSupportProperties().getTraits().getTraits().contains(14))
				{
					attackerFirstStrike = true;
				}
				
				if (currentUnitToMove.getTraits().contains(14))
				{
					victimStrongerDamage = true;
				}
				if (vs.getTraits().contains(14))
				{
					attackerStrongerDamage = true;
				}
			}
			
			if (tile.isWildfire())
			{
				if (currentUnitToMove.getTraits().contains(30))
				{
					victimStrongerDamage = true;
				}
				
				if (vs.getTraits().contains(30))
				{
					attackerStrongerDamage = true;
				}
			}
			
			// Trait 38 grants stronger damage when the unit's base damage plus bonus beats the
			// other's, as with 5 against 4; a tie grants nothing.
			if (currentUnitToMove.getTraits().contains(38))
			{ 
				final int myDamage = currentUnitToMove.getArmyProperties().getStatistics().getDamage() + currentUnitToMove.getDamageBonus();
				final int enemyDamage = vs.getArmyProperties().getStatistics().getDamage() + vs.getDamageBonus();
				
				if (myDamage > enemyDamage)
				{
					victimStrongerDamage = true;
				}
			}
			
			if (vs.getTraits().contains(38))
			{ 
				final int myDamage = vs.getArmyProperties().getStatistics().getDamage() + vs.getDamageBonus();
				final int enemyDamage = currentUnitToMove.getArmyProperties().getStatistics().getDamage() + currentUnitToMove.getDamageBonus();
				
				if (myDamage > enemyDamage)
				{
					attackerStrongerDamage = true;
				}
			}
			
			if (currentUnitToMove.getTraits().contains(39) && vs.getCard().getType() == 1)
			{
				victimStrongerDamage = true;
			}
			
			if (vs.getTraits().contains(39) && currentUnitToMove.getCard().getType() == 1)
			{
				attackerStrongerDamage = true;
			}
			
			// On a type 2 tile, a trait 19 unit becomes protected and stronger. The other side
			// keeps stronger damage only if it has trait 19 too, so two trait 19 units cancel out
			// and both end protected.
			if (tile.getTileType() == 2)
			{
				if (currentUnitToMove.getTraits().contains(19))
				{
					attackerStrongerDamage = vs.getTraits().contains(19);
					victimProtected = true;
					victimStrongerDamage = true;
				}
				
				if (vs.getTraits().contains(19))
				{
					victimStrongerDamage = currentUnitToMove.getTraits().contains(19);
					attackerStrongerDamage = true;
					attackerProtected = true;
				}
			}
			
			
			// isSupportFirstStrike on exactly one side overrides every earlier first strike flag
			// in that side's favour.
			if (vs.isSupportFirstStrike() && !currentUnitToMove.isSupportFirstStrike())
			{
				attackerFirstStrike = true;
				victimFirstStrike = false;
			}
			
			if (currentUnitToMove.isSupportFirstStrike() && !vs.isSupportFirstStrike())
			{
				attackerFirstStrike = false;
				victimFirstStrike = true;
			}
			
			//Support damage is resolved before army damage
			
			int victimTotalDamage = 0;
			int attackerTotalDamage = 0;
			
			boolean victimDestroyed = false;
			boolean attackerDestroyed = false;
			
			// Equal first strike flags resolve supports simultaneously, and only if at least one
			// side carries a support.
			if ((victimFirstStrike && attackerFirstStrike) ||
				(!victimFirstStrike && !attackerFirstStrike))
			{
				if (attackerHasSupport || victimHasSupport)
				{
					int damageToVictim = 0;
					int damageToAttacker = 0;

					if (victimHasSupport)
					{
						damageToAttacker = attackerProtected ? 0 
						: this.calculateDamage(currentUnitToMove.getSupportProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimSupportWeakens,tile.getTileType(),true);
					}

					if (attackerHasSupport && !victimProtected)
					{
						damageToVictim = this.calculateDamage(vs.getSupportProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerSupportWeakens,tile.getTileType(),true);
					}

					attackerTotalDamage+= damageToAttacker;
					victimTotalDamage+= damageToVictim;

					if (attackerTotalDamage >= vs.getRemainingHealth())
					{
						attackerDestroyed = true;
					}

					if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
					{
						victimDestroyed = true;
					}
				}
			}
			else
			{
				// Unequal flags: the first striker's support hits, and the other side's support
				// answers only if its unit survived.
				if (!victimFirstStrike)
				{
					int damageToVictim = victimProtected ? 0
									: this.calculateDamage(vs.getSupportProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerSupportWeakens,tile.getTileType(),true);

					victimTotalDamage+=damageToVictim;

					if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
					{
						victimDestroyed = true;
					}

					if (!victimDestroyed && victimHasSupport)
					{
						int damageToAttacker = attackerProtected ? 0
								: this.calculateDamage(currentUnitToMove.getSupportProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimSupportWeakens,tile.getTileType(),true);

						attackerTotalDamage+=damageToAttacker;

						if (attackerTotalDamage >= vs.getRemainingHealth())
						{
							attackerDestroyed = true;
						}
					}
				}
				else
				{
					int damageToAttacker = attackerProtected ? 0
							: this.calculateDamage(currentUnitToMove.getSupportProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimSupportWeakens,tile.getTileType(),true);

					attackerTotalDamage+=damageToAttacker;

					if (attackerTotalDamage >= vs.getRemainingHealth())
					{
						attackerDestroyed = true;
					}

					if (!attackerDestroyed && attackerHasSupport)
					{
						int damageToVictim = victimProtected ? 0
								: this.calculateDamage(vs.getSupportProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerSupportWeakens,tile.getTileType(),true);

						victimTotalDamage+=damageToVictim;

						if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
						{
							victimDestroyed = true;
						}
					}
				}
			}
			
			//Dead units take no further damage
			if (!attackerDestroyed && !victimDestroyed)
			{
				// Trait 46 on currentUnitToMove means only its army damage is dealt.
				if (currentUnitToMove.getTraits().contains(46))
				{
					//Only the victim deals army damage
					int damageToAttacker = this.calculateDamage(currentUnitToMove.getArmyProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimWeakened,tile.getTileType(),false);
					attackerTotalDamage+=damageToAttacker;
					
					if (attackerTotalDamage >= vs.getRemainingHealth())
					{
						attackerDestroyed = true;
					}
				}
				else if ((victimStrongerDamage && attackerStrongerDamage) ||
						(!victimStrongerDamage && !attackerStrongerDamage))
				{
					int damageToVictim = this.calculateDamage(vs.getArmyProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerWeakened,tile.getTileType(),false); 
					int damageToAttacker = this.calculateDamage(currentUnitToMove.getArmyProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimWeakened,tile.getTileType(),false);

					attackerTotalDamage+=damageToAttacker;
					victimTotalDamage+=damageToVictim;
					
					if (attackerTotalDamage >= vs.getRemainingHealth())
					{
						attackerDestroyed = true;
					}
					
					if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
					{
						victimDestroyed = true;
					}
				}
				else
				{
					// The side with stronger damage hits first, and the other answers only if it
					// survived.
					if (!victimStrongerDamage)
					{
						//Victim will only fight back if the attacking unit hasn't killed them already
						
						int damageToVictim = this.calculateDamage(vs.getArmyProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerWeakened,tile.getTileType(),false);
						
						victimTotalDamage+=damageToVictim;
						
						if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
						{
							victimDestroyed = true;
						}
						
						if (!victimDestroyed)
						{
							int damageToAttacker = this.calculateDamage(currentUnitToMove.getArmyProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimWeakened,tile.getTileType(),false);
							
							attackerTotalDamage+=damageToAttacker;
												
							if (attackerTotalDamage >= vs.getRemainingHealth())
							{
								attackerDestroyed = true;
							}
						}
					}
					else
					{
						//Attacker will only fight back if the target unit hasn't killed the attacking unit
						
						int damageToAttacker = this.calculateDamage(currentUnitToMove.getArmyProperties().getStatistics().getDamage(),currentUnitToMove,vs,victimWeakened,tile.getTileType(),false);
						
						attackerTotalDamage+=damageToAttacker;
						
						if (attackerTotalDamage >= vs.getRemainingHealth())
						{
							attackerDestroyed = true;
						}
						
						if (!attackerDestroyed)
						{
							int damageToVictim = this.calculateDamage(vs.getArmyProperties().getStatistics().getDamage(),vs,currentUnitToMove,attackerWeakened,tile.getTileType(),false); 
							
							victimTotalDamage+=damageToVictim;
												
							if (victimTotalDamage >= currentUnitToMove.getRemainingHealth())
							{
								victimDestroyed = true;
							}
						}
					}
				}
				
				// Trait 9 on a destroyed unit takes the other unit down too unless that unit has
				// trait 13.
				if (attackerDestroyed && !victimPoisoned && vs.getTraits().contains(9))
				{
					victimDestroyed = true;
				}
				if (victimDestroyed && !attackerPoisoned && currentUnitToMove.getTraits().contains(9))
				{
					attackerDestroyed = true;
				}
			}
			
			// Trait 49 on the side holding the only stronger damage zeroes its own damage taken;
			// destroyed flags are left as they are.
			if (attackerStrongerDamage && !victimStrongerDamage && attackerLifeSteal)
			{
				attackerTotalDamage = 0;
			}
			if (victimStrongerDamage && !attackerStrongerDamage && victimLifeSteal)
			{
				victimTotalDamage = 0;
			}
		
			// Damage and destroyed flag for vs fill the constructor's victimDamage and
			// victimDestroyed slots; those for currentUnitToMove fill vsDamage and vsDestroyed.
			return(new CombatResult(attackerTotalDamage,victimTotalDamage,attackerDestroyed,victimDestroyed));
		}
		
		/**
		 * Plain holder. The getters follow the constructor slots: getVictimDamage and
		 * isVictimDestroyed describe the first unit passed to calculateCombatResult, and the Vs
		 * getters describe the second.
		 */
		private class CombatResult
		{
			private int victimDamage;
			private int vsDamage;
			private boolean victimDestroyed;
			private boolean vsDestroyed;
			
			public CombatResult(final int victimDamage,final int vsDamage,final boolean victimDestroyed,final boolean vsDestroyed)
			{
				this.victimDamage = victimDamage;
				this.vsDamage = vsDamage;
				this.victimDestroyed = victimDestroyed;
				this.vsDestroyed = vsDestroyed;
			}
			
			public int getVictimDamage()
			{
				return(this.victimDamage);
			}
			
			public int getVsDamage()
			{
				return(this.vsDamage);
			}
			
			public boolean isVictimDestroyed()
			{
				return(this.victimDestroyed);
			}
			
			public boolean isVsDestroyed()
			{
				return(this.vsDestroyed);
			}
		}
		
		/**
		 * True when the second unit would leave the fight with no damage and alive while the first
		 * takes damage or dies. In other words, the second unit overpowers the first on the tile
		 * of enemy.
		 */
		private boolean wouldOverpower(final UnitState vs,final UnitState currentUnitToMove,final UnitState enemy)
		{
			final CombatResult result = this.calculateCombatResult(vs,currentUnitToMove,enemy);
			
			return(result.getVsDamage() == 0 && 
				   !result.isVsDestroyed() &&
				   (result.getVictimDamage() > 0 ||
					result.isVictimDestroyed()));
		}
		
		/**
		 * Reports a bad trade if the three-argument check fails on either unit's tile.
		 */
		private boolean isBadTrade(final UnitState unit1,final UnitState unit2)
		{
			return(this.isBadTrade(unit1,unit2,unit1) || this.isBadTrade(unit1,unit2,unit2));
		}
		
		/**
		 * Judges a fight from unit2's side, with stats counted as base damage plus remaining
		 * health plus support damage. It is bad when unit1 would take nothing, or when unit2 dies
		 * while doing little. For example, unit1 at 2+3 = 5 and unit2 at 4+5 = 9 differ by 4, so
		 * unit2 dying is bad.
		 */
		private boolean isBadTrade(final UnitState unit1,final UnitState unit2,final UnitState tempEnemy)
		{
			final int unit1Stats = unit1.getArmyProperties().getStatistics().getDamage() + 
									unit1.getRemainingHealth() + 
									(unit1.getSupport() == null ? 0 : unit1.getSupportProperties().getStatistics().getDamage());
			final int unit2Stats = unit2.getArmyProperties().getStatistics().getDamage() + 
									unit2.getRemainingHealth() + 
									(unit2.getSupport() == null ? 0 : unit2.getSupportProperties().getStatistics().getDamage());
			
			final CombatResult result = this.calculateCombatResult(unit1,unit2,tempEnemy);
			
			if (result.getVictimDamage() == 0)
			{
				return(true);
			}
			
			if (result.isVsDestroyed() && 
				!result.isVictimDestroyed() &&
				result.getVictimDamage() < 2 &&
				unit2.getSupport() != null &&
				unit2.getSupportProperties().getStatistics().getDamage() > 0 &&
				unit1.getTraits().contains(2))
			{
				return(true);
			}
			
			if (unit2Stats - unit1Stats > 3 && result.isVsDestroyed())
			{
				return(true);
			}
			
			if (unit2Stats > unit1Stats &&
				result.isVsDestroyed() && 
				result.getVictimDamage() < 2)
			{
				return(true);
			}
			
			return(false);
		}
		
		/**
		 * Returns the hand index of the costliest card of the given type that gold can pay,
		 * keeping the first one on a tie, or -1. For example, type 0 costs 3, 5, 5 with 5 gold
		 * give index 1.
		 */
		private int getHighestCostCard(final int type)
		{
			int bestHighestCostCardType0 = -1;
			int cardIndex = 0;
			int bestHighestCostCard0 = -1;
			
			for (final Card card:this.state.getCardsInHand())
			{
				if (card.getType() == type &&
					card.getCost() <= this.player.getGold() && 
					card.getCost() > bestHighestCostCard0)
				{
					bestHighestCostCard0 = card.getCost();
					bestHighestCostCardType0 = cardIndex;
				}
				
				cardIndex++;
			}
			
			return(bestHighestCostCardType0);
		}

		/**
		 * Half the sum of absolute hex x and y differences, in float. For example, (2,5) to (6,3)
		 * gives (4+2)/2 = 3.0. It also serves as the A* heuristic.
		 */
		private float getDistanceFast(final TileState origin,final TileState target)
		{
			return((this.getDifference(origin.getHex().getX(),target.getHex().getX()) + this.getDifference(origin.getHex().getY(),target.getHex().getY())) / 2);
		}
		
		private float getDifference(final float a,final float b)
		{
			return(a > b ? a - b : b - a);
		}
		
		@Override
		public void dispose()
		{
			
		}
		
		/**
		 * Neighbours come from getAdjacentTiles and cells match by equals; accessibility and cost
		 * come from the provider passed to each search.
		 */
		private class MapPathFinder extends AStarPathFinder<TileState>
		{
			@Override
			protected List<TileState> getAdjacentLocations(final PathNode<TileState> fromNode)
			{
				final List<TileState> neighbours = fromNode.getCell().getAdjacentTiles();
				return(neighbours);
			}
			
			@Override
			protected double getHeuristic(TileState c1,TileState c2)
			{
				return(BasicAIInstance.this.getDistanceFast(c1,c2));
			}
			
			@Override
			protected boolean cellsSame(TileState c1,TileState c2)
			{
				return(c1.equals(c2));
			}
		}
		
		/**
		 * Pairs a village tile, fixed at construction, with the unit assigned to hold it, or null;
		 * onTurnStarted and getNextAction reassign the unit.
		 */
		private class VillageAssignment
		{
			private UnitState unit;
			private TileState village;
			
			public VillageAssignment(final UnitState unit,final TileState village)
			{
				this.unit = unit;
				this.village = village;
			}
			
			protected UnitState getUnit()
			{
				return(this.unit);
			}
			
			protected void setUnit(final UnitState unit)
			{
				this.unit = unit;
			}
			
			protected TileState getVillage()
			{
				return(this.village);
			}
		}
		
		/**
		 * Tracks one foreign unit as a target. Lower priority values rank first in sorting and
		 * shrink that target's score in getNextAction.
		 */
		private class HuntAssignment implements Comparable<HuntAssignment>
		{
			private UnitState target;
			private List<UnitState> units;
			private float priority;
			
			public HuntAssignment(final UnitState target)
			{
				this.target = target;
				this.units = new ArrayList<UnitState>();
			}
			
			protected UnitState getTarget()
			{
				return(this.target);
			}
			
			protected List<UnitState> getUnits()
			{
				return(this.units);
			}
			
			protected float getPriority()
			{
				return(this.priority);
			}
			
			/**
			 * Priority is fast distance from the target to the own castle, minus 20 for trait 11,
			 * else minus 10 for trait 41, else plus 6 for trait 23. For example, a trait 11 target
			 * at distance 5 gets -15.
			 */
			protected void calculatePriority()
			{
				this.priority = getDistanceFast(state.getTiles().get(this.target.getTileIndex()),state.getTiles().get(castleTileIndex));
				
				if (this.target.getTraits().contains(11))
				{
					this.priority-=20;
				}
				else if (this.target.getTraits().contains(41))
				{
					this.priority-=10;
				}
				else if (this.target.getTraits().contains(23))
				{
					this.priority+=6;
				}
			}
			
			@Override
			public int compareTo(HuntAssignment arg0)
			{
				return(Float.compare(this.priority,arg0.getPriority()));
			}
		}
	}

}
