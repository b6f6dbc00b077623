/*
 * Runs one two-player match of a card game on a hex map, from deck shuffling and castle placement
 * through turns, card play, unit movement and combat to the final result. The constructor builds
 * decks, tiles, adjacency links and castle tiles; startGame queues the opening deal and the first
 * nextTurn, and nextTurn performs each turn's upkeep and applies the round limit. Player commands
 * enter through the MatchActions object each PlayerState builds in onGameStarted, are queued with
 * handleAddGameEvent, and are checked against turnPlayerIndex before they touch TileState and
 * UnitState objects. Card effects run through each player's CardEffectContext, which reads the
 * shared targetTile, playedCard and playedCardPowerProperties fields that playCard sets. Changes
 * are reported to the recorder and then to each seat's listener, and onPlayerVictory ends the
 * match by passing a MatchRecord to the outcome listener.
 */
package com.jalrilin.kd.match.instance;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.PowerProperties;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.asset.card.effect.CardEffect;
import com.jalrilin.kd.asset.card.effect.CardEffectContext;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.calc.Count;
import com.jalrilin.kd.server.bot.ai.basic.BasicBotAI;
import com.jalrilin.kd.server.bot.match.BotMatchOutcomeListener;
import com.jalrilin.kd.server.bot.match.BotMatchState;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchInstanceService;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The inner classes are not static, so PlayerState, TileState and UnitState read and change the
 * outer fields (players, tiles, recorder, random and the per-turn counters) directly. No field
 * here is guarded by a lock, so consistency depends on the subclass's handleAddGameEvent running
 * queued events one at a time; the constructor and startGame's synchronous setup run before any
 * event is queued.
 */
public abstract class MatchInstance implements MatchInstanceService
{
    /* Constants */
    private final static int TURN_ACTION_TIMER_BONUS = 10;
    /**
     * Milliseconds slept inside the opening event, after the players are told the game started and
     * before the opening deal.
     */
    private final static long GAME_DELAY_TIME = 1;
    /**
     * Milliseconds; an emote request arriving at most this long after the player's previous
     * accepted emote is dropped without any reply.
     */
    private final static long MIN_EMOTE_INTERVAL = 3000;

    /* Core References */

    protected MatchRecorder recorder;
    private AssetProvider assetProvider;
    /**
     * Receives the MatchRecord from the onPlayerVictory event that gets past gameEndedToggleCheck.
     */
    private MatchOutcomeListener outcomeListener;
    /**
     * Used in log lines and copied into the MatchRecord.
     */
    private String matchId;
    
    /* Match Related */

    protected PlayerState[] players;
    /**
     * Source of the hex grid and the starting hexes; it is loaded by id in the constructor after
     * the decks are built.
     */
    private Map map;
    /**
     * Indexed by tileIndex, which is the position of a hex in the row-by-row walk of
     * map.getHexes(); tile indexes sent by clients are checked against this list's size before
     * use.
     */
    private List<TileState> tiles;
    /**
     * Value 2 loads a CampaignMission that fixes the map, the castles and the opponent's
     * resources; value 0 turns on the turn timer and quest statistics; other values get neither.
     */
    private int matchType;
    /**
     * Also serves as the map id when matchType is not 2, because the constructor only swaps in the
     * mission's map id for campaigns.
     */
    private String missionId;
    /**
     * Null unless matchType is 2; the starting player, opening resources, round-limit result and
     * forest-burning victory all branch on it.
     */
    private CampaignMission mission;
    /**
     * startingTiles[i] is the tile index of player i's castle. It is the initiator tile for gold
     * and power changes with no board source, and the tiles area spells test when they damage
     * castles.
     */
    private int[] startingTiles;
    /**
     * Built inside the opening event, so it stays null until startGame's queued event has run;
     * onPlayerVictory copies it into the MatchRecord.
     */
    private MatchMeta matchMeta;

    /* Game State */

    private int startingPlayerIndex;
    /**
     * Created in startGame and incremented once per nextTurn call; PlayerState.turn keeps the
     * value from when that seat's turn began so notifyTurnStarted can ignore calls belonging to an
     * older turn.
     */
    protected AtomicInteger turnCounter;
    /**
     * Declared volatile, so a write made on one thread is seen by reads on others. It holds -1
     * between startGame and the first nextTurn, so every "It isn't your turn" check fails during
     * that window.
     */
    private volatile int turnPlayerIndex;
    /**
     * Incremented only when the turn passes to startingPlayerIndex, so both players' first turns
     * share round 1, the only round in which redraw is allowed.
     */
    private int roundCounter;

    /* Transient Turn Calculations */
    
    private int turnStatsCardsPlayed;
    /**
     * This and the neighbouring turn counters are zeroed by nextTurn and read through solveCount
     * (count types 10, 3 and 4), so card requirements and effect amounts can depend on what
     * already happened in the same turn.
     */
    private int turnStatsPowerCardsPlayed;
    /**
     * Counts armies of either player destroyed during the current turn, since UnitState.onDestroy
     * increments it without looking at the owner.
     */
    private int turnStatsArmiesVanquished;
    /**
     * Last tile a unit was removed from by onDestroy; playCard falls back to it when an untargeted
     * card finds no open tile. Null until the first destruction.
     */
    private TileState lastDestroyedTile;

    /* Transient Command Calculation */
    
    private PowerProperties playedCardPowerProperties;
    /**
     * Card currently resolving in playCard, paired with playedCardPowerProperties, which is set
     * only for type 4 cards and otherwise keeps the previous power card's value. Effect handlers
     * read playedCard for the art label sent with bonuses and for card id checks.
     */
    private Card playedCard;
    
    /* Other */
    
    private Random random;

    /**
     * Builds all match state but starts nothing; startGame must be called afterwards. Each pair
     * carries a player's meta and a key string handed to createPlayerState. Indexing below pairs
     * players 0 and 1 (setOpponent, castleTileIndexes, the opening deal), so the list is expected
     * to hold exactly two entries. Throws when the map has fewer starting hexes than players.
     */
    public MatchInstance(String matchId, AssetProvider assetProvider, List<Pair<PlayerMeta, String>> players,
            int matchType, String missionId, boolean aiMatch,  MatchOutcomeListener outcomeListener,
            MatchRecorder recorder) throws Exception
    {
        this.matchId = matchId;
        this.matchType = matchType;
        this.missionId = missionId;
        this.assetProvider = assetProvider;
        this.outcomeListener = outcomeListener;
        this.recorder = recorder;
        this.random = new Random();
        
        // Non-campaign matches use missionId directly as the map id.
        String mapId = missionId;
        // Filled only for matchType 2 and read only under the same test when castles are assigned.
        int[] castleTileIndexes = null;
        
        this.players = new PlayerState[players.size()];
        
        // Campaign matches take the map and both castle tiles from the mission: index 0 is the
        // player's castle and index 1 the opponent's, matching player indexes 0 and 1.
        if (matchType == 2)
        {
        	this.mission = assetProvider.get(CampaignMission.class, missionId);
        	mapId = mission.getMapId();
        	castleTileIndexes = new int[] {
    			this.mission.getPlayerCastleIndex(), this.mission.getOpponentCastleIndex()
    		};
        }
        
        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++)
        {
            Pair<PlayerMeta, String> player = players.get(playerIndex);
            
            // Shuffle Deck
            
            LinkedList<Card> deck = new LinkedList<Card>();
            
            // One deck entry per card id in the player's deck list, so a card id listed three
            // times yields three entries.
            for (String cardId : player.getKey().getDeck().getCards())
            {
                deck.add(assetProvider.get(Card.class, cardId));
            }
            
            // Shuffled with the match's Random, the same generator used for the starting player,
            // random targets and random discards.
            Collections.shuffle(deck, random);
            
            // Tutorial missions move a specific army card to the top of the deck
            
            if (mission != null && mission.getId().equals("human_c1_m1"))
            {
            	// Tutorial rule: the search starts at index 3 because the opening deal draws three
            	// cards from the head of the deck, so a copy already among the first three needs
            	// no move. The first later copy is swapped to index 0 and drawn first. Example: a
            	// copy at index 7 swaps with index 0, and the card that was at index 0 goes to
            	// index 7. With no copy in the deck nothing changes.
            	for (int i = 3; i < deck.size(); i++)
            	{
            		if (deck.get(i).getId().equals("foot_soldiers"))
            		{
            			Collections.swap(deck, i, 0);
            			break;
            		}
            	}
            }
            
            // Same rule as the mission above, with another mission id and card id; at most one of
            // these four tests can match a given mission id.
            if (mission != null && mission.getId().equals("elf_c1_m1"))
            {
            	for (int i = 3; i < deck.size(); i++)
            	{
            		if (deck.get(i).getId().equals("elven_wardens"))
            		{
            			Collections.swap(deck, i, 0);
            			break;
            		}
            	}
            }
            
            // Same rule again, for a third mission id and its card.
            if (mission != null && mission.getId().equals("undead_c1_m1"))
            {
            	for (int i = 3; i < deck.size(); i++)
            	{
            		if (deck.get(i).getId().equals("skeletons"))
            		{
            			Collections.swap(deck, i, 0);
            			break;
            		}
            	}
            }
            
            // Same rule for a fourth mission id and its card.
            if (mission != null && mission.getId().equals("orc_c1_m1"))
            {
            	for (int i = 3; i < deck.size(); i++)
            	{
            		if (deck.get(i).getId().equals("orc_warriors"))
            		{
            			Collections.swap(deck, i, 0);
            			break;
            		}
            	}
            }
            
            // createPlayerState runs while this superclass constructor is still executing, so the
            // concrete subclass's own field initializers have not yet run when it is called.
            this.players[playerIndex] = createPlayerState(player.getKey().getId(), player.getKey().getPlayer(),
                    deck, playerIndex, player.getValue());
        }
        
        // Opponents are linked only after the loop because setOpponent reads the players array,
        // which is completely filled only now.
        for (PlayerState player : this.players)
        {
            player.setOpponent();
        }
        
        // Player 1 is the AI seat in campaigns and AI matches; the argument is aiMatch itself, so
        // a campaign that is not an AI match passes false.
        if (matchType == 2 || aiMatch)
        {
        	this.players[1].setToAI(aiMatch);
        }
        
        // Initialize Map
        
        this.map = assetProvider.get(Map.class, mapId);
        
        // Tiles whose hex matches one of the map's starting hexes by row (Y) and column (X);
        // castles are drawn from these outside campaigns.
        List<TileState> potentialStartingTiles = new ArrayList<TileState>();
        
        this.tiles = new ArrayList<TileState>();

        // Counts across all rows, so tile indexes run from 0 to n-1 in the order tiles are added.
        int tileIndex = 0;
        
        for (List<Map.Hex> row : map.getHexes())
        {
            for (Map.Hex hex : row)
            {
                TileState tile = new TileState(hex, tileIndex);
                
                tiles.add(tile);
                tileIndex++;
                
                // Each tile is compared with every starting hex; break stops at the first match so
                // a tile is added at most once.
                for (Map.HexReference startHex : map.getStartingHexes())
                {
                    if (startHex.getRow() == hex.getY() && startHex.getCol() == hex.getX())
                    {
                        potentialStartingTiles.add(tile);
                        break;
                    }
                }
            }
        }
        
        // Checked for campaigns too, although campaign castles come from the mission's indexes.
        if (potentialStartingTiles.size() < this.players.length)
        {
            throw new Exception("Not enough starting tiles found on map ["  + map.getId() + "].");
        }
        
        // Adjacency is built only after every tile exists because getLeftLeastTile and
        // getRightLeastTile scan the whole tiles list.
        for (TileState tile : tiles)
        {
            tile.setAdjacentTiles();
        }
        
        startingTiles = new int[this.players.length];

        // This shuffle uses Collections' own generator rather than the match Random.
        Collections.shuffle(potentialStartingTiles);
        
        for (int i = 0; i < this.players.length; i++)
        {
        	// Campaigns use the mission's castle indexes; other matches take the first entries of
        	// the shuffled candidates, which are distinct tiles, so the two castles never share a
        	// tile there.
        	TileState tile = matchType == 2
        		? tiles.get(castleTileIndexes[i]) : potentialStartingTiles.get(i);
        	
            startingTiles[i] = tile.getTileIndex();
            
            // Owner is set only on castle tiles and stays -1 elsewhere; moveUnit reads it to
            // forbid entering one's own castle and to pick whose castle an attack damages.
            tile.setOwner(i);
        }
        
        if (matchType == 2)
        {
        	// A mission value of 0 is read as unset and gives the usual 30; player 0 keeps the
        	// default of 30 set in PlayerState.
        	this.players[1].castleHealth = mission.getOpponentCastleHealth() == 0 ? 30 :
        		mission.getOpponentCastleHealth();
        }
    }
    
    /**
     * Runs handleSetup synchronously, then queues one event that builds the MatchMeta, notifies
     * recorder and players, deals opening resources and starts the first turn. A call returns at
     * once whenever gameStartedToggleCheck returns true.
     */
    protected void startGame()
    {
        if (gameStartedToggleCheck())
        {
            return;
        }
        
        // The counter and turn index are created here rather than in the constructor, so
        // turn-related calls made before startGame would find turnCounter null.
        this.turnCounter = new AtomicInteger(0);
        this.turnPlayerIndex = -1;
        
        // handleSetup runs before the opening event is queued.
        handleSetup();
        
        // The opening deal is queued instead of run inline so it is ordered with player commands
        // that go through the same queue.
        handleAddGameEvent(new Runnable () {

            @Override
            public void run()
            {
                // Players in index order, so MatchMeta positions match player indexes and
                // startingTiles.
                Player[] players = new Player[MatchInstance.this.players.length];

                for (int i = 0; i < MatchInstance.this.players.length; i++)
                {
                    players[i] = MatchInstance.this.players[i].getPlayer();
                }
                
                MatchInstance.this.matchMeta = new MatchMeta(players, map.getId(), startingTiles);
                
                // The recorder gets the start first, then each seat's onGameStarted builds that
                // seat's MatchActions and hands them to its listener; no command can arrive before
                // this.
                recorder.onGameStarted(null, matchMeta);

                for (final PlayerState player : MatchInstance.this.players)
                {
                    player.onGameStarted(matchMeta);
                }
                
                try
                {
                    // One-millisecond pause; an interrupt or any other Throwable is swallowed and
                    // the deal continues.
                    Thread.sleep(GAME_DELAY_TIME);
                }
                catch (Throwable t)
                {
                    // Do nothing
                }

                // Outside missions the starting player is picked at random from 0 and 1; in
                // missions it is always player 0, since player 1 is the AI seat there.
                startingPlayerIndex = mission == null ? random.nextInt(2) : 0;

                PlayerState startingPlayer = MatchInstance.this.players[startingPlayerIndex];
                // modifyGold and modifyPower take the new total, not an increase; both start at 0,
                // so these lines set 3 gold and 2 power. Example: after the first nextTurn the
                // starting player has 3 + 1 = 4 gold and 3 + 1 = 4 cards.
                startingPlayer.modifyGold(startingTiles[startingPlayerIndex], 3);
                startingPlayer.modifyPower(startingTiles[startingPlayerIndex], 2);
                startingPlayer.drawCards(3, 0, 0);

                // The other seat of the two.
                int secondPlayerIndex = startingPlayerIndex == 0 ? 1 : 0;
                
                PlayerState secondPlayer = MatchInstance.this.players[secondPlayerIndex];
                // The second player starts with 4 gold (or the mission's opponent gold) against
                // the starter's 3, and gets its own +1 gold and card when its first turn starts,
                // reaching 5 gold and 4 cards.
                secondPlayer.modifyGold(startingTiles[secondPlayerIndex],
                		mission == null ? 4 : mission.getOpponentGold());
                secondPlayer.modifyPower(startingTiles[secondPlayerIndex],
                		mission != null ? mission.getOpponentPower() : 2);
                secondPlayer.drawCards(3, 0, 0);
                
                // The first turn starts inside this same event, so no command can run between the
                // deal and the first turn.
                nextTurn(startingPlayerIndex);
            }
            
        });
    }

    /**
     * Starts playerIndex's turn; called from the opening event, endTurn and the card effect
     * onEndTurn. The order matters: round limit, per-turn reset, undoing that player's round
     * effects, income and draw, board upkeep, timer, notifications, and last the onNextTurn hook.
     */
    protected void nextTurn(final int playerIndex)
    {
        // The first call returns 1.
        int turnAmount = this.turnCounter.incrementAndGet();
        
        // Rounds are counted only on the starting player's turns.
        if (playerIndex == startingPlayerIndex)
        {
            roundCounter++;
            
            // With the limit at 50, 49 full rounds are played: turn 99 would be round 50, so the
            // match ends before that turn starts, with turnCounter already at 99.
            if (roundCounter >= 50)
            {
            	// Defaults that survive only when castle health is tied and player 0 has more
            	// gold: player 0 wins with reason 2.
            	int matchFinishReason = 2;
                int winningPlayerIndex = 0;
            	
            	// Mission results ignore castles and gold: survival missions give player 0 the win
            	// with reason 5, other missions give player 1 the win with reason 6.
            	if (mission != null)
            	{
            		if (mission.getWinCondition().isSurvival())
                	{
                		matchFinishReason = 5;
                	}
                	else
                	{
                		matchFinishReason = 6;
                		winningPlayerIndex = 1;
                	}
            	}
            	else if (players[0].castleHealth > players[1].castleHealth)
                {
                    // Outside missions, higher castle health wins with reason 1.
                    matchFinishReason = 1;
                }
                else if (players[1].castleHealth > players[0].castleHealth)
                {
                    matchFinishReason = 1;
                    winningPlayerIndex = 1;
                }
                else if (players[0].getGold() <= players[1].getGold())
                {
                    // Tied castle health is broken by gold, and tied gold also goes to player 1.
                    // Example: both castles at 20 and gold 5 against 5 gives player 1 the win with
                    // reason 2.
                    winningPlayerIndex = 1;
                }

                // onPlayerVictory only queues the ending, so this return is what keeps the new
                // turn from starting.
                onPlayerVictory(players[winningPlayerIndex], matchFinishReason);
                
                return;
            }
        }
        
        // Set before upkeep so effects and destroy bookkeeping during upkeep see the new turn
        // player.
        turnPlayerIndex = playerIndex;
        // Turn counters read by solveCount start from zero for each turn.
        turnStatsCardsPlayed = 0;
        turnStatsPowerCardsPlayed = 0;
        turnStatsArmiesVanquished = 0;

        PlayerState player = players[playerIndex];
        
        // Round effects are undone at the start of their owner's next turn, so a state cast during
        // a turn lasts through the opponent's turn. Webbing puts its undo on the list of the
        // webbed side's opponent.
        for (EffectState effect : player.getRoundEffects())
        {
            effect.onRemove();
        }
        
        // Cleared after the loop; an onRemove that added to this list while the loop runs would
        // make the iterator throw ConcurrentModificationException.
        player.getRoundEffects().clear();

        // Income of 1 gold; the argument is the new total.
        player.modifyGold(startingTiles[playerIndex], player.getGold() + 1);
        // Draws nothing when the deck is empty, and discards a random card first when the hand
        // already holds 8.
        player.drawCards(1, 0, 0);
        
        // One pass over the board handles leystones, upkeep of the turn player's units, move reset
        // for the other player's units, and village income.
        for (TileState tile : tiles)
        {
            // Each activated leystone (tile type 11) gives +1 power regardless of who activated
            // it, but only to a player whose faction is 3.
            if (tile.getTileType() == 11 && tile.isLeystoneActivated())
            {
                if (player.getPlayer().getFaction() == 3)
                {
                    player.modifyPower(tile.getTileIndex(), player.getPower() + 1);
                }
            }
            
            if (tile.getUnit() != null)
            {
                if (tile.getUnit().getPlayerIndex() == playerIndex)
                {
                    UnitState unit = tile.getUnit();
                    
                    // Every unit of the turn player, armies included, gets fresh moves: 0 if
                    // webbed, 3 for flyers, otherwise 2. Armies start with 0 moves when placed, so
                    // this is their first chance to move.
                    unit.setRemainingMoves(tile.getUnit().isWebbed() ? 0 : tile.getUnit().isFlyier() ? 3 : 2);
                    
                    // Standing in wildfire costs 1 health each turn unless the unit has trait 30;
                    // a unit with trait 43 puts the fire out instead of taking damage.
                    if (tile.isWildfire() && !tile.getUnit().getTraits().contains(30))
                    {
                        if (tile.getUnit().getTraits().contains(43))
                        {
                            tile.onExtinguishWildfire();
                        }
                        else
                        {
                            // onDamage scales the 1 by the unit's received factor; at 0 or below,
                            // onDestroy clears the tile.
                            tile.getUnit().onDamage(1, false, tile.getTileIndex(), false, true);
                            
                            if (tile.getUnit().getRemainingHealth() <= 0)
                            {
                                tile.getUnit().onDestroy(false, tile.getTileIndex(), false);
                            }
                        }
                    }
                    
                    // Skips the rest of the upkeep for a unit that just burned; a resurgence
                    // replacement is a new, undestroyed unit on the tile and continues through the
                    // checks below.
                    if (tile.getUnit() == null || tile.getUnit().isDestroyed())
                    {
                        continue;
                    }
                    
                    // Trait 31 with a support attached adds 1 support damage every turn; the bonus
                    // is permanent, not a round effect.
                    if (tile.getUnit().getSupport() != null && tile.getUnit().getTraits().contains(31))
                    {
                        tile.getUnit().setSupportDamageBonus(tile.getUnit().getSupportDamageBonus() + 1);

                        recorder.onUnitBonusAdded(tile.getTileIndex(), 1, 0, 0, "Attunement");

                        for (PlayerState playerSate : players)
                        {
                            playerSate.getListener().onUnitBonusAdded(tile.getTileIndex(), 1, 0, 0, "Attunement");
                        }
                    }

                    // Trait 8 heals 1 per turn, capped by onHeal at base health plus health bonus;
                    // trait 12 below heals all the way to that cap.
                    if (tile.getUnit().getTraits().contains(8))
                    {
                        tile.getUnit().onHeal(1);
                    }
                    
                    if (tile.getUnit().getTraits().contains(12))
                    {
                        tile.getUnit().onHeal(
                                tile.getUnit().getArmyProperties().getStatistics().getHealth() + tile.getUnit().getHealthBonus());
                    }
                    
                    // Trait 17 gives 1 power every turn; trait 20 gives 1 more while on a river
                    // tile (type 2), so a unit with both gains 2 there.
                    if (tile.getUnit().getTraits().contains(17))
                    {
                        player.modifyPower(tile.getTileIndex(), player.getPower() + 1);
                    }
                    
                    if (tile.getTileType() == 2 && tile.getUnit().getTraits().contains(20))
                    {
                        player.modifyPower(tile.getTileIndex(), player.getPower() + 1);
                    }
                    
                    // Trait 24 gives 1 gold anywhere; traits 22 and 25 give 1 gold on a village or
                    // forest, and trait 33 draws a card on a forest.
                    if (tile.getUnit().getTraits().contains(24))
                    {
                        player.modifyGold(tile.getTileIndex(), player.getGold() + 1);
                    }
                    
                    if (tile.getTileType() == 7 && tile.getUnit().getTraits().contains(22))
                    {
                        player.modifyGold(tile.getTileIndex(), player.getGold() + 1);
                    }
                    
                    if (tile.getTileType() == 1 && tile.getUnit().getTraits().contains(25))
                    {
                        player.modifyGold(tile.getTileIndex(), player.getGold() + 1);
                    }
                    
                    if (tile.getTileType() == 1 && tile.getUnit().getTraits().contains(33))
                    {
                        player.drawCards(1, 0, 0);
                    }
                    
                    // Trait 41 permanently raises each adjacent friendly beast by 1 damage, 1
                    // maximum health and 1 current health every turn, so the bonus keeps growing
                    // while they stay together.
                    if (tile.getUnit().getTraits().contains(41))
                    {
                        List<TileState> adjacentTiles = tile.getAdjacentTiles(false);
                        
                        for (TileState adjacentTile : adjacentTiles)
                        {
                            if (adjacentTile.getUnit() != null && adjacentTile.getUnit().getPlayerIndex() == playerIndex &&
                                    adjacentTile.getUnit().getCard().getType() == 1)
                            {
                                adjacentTile.getUnit().setDamageBonus(adjacentTile.getUnit().getDamageBonus() + 1);
                                adjacentTile.getUnit().setHealthBonus(adjacentTile.getUnit().getHealthBonus() + 1);
                                adjacentTile.getUnit().setRemainingHealth(adjacentTile.getUnit().getRemainingHealth() + 1);

                                recorder.onUnitBonusAdded(adjacentTile.getTileIndex(), 0, 1, 1, "Beast Mastery");

                                for (PlayerState playerSate : players)
                                {
                                    playerSate.getListener().onUnitBonusAdded(adjacentTile.getTileIndex(), 0, 1, 1, "Beast Mastery");
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Units not owned by the turn player have their moves zeroed.
                    tile.getUnit().setRemainingMoves(0);
                }
            }
            
            // A village (type 7) holding one of the turn player's armies pays 1 gold. This runs
            // after the unit upkeep, so an army that burned to death this turn pays nothing; a
            // beast on a village pays only through trait 22.
            if (tile.getTileType() == 7 && tile.getUnit() != null &&
                    tile.getUnit().getPlayerIndex() == playerIndex && tile.getUnit().getCard().getType() == 0)
            {
                player.modifyGold(tile.getTileIndex(), player.getGold() + 1);
            }
        }
        
        // Only matchType 0 uses the timer: 60 seconds normally, but only the 10-second bonus when
        // inactive is still true from the previous turn, meaning no command (endTurn included)
        // cleared it. setInactive(true) marks the new turn idle until a command clears it.
        if (matchType == 0)
        {
	        // Reset Timer
	        
	        player.setTurnTimer(player.isInactive() ? TURN_ACTION_TIMER_BONUS : 60);
	        player.setInactive(true);
        }
        
        // setTurn stores the turn number; onTurnStarted then copies turnCounter again and replaces
        // the latch that notifyTurnStarted releases.
        player.setTurn(turnAmount);
        player.onTurnStarted();
         
        // During round 1 each player is offered a redraw at the start of its own first turn; only
        // that player's listener is told.
        if (roundCounter == 1)
        {
        	recorder.onRedrawOption(turnPlayerIndex);
        	player.getListener().onRedrawOption(turnPlayerIndex);
        }
        
        recorder.onTurn(playerIndex);
        
    	for (PlayerState playerState : players)
        {
            playerState.getListener().onTurn(playerIndex);
        }

    	// The subclass hook runs last, after all upkeep and notifications.
    	onNextTurn(turnAmount, player);
    }
    
    /**
     * Queues the end of the match; it can be reached several times (castle destroyed, surrender,
     * round limit, forests burned), and each queued event first calls gameEndedToggleCheck and
     * stops when it returns true. victoriousPlayer may be null, which reports -1 for winner and
     * factions and no quest statistics.
     */
    protected void onPlayerVictory(final PlayerState victoriousPlayer, final int finishReason)
    {
        handleAddGameEvent(new Runnable () {

            @Override
            public void run()
            {
                if (gameEndedToggleCheck())
                {
                    return;
                }

                // handleGameEnded runs before quest progress and outcome reporting.
                handleGameEnded(victoriousPlayer, finishReason);
                
                // Quest progress is recorded only for matchType 0 and only when there is a winner.
                if (matchType == 0 && victoriousPlayer != null)
                {
                    // Castle health of at least 30 means the winner's castle is at or above its
                    // starting value.
                    if (victoriousPlayer.castleHealth >= 30)
                    {
                        victoriousPlayer.getQuestStatistics().addProgress(1);
                    }
                    
                    // Gold and power of at least 10 at the end each count separately.
                    if (victoriousPlayer.gold >= 10)
                    {
                        victoriousPlayer.getQuestStatistics().addProgress(3);
                    }
                    
                    if (victoriousPlayer.power >= 10)
                    {
                        victoriousPlayer.getQuestStatistics().addProgress(4);
                    }
                    
                    // Looks for any unit not owned by the winner; finding none grants the quest
                    // below.
                    boolean enemyUnitAlive = false;
                    
                    for (TileState tile : tiles)
                    {
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != victoriousPlayer.getPlayerIndex())
                        {
                            enemyUnitAlive = true;
                            break;
                        }
                    }
                    
                    if (!enemyUnitAlive)
                    {
                        victoriousPlayer.getQuestStatistics().addProgress(5);
                    }
                    
                    // Reason 0 is a destroyed castle. The flag read is the loser's: the loser's
                    // damageCastle sets it when a hit came from something other than a beast, so
                    // this quest needs the castle to fall to beast damage alone.
                    if (finishReason == 0 &&
                            (victoriousPlayer.getOpponent() == null || !victoriousPlayer.getOpponent().isDamagedNonBeast()))
                    {
                        victoriousPlayer.getQuestStatistics().addProgress(3000);
                    }
                }
                
                // Winner index and faction are -1 when there is no winner.
                MatchResult outcome = new MatchResult(victoriousPlayer == null ? -1 :
                    victoriousPlayer.getPlayerIndex(), victoriousPlayer == null ? -1 : victoriousPlayer.getPlayer().getFaction(), finishReason);
                
                // The record carries the recorder's full event list, both factions and the round
                // count; the winner's and loser's quest statistics are passed alongside it.
                outcomeListener.onMatchEnded(new MatchRecord(matchId, matchType, missionId,
                        matchMeta, outcome, recorder.getEvents(), victoriousPlayer == null ? -1 : victoriousPlayer.getPlayer().getFaction(),
                        victoriousPlayer == null ? -1 : victoriousPlayer.getOpponent().getPlayer().getFaction(),
                        roundCounter), victoriousPlayer == null ? null : victoriousPlayer.getQuestStatistics(),
                            victoriousPlayer == null || victoriousPlayer.getOpponent() == null ? null : victoriousPlayer.getOpponent().getQuestStatistics());
                
                // The null checks here let the outcome reach seats whose listener was never set
                // without throwing.
                for (PlayerState playerState : players)
                {
                    if (playerState != null && playerState.getListener() != null)
                    {
                        playerState.getListener().onMatchOutcome(outcome);
                    }
                }
            }
            
        });
    }
    
    /**
     * Returns the tile in row y whose X is the largest one below x, the nearest tile to the left,
     * or null at the row's edge. Example: row X values -2, 0 and 2 with x = 2 give the tile at 0.
     * Each call scans every tile.
     */
    private TileState getLeftLeastTile(int x, int y)
    {
        TileState foundTile = null;

        for (TileState tile : tiles)
        {
            Map.Hex hex = tile.getHex();

            if (hex.getY() == y && hex.getX() < x)
            {
                if (foundTile == null || hex.getX() > foundTile.getHex().getX())
                {
                    foundTile = tile;
                }
            }
        }

        return foundTile;
    }

    /**
     * Mirror of getLeftLeastTile: the nearest tile to the right in row y, or null at the edge.
     */
    private TileState getRightLeastTile(int x, int y)
    {
        TileState foundTile = null;

        for (TileState tile : tiles)
        {
            Map.Hex hex = tile.getHex();

            if (hex.getY() == y && hex.getX() > x)
            {
                if (foundTile == null || hex.getX() < foundTile.getHex().getX())
                {
                    foundTile = tile;
                }
            }
        }

        return foundTile;
    }
    
    /**
     * Returns the damage attacker would deal to defender before the defender's received factor,
     * which onDamage applies later. Zero results are checked first, then instant kills worth the
     * defender's remaining health, then the rounded formula. isSupport selects the support card's
     * statistics instead of the army's.
     */
    private int calculateDamage(UnitState attacker, UnitState defender, TileState tile, boolean isSupport, boolean onAttack)
    {
        // A factor of 0 on either side ends the calculation; round states 0 and 1 set these
        // factors to 0.
        if (attacker.getDamageDealtFactor() == 0 || defender.getDamageReceivedFactor() == 0)
        {
            return 0;
        }
        
        // A webbed attacker deals nothing.
        if (attacker.isWebbed())
        {
            return 0;
        }
        
        // Support damage is stopped by trait 2 unless the attacker carries the round state that
        // ignores it, and by trait 19 while the fight is on a river.
        if (isSupport && ((defender.getTraits().contains(2) && !attacker.isSupportIgnoreProtected())
                || (defender.getTraits().contains(19) && tile.getTileType() == 2)))
        {
            return 0;
        }
        
        // Trait 37 on a river blocks army and support damage alike.
        if (tile.getTileType() == 2 && defender.getTraits().contains(37))
        {
            return 0;
        }
        
        // Trait 40 blocks normal damage from armies; beasts still hit.
        if (!isSupport && attacker.getCard().getType() == 0 && defender.getTraits().contains(40))
        {
            return 0;
        }
        
        // Trait 42 blocks normal damage from attackers with trait 0; the reverse pairing further
        // down is lethal.
        if (!isSupport && attacker.getTraits().contains(0) && defender.getTraits().contains(42))
        {
            return 0;
        }
            
        int damage = 0;
        
        if (isSupport)
        {
            // A support with trait 10 kills outright, returning the defender's remaining health,
            // unless the defender has trait 13.
            if (attacker.getSupportProperties().getTraits().getTraits().contains(10)
	        		&& !defender.getTraits().contains(13) && defender.getDamageReceivedFactor() > 0
	        		&& attacker.getDamageDealtFactor() > 0)
	        {
	        	return defender.getRemainingHealth();
	        }
            
        	// Example: support damage 2 plus support bonus 1 gives 3; with the dealt factor
        	// doubled by state 2 the result is ceil(6.0) = 6.
        	double baseDamage = attacker.getSupportProperties().getStatistics().getDamage() + attacker.getSupportDamageBonus();
            damage = (int) Math.ceil(baseDamage * attacker.getDamageDealtFactor());
        }
        else
        {
            // An army-side trait 10 kills outright only when the attached support does not itself
            // carry trait 10; addSupport never copies trait 10 into the unit's list, so this one
            // comes from the army card or onAddTrait.
            if (attacker.getTraits().contains(10) &&
                    (attacker.getSupportProperties() == null || !attacker.getSupportProperties().getTraits().getTraits().contains(10)) &&
                        !defender.getTraits().contains(13) && defender.getDamageReceivedFactor() > 0)
            {
                return defender.getRemainingHealth();
            }
            
            // Reverse of the trait 42 and trait 0 immunity above: a trait 42 attacker kills a
            // trait 0 defender outright.
            if (attacker.getTraits().contains(42) && defender.getTraits().contains(0) && defender.getDamageReceivedFactor() > 0)
            {
                return defender.getRemainingHealth();
            }
            
            // Example: army damage 3 with damage bonus 2 and dealt factor 2 gives ceil(10.0) = 10;
            // a received factor of 2 would then make it 20 inside onDamage.
            double baseDamage = attacker.getArmyProperties().getStatistics().getDamage() + attacker.getDamageBonus();
            damage = (int) Math.ceil(baseDamage * attacker.getDamageDealtFactor());
        }
        
        return damage;
    }
    
    /**
     * Turns a Count from a card requirement or effect into a number: the case picks a base amount,
     * which is then multiplied by the count's multiplier. Count types without a case keep the base
     * of 1, so they yield the multiplier itself.
     */
    private int solveCount(int playerIndex, Count count)
    {
    	int amount = 1;
    	
    	switch (count.getType())
    	{
    	// Type 1 always yields 0.
    	case 1:
    		amount = 0;
    		break;
    		
    	// Type 2 counts this player's beasts standing on forest tiles. Example: 3 such beasts with
    	// multiplier 2 give 6.
    	case 2:
    		amount = 0;
    		
    		for (TileState tile : tiles)
        	{
                if (tile.getTileType() == 1 && tile.getUnit() != null &&
                		tile.getUnit().getPlayerIndex() == playerIndex && tile.getUnit().getCard().getType() == 1)
                {
                	amount++;
                }
        	}
    		break;
    		
    	// Type 3 counts power cards fully resolved this turn, since playCard increments it only
    	// after their effects succeed.
    	case 3:
    		amount = turnStatsPowerCardsPlayed;
    		break;
    		
    	case 4:
    		amount = turnStatsArmiesVanquished;
    		break;
    		
    	// Type 5 reads the turn player's count, not playerIndex's, of armies that player has lost
    	// this match.
    	case 5:
    		amount = players[turnPlayerIndex].getGameStatsFriendlyArmiesVanquished();
    		break;
    		
    	// Type 6 returns a random value from 1 to multiplier - 1 without multiplying. Example:
    	// multiplier 6 gives 1 to 5. Random.nextInt throws for a bound of 0 or less, so the
    	// multiplier must be at least 2.
    	case 6:
    		amount = random.nextInt(count.getMultiplier() - 1) + 1;
    		return amount;
    		
    	// Type 7 counts this player's armies on the board.
    	case 7:
    		amount = 0;
    		
    		for (TileState tile : tiles)
        	{
                if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex && tile.getUnit().getCard().getType() == 0)
                {
                	amount++;
                }
        	}
    		break;
    		
    	// Type 8 counts burning tiles of any owner.
    	case 8:
    		amount = 0;
    		
    		for (TileState tile : tiles)
        	{
    			if (tile.isWildfire())
    			{
    				amount++;
    			}
        	}
    		break;
    		
    	// Type 9 is the turn player's hand size, which during playCard already excludes the card
    	// being played.
    	case 9:
    		amount = players[turnPlayerIndex].getHand().size();
    		break;
    		
    	// Type 10 counts cards played this turn; a play that threw is taken back out of the count.
    	case 10:
    		amount = turnStatsCardsPlayed;
    		break;
    		
    	// Type 11 counts opposing beasts without trait 5.
    	case 11:
    		amount = 0;
    		
    		for (TileState tile : tiles)
        	{
    			if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex &&
                        tile.getUnit().getCard().getType() == 1 && !tile.getUnit().getTraits().contains(5))
    			{
    				amount++;
    			}
        	}
    		break;
    	}
    	
    	// Example: type 7 with 3 armies and multiplier 2 returns 6; an unlisted type with
    	// multiplier 4 returns 4.
    	return amount * count.getMultiplier();
    }
    
    /**
     * Marks the end of one command for recorder and clients; playCard and moveUnit send it after a
     * command's effects, and rejected or failed commands send none.
     */
    private void onCommandProcessed(int playerIndex)
    {
        recorder.onCommandProcessed(playerIndex);
        
        for (PlayerState playerState : players)
        {
            playerState.getListener().onCommandProcessed(playerIndex);
        }
    }
    
    /**
     * Quest checks for matchType 0, run after the unit is on the board so the counts include it.
     */
    private void checkUnitCommandQuestProgress(UnitState unitState)
    {
        if (matchType == 0)
        {
            if (unitState.getCard().getType() == 1)
            {
                // Eight or more of the owner's beasts on the board grants progress 4000, again
                // each time another beast arrives.
                int beastCount = 0;
                
                for (TileState tile : tiles)
                {
                    if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == unitState.getPlayerIndex()
                            && tile.getUnit().getCard().getType() == 1)
                    {
                        beastCount++;
                    }
                }
                
                if (beastCount >= 8)
                {
                    players[unitState.getPlayerIndex()].getQuestStatistics().addProgress(4000);
                }
            }
            else
            {
                // Ten or more of the owner's skeletons on the board grants progress 2001.
                if (unitState.getCard().getId().equals("skeletons"))
                {
                    int necronomiconCount = 0;

                    for (TileState tile : tiles)
                    {
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == unitState.getPlayerIndex()
                                && tile.getUnit().getCard().getId().equals(unitState.getCard().getId()))
                        {
                            necronomiconCount++;
                        }
                    }

                    if (necronomiconCount >= 10)
                    {
                        players[unitState.getPlayerIndex()].getQuestStatistics().addProgress(2001);
                    }
                }
            }
        }
    }
    
    /**
     * Win check for missions whose condition is burning forests: when every forest tile (type 1)
     * burns, player 0 wins with reason 7. It runs on every onWildfire call, so a mission map with
     * no forest tiles would satisfy it at the first call.
     */
    private void checkWildfireVictoryCondition()
    {
    	if (mission != null && mission.getWinCondition().isBurnForests())
		{
    		for (TileState tile : tiles)
    		{
    			// Any unburned forest ends the check.
    			if (tile.getTileType() == 1 && !tile.isWildfire())
    			{
    				return;
    			}
    		}
    		
    		// The log names player 0, the only seat this condition can hand the win.
    		log("[" + matchId + "] Player " + players[0].getPlayer().getAlias() + " burned all forests.");
    		
    		onPlayerVictory(players[0], 7);
		}
    }
    
    /**
     * Only logs; changes a failed command made before the exception stay in place and the player
     * gets no message.
     */
    private void onFatalError(Exception e)
    {
        log("[MATCH (" + matchId + ") FATAL ERROR]", e);
    }
    
    /**
     * Builds the concrete PlayerState for one seat; the key ends up in PlayerState.key.
     */
    protected abstract PlayerState createPlayerState(String id, Player player, LinkedList<Card> deck,
        int playerIndex, String key);

    protected abstract void log(String message);
    
    protected abstract void log(String message, Exception e);
    
    /**
     * Queue for every player command as well as the opening deal and the match end; the game logic
     * expects queued events to run one at a time.
     */
    protected abstract void handleAddGameEvent(Runnable event);
    
    /**
     * Called at the start of startGame; a true result stops the start.
     */
    protected abstract boolean gameStartedToggleCheck();

    protected abstract boolean hasGameStarted();

    /**
     * Called first in each match-end event; a true result stops that event.
     */
    protected abstract boolean gameEndedToggleCheck();

    /**
     * Read by moveUnit after a castle hit and by disconnect.
     */
    protected abstract boolean hasGameEnded();
    
    /**
     * Called synchronously by startGame before the opening event is queued.
     */
    protected abstract void handleSetup();
    
    protected abstract void onNextTurn(int turnNumber, PlayerState nextPlayer);
    
    /**
     * Called from the match-end event before quest progress and the outcome are reported.
     */
    protected abstract void handleGameEnded(PlayerState victoriousPlayer, int finishReason);

    /**
     * Wraps a BotMatchState driven by BasicBotAI whose outcome callback does nothing;
     * getMatchListener returns the bot's MatchListener.
     */
    protected class AIState
    {
        private BotMatchState matchState;

        public AIState(boolean aiMatch)
        {
            matchState = new BotMatchState(new BotMatchOutcomeListener() {

                @Override
                public void onMatchOutcome(boolean victory)
                {
                }

            }, assetProvider, new BasicBotAI().createMatchInstance(), 1, aiMatch);
        }

        public MatchListener getMatchListener()
        {
            return matchState.getMatchListener();
        }
    }

    /**
     * Undo action stored in a player's roundEffects and run by nextTurn when that player's next
     * turn starts.
     */
    private interface EffectState
    {
        public void onRemove();
    }
    
    /**
     * Rule violations: caught by each command and sent to the acting player with sendGameMessage
     * instead of reaching onFatalError.
     */
    private class GameMessageException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public GameMessageException(String reason)
        {
            super(reason);
        }
    }
    
    /**
     * State of one seat plus its CardEffectContext and, after onGameStarted, its MatchActions.
     * Commands from MatchActions are queued, checked against turnPlayerIndex and applied here;
     * subclasses supply the listener, the AI switch and disconnection handling.
     */
    protected abstract class PlayerState
    {
        private String id;
        /**
         * Passed in by createPlayerState and returned by getKey.
         */
        protected String key;
        private int playerIndex;
        protected Player player;
        protected PlayerState opponent;
        /**
         * Set by the subclass; the broadcast loops call getListener() on each seat without a null
         * check, onPlayerVictory excepted.
         */
        protected MatchListener listener;
        protected MatchActions matchActions;
        /**
         * The head of the list is the top: drawCards polls from it, and redraw appends the
         * returned hand at the tail before shuffling.
         */
        private LinkedList<Card> deck;
        /**
         * Holds at most 8 cards, since drawCards discards at random before adding a ninth. Clients
         * address cards by their position here.
         */
        private List<HandCardState> hand;
        /**
         * Gold and power never go below 0 because modifyGold and modifyPower clamp the new total.
         */
        private int gold;
        private int power;
        /**
         * Starts at 30 and may go below 0; restoreCastle has no upper cap.
         */
        private int castleHealth;
        /**
         * Undo actions for this seat's temporary states and for webbing placed on the opposing
         * side; run and cleared when this seat's turn starts.
         */
        private List<EffectState> roundEffects;
        /**
         * Turn number at which this seat's current turn began; notifyTurnStarted compares it with
         * turnCounter.
         */
        private int turn;
        /**
         * Replaced at the start of each of this seat's turns and counted down by
         * notifyTurnStarted.
         */
        private CountDownLatch turnLatch;
        /**
         * Set by the first redraw request and by any play request; later redraw requests return at
         * once.
         */
        private boolean redrew;
        /**
         * True while the resolving card was aimed at a tile; onModifyPower then reports the target
         * as the source tile.
         */
        private boolean powerCardTargetted;
        /**
         * Set in matchType 0 when this seat's castle takes damage from anything but a beast; read
         * by the opponent's victory quest.
         */
        private boolean damagedNonBeast;
        /**
         * This seat's last destroyed army and, in the next field, its tile; used by
         * onRessurectUnit and null until an army is lost.
         */
        private Card lastVanquishedArmyCard;
        private int lastVanquishedArmyTile;
        /**
         * Set true by nextTurn and false by any command; decides between 60 and 10 seconds at the
         * next turn start.
         */
        private volatile boolean inactive;
        /**
         * Set at turn start and raised by 10 per accepted command; this class only stores and
         * broadcasts it.
         */
        private volatile int turnTimer;
        /**
         * Armies of this seat destroyed over the whole match; read by count type 5.
         */
        private int gameStatsFriendlyArmiesVanquished;
        /**
         * Callbacks through which card effects act on the match for this seat.
         */
        private CardEffectContext context;
        /**
         * Time in milliseconds of the last accepted emote; 0 lets the first emote through.
         */
        private long lastEmote;
        /**
         * Tile the resolving card aims at, chosen by playCard; onSummonUnit and onRessurectUnit
         * move it, so later effects of the same card act on the new tile.
         */
        private TileState targetTile;
        /**
         * Created only for matchType 0 and otherwise null; each addProgress call in this file sits
         * behind a matchType 0 test.
         */
        private QuestStatistics questStatistics;
        
        /**
         * playerIndex is final so the anonymous context below can capture it.
         */
        public PlayerState(String id, Player player, LinkedList<Card> deck, final int playerIndex, String key)
        {
            this.id = id;
            this.key = key;
            this.player = player;
            this.deck = deck;
            this.playerIndex = playerIndex;
            this.lastEmote = 0;
            
            this.hand = new ArrayList<HandCardState>();
            this.gold = 0;
            this.power = 0;
            this.castleHealth = 30;
            this.roundEffects = new ArrayList<EffectState>();
            // Each callback acts for this seat and, where it needs a tile, reads targetTile;
            // handlers that use a radius fall back to tile 0 when targetTile is null, while the
            // others dereference it directly.
            this.context = new CardEffectContext() {

                @Override
                public int onResolveCount(Count count) throws Exception
                {
                    // Counts are resolved from this seat's point of view, though some count types
                    // read the turn player instead.
                    return solveCount(playerIndex, count);
                }
                
                @Override
                public void onCardDraw(int amount, int cost, int cardType) throws Exception
                {
                    drawCards(amount, cost, cardType);
                }
                
                @Override
                public void onCardDiscard(int amount) throws Exception
                {
                    // Discards from this seat's own hand; onCardRemoval below discards from the
                    // opponent's.
                    discardCardsRandomly(amount);
                }
                
                @Override
                public void onCardGain(String cardId, int amount, int cost) throws Exception
                {
                    // Always throws a plain Exception, so inside playCard the card returns to the
                    // hand and the command ends in onFatalError rather than a game message.
                    throw new Exception("Not supported.");
                }
                
                @Override
                public void onCardRemoval(int amount) throws Exception
                {
                    getOpponent().discardCardsRandomly(amount);
                }
                
                @Override
                public void onDamageCastle(int amount) throws Exception
                {
                    // Initiator -1 means no source tile; in matchType 0 this counts as non-beast
                    // damage to the opponent's castle.
                    opponent.damageCastle(amount, -1);
                }
                
                @Override
                public void onRestoreCastle(int amount) throws Exception
                {
                    // Restores this seat's castle with no upper limit.
                    restoreCastle(amount);
                }
                
                @Override
                public void onControlUnit(int tileRadius) throws Exception
                {
                    // The radius includes the center tile itself.
                    TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                    List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                    
                    for (TileState tile : targettedTiles)
                    {
                        // Takes over every opposing unit in range except those with trait 5; taken
                        // units get 0 moves so they cannot act in the turn they change sides.
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex &&
                                !tile.getUnit().getTraits().contains(5))
                        {
                            tile.getUnit().setPlayerIndex(playerIndex);
                            tile.getUnit().setRemainingMoves(0);
                            
                            recorder.onUnitControlled(playerIndex, tile.getTileIndex());

                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onUnitControlled(playerIndex, tile.getTileIndex());
                            }
                        }
                    }
                }
                
                @Override
                public void onAddBonus(int damageBonus, int healthBonus, boolean levelUp) throws Exception
                {
                    // levelUp replaces each amount with a random value from 1 to amount - 1;
                    // Random.nextInt throws unless both amounts are at least 2. Example: damage 4
                    // becomes 1, 2 or 3.
                    if (levelUp)
                    {
                        damageBonus = random.nextInt(damageBonus - 1) + 1;
                        healthBonus = random.nextInt(healthBonus - 1) + 1;
                    }
                    
                    // Bonuses are permanent; the health bonus raises both maximum and current
                    // health.
                    targetTile.getUnit().setDamageBonus(targetTile.getUnit().getDamageBonus() + damageBonus);
                    targetTile.getUnit().setHealthBonus(targetTile.getUnit().getHealthBonus() + healthBonus);
                    targetTile.getUnit().setRemainingHealth(targetTile.getUnit().getRemainingHealth() + healthBonus);
                    
                    recorder.onUnitBonusAdded(targetTile.getTileIndex(),
                            0, damageBonus, healthBonus, playedCard.getArt());
                    
                    for (PlayerState playerState : players)
                    {
                        playerState.getListener().onUnitBonusAdded(targetTile.getTileIndex(),
                                0, damageBonus, healthBonus, playedCard.getArt());
                    }
                }
                
                @Override
                public void onDrainLife(int amount) throws Exception
                {
                    // Drains every unit adjacent to the target, friend or foe, except trait 5
                    // ones, and gives the total to the target as permanent health. Example:
                    // neighbours with 2 and 5 health and amount 3 lose 2 and 3, so the target
                    // gains 5.
                    UnitState unit = targetTile.getUnit();
                    List<TileState> adjTiles = targetTile.getAdjacentTiles(false);
                    int drainedAmount = 0;
                    
                    for (TileState tile : adjTiles)
                    {
                        if (tile.getUnit() != null && !tile.getUnit().getTraits().contains(5))
                        {
                            // Capping at remaining health keeps a unit from giving more than it
                            // has.
                            int damageAmount = Math.min(tile.getUnit().getRemainingHealth(), amount);
                            
                            tile.getUnit().onDamage(damageAmount, false, targetTile.getTileIndex(), false, true);
                            
                            if (tile.getUnit().getRemainingHealth() <= 0)
                            {
                                tile.getUnit().onDestroy(false, targetTile.getTileIndex(), false);
                            }
                            
                            // Adds the capped amount, not what onDamage applied after the victim's
                            // received factor.
                            drainedAmount += damageAmount;
                        }
                    }
                    
                    // Raises maximum and current health together, with no cap.
                    unit.setHealthBonus(unit.getHealthBonus() + drainedAmount);
                    unit.setRemainingHealth(unit.getRemainingHealth() + drainedAmount);

                    recorder.onUnitBonusAdded(targetTile.getTileIndex(),
                            0, 0, drainedAmount, playedCard.getArt());
                    
                    for (PlayerState playerState : players)
                    {
                        playerState.getListener().onUnitBonusAdded(targetTile.getTileIndex(),
                                0, 0, drainedAmount, playedCard.getArt());
                    }
                }
                
                @Override
                public void onDamageOrHealUnit(int damage, int tileRadius, boolean fireBonus, int healthRestore) throws Exception
                {
                    // With a radius, enemies in range are damaged and own units healed; with
                    // radius 0 the target alone is healed or damaged depending on its owner.
                    if (tileRadius != 0)
                    {
                        TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                        List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                        
                        for (TileState tile : targettedTiles)
                        {
                            if (tile.getUnit() != null)
                            {
                                if (tile.getUnit().getPlayerIndex() != playerIndex)
                                {
                                    if (!tile.getUnit().getTraits().contains(5))
                                    {
                                        // Passes tile 0 as the damage source and -1 as the destroy
                                        // source.
                                        tile.getUnit().onDamage(damage, false, 0, false, true);
                                        
                                        if (tile.getUnit().getRemainingHealth() <= 0)
                                        {
                                            tile.getUnit().onDestroy(false, -1, false);
                                        }
                                    }
                                }
                                else
                                {
                                    tile.getUnit().onHeal(healthRestore);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (targetTile.getUnit() != null)
                        {
                            // Ownership is compared with the turn player, and both branches pass
                            // radius 0 so only the target tile is touched.
                            if (targetTile.getUnit().getPlayerIndex() == turnPlayerIndex)
                            {
                                onHealUnit(healthRestore, tileRadius, false, false);
                            }
                            else
                            {
                                // fireBonus is passed in the tileTarget position, so true selects
                                // the single-target, power-spending branch of onDamageUnit.
                                onDamageUnit(damage, tileRadius, fireBonus, false, false);
                            }
                        }
                    }
                }
                
                @Override
                public void onDamageUnit(int damage, int tileRadius, boolean tileTarget,
                        boolean playPlagueUnit, boolean damageEnemyCastles) throws Exception
                {
                    // A damage of 0 means a random amount from 1 to 5.
                    if (damage == 0)
                    {
                        damage = random.nextInt(5) + 1;
                    }
                    
                    // Area branch when tileTarget is false; otherwise the target alone takes
                    // damage paid for with this seat's power.
                    if (!tileTarget)
                    {
                    	// The fire quest is tracked only for card id blaze in matchType 0.
                    	int fireModifier = matchType == 0 && playedCard.getId().equals("blaze") ? 1 : 0;
                    	TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                        List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                        
                        for (TileState tile : targettedTiles)
                        {
                            // Units of both seats are hit; trait 5 is exempt, and so is trait 30
                            // against fire spells. playedCardPowerProperties is read here, so this
                            // needs a power card to have been played.
                            if (tile.getUnit() != null && !tile.getUnit().getTraits().contains(5) &&
                                    (!playedCardPowerProperties.isFireSpell() || !tile.getUnit().getTraits().contains(30)))
                            {
                            	if (fireModifier != 0)
                            	{
                            		// Progress counts damage up to the unit's remaining health,
                            		// before the received factor.
                            		questStatistics.addProgress(3002, Math.min(damage, tile.getUnit().getRemainingHealth()));
                            	}
                            	
                            	tile.getUnit().onDamage(damage, false, -1, false, true);
                                
                                if (tile.getUnit().getRemainingHealth() <= 0)
                                {
                                	// Read before onDestroy; only an army's death summons a plague
                                	// zombie, through onSummonUnit, which may also move
                                	// targetTile.
                                	boolean onPlayChecked = tile.getUnit().getCard().getType() == 0;
                                    tile.getUnit().onDestroy(false, -1, false);
                                    
                                    if (playPlagueUnit && onPlayChecked)
                                    {
                                        onSummonUnit("plague_zombies", 1);
                                    }
                                }
                            }
                            else
                            {
                                // Tiles without a unit, or with an exempt unit, can carry castle
                                // damage; both starting tiles are tested, so the caster's own
                                // castle is hit too when in range.
                                if (damageEnemyCastles)
                                {
                                	if (fireModifier != 0)
                                	{
                                		questStatistics.addProgress(3002, damage);
                                	}
                                	
                                    if (tile.getTileIndex() == startingTiles[0])
                                    {
                                        players[0].damageCastle(damage, -1);
                                    }
                                    else if (tile.getTileIndex() == startingTiles[1])
                                    {
                                        players[1].damageCastle(damage, -1);
                                    }
                                }
                            }
                        }
                    }
                    else if (targetTile != null && targetTile.getUnit() != null)
                    {
                        // Deals damage equal to this seat's power, capped at the target's
                        // remaining health, then spends that much power minus one. Example: power
                        // 6 and a target with 4 health: 4 damage, and power becomes 6 - 3 = 3;
                        // playCard then subtracts the card's cost.
                        if (!targetTile.getUnit().getTraits().contains(5))
                        {
                            int power = Math.min(targetTile.getUnit().getRemainingHealth(), PlayerState.this.power);
                            
                            targetTile.getUnit().onDamage(power, false, 0, false, true);
                            
                            if (targetTile.getUnit().getRemainingHealth() <= 0)
                            {
                                targetTile.getUnit().onDestroy(false, -1, false);
                            }
                            
                            PlayerState player = PlayerState.this;
                            // PlayerState.this.power is the field; the local power holds the
                            // amount dealt.
                            int moddedPower = PlayerState.this.power - (power - 1);
                            player.modifyPower(player.targetTile.getTileIndex(), moddedPower);
                        }
                        else
                        {
                            // A trait 5 target still gets a zero-damage onDamage, so the hit is
                            // recorded and broadcast.
                            targetTile.getUnit().onDamage(0, false, -1, false, true);
                        }
                    }
                }
                
                @Override
                public void onDeathRipple(int damage) throws Exception
                {
                    // Affects every unit on the board.
                    for (TileState tile : tiles)
                    {
                        if (tile.getUnit() != null)
                        {
                            // Units of faction 2 and card id mummy are healed; all others take
                            // damage unless they have trait 5.
                            if (tile.getUnit().getCard().getFaction() == 2 || tile.getUnit().getCard().getId().equals("mummy"))
                            {
                                tile.getUnit().onHeal(damage);
                            }
                            else if (!tile.getUnit().getTraits().contains(5))
                            {
                                tile.getUnit().onDamage(damage, false, -1, false, true);
                                
                                if (tile.getUnit().getRemainingHealth() <= 0)
                                {
                                    tile.getUnit().onDestroy(false, -1, false);
                                }
                            }
                        }
                    }
                }
                
                @Override
                public void onDestroyUnit(int maxDamage, int maxHealth, int tileRadius, boolean lowestHealth, int unitType) throws Exception
                {
                    // Destroys the single opposing unit of card type unitType with the lowest
                    // remaining health, skipping trait 5; the strict comparison keeps the first in
                    // tile order on a tie.
                    if (lowestHealth)
                    {
                        UnitState lowestUnit = null;
                        int lowestUnitHealth = Integer.MAX_VALUE;
                        
                        for (TileState tile : tiles)
                        {
                            if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex &&
                                    tile.getUnit().getCard().getType() == unitType && !tile.getUnit().getTraits().contains(5) &&
                                        tile.getUnit().getRemainingHealth() < lowestUnitHealth)
                            {
                                lowestUnit = tile.getUnit();
                                lowestUnitHealth = tile.getUnit().getRemainingHealth();
                            }
                        }
                        
                        if (lowestUnit != null)
                        {
                            lowestUnit.onDestroy(false, -1, false);
                        }
                    }
                    else
                    {
                        // Radius branch: a limit of 0 means no limit, and maxDamage compares army
                        // damage plus bonus without factors.
                        TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                        List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                        
                        for (TileState tile : targettedTiles)
                        {
                            // With radius 0 the target is destroyed whoever owns it; with a radius
                            // only opposing units are. Trait 5 protects only opposing units.
                            if (tile.getUnit() != null && (tileRadius == 0 || tile.getUnit().getPlayerIndex() != playerIndex) &&
                                    (maxHealth == 0 || tile.getUnit().getRemainingHealth() <= maxHealth) &&
                                    (maxDamage == 0 || (tile.getUnit().getArmyProperties().getStatistics().getDamage() + tile.getUnit().getDamageBonus()) <= maxDamage) &&
                                        (tile.getUnit().getPlayerIndex() == playerIndex ||
                                            !tile.getUnit().getTraits().contains(5)))
                            {
                                tile.getUnit().onDestroy(false, -1, false);
                            }
                        }
                    }
                }
                
                @Override
                public void onHealUnit(int health, int tileRadius, boolean forestOnly, boolean enemyUnits) throws Exception
                {
                    // Heals this seat's units in range, or every unit when enemyUnits is true;
                    // forestOnly limits it to forest tiles.
                    TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                    List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                    
                    for (TileState tile : targettedTiles)
                    {
                        if (tile.getUnit() != null && (enemyUnits || tile.getUnit().getPlayerIndex() == playerIndex) &&
                                (!forestOnly || tile.getTileType() == 1))
                        {
                            tile.getUnit().onHeal(health);
                        }
                    }
                }
                
                @Override
                public void onTeleportUnit(boolean castleReqs) throws Exception
                {
                    // Moves an own unit, or an opposing one without trait 5, to a random empty
                    // tile of type 0, 1 or 2.
                    if (targetTile != null && targetTile.getUnit() != null && (targetTile.getUnit().getPlayerIndex() == playerIndex ||
                            !targetTile.getUnit().getTraits().contains(5)))
                    {
                        List<TileState> potentialTiles = new ArrayList<TileState>();
                        
                        for (TileState tile : tiles)
                        {
                            if (tile.getUnit() == null && (tile.getTileType() == 0 ||
                                    tile.getTileType() == 1 || tile.getTileType() == 2))
                            {
                                // castleReqs keeps only tiles next to this seat's castle.
                                if (castleReqs)
                                {
                                    boolean castleReq = false;

                                    for (TileState adjTile : tile.getAdjacentTiles(false))
                                    {
                                        if (adjTile.getTileIndex() == startingTiles[playerIndex])
                                        {
                                            castleReq = true;
                                            break;
                                        }
                                    }
                                    
                                    if (castleReq)
                                    {
                                        potentialTiles.add(tile);
                                    }
                                }
                                else
                                {
                                    potentialTiles.add(tile);
                                }
                            }
                        }
                        
                        if (!potentialTiles.isEmpty())
                        {
                            // Nothing happens when no tile qualifies.
                            TileState teleportTile = potentialTiles.get(random.nextInt(potentialTiles.size()));

                            // setUnit also updates the unit's tileIndex; the old tile is cleared
                            // afterwards.
                            teleportTile.setUnit(targetTile.getUnit());
                            targetTile.setUnit(null);
                            recorder.onUnitTeleported(targetTile.getTileIndex(), teleportTile.getTileIndex());

                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onUnitTeleported(targetTile.getTileIndex(), teleportTile.getTileIndex());
                            }
                            
                            // A trait 30 unit landing on an unburned forest sets it alight.
                            if (!teleportTile.isWildfire() && teleportTile.getTileType() == 1
                                    && teleportTile.getUnit().getTraits().contains(30))
                            {
                                teleportTile.onWildfire();
                            }
                        }
                    }
                }
                
                @Override
                public void onUpgradeUnits(String oldCardId, String newCardId) throws Exception
                {
                    // Upgrades every unit of this seat with card id oldCardId; the new card is
                    // fetched once per unit.
                    for (TileState tile : tiles)
                    {
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex &&
                                tile.getUnit().getCard().getId().equals(oldCardId))
                        {
                            tile.getUnit().onUpgrade(assetProvider.get(Card.class, newCardId));
                        }
                    }
                }

                @Override
                public void onSummonUnit(String unitId, int amount) throws Exception
                {
                    // Each iteration re-reads targetTile, which the previous iteration may have
                    // moved, so the next unit goes next to the one just summoned. Example: amount
                    // 2 on an empty target puts the first unit there and the second on its first
                    // empty neighbour.
                    for (int i = 0; i < amount; i++)
                    {
                        // If the target is occupied and is neither mountain (10) nor castle (6),
                        // use its first empty neighbour that is neither.
                        if (targetTile.getUnit() != null && targetTile.getTileType() != 10 &&
                                targetTile.getTileType() != 6)
                        {
                            for (TileState adjTile : targetTile.getAdjacentTiles(false))
                            {
                                if (adjTile.getUnit() == null &&
                                        adjTile.getTileType() != 10 && adjTile.getTileType() != 6)
                                {
                                    targetTile = adjTile;
                                    break;
                                }
                            }
                        }

                        // Still occupied: fall back to the first empty non-mountain, non-castle
                        // tile in tile order.
                        if (targetTile.getUnit() != null)
                        {
                            for (TileState tile : tiles)
                            {
                                if (tile.getUnit() == null &&
                                        tile.getTileType() != 10 && tile.getTileType() != 6)
                                {
                                    targetTile = tile;
                                    break;
                                }
                            }
                        }

                        // An empty target is used as it is, even when it is a mountain or castle
                        // tile.
                        if (targetTile.getUnit() == null)
                        {
                            Card unitCard = assetProvider.get(Card.class, unitId);

                            UnitState unitState = new UnitState(playerIndex, unitCard);
                            
                            // Summoned units can move at once, unlike placed armies: 3 with trait
                            // 6, otherwise 2.
                            unitState.setRemainingMoves(unitState.getTraits().contains(6) ? 3 : 2);

                            targetTile.setUnit(unitState);

                            recorder.onUnitSummoned(playerIndex, targetTile.getTileIndex(), unitId);
                            checkUnitCommandQuestProgress(unitState);
                            
                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onUnitSummoned(playerIndex, targetTile.getTileIndex(), unitId);
                            }
                            
                            // A summon onto a burning tile takes 1 damage unless it has trait 30.
                            if (targetTile.isWildfire() && !unitState.getTraits().contains(30))
                            {
                                unitState.onDamage(1, false, targetTile.getTileIndex(), false, true);

                                if (unitState.getRemainingHealth() <= 0)
                                {
                                    unitState.onDestroy(false, targetTile.getTileIndex(), false);
                                }
                            }
                        }
                        else
                        {
                            // A plain Exception, so the card play ends in onFatalError with the
                            // card back in hand; units summoned by earlier iterations stay.
                            throw new Exception("No empty tiles are available");
                        }
                    }
                }
                
                @Override
                public void onRessurectUnit() throws Exception
                {
                    // Set by onDestroy of this seat's own armies only.
                    if (lastVanquishedArmyCard == null)
                    {
                        throw new Exception("No friendly army has been defeated yet this match");
                    }

                    // Moves targetTile to where the army fell; onSummonUnit picks a neighbour if
                    // that tile is occupied again.
                    targetTile = tiles.get(lastVanquishedArmyTile);
                    
                    onSummonUnit(lastVanquishedArmyCard.getId(), 1);
                }
                
                @Override
                public void onModifyGold(int goldAmount) throws Exception
                {
                    // A negative amount is taken from the opponent, a positive one given to this
                    // seat. Example: -2 against an opponent with 1 gold gives -1, which is clamped
                    // to 0.
                    if (goldAmount < 0)
                    {
                        opponent.modifyGold(startingTiles[opponent.getPlayerIndex()],
                                opponent.getGold() + goldAmount);
                    }
                    else
                    {
                        modifyGold(startingTiles[playerIndex], gold + goldAmount);
                    }
                }
                
                @Override
                public void onModifyPower(int powerAmount) throws Exception
                {
                    if (powerAmount < 0)
                    {
                        opponent.modifyPower(startingTiles[opponent.getPlayerIndex()],
                                opponent.getPower() + powerAmount);
                    }
                    else
                    {
                        // Power gained from a card aimed at a tile is reported as coming from that
                        // tile, otherwise from this seat's castle.
                        modifyPower(powerCardTargetted ? targetTile.getTileIndex() :
                        	startingTiles[playerIndex], power + powerAmount);
                    }
                }
                
                @Override
                public void onPlayRandomCardFromHand(int typeFilter) throws Exception
                {
                    // A typeFilter below 0 accepts any card; otherwise only cards of that type
                    // count.
                    List<Integer> indexes = new ArrayList<Integer>();
                    
                    for (int i = 0; i < hand.size(); i++)
                    {
                        HandCardState card = hand.get(i);
                        
                        if (typeFilter < 0 || typeFilter == card.getCard().getType())
                        {
                            indexes.add(i);
                        }
                    }
                     
                    // With no match, the plain Exception ends the outer play in onFatalError.
                    if (indexes.isEmpty())
                    {
                        throw new Exception("No valid card in hand.");
                    }
                    
                    // Plays a random matching card for free at the current target. The nested
                    // playCard overwrites playedCard, playedCardPowerProperties and targetTile,
                    // which any later effects of the outer card then read, and sends its own
                    // onCommandProcessed.
                    playCard(indexes.get(random.nextInt(indexes.size())), 0,
                    		targetTile.getTileIndex());
                }
                
                @Override
                public void onState(int stateType, int tileRadius, final String nonStackingIdentifier) throws Exception
                {
                    // Each effect applied here is paired with an undo in this seat's roundEffects,
                    // so it ends when this seat's next turn starts.
                    TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                    List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                    
                    for (TileState tile : targettedTiles)
                    {
                        // A unit already carrying nonStackingIdentifier is skipped; a null or
                        // empty identifier turns the check off.
                        if (tile.getUnit() == null || nonStackingIdentifier == null || nonStackingIdentifier.isEmpty() ||
                                !tile.getUnit().getNonStackingStateIdentifiers().contains(nonStackingIdentifier))
                        {
                            switch (stateType)
                            {
                                // State 0: the unit takes no damage. The undo sets the factor back
                                // to exactly 1, not to its earlier value.
                                case 0:
                                    if (tile.getUnit() != null)
                                    {
                                        final UnitState unit = tile.getUnit();
                                        unit.setDamageReceivedFactor(0);
                                        roundEffects.add(new EffectState() {

                                            @Override
                                            public void onRemove()
                                            {
                                                unit.setDamageReceivedFactor(1);
                                            }
                                            
                                        });
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;
                                
                                // State 1: an opposing unit without trait 5 deals no damage; the
                                // undo sets the factor to 1.
                                case 1:
                                    if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex &&
                                            !tile.getUnit().getTraits().contains(5))
                                    {
                                        final UnitState unit = tile.getUnit();
                                        unit.setDamageDealtFactor(0);
                                        roundEffects.add(new EffectState() {

                                            @Override
                                            public void onRemove()
                                            {
                                                unit.setDamageDealtFactor(1);
                                            }
                                            
                                        });
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;
                                
                                // State 2 applies to own units and to opposing ones without trait
                                // 5.
                                case 2:
                                    if (tile.getUnit() != null && (tile.getUnit().getPlayerIndex() == playerIndex ||
                                    		!tile.getUnit().getTraits().contains(5)))
                                    {
                                        final UnitState unit = tile.getUnit();
                                        // Doubling adds the current factor, and the undo subtracts
                                        // the same captured amount, so stacks unwind fully.
                                        // Example: 1 becomes 2 and a second cast makes 4; the
                                        // undos in list order give 3 and then 1.
                                        final double newDamage = unit.getDamageDealtFactor();
                                        unit.setDamageDealtFactor(unit.getDamageDealtFactor() + newDamage);
                                        roundEffects.add(new EffectState() {

                                            @Override
                                            public void onRemove()
                                            {
                                                unit.setDamageDealtFactor(unit.getDamageDealtFactor() - newDamage);
                                            }
                                            
                                        });
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;
                                
                                case 3:
                                    if (tile.getUnit() != null && (tile.getUnit().getPlayerIndex() == playerIndex ||
                                    		!tile.getUnit().getTraits().contains(5)))
                                    {
                                        final UnitState unit = tile.getUnit();
                                        // State 3 doubles damage received the same way.
                                        final double newDamage = unit.getDamageReceivedFactor();
                                        unit.setDamageReceivedFactor(unit.getDamageReceivedFactor() + newDamage);
                                        roundEffects.add(new EffectState() {

                                            @Override
                                            public void onRemove()
                                            {
                                                unit.setDamageReceivedFactor(unit.getDamageReceivedFactor() - newDamage);
                                            }
                                            
                                        });
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;

                                case 4:
                                    if (tile.getUnit() != null)
                                    {
                                        final UnitState unit = tile.getUnit();
                                        // State 4: a unit destroyed before the undo runs comes
                                        // back as a fresh copy.
                                        unit.setResurgence(true);
                                        roundEffects.add(new EffectState() {

                                            @Override
                                            public void onRemove()
                                            {
                                                unit.setResurgence(false);
                                            }

                                        });
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;
                                
                                // States 6, 7 and 8 add 1, 3 or 5 damage to this seat's units for
                                // the round.
                                case 6:
                                    if (tile.getUnit() == null || tile.getUnit().getPlayerIndex() != playerIndex)
                                    {
                                        continue;
                                    }
                                
                                    final UnitState unit = tile.getUnit();
                                    unit.setDamageBonus(tile.getUnit().getDamageBonus() + 1);
                                    
                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit.setDamageBonus(unit.getDamageBonus() - 1);
                                        }
                                        
                                    });
                                    
                                    break;
                                
                                case 7:
                                    if (tile.getUnit() == null || tile.getUnit().getPlayerIndex() != playerIndex)
                                    {
                                        continue;
                                    }
                                
                                    final UnitState unit2 = tile.getUnit();
                                    unit2.setDamageBonus(tile.getUnit().getDamageBonus() + 3);
                                    
                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit2.setDamageBonus(unit2.getDamageBonus() - 3);
                                        }
                                        
                                    });
                                    
                                    break;
                                    
                                case 8:
                                    if (tile.getUnit() == null || tile.getUnit().getPlayerIndex() != playerIndex)
                                    {
                                        continue;
                                    }
                                
                                    final UnitState unit3 = tile.getUnit();
                                    unit3.setDamageBonus(tile.getUnit().getDamageBonus() + 5);
                                    
                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit3.setDamageBonus(unit3.getDamageBonus() - 5);
                                        }
                                        
                                    });
                                    
                                    break;
                                
                                case 9:
                                    if (tile.getUnit() == null || tile.getUnit().getSupport() == null || 
                                    		tile.getUnit().getPlayerIndex() != playerIndex ||
                                    		tile.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
                                    {
                                        continue;
                                    }

                                    final UnitState unit4 = tile.getUnit();
                                    final int supportDamage = tile.getUnit().getSupportProperties().getStatistics().getDamage();
                                    // Adds the card's base support damage once, which doubles it
                                    // when no other support bonus is present. The undo subtracts
                                    // the same amount.
                                    unit4.setSupportDamageBonus(tile.getUnit().getSupportDamageBonus() + supportDamage);

                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit4.setSupportDamageBonus(unit4.getSupportDamageBonus() - supportDamage);
                                        }

                                    });

                                    break;
                                    
                                case 10:
                                    if (tile.getUnit() == null || tile.getUnit().getSupport() == null || 
                                    		tile.getUnit().getPlayerIndex() != playerIndex ||
                                    		tile.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
                                    {
                                        continue;
                                    }

                                    final UnitState unit5 = tile.getUnit();
        
                                    // State 10 makes the support strike first in combat,
                                    // overriding the other side's support timing unless it has the
                                    // same state.
                                    unit5.setSupportFirstStrike(true);

                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit5.setSupportFirstStrike(false);
                                        }

                                    });

                                    break;

                                case 11:
                                    if (tile.getUnit() == null || tile.getUnit().getSupport() == null || 
                                    		tile.getUnit().getPlayerIndex() != playerIndex ||
                                    		tile.getUnit().getSupportProperties().getStatistics().getDamage() <= 0)
                                    {
                                        continue;
                                    }

                                    final UnitState unit6 = tile.getUnit();
        
                                    // State 11 lets the support's damage get past trait 2 in
                                    // calculateDamage.
                                    unit6.setSupportIgnoreProtected(true);
                                    
                                    roundEffects.add(new EffectState() {

                                        @Override
                                        public void onRemove()
                                        {
                                            unit6.setSupportIgnoreProtected(false);
                                        }

                                    });

                                    break;
                                    
                                // Unlisted state types, 5 among them, change nothing and send no
                                // notification.
                                default:
                                    continue;
                            }

                            // The art label is null when no card is resolving.
                            String play = playedCard == null ? null : playedCard.getArt();
                            
                            recorder.onStateEffect(playerIndex, tile.getTileIndex(), stateType, play);
                            
                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onStateEffect(playerIndex, tile.getTileIndex(), stateType, play);
                            }
                            
                            // Marks the unit so the same identifier cannot stack until this seat's
                            // next turn.
                            if (tile.getUnit() != null && nonStackingIdentifier != null && !nonStackingIdentifier.isEmpty())
                            {
                                final UnitState unitState = tile.getUnit();
                                
                                unitState.getNonStackingStateIdentifiers().add(nonStackingIdentifier);
                                
                                roundEffects.add(new EffectState() {

                                    @Override
                                    public void onRemove()
                                    {
                                        unitState.getNonStackingStateIdentifiers().remove(nonStackingIdentifier);
                                    }
                                    
                                });
                            }
                        }
                    }
                }
                
                @Override
                public void onConvertTile(int tileType, int tileRadius) throws Exception
                {
                    TileState targetTileState = targetTile == null ? tiles.get(0) : targetTile;
                    List<TileState> targettedTiles = targetTileState.getTilesInRadius(true, tileRadius);
                    
                    for (TileState tile : targettedTiles)
                    {
                        // Changes tileType only; the hex keeps its own type, which moveUnit's
                        // river movement rules read.
                        tile.setTileType(tileType);

                        recorder.onTileConverted(tile.getTileIndex(), tileType);

                        for (PlayerState playerState : players)
                        {
                            playerState.getListener().onTileConverted(tile.getTileIndex(), tileType);
                        }
                    }
                }
                
                @Override
                public void onWildfire(int tileRadius) throws Exception
                {
                    // The target burns along with every tile within the radius; onWildfire itself
                    // marks only forests.
                    targetTile.onWildfire();
                    
                    List<TileState> targettedTiles = targetTile.getTilesInRadius(false, tileRadius);
                    
                    for (TileState tile : targettedTiles)
                    {
                        tile.onWildfire();
                    }
                }
                
                @Override
                public void onExtinguishWildfires() throws Exception
                {
                    // Sends an extinguish notification for every tile, burning or not.
                    for (TileState tile : tiles)
                    {
                        tile.onExtinguishWildfire();
                    }
                }
                
                @Override
                public void onConsumeWildfires() throws Exception
                {
                    // Burning stops and the tile becomes type 0.
                    targetTile.onConsumeWildfire();
                }
                
                @Override
                public void onDiscoverLeyStone() throws Exception
                {
                    // A random tile of type 0 or 5 becomes a leystone; activation happens
                    // separately.
                    List<TileState> potentialTiles = new ArrayList<TileState>();
                    
                    for (TileState tile : tiles)
                    {
                        if (tile.getTileType() == 0 || tile.getTileType() == 5)
                        {
                            potentialTiles.add(tile);
                        }
                    }
                    
                    if (!potentialTiles.isEmpty())
                    {
                        TileState tile = potentialTiles.get(random.nextInt(potentialTiles.size()));
                        tile.onLeystoneDiscovered();
                    }
                }
                
                @Override
                public void onAddTrait(int traitId) throws Exception
                {
                    // Only this seat's unit on the target gains the trait, and never twice.
                    if (targetTile.getUnit() != null && targetTile.getUnit().getPlayerIndex() == playerIndex
                            && !targetTile.getUnit().getTraits().contains(traitId))
                    {
                        targetTile.getUnit().getTraits().add(traitId);
                        
                        recorder.onUnitTraitGain(targetTile.getTileIndex(), traitId);

                        for (PlayerState playerState : players)
                        {
                            playerState.getListener().onUnitTraitGain(targetTile.getTileIndex(), traitId);
                        }
                        
                        // On a forest, gaining trait 30 lights it and gaining trait 43 puts it
                        // out.
                        if (targetTile.getTileType() == 1)
                        {
                            if (!targetTile.isWildfire() && traitId == 30)
                            {
                                targetTile.onWildfire();
                            }
                            
                            if (traitId == 43 && targetTile.isWildfire())
                            {
                                targetTile.onExtinguishWildfire();
                            }
                        }
                    }
                }
                
                @Override
                public void onEndTurn()
                {
                    // Runs nextTurn directly inside the current event rather than queueing it.
                    setInactive(false);
                    nextTurn(opponent.getPlayerIndex());
                }
                
            };
            
            // Quest statistics exist only for matchType 0.
            if (matchType == 0)
            {
            	this.questStatistics = new QuestStatistics();
            	this.damagedNonBeast = false;
            }
        }
        
        public String getKey()
        {
        	return key;
        }
        
        public boolean isDamagedNonBeast()
        {
			return damagedNonBeast;
		}
        
        public void setDamagedNonBeast(boolean value)
        {
			this.damagedNonBeast = value;
		}
        
        public String getId()
        {
            return id;
        }
        
        public Player getPlayer()
        {
            return player;
        }
        
        public int getPlayerIndex()
        {
            return playerIndex;
        }

        public MatchListener getListener()
        {
            return listener;
        }
        
        public QuestStatistics getQuestStatistics()
        {
        	return questStatistics;
        }
        
        public int getGameStatsFriendlyArmiesVanquished()
        {
        	return gameStatsFriendlyArmiesVanquished;
        }
        
        public void setGameStatsFriendlyArmiesVanquished(int amount)
        {
        	this.gameStatsFriendlyArmiesVanquished = amount;
        }

        public PlayerState getOpponent()
        {
            return opponent;
        }
        
        /**
         * The other index of the two seats.
         */
        private void setOpponent()
        {
            this.opponent = players[playerIndex == 0 ? 1 : 0];
        }
        
        public int getLastVanquishedArmyTile()
        {
            return lastVanquishedArmyTile;
        }
        
        public void setLastVanquishedArmyTile(int lastVanquishedArmyTile)
        {
            this.lastVanquishedArmyTile = lastVanquishedArmyTile;
        }
        
        public Card getLastVanquishedArmyCard()
        {
            return lastVanquishedArmyCard;
        }

        public void setLastVanquishedArmyCard(Card lastVanquishedArmyCard)
        {
            this.lastVanquishedArmyCard = lastVanquishedArmyCard;
        }

        /**
         * True from the start of this seat's turn until its first command.
         */
        public boolean isInactive()
        {
            return inactive;
        }

        public void setInactive(boolean inactive)
        {
            this.inactive = inactive;
        }
        
        public int getTurnTimer()
        {
            return turnTimer;
        }

        public void setTurnTimer(int turnTimer)
        {
            this.turnTimer = turnTimer;
        }

        public int getTurn()
        {
            return turn;
        }

        public void setTurn(int turn)
        {
            this.turn = turn;
        }

        /**
         * Returned live; callers add to it, and the turn start runs and clears it.
         */
        public List<EffectState> getRoundEffects()
        {
            return roundEffects;
        }
        
        /**
         * Sent only to this seat's listener.
         */
        private void sendGameMessage(String message)
        {
            getListener().onGameMessage(message);
        }
        
        /**
         * Resolves one card already checked as affordable: picks the target tile, removes the card
         * from the hand, checks the card's rules and runs its effects, then deducts the cost. On
         * any exception the card goes back to its index and the exception is rethrown. powerCost
         * is the adjusted cost, taken from power for type 4 cards and from gold otherwise.
         */
        private void playCard(final int cardIndex, int powerCost, int targetTileIndex) throws Exception
        {
            // -1 means no target; other values must be tile indexes.
            if (targetTileIndex < -1 || targetTileIndex >= tiles.size())
            {
                throw new GameMessageException("Invalid Tile at index " + targetTileIndex);
            }
            
            // Untargeted: a random open tile is chosen, excluding castles (6), villages (7) and
            // mountains (10).
            if (targetTileIndex == -1)
			{
                powerCardTargetted = false;
                
                List<TileState> openTiles = new ArrayList<TileState>();

                for (TileState tile : tiles)
                {
                    if (tile.getUnit() == null && tile.getTileType() != 6 &&
                            tile.getTileType() != 7 && tile.getTileType() != 10)
                    {
                        openTiles.add(tile);
                    }
                }

                // With no open tile the last destroyed tile is used; it is null before any unit
                // has been destroyed, and handlers that read targetTile without a test would then
                // throw.
                if (openTiles.isEmpty())
                {
                    targetTile = lastDestroyedTile;
                }
                else
                {
                    targetTile = openTiles.get(random.nextInt(openTiles.size()));
                }
			}
            else
            {
                targetTile = tiles.get(targetTileIndex);
                powerCardTargetted = true;
            }
            
            // Removed first so hand-based counts and random discards during effects do not see the
            // played card.
            HandCardState handCard = hand.remove(cardIndex);
            
            playedCard = handCard.getCard();
            
            // Counted before effects so requirements read during effects include this card; the
            // catch takes it back.
            turnStatsCardsPlayed++;
            
            try
            {
            	// Type 4 (power) cards.
            	if (playedCard.getType() == 4)
                {
                    playedCardPowerProperties = (PowerProperties) playedCard.castProperties();
                    
                    // Each listed target code must hold; a code without a case below imposes
                    // nothing.
                    for (int target : playedCardPowerProperties.getTargets())
                    {
                        switch (target)
                        {
                            // Codes 1 to 9 check the unit on the target: card type 0 is an army, 1
                            // a beast, and friendly or hostile compares the owner with this seat.
                            case 2 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 0
                                        || targetTile.getUnit().getPlayerIndex() == playerIndex)
                                {
                                    throw new GameMessageException("A hostile army must be targetted");
                                }
                                break;
                                
                            case 1 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 0)
                                {
                                    throw new GameMessageException("An army must be targetted");
                                }
                                break;
                                
                            case 3 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 0
                                        || targetTile.getUnit().getPlayerIndex() != playerIndex)
                                {
                                    throw new GameMessageException("A friendly army must be targetted");
                                }
                                break;
                                
                            case 5 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 1
                                        || targetTile.getUnit().getPlayerIndex() == playerIndex)
                                {
                                    throw new GameMessageException("A hostile beast must be targetted");
                                }
                                break;
                                
                            case 4 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 1)
                                {
                                    throw new GameMessageException("A beast must be targetted");
                                }
                                break;
                                
                            case 6 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 1
                                        || targetTile.getUnit().getPlayerIndex() != playerIndex)
                                {
                                    throw new GameMessageException("A friendly beast must be targetted");
                                }
                                break;
                                
                            case 8 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getPlayerIndex() == playerIndex)
                                {
                                    throw new GameMessageException("A hostile army or beast must be targetted");
                                }
                                break;
                                
                            case 7 :
                                if (targetTile.getUnit() == null)
                                {
                                    throw new GameMessageException("An army or beast must be targetted");
                                }
                                break;
                                
                            case 9 :
                                if (targetTile.getUnit() == null || targetTile.getUnit().getPlayerIndex() != playerIndex)
                                {
                                    throw new GameMessageException("A friendly army or beast must be targetted");
                                }
                                break;
                                
                            // Codes 12 to 19 check the tile type; 15 and 19 both require a castle
                            // tile.
                            case 12 :
                                if (targetTile.getTileType() != 1)
                                {
                                    throw new GameMessageException("An forest tile must be targetted");
                                }
                                break;
                                
                            case 13 :
                                if (targetTile.getTileType() != 2)
                                {
                                    throw new GameMessageException("An river must be targetted");
                                }
                                break;
                                
                            case 14 :
                                if (targetTile.getTileType() != 0)
                                {
                                    throw new GameMessageException("An grassland tile must be targetted");
                                }
                                break;
                                
                            case 15 :
                                if (targetTile.getTileType() != 6)
                                {
                                    throw new GameMessageException("An castle tile must be targetted");
                                }
                                break;
                                
                            case 16 :
                                if (targetTile.getTileType() != 7)
                                {
                                    throw new GameMessageException("An village must be targetted");
                                }
                                break;
                                
                            case 17 :
                                if (targetTile.getTileType() != 8)
                                {
                                    throw new GameMessageException("An mine must be targetted");
                                }
                                break;
                                
                            case 18 :
                                if (targetTile.getTileType() != 9)
                                {
                                    throw new GameMessageException("An shrine must be targetted");
                                }
                                break;
                                
                            case 19 :
                                if (targetTile.getTileType() != 6)
                                {
                                    throw new GameMessageException("An castle must be targetted");
                                }
                                break;
                                
                            // Code 20 needs a tile with no unit that is neither mountain nor
                            // castle; code 23 further down allows mountains.
                            case 20 :
                                if (targetTile.getUnit() != null || targetTile.getTileType() == 10
                                        || targetTile.getTileType() == 6)
                                {
                                    throw new GameMessageException("An empty tile must be targetted");
                                }
                                break;
                                
                            case 21 :
                                if (!targetTile.isWildfire())
                                {
                                    throw new GameMessageException("An wildfire must be targetted");
                                }
                                break;
                                
                            // Code 22 accepts a burning target or one next to a burning tile.
                            case 22 :
                                boolean satisfied = targetTile.isWildfire();
                                
                                if (!satisfied)
                                {
                                    List<TileState> adjTiles = targetTile.getAdjacentTiles(false);
                                    
                                    for (TileState adjTile : adjTiles)
                                    {
                                        if (adjTile.isWildfire())
                                        {
                                            satisfied = true;
                                            break;
                                        }
                                    }
                                }
                                
                                if (!satisfied)
                                {
                                    throw new GameMessageException("A tile within a 1 tile radius of a wildfire must be targetted");
                                }
                                break;
                                
                            case 23 :
                                if (targetTile.getUnit() != null || targetTile.getTileType() == 6)
                                {
                                    throw new GameMessageException("An empty tile must be targetted");
                                }
                                break;
                        }
                    }
                    
                    // Quest progress is recorded before the effects run and is kept if an effect
                    // later throws.
                    if (matchType == 0)
                    {
                    	questStatistics.addProgress(9);
                    	
                    	if (playedCard.getId().equals("holy_protection"))
                    	{
                    		questStatistics.addProgress(1000);
                    	}
                    	else if (playedCard.getId().equals("wild_growth"))
                    	{
                    		questStatistics.addProgress(4002);
                    	}
                    	else if (playedCard.getId().equals("curse"))
                    	{
                    		questStatistics.addProgress(2000);
                    	}
                    }
                    
                    // The play is announced before its effects so their notifications follow it.
                    recorder.onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
                    
                    for (PlayerState playerState : players)
                    {
                        playerState.getListener().onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
                    }
                
                    // Effects run in card order and share this seat's targetTile.
                    for (CardEffect cardEffect : playedCardPowerProperties.getCardEffects())
                    {
                        cardEffect.invoke(context);
                    }
                    
                    // After each power card, every unit of this seat with trait 44 gains 1
                    // permanent damage.
                    for (TileState tile : tiles)
                    {
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex &&
                                tile.getUnit().getTraits().contains(44))
                        {
                            tile.getUnit().setDamageBonus(tile.getUnit().getDamageBonus() + 1);

                            recorder.onUnitBonusAdded(tile.getTileIndex(), 0, 1, 0, "Light's Might");

                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onUnitBonusAdded(tile.getTileIndex(), 0, 1, 0, "Light's Might");
                            }
                        }
                    }
                    
                    // The cost comes off after the effects, so effects that read or spend power
                    // see the amount before the cost.
                    if (powerCost != 0)
                    {
                        modifyPower(startingTiles[playerIndex], power - powerCost);
                    }
                    
                    // Counted only after the effects succeed.
                    turnStatsPowerCardsPlayed++;
                }
            	else
            	{
            		// Type 2 (support) cards attach to one of this seat's armies.
            		if (playedCard.getType() == 2)
            		{
	                	SupportProperties properties = (SupportProperties) playedCard.castProperties();
	                	
	                    if (targetTile.getUnit() == null || targetTile.getUnit().getCard().getType() != 0)
	                    {
	                        throw new GameMessageException("An army card must be targetted");
	                    }
	                    else if (targetTile.getUnit().getPlayerIndex() != playerIndex)
	                    {
	                        throw new GameMessageException("A friendly army card must be targetted");
	                    }
	                    
	                    // addSupport copies the support's traits except 3 and 10 onto the unit, so
	                    // later checks of the unit's traits see them.
	                    targetTile.getUnit().addSupport(playedCard);
	                    
	                    recorder.onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
	                    
	                    if (matchType == 0)
	                    {
	                    	questStatistics.addProgress(8);
	                    }

	                    for (PlayerState playerState : players)
	                    {
	                        playerState.getListener().onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
	                    }
	                    
	                    // Extra discard, draw and power from the support follow the play; the
	                    // power is reported as coming from the target tile.
	                    if (properties.getDiscardCost() > 0)
	                    {
	                        discardCardsRandomly(properties.getDiscardCost());
	                    }

	                    if (properties.getCardDraw() > 0)
	                    {
	                        drawCards(properties.getCardDraw(), 0, 0);
	                    }

	                    if (properties.getPowerGain() > 0)
	                    {
	                        modifyPower(targetTile.getTileIndex(), power + properties.getPowerGain());
	                    }
	                    
	                    // A supported unit with trait 29 reveals a random leystone.
	                    if (targetTile.getUnit().getTraits().contains(29))
	                    {
	                        List<TileState> potentialTiles = new ArrayList<TileState>();

	                        for (TileState tile : tiles)
	                        {
	                            if (tile.getTileType() == 0 || tile.getTileType() == 5)
	                            {
	                                potentialTiles.add(tile);
	                            }
	                        }

	                        if (!potentialTiles.isEmpty())
	                        {
	                            TileState tile = potentialTiles.get(random.nextInt(potentialTiles.size()));
	                            tile.onLeystoneDiscovered();
	                        }
	                    }
	                    
	                    // If the target is itself an unactivated leystone, a trait 29 unit
	                    // activates it.
	                    if (targetTile.getTileType() == 11 && !targetTile.isLeystoneActivated() &&
	                            targetTile.getUnit().getTraits().contains(29))
	                    {
	                        targetTile.onLeystoneActivated();
	                    }
	                    
	                    // Trait 41 gives adjacent friendly beasts the same permanent +1 damage and
	                    // +1 health as turn upkeep does.
	                    if (targetTile.getUnit().getTraits().contains(41))
	                    {
	                        List<TileState> adjacentTiles = targetTile.getAdjacentTiles(false);

	                        for (TileState adjacentTile : adjacentTiles)
	                        {
	                            if (adjacentTile.getUnit() != null && adjacentTile.getUnit().getPlayerIndex() == playerIndex &&
	                                    adjacentTile.getUnit().getCard().getType() == 1)
	                            {
	                                adjacentTile.getUnit().setDamageBonus(adjacentTile.getUnit().getDamageBonus() + 1);
	                                adjacentTile.getUnit().setHealthBonus(adjacentTile.getUnit().getHealthBonus() + 1);
	                                adjacentTile.getUnit().setRemainingHealth(adjacentTile.getUnit().getRemainingHealth() + 1);

	                                recorder.onUnitBonusAdded(adjacentTile.getTileIndex(), 0, 1, 1, "Beast Mastery");

	                                for (PlayerState playerState : players)
	                                {
	                                    playerState.getListener().onUnitBonusAdded(adjacentTile.getTileIndex(), 0, 1, 1, "Beast Mastery");
	                                }
	                            }
	                        }
	                    }
	                    
	                    // Trait 30 lights the tile and trait 43 then puts it out, so a unit with
	                    // both leaves the tile unburned.
	                    if (!targetTile.isWildfire() && targetTile.getUnit().getTraits().contains(30))
	                    {
	                        targetTile.onWildfire();
	                    }
	                    
	                    if (targetTile.isWildfire() && targetTile.getUnit().getTraits().contains(43))
	                    {
	                        targetTile.onExtinguishWildfire();
	                    }
	                    
	                    // Trait 8 on the support adds 2 permanent health; since addSupport copied
	                    // trait 8, the unit also heals 1 in each turn's upkeep.
	                    if (properties.getTraits().getTraits().contains(8))
	                    {
	                        targetTile.getUnit().setHealthBonus(targetTile.getUnit().getHealthBonus() + 2);
	                        targetTile.getUnit().setRemainingHealth(targetTile.getUnit().getRemainingHealth() + 2);

	                        recorder.onUnitBonusAdded(targetTile.getTileIndex(), 0, 0, 2, "Light's Grace");

	                        for (PlayerState playerState : players)
	                        {
	                            playerState.getListener().onUnitBonusAdded(targetTile.getTileIndex(), 0, 0, 2, "Light's Grace");
	                        }
	                    }
            		}
            		else
            		{
            			// Any other card type is placed as a unit on an empty tile.
            			ArmyProperties properties = (ArmyProperties) playedCard.castProperties();
	            		
                        if (targetTile.getUnit() != null)
			            {
			                throw new GameMessageException("A card already exists on that tile");
			            }
			            else if (targetTile.getTileType() == 10
			                    && !properties.getTraits().getTraits().contains(6))
			            {
			                throw new GameMessageException("Only flying beasts can move onto mountain tiles");
			            }
			            else if (properties.getDiscardCost() > 0 && hand.isEmpty())
			            {
			                throw new GameMessageException("No card to discard");
			            }
			            
			            // Placement normally needs a castle tile next to the target, of either
			            // seat; trait 26 lifts this rule, trait 34 lifts it on forests and trait
			            // 19 on rivers.
			            if (!properties.getTraits().getTraits().contains(26)
                                && !(properties.getTraits().getTraits().contains(34)
			                        && targetTile.getTileType() == 1)
			                    && !(properties.getTraits().getTraits().contains(19) &&
			                            targetTile.getTileType() == 2))
			            {
			                boolean adjacentsMet = false;
			                boolean beast = playedCard.getType() == 1;

			                for (TileState tile : targetTile.getAdjacentTiles(false))
			                {
			                    // Beasts may also be placed next to a forest holding this seat's
			                    // unit with trait 48.
			                    if (tile.getTileType() == 6 || (beast && tile.getTileType() == 1
			                            && tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex
			                                && tile.getUnit().getTraits().contains(48)))
			                    {
			                        adjacentsMet = true;
			                        break;
			                    }
			                }

			                if (!adjacentsMet)
			                {
			                    throw new GameMessageException("You cannot place that card there.");
			                }
			            }
			            
			            // A new army starts with 0 moves, a beast with 2, or 3 with trait 6.
			            targetTile.setUnit(new UnitState(playerIndex, playedCard));
			            
			            recorder.onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
                    
                        if (matchType == 0)
				        {
				        	if (playedCard.getType() == 1)
				        	{
				        		questStatistics.addProgress(6);
				        		
				        		// Faction 4 beasts placed next to such a forest unit advance quest
				        		// 4001.
				        		if (player.getFaction() == 4)
				        		{
				        			boolean jungleWarIsOnBoard = false;
				        			
				        			for (TileState tile : targetTile.getAdjacentTiles(false))
				        			{
				        				if (tile.getTileType() == 1 && tile.getUnit() != null &&
				        						tile.getUnit().getPlayerIndex() == playerIndex && 
				        							tile.getUnit().getTraits().contains(48))
				        				{
				        					jungleWarIsOnBoard = true;
				        					break;
				        				}
				        			}
				        			
				        			if (jungleWarIsOnBoard)
				        			{
				        				questStatistics.addProgress(4001);
				        			}
				        		}
				        	}
				        	else
				        	{
				        		questStatistics.addProgress(7);
				        	}
				        	
				        	// Checks board-wide counts now that the unit is placed.
				        	checkUnitCommandQuestProgress(targetTile.getUnit());
				        }
                    
	                    for (PlayerState playerState : players)
	                    {
	                        playerState.getListener().onPlayerPlayCard(playerIndex, cardIndex, playedCard.getId(), targetTileIndex);
	                    }
	                    
	                    // The discard may empty the hand; the check above refused only when the
	                    // hand was already empty.
	                    if (properties.getDiscardCost() > 0)
	                    {
	                        discardCardsRandomly(properties.getDiscardCost());
	                    }

	                    if (properties.getCardDraw() > 0)
	                    {
	                        drawCards(properties.getCardDraw(), 0, 0);
	                    }

	                    if (properties.getPowerGain() > 0)
	                    {
	                        // Power gained from a unit is reported as coming from the castle,
	                        // unlike supports.
	                        modifyPower(startingTiles[playerIndex], power + properties.getPowerGain());
	                    }
	                    
	                    // Placing onto a burning tile costs 1 health unless the unit has trait 43
	                    // or 30.
	                    if (targetTile.isWildfire() &&  !targetTile.getUnit().getTraits().contains(43) &&
	                            !targetTile.getUnit().getTraits().contains(30))
	                    {
	                        targetTile.getUnit().onDamage(1, false, targetTileIndex, false, true);
	                        
	                        if (targetTile.getUnit().getRemainingHealth() <= 0)
	                        {
	                            targetTile.getUnit().onDestroy(false, targetTileIndex, false);
	                        }
	                    }
	                    
	                    if (!targetTile.isWildfire() && targetTile.getUnit().getTraits().contains(30))
	                    {
	                        targetTile.onWildfire();
	                    }
	                    
	                    if (targetTile.isWildfire() && targetTile.getUnit().getTraits().contains(43))
	                    {
	                        targetTile.onExtinguishWildfire();
	                    }
            		}
                    
                    // Faction 0 supports and units advance quest 10; power cards do not.
                    if (matchType == 0)
                    {
                    	if (playedCard.getFaction() == 0)
                    	{
                    		questStatistics.addProgress(10);
                    	}
                    }
                    
                    // Non-power cards pay their adjusted cost in gold.
                    if (powerCost != 0)
            		{
	                    modifyGold(startingTiles[playerIndex], gold - powerCost);
            		}
                }
            }
            catch (Exception e)
            {
                // Only the hand and the played-card count are restored, the card at the same
                // index so client card indexes stay in step. State changed by effects that ran
                // before the exception is kept.
                hand.add(cardIndex, handCard);
                turnStatsCardsPlayed--;
                throw e;
            }
            
            // Sent only when the play succeeded.
            onCommandProcessed(playerIndex);
        }
        
        /**
         * Always true in this class.
         */
        public boolean isConnectedToMatch()
        {
            return true;
        }
        
        /**
         * Called by the constructor on player 1 for campaigns and AI matches.
         */
        protected abstract void setToAI(boolean aiState);
        
        protected abstract void handleDisconnection();
        
        /**
         * Called by nextTurn for the seat whose turn begins.
         */
        public void onTurnStarted()
        {
            turn = turnCounter.get();
            // A new latch per turn; notifyTurnStarted releases it once.
            turnLatch = new CountDownLatch(1);
        }

        public CountDownLatch getTurnLatch()
        {
            return turnLatch;
        }
        
        /**
         * Builds this seat's command interface and hands it to the listener with the match meta.
         * Turn-bound commands re-check turn and input inside a queued event, so checks and changes
         * happen in queue order.
         */
        public void onGameStarted(MatchMeta meta)
        {
            matchActions = new MatchActions() {

                @Override
                public void notifyTurnStarted() throws Exception
                {
                    // A call made after turnCounter has moved past this seat's turn is ignored.
                    if (turn == turnCounter.get())
                    {
                        turnLatch.countDown();
                    }
                }

                @Override
                public void surrender() throws Exception
                {
                    // Surrender is allowed on either seat's turn and ends through the queued
                    // onPlayerVictory with reason 3.
                    log("[" + matchId + "] Player " + player.getAlias() + " has surrendered.");
                    onPlayerVictory(opponent, 3);
                }

                @Override
                public void endTurn() throws Exception
                {
                    handleAddGameEvent(new Runnable () {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (playerIndex != turnPlayerIndex)
                                {
                                    throw new GameMessageException("It isn't your turn.");
                                }
                                
                                setInactive(false);
                                nextTurn(opponent.getPlayerIndex());
                            }
                            catch (GameMessageException e)
                            {
                                sendGameMessage(e.getMessage());
                            }
                        }

                    });
                }

                @Override
                public void redraw() throws Exception
                {
                	// Spent when requested, before the event checks turn and round, so a refused
                	// request still uses up the redraw.
                	if (!redrew)
                	{
                		redrew = true;
                	}
                	else
                	{
                		return;
                	}
                	
                    handleAddGameEvent(new Runnable () {

                        @Override
                        public void run()
                        {
                            // Only in round 1 and on this seat's turn.
                            if (turnPlayerIndex != playerIndex || roundCounter != 1)
                            {
                                return;
                            }
                            
                            // The whole hand goes back to the tail of the deck, the deck is
                            // shuffled, and the same number of cards is drawn.
                            int cardsToRedrawAmount = hand.size();
                            
                            while (!hand.isEmpty())
                            {
                                deck.add(hand.remove(0).getCard());
                            }
                            
                            Collections.shuffle(deck, random);
                            
                            recorder.onRedraw(playerIndex);

                            for (PlayerState playerState : players)
                            {
                                playerState.getListener().onRedraw(playerIndex);
                            }
                            
                            // reduceValue 0 means the new cards carry no cost reduction.
                            drawCards(cardsToRedrawAmount, 0, -1);
                        }

                    });
                }

                @Override
                public void discardCard(final int cardIndex) throws Exception
                {
                    handleAddGameEvent(new Runnable () {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (playerIndex != turnPlayerIndex)
                                {
                                    throw new GameMessageException("It isn't your turn.");
                                }
                                
                                if (cardIndex < 0 || cardIndex >= hand.size())
                                {
                                    throw new GameMessageException("Invalid card [" + cardIndex + "]");
                                }
                                
                                // Each accepted command adds 10 seconds; only matchType 0
                                // broadcasts the new value.
                                turnTimer += TURN_ACTION_TIMER_BONUS;
                                
                                if (matchType == 0)
                                {
					                recorder.onTimerUpdate(getPlayerIndex(), getTurnTimer());

					                for (PlayerState playerState : players)
					                {
					                    playerState.getListener().onTimerUpdate(getPlayerIndex(), getTurnTimer());
					                }
                                }
                                
                                setInactive(false);
                                
                                // Discarding by choice costs nothing and gives nothing back.
                                HandCardState handCardState = hand.remove(cardIndex);
                                
                                recorder.onPlayerDiscardCard(playerIndex, cardIndex, handCardState.getCard().getId());

                                for (PlayerState playerState : players)
                                {
                                    playerState.getListener().onPlayerDiscardCard(playerIndex, cardIndex, handCardState.getCard().getId());
                                }
                            }
                            catch (GameMessageException e)
                            {
                                sendGameMessage(e.getMessage());
                            }
                            catch (Exception e)
                            {
                                onFatalError(e);
                            }
                        }

                    });
                }

                @Override
                public void playCard(final int cardIndex, final int targetTileIndex) throws Exception
                {
                	// Any play request, even one later refused, ends the redraw option.
                	redrew = true;
                	
                    handleAddGameEvent(new Runnable () {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (playerIndex != turnPlayerIndex)
                                {
                                    throw new GameMessageException("It isn't your turn.");
                                }
                                
                                if (cardIndex < 0 || cardIndex >= hand.size())
                                {
                                    throw new GameMessageException("Invalid card [" + cardIndex + "]");
                                }
                                
                                // The 10 seconds are added before cost and requirement checks, so
                                // a refused play still adds them.
                                turnTimer += TURN_ACTION_TIMER_BONUS;
                                
                                if (matchType == 0)
                                {
					                recorder.onTimerUpdate(getPlayerIndex(), getTurnTimer());

					                for (PlayerState playerState : players)
					                {
					                    playerState.getListener().onTimerUpdate(getPlayerIndex(), getTurnTimer());
					                }
                                }
                                
                                setInactive(false);
                                
                                HandCardState handCardState = hand.get(cardIndex);
                                
                                Card card = handCardState.getCard();

                                // Cost reduction from the draw, floored at 0. Example: cost 4 with
                                // reduction 1 is 3; reduction 6 gives 0.
                                int adjustedCost = Math.max(0, card.getCost() - handCardState.getCostReduction());
                                
                                // Power cards pay with power, everything else with gold.
                                boolean powerCost = card.getType() == 4;

                                if (powerCost && adjustedCost > power)
                                {
                                    throw new GameMessageException("Not enough power");
                                }
                                else if (!powerCost && adjustedCost > gold)
                                {
                                    throw new GameMessageException("Not enough gold");
                                }
                                
                                // An operator of 0 means no requirement; otherwise both sides are
                                // Counts resolved with solveCount for this seat. A type 10 count
                                // here excludes the card being played, which playCard has not yet
                                // counted.
                                if (card.getRequirement() != null && card.getRequirement().getOperator() != 0)
                                {
                                	if (!card.getRequirement().conditionMet(solveCount(playerIndex,
                                			card.getRequirement().getLeft()), solveCount(playerIndex,
                                					card.getRequirement().getRight())))
                                	{
                                		throw new GameMessageException("Card condition not met");
                                	}
                                }
                                
                                // PlayerState.this is needed because this anonymous MatchActions
                                // has its own playCard(int, int).
                                PlayerState.this.playCard(cardIndex, adjustedCost, targetTileIndex);
                            }
                            catch (GameMessageException e)
                            {
                                sendGameMessage(e.getMessage());
                            }
                            catch (Exception e)
                            {
                                // Other exceptions end in onFatalError with no message to the
                                // player.
                                onFatalError(e);
                            }
                        }

                    });
                }

                @Override
                public void moveUnit(final int originTileIndex, final int targetTileIndex) throws Exception
                {
                    // Moves a unit one tile, or attacks when the destination is the enemy castle
                    // or holds an enemy unit. Checks come first, then the move or combat; movement
                    // points are adjusted at the end only for plain moves and for fights that
                    // leave both units standing.
                    handleAddGameEvent(new Runnable () {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (playerIndex != turnPlayerIndex)
                                {
                                    throw new GameMessageException("It isn't your turn.");
                                }
                                
                                if (originTileIndex < 0 || originTileIndex >= tiles.size())
                                {
                                    throw new GameMessageException("Invalid Tile at index " + originTileIndex);
                                }
                                
                                if (targetTileIndex < 0 || targetTileIndex >= tiles.size())
                                {
                                    throw new GameMessageException("Invalid Tile at index " + targetTileIndex);
                                }
                                
                                final TileState originTile = tiles.get(originTileIndex);
                                
                                if (originTile.getUnit() == null)
                                {
                                    throw new GameMessageException("No unit exists at index " + originTileIndex);
                                }

                                final UnitState unit = originTile.getUnit();
                                
                                // Equal to playerIndex here, since the turn check passed.
                                if (unit.getPlayerIndex() != turnPlayerIndex)
                                {
                                    throw new GameMessageException("This unit does not belong to you");
                                }
                                
                                // The bonus is granted before adjacency, terrain and move checks,
                                // so a refused move still adds 10 seconds.
                                turnTimer += TURN_ACTION_TIMER_BONUS;
                                
                                if (matchType == 0)
                                {
					                recorder.onTimerUpdate(getPlayerIndex(), getTurnTimer());

					                for (PlayerState playerState : players)
					                {
					                    playerState.getListener().onTimerUpdate(getPlayerIndex(), getTurnTimer());
					                }
                                }
                                
                                setInactive(false);
                                
                                final boolean flyier = unit.isFlyier();
                                final TileState destinationTile = tiles.get(targetTileIndex);
                                
                                // Only neighbouring tiles: radius 1 without the origin.
                                if (!originTile.getAdjacentTiles(false).contains(destinationTile))
                                {
                                    throw new GameMessageException("Units can only move 1 tile at a time");
                                }
                                
                                if (destinationTile.getTileType() == 6 &&
                                        destinationTile.getOwner() == playerIndex)
                                {
                                    throw new GameMessageException("You cannot move cards into your own castle");
                                }
                                
                                if (destinationTile.getTileType() == 10 && !flyier)
                                {
                                    throw new GameMessageException("Only flying units can move onto mountains");
                                }
                                
                                if (unit.getRemainingMoves() == 0)
                                {
                                    throw new GameMessageException("This unit has already spend all its movement points");
                                }
							                                
				                // The plain relocation, reused when combat destroys the defender
				                // and leaves its tile empty. A webbed unit stays put, but the
				                // command still completes.
				                final Runnable action = new Runnable () {

					                @Override
					                public void run()
                                    {
                                        if (!unit.isWebbed())
                                        {
                                            originTile.setUnit(null);
                                            destinationTile.setUnit(unit);

                                            recorder.onPlayerMoveCard(playerIndex, originTile.getTileIndex(), destinationTile.getTileIndex());

                                            for (PlayerState playerState : players)
                                            {
                                                playerState.getListener().onPlayerMoveCard(playerIndex, originTile.getTileIndex(), destinationTile.getTileIndex());
                                            }

                                            // Entering an unactivated leystone with trait 29
                                            // activates it.
                                            if (destinationTile.getTileType() == 11 && !destinationTile.isLeystoneActivated() &&
                                                    unit.getTraits().contains(29))
                                            {
                                                destinationTile.onLeystoneActivated();
                                            }

                                            // Entering wildfire: trait 30 units are unaffected,
                                            // trait 43 puts it out, and others take 1 damage.
                                            if (destinationTile.isWildfire() && !unit.getTraits().contains(30))
                                            {
                                                if (unit.getTraits().contains(43))
                                                {
                                                    destinationTile.onExtinguishWildfire();
                                                }
                                                else
                                                {
                                                    unit.onDamage(1, false, targetTileIndex, false, true);

                                                    if (unit.getRemainingHealth() <= 0)
                                                    {
                                                        unit.onDestroy(false, targetTileIndex, false);
                                                    }
                                                }
                                            }

                                            // onWildfire marks only forests, so on grassland this
                                            // sends wildfire notifications without changing the
                                            // tile.
                                            if (!destinationTile.isWildfire() && (destinationTile.getTileType() == 1 ||
                                                    destinationTile.getTileType() == 0)
                                                    && unit.getTraits().contains(30))
                                            {
                                                destinationTile.onWildfire();
                                            }
                                        }

                                        onCommandProcessed(playerIndex);
                                    }

				                };

                                // Castle attack: the unit stays where it is, and this branch
                                // returns before the movement accounting.
                                if (destinationTile.getTileType() == 6)
                                {
                                    if (unit.getTraits().contains(11))
                                    {
                                        // Trait 11 deals 50 times the dealt factor, truncated: 50
                                        // normally, more than the 30 a castle starts with.
                                        players[destinationTile.getOwner()].damageCastle((int) (unit.getDamageDealtFactor() *
                                                50.0), originTileIndex);
                                    }
                                    else
                                    {
                                        // Example: damage 3 with bonus 1 and factor 2 gives
                                        // ceil(8.0) = 8.
                                        int unitDamage = (int) Math.ceil((unit.getArmyProperties().getStatistics().getDamage() +
                                                unit.getDamageBonus())
                                                    * unit.getDamageDealtFactor());

                                        if (unitDamage > 0)
                                        {
                                            // Trait 49 webs the castle tile before the hit, so the
                                            // isWebbed test further down spares this unit the
                                            // return damage.
                                            if (unit.getTraits().contains(49))
                                            {
                                                destinationTile.onWebbed(originTileIndex);
                                            }
                                        }

                                        // A castle at 0 or below queues its owner's loss with
                                        // reason 0.
                                        players[destinationTile.getOwner()].damageCastle(unitDamage, originTileIndex);
                                        unit.setRemainingMoves(0);

                                        if (!hasGameEnded())
                                        {
                                            // Deal Castle Reciprocal damage
                                            if (!unit.getTraits().contains(2) && !destinationTile.isWebbed())
                                            {
                                                // Return damage is the received factor truncated: 1
                                                // normally, 0 under state 0, 2 when doubled. Trait 2
                                                // units take none.
                                                int unitReciprocal = (int) (unit.getDamageReceivedFactor() * 1.0);

                                                unit.onDamage(unitReciprocal, false, destinationTile.getTileIndex(), false, true);
                                            }

                                            // Destroy unit if necessary
                                            if (unit.getRemainingHealth() <= 0)
                                            {
                                                unit.onDestroy(false, destinationTile.getTileIndex(), false);
                                            }
                                            else if (unit.getTraits().contains(45))
                                            {
                                                // Trait 45 repeats the hit when the unit survives.
                                                players[destinationTile.getOwner()].damageCastle(unitDamage, originTileIndex);
                                            }
                                        }
                                    }

                                    onCommandProcessed(playerIndex);
                                    return;
                                }
                                else if (destinationTile.getUnit() != null)
                                {
                                	UnitState enemyUnit = destinationTile.getUnit();

                                    // A friendly unit blocks the move.
                                    if (enemyUnit.getPlayerIndex() == turnPlayerIndex)
                                    {
                                        throw new GameMessageException("You cannot move there");
                                    }
                                    
                                    // Attacking uses up all remaining movement.
                                    unit.setRemainingMoves(0);
                                    
                                    // Trait 7 takes over an opposing beast with 3 or less health
                                    // and no trait 5, with no fight.
                                    if (unit.getTraits().contains(7) && enemyUnit.getCard().getType() == 1 &&
                                        enemyUnit.getRemainingHealth() <= 3 &&
                                        !enemyUnit.getTraits().contains(5))
                                    {
                                        destinationTile.getUnit().setPlayerIndex(playerIndex);

                                        recorder.onUnitControlled(playerIndex, destinationTile.getTileIndex());

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitControlled(playerIndex, destinationTile.getTileIndex());
                                        }

                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (enemyUnit.getTraits().contains(7) && unit.getCard().getType() == 1 &&
                                        unit.getRemainingHealth() <= 3 &&
                                        !unit.getTraits().contains(5))
                                    {
                                        // Reverse case: a defender with trait 7 takes over the
                                        // attacking beast.
                                        originTile.getUnit().setPlayerIndex(enemyUnit.getPlayerIndex());

                                        recorder.onUnitControlled(enemyUnit.getPlayerIndex(), originTile.getTileIndex());

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitControlled(enemyUnit.getPlayerIndex(), originTile.getTileIndex());
                                        }

                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (unit.getTraits().contains(36) && enemyUnit.getCard().getType() == 0 &&
                                            !enemyUnit.getTraits().contains(5))
                                    {
                                        // Trait 36 takes over an opposing army without trait 5;
                                        // both units end with 0 moves.
                                        destinationTile.getUnit().setPlayerIndex(playerIndex);
                                        destinationTile.getUnit().setRemainingMoves(0);

                                        unit.setRemainingMoves(0);

                                        recorder.onUnitControlled(playerIndex, destinationTile.getTileIndex());

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitControlled(playerIndex, destinationTile.getTileIndex());
                                        }

                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (enemyUnit.getTraits().contains(36) && unit.getCard().getType() == 0 &&
                                            !unit.getTraits().contains(5))
                                    {
                                        // Reverse case: a defender with trait 36 takes over the
                                        // attacking army.
                                        originTile.getUnit().setPlayerIndex(enemyUnit.getPlayerIndex());
                                        destinationTile.getUnit().setRemainingMoves(0);

                                        unit.setRemainingMoves(0);

                                        recorder.onUnitControlled(enemyUnit.getPlayerIndex(), originTile.getTileIndex());

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitControlled(enemyUnit.getPlayerIndex(), originTile.getTileIndex());
                                        }

                                        onCommandProcessed(playerIndex);
                                        return;
                                    }

                                    // A trait 30 attacker lights the defender's unburned forest or
                                    // grassland first; if that burn destroyed the defender, the
                                    // attacker moves in.
                                    if (!destinationTile.isWildfire() && (destinationTile.getTileType() == 1 ||
                                            destinationTile.getTileType() == 0)
                                            && unit.getTraits().contains(30))
                                    {
                                        destinationTile.onWildfire();

                                        if (enemyUnit.isDestroyed())
                                        {
                                            if (destinationTile.getUnit() == null)
                                            {
                                                action.run();
                                            }
                                            else
                                            {
                                                onCommandProcessed(playerIndex);
                                            }

                                            return;
                                        }
                                    }

                                    // A support takes part when it deals damage or kills outright
                                    // (trait 10).
                                    boolean originSupport = unit.getSupport() != null &&
                                            (unit.getSupportProperties().getStatistics().getDamage() > 0 ||
                                            unit.getSupportProperties().getTraits().getTraits().contains(10));

                                    boolean destinationSupport = enemyUnit.getSupport() != null &&
                                            (enemyUnit.getSupportProperties().getStatistics().getDamage() > 0 ||
                                            enemyUnit.getSupportProperties().getTraits().getTraits().contains(10));

                                    // First strike for the attacker comes from its army card's
                                    // traits (3, 0, 14 in a forest, 19 on a river), from trait 30
                                    // in wildfire, trait 38 with higher damage, or trait 39
                                    // against a beast.
                                    boolean originStrike = unit.getArmyProperties().getTraits().getTraits().contains(3)
                                            || unit.getArmyProperties().getTraits().getTraits().contains(0)
                                            || (unit.getArmyProperties().getTraits().getTraits().contains(14) &&
                                                    destinationTile.getTileType() == 1)
                                            || (unit.getTraits().contains(30) && destinationTile.isWildfire())
                                            || (unit.getArmyProperties().getTraits().getTraits().contains(19) &&
                                                    destinationTile.getTileType() == 2)
                                            || (unit.getTraits().contains(38) && unit.getArmyProperties().getStatistics().getDamage()
                                                    + unit.getDamageBonus() > enemyUnit.getArmyProperties().getStatistics().getDamage()
                                                    + enemyUnit.getDamageBonus())
                                            || (unit.getTraits().contains(39) && enemyUnit.getCard().getType() == 1);

                                    // Same for the defender, with trait 1 in place of trait 0.
                                    boolean destinationStrike = enemyUnit.getArmyProperties().getTraits().getTraits().contains(3)
                                            || enemyUnit.getArmyProperties().getTraits().getTraits().contains(1)
                                            || (enemyUnit.getArmyProperties().getTraits().getTraits().contains(14) &&
                                                    destinationTile.getTileType() == 1)
                                            || (enemyUnit.getTraits().contains(30) && destinationTile.isWildfire())
                                            || (enemyUnit.getArmyProperties().getTraits().getTraits().contains(19) &&
                                                    destinationTile.getTileType() == 2)
                                            || (enemyUnit.getTraits().contains(38) && enemyUnit.getArmyProperties().getStatistics().getDamage()
                                                    + enemyUnit.getDamageBonus() > unit.getArmyProperties().getStatistics().getDamage()
                                                    + unit.getDamageBonus())
                                            || (enemyUnit.getTraits().contains(39) && unit.getCard().getType() == 1);

                                    // Support first strike comes from trait 3, or trait 14 in a
                                    // forest, on the support card.
                                    boolean originSupportFirst = unit.getSupport() != null &&
                                            (unit.getSupportProperties().getTraits().getTraits().contains(3) || 
                                                (unit.getSupportProperties().getTraits().getTraits().contains(14)
                                                    && destinationTile.getTileType() == 1));
                                                    
                                    boolean destinationSupportFirst = enemyUnit.getSupport() != null &&
                                            (enemyUnit.getSupportProperties().getTraits().getTraits().contains(3) || 
                                                (enemyUnit.getSupportProperties().getTraits().getTraits().contains(14)
                                                    && destinationTile.getTileType() == 1));

                                    // State 10 on one side makes its support strike first and
                                    // cancels the other side's first strike unless that side has
                                    // state 10 too.
                                    if (unit.getSupport() != null && unit.isSupportFirstStrike())
                                    {
                                        originSupportFirst = true;

                                        if (!enemyUnit.isSupportFirstStrike())
                                        {
                                            destinationSupportFirst = false;
                                        }
                                    }

                                    if (enemyUnit.getSupport() != null && enemyUnit.isSupportFirstStrike())
                                    {
                                        destinationSupportFirst = true;

                                        if (!unit.isSupportFirstStrike())
                                        {
                                            originSupportFirst = false;
                                        }
                                    }

                                    // On a river, trait 19 decides first strike when only one side
                                    // has it; with both, both strike together.
                                    if (destinationTile.getTileType() == 2)
                                    {
                                        boolean originRiverStrike = unit.getTraits().contains(19);
                                        boolean destinationRiverStrike = enemyUnit.getTraits().contains(19);

                                        if (originRiverStrike && destinationRiverStrike)
                                        {
                                            originStrike = true;
                                            destinationStrike = true;
                                        }
                                        else if (originRiverStrike)
                                        {
                                            originStrike = true;
                                            destinationStrike = false;
                                        }
                                        else if (destinationRiverStrike)
                                        {
                                            originStrike = false;
                                            destinationStrike = true;
                                        }
                                    }

                                    // Support damage is resolved before the army fight.
                                    if (originSupport || destinationSupport)
                                    {
                                        // Same timing: with supports on both sides both hit at
                                        // once; otherwise the one support present hits.
                                        if (originSupportFirst == destinationSupportFirst)
                                        {
                                            if (originSupport && destinationSupport)
                                            {
                                                // calculateDamage takes the attacker first, so
                                                // originDamage is what the moving unit takes.
                                                int originDamage = calculateDamage(enemyUnit, unit, destinationTile, true, false);
                                                int destinationDamage = calculateDamage(unit, enemyUnit, destinationTile, true, true);

                                                unit.onDamage(originDamage, true, destinationTile.getTileIndex(), true, false);
                                                enemyUnit.onDamage(destinationDamage, true, originTile.getTileIndex(), true, false);

                                                recorder.onUnitsMutuallyDamaged(originTile.getTileIndex(), destinationTile.getTileIndex(),
                                                                originDamage, destinationDamage, true);

                                                for (PlayerState playerState : players)
                                                {
                                                    playerState.getListener().onUnitsMutuallyDamaged(originTile.getTileIndex(),
                                                            destinationTile.getTileIndex(), originDamage, destinationDamage, true);
                                                }
                                            }
                                            else
                                            {
                                                if (destinationSupport)
                                                {
                                                    int damage = calculateDamage(enemyUnit, unit, destinationTile, true, false);

                                                    unit.onDamage(damage, true, destinationTile.getTileIndex(), true, true);
                                                }

                                                if (originSupport)
                                                {
                                                    int damage = calculateDamage(unit, enemyUnit, destinationTile, true, true);

                                                    enemyUnit.onDamage(damage, true, originTile.getTileIndex(), true, true);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Different timing: the faster support hits, and the
                                            // other answers only if its unit survived and still
                                            // has a support.
                                            if (originSupportFirst)
                                            {
                                                int damage = calculateDamage(unit, enemyUnit, destinationTile, true, true);

                                                enemyUnit.onDamage(damage, true, originTile.getTileIndex(), true, true);
                                                
                                                if (enemyUnit.getRemainingHealth() > 0 && enemyUnit.getSupport() != null)
                                                {
                                                    int enemyDamage = calculateDamage(enemyUnit, unit, destinationTile, true, false);

                                                    unit.onDamage(enemyDamage, true, destinationTile.getTileIndex(), true, true);
                                                }
                                            }
                                            else
                                            {
                                                int enemyDamage = calculateDamage(enemyUnit, unit, destinationTile, true, false);

                                                unit.onDamage(enemyDamage, true, destinationTile.getTileIndex(), true, true);
                                                
                                                if (unit.getRemainingHealth() > 0 && unit.getSupport() != null)
                                                {
                                                    int damage = calculateDamage(unit, enemyUnit, destinationTile, true, true);

                                                    enemyUnit.onDamage(damage, true, originTile.getTileIndex(), true, true);
                                                }
                                            }
                                        }

                                        // A unit killed by supports is destroyed before the army
                                        // fight, which the checks below then skip.
                                        if (unit.getRemainingHealth() <= 0)
                                        {
                                            unit.onDestroy(true, destinationTile.getTileIndex(), true);

                                            processUnitVictory(enemyUnit, unit, originTile.getTileIndex());
                                        }

                                        if (enemyUnit.getRemainingHealth() <= 0)
                                        {
                                            enemyUnit.onDestroy(true, originTile.getTileIndex(), true);

                                            processUnitVictory(unit, enemyUnit, destinationTile.getTileIndex());
                                        }
                                    }

                                    if (unit.isDestroyed())
                                    {
                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (enemyUnit.isDestroyed())
                                    {
                                        if (destinationTile.getUnit() == null)
                                        {
                                            action.run();
                                        }
                                        else
                                        {
                                            onCommandProcessed(playerIndex);
                                        }

                                        return;
                                    }

                                    // Trait 28: whenever such a unit takes damage in this fight,
                                    // whoever dealt it takes 1 back, unless that unit has trait 5
                                    // or 30.
                                    boolean originSpirit = unit.getTraits().contains(28);
                                    boolean destinationSpirit = enemyUnit.getTraits().contains(28);

                                    if (enemyUnit.isDestroyed())
                                    {
                                        if (destinationTile.getUnit() == null)
                                        {
                                            action.run();
                                        }
                                        else
                                        {
                                            onCommandProcessed(playerIndex);
                                        }
                                        
                                        return;
                                    }

                                    if (unit.getTraits().contains(46))
                                    {
                                        // Fear attack: only the moving unit strikes
                                        recorder.onUnitFeared(originTile.getTileIndex(), targetTileIndex);

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitFeared(originTile.getTileIndex(), targetTileIndex);
                                        }

                                        int unitDamage = calculateDamage(unit, enemyUnit, destinationTile, false, true);

                                        enemyUnit.onDamage(unitDamage, true, originTile.getTileIndex(), false, true);

                                        if (destinationSpirit && unitDamage > 0 && !unit.getTraits().contains(5)
                                                && !unit.getTraits().contains(30))
                                        {
                                            unit.onDamage(1, false, targetTileIndex, false, true);
                                        }
                                    }
                                    else if (originStrike == destinationStrike)
                                    {
                                        // Equal first strike on both sides means both strike at
                                        // once, with both amounts computed before either is
                                        // applied.
                                        int originDamage = calculateDamage(enemyUnit, unit, destinationTile, false, false);
                                        int destinationDamage = calculateDamage(unit, enemyUnit, destinationTile, false, true);

                                        // Mutual combat
                                        recorder.onUnitsMutuallyDamaged(originTile.getTileIndex(), destinationTile.getTileIndex(),
                                                        originDamage, destinationDamage, false);

                                        for (PlayerState playerState : players)
                                        {
                                            playerState.getListener().onUnitsMutuallyDamaged(originTile.getTileIndex(),
                                                    destinationTile.getTileIndex(), originDamage, destinationDamage, false);
                                        }

                                        unit.onDamage(originDamage, true, destinationTile.getTileIndex(), true, false);
                                        enemyUnit.onDamage(destinationDamage, true, originTile.getTileIndex(), true, false);

                                        if (originSpirit && originDamage > 0 && !enemyUnit.getTraits().contains(5)
                                                && !enemyUnit.getTraits().contains(30))
                                        {
                                            enemyUnit.onDamage(1, false, originTileIndex, false, true);
                                        }

                                        if (destinationSpirit && destinationDamage > 0 && !unit.getTraits().contains(5)
                                                && !unit.getTraits().contains(30))
                                        {
                                            unit.onDamage(1, false, targetTileIndex, false, true);
                                        }
                                    }
                                    else if (originStrike)
                                    {
                                        // Attacker strikes first; the defender answers only if it
                                        // survived.
                                        int unitDamage = calculateDamage(unit, enemyUnit, destinationTile, false, true);

                                        enemyUnit.onDamage(unitDamage, true, originTile.getTileIndex(), false, true);

                                        if (destinationSpirit && unitDamage > 0 && !unit.getTraits().contains(5)
                                                && !unit.getTraits().contains(30))
                                        {
                                            unit.onDamage(1, false, targetTileIndex, false, true);
                                        }

                                        if (enemyUnit.getRemainingHealth() > 0)
                                        {
                                            int enemyDamage = calculateDamage(enemyUnit, unit, destinationTile, false, false);

                                            unit.onDamage(enemyDamage, true, destinationTile.getTileIndex(), false, true);

                                            if (originSpirit && enemyDamage > 0 && !enemyUnit.getTraits().contains(5)
                                                    && !enemyUnit.getTraits().contains(30))
                                            {
                                                enemyUnit.onDamage(1, false, originTileIndex, false, true);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Defender strikes first; the attacker answers only if it
                                        // survived.
                                        int enemyDamage = calculateDamage(enemyUnit, unit, destinationTile, false, false);

                                        unit.onDamage(enemyDamage, true, destinationTile.getTileIndex(), false, true);

                                        if (originSpirit && enemyDamage > 0 && !enemyUnit.getTraits().contains(5)
                                                && !enemyUnit.getTraits().contains(30))
                                        {
                                            enemyUnit.onDamage(1, false, originTileIndex, false, true);
                                        }

                                        if (unit.getRemainingHealth() > 0)
                                        {
                                            int unitDamage = calculateDamage(unit, enemyUnit, destinationTile, false, true);

                                            enemyUnit.onDamage(unitDamage, true, originTile.getTileIndex(), false, true);

                                            if (destinationSpirit && unitDamage > 0 && !unit.getTraits().contains(5)
                                                    && !unit.getTraits().contains(30))
                                            {
                                                unit.onDamage(1, false, targetTileIndex, false, true);
                                            }
                                        }
                                    }

                                    if (unit.getRemainingHealth() <= 0)
                                    {
                                        unit.onDestroy(true, destinationTile.getTileIndex(), false);

                                        processUnitVictory(enemyUnit, unit, originTile.getTileIndex());
                                    }

                                    if (enemyUnit.getRemainingHealth() <= 0)
                                    {
                                        enemyUnit.onDestroy(true, originTile.getTileIndex(), false);

                                        processUnitVictory(unit, enemyUnit, destinationTile.getTileIndex());
                                    }

                                    if (unit.isDestroyed())
                                    {
                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (enemyUnit.isDestroyed())
                                    {
                                        if (destinationTile.getUnit() == null)
                                        {
                                            action.run();
                                        }
                                        else
                                        {
                                            onCommandProcessed(playerIndex);
                                        }

                                        return;
                                    }

                                    // Trait 45 gives either side one more strike when both
                                    // survived the first exchange.
                                    if (unit.getTraits().contains(45))
                                    {
                                        int unitDamage = calculateDamage(unit, enemyUnit, destinationTile, false, true);

                                        enemyUnit.onDamage(unitDamage, true, originTile.getTileIndex(), false, true);

                                        if (destinationSpirit && unitDamage > 0 && !unit.getTraits().contains(5)
                                                && !unit.getTraits().contains(30))
                                        {
                                            unit.onDamage(1, false, targetTileIndex, false, true);
                                        }
                                    }

                                    if (enemyUnit.getTraits().contains(45))
                                    {
                                        int enemyDamage = calculateDamage(enemyUnit, unit, destinationTile, false, false);

                                        unit.onDamage(enemyDamage, true, destinationTile.getTileIndex(), false, true);

                                        if (originSpirit && enemyDamage > 0 && !enemyUnit.getTraits().contains(5)
                                                && !enemyUnit.getTraits().contains(30))
                                        {
                                            enemyUnit.onDamage(1, false, originTileIndex, false, true);
                                        }
                                    }

                                    if (unit.getRemainingHealth() <= 0)
                                    {
                                        unit.onDestroy(true, destinationTile.getTileIndex(), false);

                                        processUnitVictory(enemyUnit, unit, originTile.getTileIndex());
                                    }

                                    if (enemyUnit.getRemainingHealth() <= 0)
                                    {
                                        enemyUnit.onDestroy(true, originTile.getTileIndex(), false);

                                        processUnitVictory(unit, enemyUnit, destinationTile.getTileIndex());
                                    }

                                    if (unit.isDestroyed())
                                    {
                                        onCommandProcessed(playerIndex);
                                        return;
                                    }
                                    else if (enemyUnit.isDestroyed())
                                    {
                                        if (destinationTile.getUnit() == null)
                                        {
                                            action.run();
                                        }
                                        else
                                        {
                                            onCommandProcessed(playerIndex);
                                        }

                                        return;
                                    }

                                    // Both units survived and stay where they are.
                                    onCommandProcessed(playerIndex);
                                }
                                else
                                {
                                    // Empty destination: plain move.
                                    action.run();
                                }
                                
                                // Reached after a plain move or a fight both units survived. A
                                // trait 19 unit moving into a river spends no movement.
                                if (destinationTile.getTileType() != 2 || !unit.getTraits().contains(19))
                                {
                                    unit.setRemainingMoves(unit.getRemainingMoves() - 1);
                                }

                                // Units without flight or trait 19 stop when they enter or leave a
                                // river hex; the hex's map type is tested, not a converted tile
                                // type.
                                if (!unit.isFlyier() && !unit.getTraits().contains(19) &&
                                        (destinationTile.getHex().getType() == 2 || originTile.getHex().getType() == 2))
                                {
                                    unit.setRemainingMoves(0);
                                }
                                
                                // A trait 19 unit stops when it steps onto a non-river hex.
                                // Example: river to river keeps its moves, river to grassland ends
                                // them.
                                if (unit.getTraits().contains(19)
                                		&& destinationTile.getHex().getType() != 2)
                                {
                                	unit.setRemainingMoves(0);
                                }
                            }
                            catch (GameMessageException e)
                            {
                                sendGameMessage(e.getMessage());
                            }
                        }

                    });
                }

                @Override
                public void emote(final int emoteId) throws Exception
                {
                    handleAddGameEvent(new Runnable() {

                        @Override
                        public void run()
                        {
                            long timestamp = System.currentTimeMillis();
                            
                            // The test is inclusive: an emote exactly 3000 ms after the last one
                            // is dropped.
                            if (timestamp - lastEmote <= MIN_EMOTE_INTERVAL)
                            {
                                return;
                            }
                            
                            lastEmote = timestamp;
                            
                            recorder.onEmote(playerIndex, emoteId);
                            
                            // Only the opponent's listener is told.
                            opponent.getListener().onEmote(playerIndex, emoteId);
                        }
                        
                    });
                }

                @Override
                public void onReconnected(ChannelActions<MatchCommand> channel)
                {
                    // Do Nothing
                }

                @Override
                public void disconnect()
                {
                    // Ignored once the match has ended.
                    if (!hasGameEnded())
                    {
                        handleDisconnection();
                    }
                }
                
            };
            
            getListener().onGameStarted(matchActions, meta);
        }
        
        /**
         * Applies the winner's on-kill traits after a fight; tileIndex is the tile the defeated
         * unit stood on. An exception is logged and skips the remaining traits.
         */
        private void processUnitVictory(UnitState victor, UnitState defeated, int tileIndex)
        {
            try
            {
                // Trait 21: killing an army raises a skeleton on the tile the army left, owned by
                // the winner and able to move twice.
                if (!victor.isDestroyed() && victor.getRemainingHealth() > 0 && defeated.getCard().getType() == 0 &&
                        victor.getTraits().contains(21))
                {
                    Card card = assetProvider.get(Card.class, "skeletons");
                    UnitState unit = new UnitState(victor.getPlayerIndex(), card);
                    unit.setRemainingMoves(2);
                    // onDestroy has already cleared the tile, so the skeleton takes it.
                    tiles.get(tileIndex).setUnit(unit);
                    recorder.onUnitSummoned(victor.getPlayerIndex(), tileIndex, card.getId());
                    
                    if (matchType == 0)
                    {
	                    players[unit.getPlayerIndex()].getQuestStatistics().addProgress(2002);
	                    checkUnitCommandQuestProgress(unit);
                    }

                    for (PlayerState playerState : players)
                    {
                        playerState.getListener().onUnitSummoned(victor.getPlayerIndex(), tileIndex, card.getId());
                    }
                    
                    // A skeleton raised on a burning tile takes 1 damage at once.
                    if (tiles.get(tileIndex).isWildfire())
                    {
                        unit.onDamage(1, false, tileIndex, false, true);

                        if (unit.getRemainingHealth() <= 0)
                        {
                            unit.onDestroy(false, tileIndex, false);
                        }
                    }
                }
                
                // Trait 15: killing an army gives 5 power.
                if (!victor.isDestroyed() && victor.getRemainingHealth() > 0 &&
                        defeated.getCard().getType() == 0 && victor.getTraits().contains(15))
                {
                    PlayerState player = players[victor.getPlayerIndex()];
                    
                    player.modifyPower(tileIndex, player.getPower() + 5);
                }

                // Trait 16: any kill gives +1 damage and +1 maximum health and refills health to
                // the new maximum.
                if (!victor.isDestroyed() && victor.getRemainingHealth() > 0 && victor.getTraits().contains(16))
                {
                	victor.setDamageBonus(victor.getDamageBonus() + 1);
                	victor.setHealthBonus(victor.getHealthBonus() + 1);
                    victor.setRemainingHealth(victor.getArmyProperties().getStatistics().getHealth() + victor.getHealthBonus());
                    
                    recorder.onUnitVampirismFeed(victor.tileIndex);
                    
                    for (PlayerState playerState : players)
                    {
                        playerState.getListener().onUnitVampirismFeed(victor.tileIndex);
                    }
                }
                
                // Trait 18 draws a card even when the winner itself died.
                if (victor.getTraits().contains(18))
                {
                    players[victor.getPlayerIndex()].drawCards(1, 0, 0);
                }
                
                // Trait 35: killing an army steals up to 2 gold. Example: a loser with 1 gold
                // gives 1; one with 5 gives 2.
                if (!victor.isDestroyed() && defeated.getCard().getType() == 0 &&
                        victor.getTraits().contains(35) && players[defeated.getPlayerIndex()].getGold() > 0)
                {
                    int goldChange = Math.min(2, players[defeated.getPlayerIndex()].getGold());
                    
                    players[defeated.getPlayerIndex()].modifyGold(tileIndex, players[defeated.getPlayerIndex()].getGold() - goldChange);
                    players[victor.getPlayerIndex()].modifyGold(tileIndex, players[victor.getPlayerIndex()].getGold() + goldChange);
                }
                
                // Trait 47 costs the winner 1 gold per kill, never below 0.
                if (!victor.isDestroyed() && victor.getTraits().contains(47))
                {
                    players[victor.getPlayerIndex()].modifyGold(tileIndex,
                            Math.max(0, players[victor.getPlayerIndex()].getGold() - 1));
                }
            }
            catch (Exception e)
            {
                onFatalError(e);
            }
        }
        
        public int getGold()
        {
            return gold;
        }
        
        /**
         * Sets gold to amount rather than adding it; negative totals are clamped to 0, but the
         * recorder and listeners receive the unclamped amount. Example: gold 2 minus cost 5 stores
         * 0 and reports -3.
         */
        public void modifyGold(int initiatorTileIndex, int amount)
        {
            gold = Math.max(0, amount);
            
            recorder.onPlayerModifyGold(playerIndex, initiatorTileIndex, amount);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onPlayerModifyGold(playerIndex, initiatorTileIndex, amount);
            }
        }
        
        public int getPower()
        {
            return power;
        }
        
        /**
         * Same contract as modifyGold, for power.
         */
        public void modifyPower(int initiatorTileIndex, int amount)
        {
            power = Math.max(0, amount);
            
            recorder.onPlayerModifyPower(playerIndex, initiatorTileIndex, amount);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onPlayerModifyPower(playerIndex, initiatorTileIndex, amount);
            }
        }
        
        /**
         * Lowers this seat's castle and queues the opponent's win with reason 0 when it reaches 0
         * or less. In matchType 0 any hit not coming from a beast on the initiator tile, initiator
         * -1 included, marks this castle as damaged by a non-beast.
         */
        public void damageCastle(int damage, int initiatorTileIndex)
        {
        	if (matchType == 0 && (initiatorTileIndex < 0 ||
        			(tiles.get(initiatorTileIndex).getUnit() == null ||
        					tiles.get(initiatorTileIndex).getUnit().getCard().getType() != 1)))
        	{
        		setDamagedNonBeast(true);
        	}
        	
            // No floor: health may go negative, and each further hit queues another victory event.
            castleHealth -= damage;

            recorder.onCastleDamaged(playerIndex, damage, initiatorTileIndex);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onCastleDamaged(playerIndex, damage, initiatorTileIndex);
            }
            
            if (castleHealth <= 0)
            {
                log("[" + matchId + "] Player " + player.getAlias() + " castle was destroyed.");
                onPlayerVictory(opponent, 0);
            }
        }
        
        /**
         * No cap: restoring 5 at 28 gives 33, which also counts for the 30-health victory quest.
         */
        public void restoreCastle(int health)
        {
            castleHealth += health;
            
            recorder.onCastleRestored(playerIndex, health);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onCastleRestored(playerIndex, health);
            }
        }
        
        public List<HandCardState> getHand()
        {
            return hand;
        }
        
        /**
         * Draws amount cards from the head of the deck; reduceValue applies only to cards whose
         * type equals reduceType.
         */
        public void drawCards(int amount, int reduceValue, int reduceType)
        {
            for (int i = 0; i < amount; i++)
            {
                // An empty deck skips the draw with no penalty.
                if (deck.isEmpty())
                {
                    continue;
                }
                
                // At 8 cards a random card is discarded first, so the hand never goes above 8.
                if (hand.size() >= 8)
                {
                    discardCardsRandomly(1);
                }
                
                Card card = deck.poll();
                
                HandCardState handCard = new HandCardState(card, reduceType == card.getType() ? reduceValue : 0);
                
                hand.add(handCard);

                recorder.onPlayerDrawCard(playerIndex, card.getId());

                for (final PlayerState playerState : players)
                {
                    // Other seats receive an empty id, so only the drawer sees the card.
                    playerState.getListener().onPlayerDrawCard(playerIndex, playerIndex == playerState.getPlayerIndex() ? card.getId() : "");
                }
            }
        }
        
        /**
         * Each discard picks a random hand position; an empty hand skips the rest.
         */
        public void discardCardsRandomly(int amount)
        {
            for (int i = 0; i < amount; i++)
            {
                if (hand.isEmpty())
                {
                    continue;
                }
                
                // The index is reported so clients can remove the same position.
                int handIndex = random.nextInt(hand.size());
                
                HandCardState card = hand.remove(handIndex);
                
                recorder.onPlayerDiscardCard(playerIndex, handIndex, card.getCard().getId());

                for (PlayerState playerState : players)
                {
                    playerState.getListener().onPlayerDiscardCard(playerIndex, handIndex, card.getCard().getId());
                }
            }
        }
    }
    
    /**
     * A card in hand with the cost reduction it was drawn with; playCard subtracts it from the
     * card's cost, floored at 0.
     */
    private class HandCardState
    {
        private Card card;
        private int costReduction;
        
        public HandCardState(Card card, int costReduction)
        {
            this.card = card;
            this.costReduction = costReduction;
        }
        
        public Card getCard()
        {
            return card;
        }
        
        public int getCostReduction()
        {
            return costReduction;
        }
    }
    
    /**
     * One hex of the board: its current type, unit, fire, leystone, web and castle ownership, plus
     * links to its neighbours.
     */
    private class TileState
    {
        /**
         * Position in MatchInstance.tiles, fixed for the match.
         */
        private int tileIndex;
        private Map.Hex hex;
        /**
         * Starts as the hex's type and can change (conversion, leystone, consumed wildfire); the
         * hex keeps its original type.
         */
        private int tileType;
        private UnitState unit;
        private boolean enchanted;
        private boolean wildfire;
        private boolean activated;
        private boolean webbed;
        /**
         * Seat index on castle tiles, -1 on all others.
         */
        private int owner;
        private TileState leftTile;
        private TileState rightTile;
        private TileState upperLeftTile;
        private TileState upperRightTile;
        private TileState lowerLeftTile;
        private TileState lowerRightTile;
        /**
         * Filled by setAdjacentTiles, which must run for every tile before any radius query.
         */
        private List<TileState> adjacentTiles;
        
        public TileState(Map.Hex hex, int tileIndex)
        {
            this.hex = hex;
            this.owner = -1;
            this.tileType = hex.getType();
            this.tileIndex = tileIndex;
        }

        public int getOwner()
        {
            return owner;
        }

        public void setOwner(int owner)
        {
            this.owner = owner;
        }
        
        private void addAdjacentTile(TileState tile)
        {
            if (tile != null)
            {
                adjacentTiles.add(tile);
            }
        }

        /**
         * Links this tile to up to six neighbours: left and right in the same row, and two in each
         * of the rows above and below. Neighbours missing at map edges are skipped.
         */
        private void setAdjacentTiles()
        {
            adjacentTiles = new ArrayList<TileState>();
            
            int x = getHex().getX();
            int y = getHex().getY();

            // The assignment inside each call also stores the neighbour in its direction field.
            addAdjacentTile(leftTile = getLeftLeastTile(x, y));
            addAdjacentTile(rightTile = getRightLeastTile(x, y));

            // Rows where 11 - |y| is even (odd |y|) use the first offset pattern; even |y|, row 0
            // included, use the second. Example: at y = 0 and x = 2 the upper-left neighbour is
            // the nearest tile left of 3 in row -1 and the upper-right the nearest tile right of
            // 2.
            if ((hex.getY() != 0 ? 11 - Math.abs(hex.getY()) : 11) % 2 == 0)
            {
                addAdjacentTile(upperLeftTile = getLeftLeastTile(x < 0 ? x + 1 : x, y - 1));
                addAdjacentTile(upperRightTile = getRightLeastTile(x > 0 ? x - 1 : x, y - 1));

                addAdjacentTile(lowerLeftTile = getLeftLeastTile(x < 0 ? x + 1 : x, y + 1));
                addAdjacentTile(lowerRightTile = getRightLeastTile(x > 0 ? x - 1 : x, y + 1));
            }
            else
            {
                addAdjacentTile(upperLeftTile = getLeftLeastTile(x > 0 ? x + 1 : x, y - 1));
                addAdjacentTile(upperRightTile = getRightLeastTile(x < 0 ? x - 1 : x, y - 1));

                addAdjacentTile(lowerLeftTile = getLeftLeastTile(x > 0 ? x + 1 : x, y + 1));
                addAdjacentTile(lowerRightTile = getRightLeastTile(x < 0 ? x - 1 : x, y + 1));
            }
        }
        
        public Map.Hex getHex()
        {
            return hex;
        }
        
        public int getTileType()
        {
            return tileType;
        }
        
        public void setTileType(int tileType)
        {
            this.tileType = tileType;
        }
        
        public int getTileIndex()
        {
            return tileIndex;
        }

        public TileState getLeftTile()
        {
            return leftTile;
        }

        public TileState getRightTile()
        {
            return rightTile;
        }
        
        public TileState getUpperLeftTile()
        {
            return upperLeftTile;
        }

        public TileState getUpperRightTile()
        {
            return upperRightTile;
        }

        public TileState getLowerLeftTile()
        {
            return lowerLeftTile;
        }

        public TileState getLowerRightTile()
        {
            return lowerRightTile;
        }

        public UnitState getUnit()
        {
            return unit;
        }
        
        /**
         * Keeps the unit's own tileIndex in step; setting null leaves the removed unit's tileIndex
         * as it was.
         */
        public void setUnit(UnitState unit)
        {
            this.unit = unit;
            
            if (unit != null)
            {
                unit.setTileIndex(tileIndex);
            }
        }
        
        public boolean isEnchanted()
        {
            return enchanted;
        }
        
        public void setEnchanted(boolean enchanted)
        {
            this.enchanted = enchanted;
        }
        
        public boolean isWildfire()
        {
            return wildfire;
        }
        
        /**
         * Lights the tile if it is a forest; other tile types only send the notifications. A unit
         * with trait 43 on the tile blocks the whole call.
         */
        public void onWildfire()
        {
            if (unit != null && unit.getTraits().contains(43))
            {
                return;
            }
            
            // originFire records whether the tile already burned, so only a new fire hurts the
            // unit.
            boolean originFire = false, isForest = tileType == 1;
            
            if (isForest)
            {
                originFire = wildfire;
                // Every seat gets quest 3001 progress, even when the forest was already burning.
                this.wildfire = true;
                
                if (matchType == 0)
                {
                	for (PlayerState player : players)
                	{
                		player.getQuestStatistics().addProgress(3001);
                	}
                }
            }

            recorder.onWildfire(tileIndex);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onWildfire(tileIndex);
            }
            
            if (wildfire && isForest && !originFire && unit != null && !unit.getTraits().contains(30))
            {
                unit.onDamage(1, false, tileIndex, false, true);

                if (unit.getRemainingHealth() <= 0)
                {
                    unit.onDestroy(false, tileIndex, false);
                }
            }
            
            // Checked after every call, whether or not anything newly burned.
            checkWildfireVictoryCondition();
        }

        /**
         * Clears the fire and notifies, even for a tile that was not burning.
         */
        public void onExtinguishWildfire()
        {
            this.wildfire = false;

            recorder.onWildfireExtinguished(tileIndex);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onWildfireExtinguished(tileIndex);
            }
        }
        
        /**
         * The tile becomes type 0 and stops burning.
         */
        public void onConsumeWildfire()
        {
            this.wildfire = false;
            tileType = 0;

            recorder.onWildfireConsumed(tileIndex);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onWildfireConsumed(tileIndex);
            }
        }
        
        /**
         * Webs a castle tile until the next turn start of the castle owner's opponent. owner must
         * be a seat index, since -1 would make the array lookup throw.
         */
        public void onWebbed(final int originTileIndex)
        {
            if (webbed)
            {
                return;
            }
            
            this.webbed = true;
            
            PlayerState ownerPlayer = players[owner];
            
            ownerPlayer.getOpponent().getRoundEffects().add(new EffectState() {

                @Override
                public void onRemove()
                {
                    webbed = false;
                }
                
            });
            
            recorder.onWebbed(tileIndex, originTileIndex);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onWebbed(tileIndex, originTileIndex);
            }
        }
        
        public boolean isWebbed()
        {
            return webbed;
        }
        
        /**
         * Only the type changes; isLeystoneActivated stays false until onLeystoneActivated.
         */
        public void onLeystoneDiscovered()
        {
            setTileType(11);
            
            recorder.onLeystoneDiscovered(tileIndex);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onLeystoneDiscovered(tileIndex);
            }
        }
        
        public boolean isLeystoneActivated()
        {
            return activated;
        }
        
        public void onLeystoneActivated()
        {
            this.activated = true;
            
            recorder.onLeystoneActivated(tileIndex);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onLeystoneActivated(tileIndex);
            }
        }
        
        /**
         * Radius 1 without the tile itself gives the direct neighbours.
         */
        public List<TileState> getAdjacentTiles(boolean includeSelf)
        {
            return getTilesInRadius(includeSelf, 1);
        }
        
        /**
         * Returns a new list each call, with the center first when it is included.
         */
        public List<TileState> getTilesInRadius(boolean includeSelf, int radius)
        {
            List<TileState> traversedTiles = new ArrayList<TileState>();
            
            findTilesInRadius(includeSelf, radius, traversedTiles);
            
            return traversedTiles;
        }
        
        /**
         * Breadth-first walk, so each tile is expanded at most once, at its shortest distance.
         * includeSelf applies only to the starting tile. A radius below 1 returns just the starting
         * tile, or nothing when includeSelf is false.
         */
        private void findTilesInRadius(boolean includeSelf, int radius, List<TileState> traversedTiles)
        {
            List<TileState> visited = new ArrayList<TileState>();
            List<TileState> frontier = new ArrayList<TileState>();
            visited.add(this);
            frontier.add(this);
            
            if (includeSelf)
            {
                traversedTiles.add(this);
            }
            
            // Example: radius 2 expands the center's neighbours and then theirs; a tile reachable
            // by two paths is added once.
            for (int step = 0; step < radius; step++)
            {
                List<TileState> next = new ArrayList<TileState>();
                for (TileState current : frontier)
                {
                    for (TileState tile : current.adjacentTiles)
                    {
                        // visited is a list, so each contains check scans it.
                        if (!visited.contains(tile))
                        {
                            visited.add(tile);
                            next.add(tile);
                            traversedTiles.add(tile);
                        }
                    }
                }
                frontier = next;
            }
        }
    }
    
    /**
     * A unit on the board: its army card and optional support, permanent bonuses, round-scoped
     * factors and flags, traits and remaining moves.
     */
    private class UnitState
    {
        private int tileIndex;
        private int playerIndex;
        private Card card;
        /**
         * At most one support; addSupport replaces the card but only appends traits, so traits
         * from an earlier support stay.
         */
        private Card support;
        private SupportProperties supportProperties;
        private ArmyProperties armyProperties;
        /**
         * 1 normally; round states set these factors to 0 or double them, and damage is multiplied
         * by them.
         */
        private double damageDealtFactor;
        private double damageReceivedFactor;
        private boolean flier;
        /**
         * Permanent extra army damage; round states add to it and later subtract.
         */
        private int damageBonus;
        /**
         * Extra damage for the support's strikes only.
         */
        private int supportDamageBonus;
        private boolean supportFirstStrike;
        private boolean supportIgnoreProtected;
        /**
         * Raises maximum health; base health plus this is the heal cap.
         */
        private int healthBonus;
        private int remainingHealth;
        /**
         * Starts as a copy of the army card's traits; supports, onAddTrait and upgrades change it,
         * and combat reads it rather than the card.
         */
        private List<Integer> traits;
        /**
         * Identifiers of non-stacking states currently on this unit.
         */
        private List<String> nonStackingStateIdentifiers;
        /**
         * While set, the unit gets 0 moves at its owner's turn start, deals no damage and does not
         * move.
         */
        private boolean webbed;
        /**
         * When set, onDestroy puts a fresh copy of the unit on its tile.
         */
        private boolean resurgence;
        private boolean destroyed;
        /**
         * Armies start at 0, beasts at 2 or 3; nextTurn resets it for the owner.
         */
        private int remainingMoves;
        
        public UnitState(int playerIndex, Card card)
        {
            this.playerIndex = playerIndex;
            this.card = card;
            armyProperties = (ArmyProperties) card.castProperties();
            // Trait 6 marks a flyer: 3 moves and mountains allowed.
            flier = armyProperties.getTraits().getTraits().contains(6);
            damageDealtFactor = 1;
            damageReceivedFactor = 1;
            remainingHealth = armyProperties.getStatistics().getHealth();
            traits = new ArrayList<Integer>(armyProperties.getTraits().getTraits());
            nonStackingStateIdentifiers = new ArrayList<String>(1);
            resurgence = false;
            destroyed = false;
            tileIndex = -1;
            remainingMoves = card.getType() != 1 ? 0 :
                traits.contains(6) ? 3 : 2;
        }
        
        private void setTileIndex(int tileIndex)
        {
            this.tileIndex = tileIndex;
        }
        
        public int getPlayerIndex()
        {
            return playerIndex;
        }
        
        public void setPlayerIndex(int playerIndex)
        {
            this.playerIndex = playerIndex;
        }

        public int getRemainingMoves()
        {
            return remainingMoves;
        }
        
        public void setRemainingMoves(int remainingMoves)
        {
            this.remainingMoves = remainingMoves;
        }
        
        public boolean isFlyier()
        {
            return flier;
        }
        
        /**
         * Traits 3 and 10 are not copied; combat reads them from the support card itself.
         */
        public void addSupport(Card support)
        {
            this.support = support;
            
            if (support != null)
            {
                supportProperties = (SupportProperties) support.castProperties();
                
                for (int trait : supportProperties.getTraits().getTraits())
                {
                    if (trait != 3 && trait != 10)
                    {
                        traits.add(trait);
                    }
                }
            }
        }
        
        public Card getCard()
        {
            return card;
        }
        
        public Card getSupport()
        {
            return support;
        }
        
        public ArmyProperties getArmyProperties()
        {
            return armyProperties;
        }
        
        public SupportProperties getSupportProperties()
        {
            return supportProperties;
        }
        
        public List<Integer> getTraits()
        {
            return traits;
        }
        
        public int getRemainingHealth()
        {
            return remainingHealth;
        }

        public int getDamageBonus()
        {
            return damageBonus;
        }
        
        public void setDamageBonus(int damageBonus)
        {
            this.damageBonus = damageBonus;
        }
        
        public int getSupportDamageBonus()
        {
            return supportDamageBonus;
        }
        
        public void setSupportDamageBonus(int supportDamageBonus)
        {
            this.supportDamageBonus = supportDamageBonus;
        }

        public boolean isSupportFirstStrike()
        {
            return supportFirstStrike;
        }

        public void setSupportFirstStrike(boolean supportFirstStrike)
        {
            this.supportFirstStrike = supportFirstStrike;
        }

        public boolean isSupportIgnoreProtected()
        {
            return supportIgnoreProtected;
        }
        
        public void setSupportIgnoreProtected(boolean supportIgnoreProtected)
        {
            this.supportIgnoreProtected = supportIgnoreProtected;
        }

        public int getHealthBonus()
        {
            return healthBonus;
        }

        public void setHealthBonus(int healthBonus)
        {
            this.healthBonus = healthBonus;
        }
        
        public double getDamageDealtFactor()
        {
            return damageDealtFactor;
        }
        
        public void setDamageDealtFactor(double damageDealtFactor)
        {
            this.damageDealtFactor = damageDealtFactor;
        }
        
        public double getDamageReceivedFactor()
        {
            return damageReceivedFactor;
        }

        public void setDamageReceivedFactor(double damageReceivedFactor)
        {
            this.damageReceivedFactor = damageReceivedFactor;
        }
        
        public void setRemainingHealth(int remainingHealth)
        {
            this.remainingHealth = remainingHealth;
        }
        
        public boolean isResurgence()
        {
            return resurgence;
        }
        
        public void setResurgence(boolean resurgence)
        {
            this.resurgence = resurgence;
        }

        public List<String> getNonStackingStateIdentifiers()
        {
            return nonStackingStateIdentifiers;
        }
        
        public void onUpgrade(Card card)
        {
            // removeAll drops every copy of each old army trait, including copies granted by
            // supports or onAddTrait. Support traits so removed are added back below; traits from
            // onAddTrait are not.
            List<Integer> oldTraits = armyProperties.getTraits().getTraits();
            
            traits.removeAll(oldTraits);
            
            this.card = card;
            
            armyProperties = (ArmyProperties) card.castProperties();
            
            traits.addAll(armyProperties.getTraits().getTraits());
            
            if (supportProperties != null)
            {
                for (int trait : supportProperties.getTraits().getTraits())
                {
                    if (trait != 3 && trait != 10 && oldTraits.contains(trait))
                    {
                        traits.add(trait);
                    }
                }
            }
            
            boolean originMoves = flier;
            
            flier = armyProperties.getTraits().getTraits().contains(6);

            // Health is refilled to the new card's base plus the health bonus.
            remainingHealth = armyProperties.getStatistics().getHealth() + healthBonus;
            
            // Becoming a flyer adds one move right away.
            if (flier && !originMoves)
            {
                remainingMoves += 1;
            }
            
            recorder.onUnitUpgraded(tileIndex, card.getId());
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onUnitUpgraded(tileIndex, card.getId());
            }
        }

        /**
         * Heals up to base health plus health bonus. Example: maximum 5, health 3, heal 4: health
         * becomes 5, quest progress is 2, and listeners are told 4.
         */
        public void onHeal(int health)
        {
        	if (matchType == 0)
        	{
            	players[playerIndex].getQuestStatistics().addProgress(1002, Math.min(health,
            			armyProperties.getStatistics().getHealth() + healthBonus - remainingHealth));
        	}
        	
            remainingHealth = Math.min(remainingHealth + health, armyProperties.getStatistics().getHealth() + healthBonus);
            
            recorder.onUnitHealed(tileIndex, health);
            
            for (PlayerState playerState : players)
            {
                playerState.getListener().onUnitHealed(tileIndex, health);
            }
        }
        
        /**
         * Applies damage after the received factor: the compound assignment converts the product
         * back to int, dropping fractions. Example: 3 with factor 2 is 6, and factor 0 gives 0.
         * Health may fall to 0 or below; callers then call onDestroy.
         */
        public void onDamage(int damage, boolean support, int otherTileIndex, boolean enchantable, boolean notifyOpponent)
        {
            damage *= damageReceivedFactor;
            
            remainingHealth -= damage;

            recorder.onUnitDamaged(tileIndex, damage, support, otherTileIndex, enchantable);
            
            if (notifyOpponent)
            {
                for (PlayerState playerState : players)
                {
                    playerState.getListener().onUnitDamaged(tileIndex, damage, support, otherTileIndex, enchantable);
                }
            }
            
            // Trait 23 gives the owner 3 power per damaging hit.
            if (damage > 0 && traits.contains(23))
            {
                players[playerIndex].modifyPower(tileIndex, players[playerIndex].getPower() + 3);
            }

            // Support damage from a unit with trait 49 webs this one; otherTileIndex must then
            // hold a unit.
            if (damage > 0 && support && tiles.get(otherTileIndex).getUnit().getTraits().contains(49))
            {
                onWebbed(otherTileIndex);
            }
        }
        
        /**
         * Webs the unit until the next turn start of its owner's opponent, when that seat's round
         * effects are undone.
         */
        public void onWebbed(final int originTileIndex)
        {
            if (webbed)
            {
                return;
            }
            
            this.webbed = true;
            
            PlayerState ownerPlayer = players[playerIndex];
            
            ownerPlayer.getOpponent().getRoundEffects().add(new EffectState() {

                @Override
                public void onRemove()
                {
                    webbed = false;
                }
                
            });
            
            recorder.onWebbed(tileIndex, originTileIndex);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onWebbed(tileIndex, originTileIndex);
            }
        }
        
        public boolean isWebbed()
        {
            return webbed;
        }
        
        public void onDestroy(boolean battle, int otherTileIndex, boolean supportRemoval)
        {
        	onDestroy(battle, otherTileIndex, supportRemoval, false);
        }
        
        /**
         * Removes the unit once: bookkeeping, tile clearing and notifications, then reflect (trait
         * 9), resurgence and trait 27 gold. callFromReflect stops a reflected destroy from
         * reflecting again.
         */
        public void onDestroy(boolean battle, int otherTileIndex, boolean supportRemoval, boolean callFromReflect)
        {
            // A second call returns at once.
            if (destroyed)
            {
                return;
            }
            
            // In matchType 0, a kill where the other tile holds a falcon gives that falcon's owner
            // quest 1001.
            if (matchType == 0 && otherTileIndex >= 0)
            {
            	UnitState otherUnit = tiles.get(otherTileIndex).getUnit();
            	
            	if (otherUnit != null && otherUnit.getCard().getId().equals("falcon"))
            	{
            		players[otherUnit.getPlayerIndex()].getQuestStatistics().addProgress(1001);
            	}
            }
            
            this.destroyed = true;
            
            // Army deaths update the turn and match counts and the owner's last lost army for
            // resurrection.
            if (card.getType() == 0)
            {
                turnStatsArmiesVanquished++;
                players[playerIndex].setGameStatsFriendlyArmiesVanquished(players[playerIndex].getGameStatsFriendlyArmiesVanquished() + 1);
                
                players[playerIndex].setLastVanquishedArmyTile(tileIndex);
                players[playerIndex].setLastVanquishedArmyCard(card);
            }
            
            // Units never placed have tileIndex -1 and clear no tile.
            if (tileIndex >= 0)
            {
                lastDestroyedTile = tiles.get(tileIndex);
                lastDestroyedTile.setUnit(null);
            }
            
            recorder.onUnitDestroyed(tileIndex, otherTileIndex, supportRemoval);

            for (PlayerState playerState : players)
            {
                playerState.getListener().onUnitDestroyed(tileIndex, otherTileIndex, supportRemoval);
            }
            
            // Trait 9 in battle destroys the unit on otherTileIndex unless it has trait 13.
            if (battle && !callFromReflect && traits.contains(9))
            {
                TileState tile = tiles.get(otherTileIndex);
                
                if (tile.getUnit() != null && !tile.getUnit().getTraits().contains(13))
                {
                    tile.getUnit().onDestroy(false, otherTileIndex, false, true);
                }
            }
            
            // Resurgence: a new unit of the same card at full health, with no bonuses or support,
            // takes the tile.
            if (resurgence)
            {
                TileState tile = tiles.get(tileIndex);
                
                tile.setUnit(new UnitState(playerIndex, card));
                
                recorder.onUnitSummoned(playerIndex, tileIndex, card.getId());

                for (PlayerState playerState : players)
                {
                    playerState.getListener().onUnitSummoned(playerIndex, tileIndex, card.getId());
                }
            }
            
            // Trait 27 gives the owner 10 gold on death.
            if (traits.contains(27))
            {
                players[playerIndex].modifyGold(tileIndex, players[playerIndex].getGold() + 10);
            }
        }

        public boolean isDestroyed()
        {
            return destroyed;
        }
        
    }
    
}
