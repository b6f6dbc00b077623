/*
 * Defines the events a match delivers to a MatchListener. Each concrete subclass stores a few
 * values set by its public constructor, and its handle method passes them to one listener
 * callback. MatchStartedEvent is the only subclass that uses the channel handed to handle. It
 * gives the listener a MatchActions object whose methods each become a MatchCommand sent on that
 * channel. The channel is kept in a shared Reference, so a later onReconnected call can replace it
 * and all following actions go to the new channel. Every subclass also has a protected no-argument
 * constructor, which leaves its fields at Java defaults, and a serialVersionUID of 1L.
 */
package com.jalrilin.kd.match.instance;

import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;

/**
 * Base of every match event: subclasses hold data only and choose the listener callback in handle,
 * so a new event type needs its own subclass and its own handle mapping.
 */
public abstract class MatchEvent implements Transferable {

	/**
	 * Each subclass declares its own serialVersionUID of 1L as well; the id does not change on its
	 * own when fields are added or removed.
	 */
	private static final long serialVersionUID=1L;

	/**
	 * The channel argument is read only by MatchStartedEvent; every other subclass ignores it, so
	 * passing the same channel to all events is harmless for them.
	 */
	public abstract void handle(MatchListener listener,final ChannelActions<MatchCommand> command);

	public static class GameMessageEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private String message;

		/**
		 * The no-argument constructor leaves message null, and handle would then pass null on to
		 * onGameMessage, since no check is made here.
		 */
		protected GameMessageEvent() {};

		public GameMessageEvent(final String message){
			this.message=message;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Forwards the stored text exactly as it was given to the constructor.
			listener.onGameMessage(message);
		}
	}

	public static class MatchOutcomeEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private MatchResult result;

		/**
		 * As with the other event types, the no-argument form leaves result null, and that null
		 * reaches onMatchOutcome unchanged.
		 */
		protected MatchOutcomeEvent() {};

		public MatchOutcomeEvent(final MatchResult result){
			this.result=result;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onMatchOutcome(result);
		}
	}

	public static class MatchStartedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		/**
		 * Match metadata handed to the listener together with the actions object when the game
		 * starts.
		 */
		private MatchMeta meta;

		protected MatchStartedEvent() {};

		public MatchStartedEvent(final MatchMeta meta){
			this.meta=meta;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> actions) {

			// The channel is wrapped in a mutable Reference instead of being captured directly, so
			// onReconnected can swap it and every action method below reads the current channel on
			// its next call.
			final Reference<ChannelActions> reference=Reference.<ChannelActions>create(actions);

			// Each method of this anonymous MatchActions builds a new MatchCommand and sends it at
			// once, so commands go out in the order the client calls these methods.
			listener.onGameStarted(new MatchActions(){

				@Override
				public void notifyTurnStarted() throws Exception{
					// getValue is read on every call rather than cached; this is what lets a
					// reconnection take effect without rebuilding the actions object, and any
					// exception from send reaches the caller through throws Exception.
					reference.<ChannelActions>getValue().send(new MatchCommand.TurnStartedCommand());
				}

				@Override
				public void playCard(final int cardIndex,final int tileIndex) throws Exception{

					// Indices pass through unchecked, for example playCard(2,7) sends
					// PlayCardCommand(2,7); no range check happens on this side.
					reference.<ChannelActions>getValue().send(new MatchCommand.PlayCardCommand(cardIndex,tileIndex));
				}

				@Override
				public void discardCard(final int handIndex) throws Exception{
					// Only the hand position is sent, not the card itself.
					reference.<ChannelActions>getValue().send(new MatchCommand.DiscardCardCommand(handIndex));
				}

				@Override
				public void moveUnit(final int fromIndex,final int toIndex) throws Exception {
					// Source and target indices are sent in the order given, with no check that
					// they differ.
					reference.<ChannelActions>getValue().send(new MatchCommand.MoveUnitCommand(fromIndex,toIndex));
				}

				@Override
				public void endTurn() throws Exception {
					// Carries no data; the command type alone says what the player did.
					reference.<ChannelActions>getValue().send(new MatchCommand.EndTurnCommand());
				}

				@Override
				public void redraw() throws Exception {
					reference.<ChannelActions>getValue().send(new MatchCommand.RedrawCommand());
				}

				@Override
				public void surrender() throws Exception {
					reference.<ChannelActions>getValue().send(new MatchCommand.SurrenderCommand());
				}

				@Override
				public void emote(final int emote) throws Exception {
					// The emote number is forwarded as is; its meaning is not interpreted here.
					reference.<ChannelActions>getValue().send(new MatchCommand.EmoteCommand(emote));
				}

				@Override
				public void disconnect(){
					// Closes the current channel through terminate and sends no command; unlike
					// the sending methods it declares no checked exception.
					reference.<ChannelActions>getValue().terminate();
				}

				@Override
				public void onReconnected(final ChannelActions<MatchCommand> actions){
					// Replaces the channel in the shared Reference; the parameter shadows the
					// outer actions, so only the new channel is used afterwards, and until this
					// runs, actions after disconnect still target the terminated channel.
					reference.<ChannelActions>setValue(actions);
				}
			},meta);
		}
	}

	public static class RedrawOptionEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		/**
		 * Index of the player being offered a redraw, passed to onRedrawOption unchanged.
		 */
		private int playerIndex;

		protected RedrawOptionEvent() {};

		public RedrawOptionEvent(final int playerIndex){
			this.playerIndex=playerIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onRedrawOption(playerIndex);
		}
	}

	public static class RedrawEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;

		protected RedrawEvent() {};

		public RedrawEvent(final int playerIndex){
			this.playerIndex=playerIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Reports a redraw that has taken place for the given player, as opposed to the offer
			// sent by RedrawOptionEvent.
			listener.onRedraw(playerIndex);
		}
	}

	public static class TurnEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;

		protected TurnEvent() {};

		public TurnEvent(final int playerIndex){
			this.playerIndex=playerIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Announces whose turn it is by player index.
			listener.onTurn(playerIndex);
		}
	}

	public static class PlayCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		/**
		 * Position in the hand that the card came from, sent alongside the card string so the
		 * listener has both the slot and the identity.
		 */
		private int cardIndex;
		private String card;
		private int tileIndex;

		protected PlayCardEvent() {};

		public PlayCardEvent(final int playerIndex,final int cardIndex,final String card,final int tileIndex){
			this.playerIndex=playerIndex;
			this.cardIndex=cardIndex;
			this.card=card;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Values reach the listener in the same order the constructor took them.
			listener.onPlayerPlayCard(playerIndex,cardIndex,card,tileIndex);
		}
	}

	public static class DiscardCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		/**
		 * Hand slot of the discarded card; card below carries its string.
		 */
		private int handIndex;
		private String card;

		protected DiscardCardEvent() {};

		public DiscardCardEvent(final int playerIndex,final int handIndex,final String card){
			this.playerIndex=playerIndex;
			this.handIndex=handIndex;
			this.card=card;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onPlayerDiscardCard(playerIndex,handIndex,card);
		}
	}

	public static class DrawCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		/**
		 * Card string of the drawn card, passed with the player index to onPlayerDrawCard.
		 */
		private String card;

		protected DrawCardEvent() {};

		public DrawCardEvent(final int playerIndex,final String card){
			this.playerIndex=playerIndex;
			this.card=card;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onPlayerDrawCard(playerIndex,card);
		}
	}

	public static class MoveCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int cardIndex;
		private int tileIndex;

		protected MoveCardEvent() {};

		public MoveCardEvent(final int playerIndex,final int cardIndex,final int tileIndex){
			this.playerIndex=playerIndex;
			this.cardIndex=cardIndex;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Carries no card string, unlike PlayCardEvent, only the player and the two indices.
			listener.onPlayerMoveCard(playerIndex,cardIndex,tileIndex);
		}
	}

	public static class TimerUpdateEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int seconds;

		protected TimerUpdateEvent() {};

		public TimerUpdateEvent(final int playerIndex,final int seconds){
			this.playerIndex=playerIndex;
			// Remaining time is forwarded as a whole number of seconds with no clamping or
			// rounding here.
			this.seconds=seconds;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onTimerUpdate(playerIndex,seconds);
		}
	}

	public static class TimerUpEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private boolean idle;

		protected TimerUpEvent() {};

		public TimerUpEvent(final int playerIndex,final boolean idle){
			this.playerIndex=playerIndex;
			// The idle flag travels with the time-up notice so the listener can tell the two cases
			// apart.
			this.idle=idle;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onTimeUp(playerIndex,idle);
		}
	}

	public static class UnitVampirismFeedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected UnitVampirismFeedEvent() {};

		public UnitVampirismFeedEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Only the tile index is sent; the listener must resolve which unit stands there.
			listener.onUnitVampirismFeed(tileIndex);
		}
	}

	public static class UnitTraitGainEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		/**
		 * The trait is an int code forwarded unchanged.
		 */
		private int trait;

		protected UnitTraitGainEvent() {};

		public UnitTraitGainEvent(final int tileIndex,final int trait){
			this.tileIndex=tileIndex;
			this.trait=trait;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onUnitTraitGain(tileIndex,trait);
		}
	}

	public static class SummonUnitEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private String card;
		private int tileIndex;

		protected SummonUnitEvent() {};

		public SummonUnitEvent(final int playerIndex,final String card,final int tileIndex){
			this.playerIndex=playerIndex;
			this.card=card;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Argument order differs from the constructor, which takes card before tileIndex;
			// because one is a String and the other an int, swapping them by mistake fails to
			// compile.
			listener.onUnitSummoned(playerIndex,tileIndex,card);
		}
	}

	public static class UpgradeUnitEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private String card;
		private int tileIndex;

		protected UpgradeUnitEvent() {};

		public UpgradeUnitEvent(final String card,final int tileIndex){
			this.card=card;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Same reordering as SummonUnitEvent: the constructor takes card first, the listener
			// gets tileIndex first.
			listener.onUnitUpgraded(tileIndex,card);
		}
	}

	public static class UnitControlledEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int tileIndex;

		protected UnitControlledEvent() {};

		public UnitControlledEvent(final int playerIndex,final int tileIndex){
			this.playerIndex=playerIndex;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onUnitControlled(playerIndex,tileIndex);
		}
	}

	public static class UnitDestroyedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int sourceTileIndex;
		/**
		 * Flag passed last to onUnitDestroyed, marking a destruction caused by disease.
		 */
		private boolean fromDisease;

		protected UnitDestroyedEvent() {};

		public UnitDestroyedEvent(final int tileIndex,final int sourceTileIndex,final boolean fromDisease){
			this.tileIndex=tileIndex;
			this.sourceTileIndex=sourceTileIndex;
			this.fromDisease=fromDisease;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onUnitDestroyed(tileIndex,sourceTileIndex,fromDisease);
		}
	}

	public static class UnitBonusEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int supportDamage;
		private int damage;
		private int health;
		/**
		 * Name of what granted the bonus, forwarded next to the three bonus amounts.
		 */
		private String sourceName;

		protected UnitBonusEvent() {};

		public UnitBonusEvent(final int tileIndex,final int supportDamage,final int damage,final int health,final String sourceName){
			this.tileIndex=tileIndex;
			this.supportDamage=supportDamage;
			this.damage=damage;
			this.health=health;
			this.sourceName=sourceName;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// The three amounts reach the listener in constructor order: supportDamage, damage,
			// health.
			listener.onUnitBonusAdded(tileIndex,supportDamage,damage,health,sourceName);
		}
	}

	public static class UnitDamagedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private boolean fromUnit;
		private int sourceTileIndex;
		private int damage;
		private boolean support;

		protected UnitDamagedEvent() {};

		public UnitDamagedEvent(final int tileIndex,final boolean fromUnit,final int sourceTileIndex,final int damage,final boolean support){
			this.tileIndex=tileIndex;
			this.fromUnit=fromUnit;
			this.sourceTileIndex=sourceTileIndex;
			this.damage=damage;
			this.support=support;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Order differs from the constructor: new UnitDamagedEvent(4,true,9,3,false) calls
			// onUnitDamaged(4,3,true,9,false); sourceTileIndex and damage are both int, so mixing
			// them up would still compile.
			listener.onUnitDamaged(tileIndex,damage,fromUnit,sourceTileIndex,support);
		}
	}

	public static class UnitsMutuallyDamagedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndexA;
		private int tileIndexB;
		private int damageToA;
		private int damageToB;
		private boolean support;

		protected UnitsMutuallyDamagedEvent() {};

		public UnitsMutuallyDamagedEvent(final int tileIndexA,final int tileIndexB,final int damageToA,final int damageToB,final boolean support){
			this.tileIndexA=tileIndexA;
			this.tileIndexB=tileIndexB;
			this.damageToA=damageToA;
			this.damageToB=damageToB;
			this.support=support;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Order is kept as in the constructor, so damageToA belongs to tileIndexA and
			// damageToB to tileIndexB.
			listener.onUnitsMutuallyDamaged(tileIndexA,tileIndexB,damageToA,damageToB,support);
		}
	}

	public static class CastleDamageEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int amount;
		private int sourceTileIndex;

		protected CastleDamageEvent() {};

		public CastleDamageEvent(final int playerIndex,final int amount,final int sourceTileIndex){
			this.playerIndex=playerIndex;
			this.amount=amount;
			this.sourceTileIndex=sourceTileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Passes the owning player, the amount and the tile the damage came from, in
			// constructor order.
			listener.onCastleDamaged(playerIndex,amount,sourceTileIndex);

		}
	}

	public static class TileCapturedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int tileIndex;

		protected TileCapturedEvent() {};

		public TileCapturedEvent(final int playerIndex,final int tileIndex){
			this.playerIndex=playerIndex;
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Tells the listener which player took which tile.
			listener.onTileCaptured(playerIndex,tileIndex);
		}
	}

	public static class UnitHealedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int amount;

		protected UnitHealedEvent() {};

		public UnitHealedEvent(final int tileIndex,final int amount){
			this.tileIndex=tileIndex;
			this.amount=amount;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Amount healed is passed as stored, with no cap applied here.
			listener.onUnitHealed(tileIndex,amount);
		}
	}

	public static class WebEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int sourceTileIndex;

		protected WebEvent() {};

		public WebEvent(final int tileIndex,final int sourceTileIndex){
			this.tileIndex=tileIndex;
			this.sourceTileIndex=sourceTileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Gives both the webbed tile and the tile the web came from.
			listener.onWebbed(tileIndex,sourceTileIndex);
		}
	}

	public static class FearCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int fromIndex;
		private int toIndex;

		protected FearCardEvent() {};

		public FearCardEvent(final int fromIndex,final int toIndex){
			this.fromIndex=fromIndex;
			this.toIndex=toIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Maps to onUnitFeared with the unit's old and new tile indices.
			listener.onUnitFeared(fromIndex,toIndex);
		}
	}

	public static class TeleportCardEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int fromIndex;
		private int toIndex;

		protected TeleportCardEvent() {};

		public TeleportCardEvent(final int fromIndex,final int toIndex){
			this.fromIndex=fromIndex;
			this.toIndex=toIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Same shape as FearCardEvent but reported through onUnitTeleported.
			listener.onUnitTeleported(fromIndex,toIndex);
		}
	}

	public static class LeyStoneActivationEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected LeyStoneActivationEvent() {};

		public LeyStoneActivationEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Activation and discovery of a ley stone are separate events, each carrying only the
			// tile index.
			listener.onLeystoneActivated(tileIndex);
		}
	}

	public static class LeyStoneDiscoveryEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected LeyStoneDiscoveryEvent() {};

		public LeyStoneDiscoveryEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			listener.onLeystoneDiscovered(tileIndex);
		}
	}

	public static class WildfireEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected WildfireEvent() {};

		public WildfireEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Three wildfire events share one shape: start, consume and extinguish, each with only
			// a tile index.
			listener.onWildfire(tileIndex);
		}
	}

	public static class WildfireConsumeEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected WildfireConsumeEvent() {};

		public WildfireConsumeEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Reports that wildfire consumed something on the given tile.
			listener.onWildfireConsumed(tileIndex);
		}
	}

	public static class WildfireExtinguishedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected WildfireExtinguishedEvent() {};

		public WildfireExtinguishedEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Reports that wildfire on the given tile went out.
			listener.onWildfireExtinguished(tileIndex);
		}
	}

	public static class EmoteEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int emote;

		protected EmoteEvent() {};

		public EmoteEvent(final int playerIndex,final int emote){
			this.playerIndex=playerIndex;
			this.emote=emote;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// The emote code sent by a player through emote comes back here with the sender's
			// index.
			listener.onEmote(playerIndex,emote);
		}
	}

	public static class CommandProcessedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;

		protected CommandProcessedEvent() {};

		public CommandProcessedEvent(final int playerIndex){
			this.playerIndex=playerIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Carries only the player index of the command that was processed, not the command
			// itself.
			listener.onCommandProcessed(playerIndex);
		}
	}

	public static class TileConversionEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int type;

		protected TileConversionEvent() {};

		public TileConversionEvent(final int tileIndex,final int type){
			this.tileIndex=tileIndex;
			this.type=type;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// The new tile type is an int code passed through unchanged.
			listener.onTileConverted(tileIndex,type);
		}
	}

	public static class SupportAssassinatedEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;
		private int sourceTileIndex;

		protected SupportAssassinatedEvent() {};

		public SupportAssassinatedEvent(final int tileIndex,final int sourceTileIndex){
			this.tileIndex=tileIndex;
			this.sourceTileIndex=sourceTileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Gives the tile of the assassinated support and the tile the attack came from.
			listener.onSupportAssassinated(tileIndex,sourceTileIndex);
		}
	}

	public static class TileSiegeEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int tileIndex;

		protected TileSiegeEvent() {};

		public TileSiegeEvent(final int tileIndex){
			this.tileIndex=tileIndex;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Only the sieged tile is sent.
			listener.onTileSieged(tileIndex);
		}
	}

	public static class ModifyPowerEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int tileIndex;
		private int amount;

		protected ModifyPowerEvent() {};

		public ModifyPowerEvent(final int playerIndex,final int tileIndex,final int amount){
			this.playerIndex=playerIndex;
			this.tileIndex=tileIndex;
			this.amount=amount;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Power and gold changes share a shape: player, tile and amount; the amount's sign is
			// not restricted here.
			listener.onPlayerModifyPower(playerIndex,tileIndex,amount);
		}
	}

	public static class ModifyGoldEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int tileIndex;
		private int amount;

		protected ModifyGoldEvent() {};

		public ModifyGoldEvent(final int playerIndex,final int tileIndex,final int amount){
			this.playerIndex=playerIndex;
			this.tileIndex=tileIndex;
			this.amount=amount;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Same fields as ModifyPowerEvent, reported through onPlayerModifyGold.
			listener.onPlayerModifyGold(playerIndex,tileIndex,amount);
		}
	}

	public static class StateEffectEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int tileIndex;
		private int state;
		private String sourceName;

		protected StateEffectEvent() {};

		public StateEffectEvent(final int playerIndex,final int tileIndex,final int state,final String sourceName){
			this.playerIndex=playerIndex;
			this.tileIndex=tileIndex;
			this.state=state;
			this.sourceName=sourceName;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// State is an int code; sourceName names the origin of the effect, as in
			// UnitBonusEvent.
			listener.onStateEffect(playerIndex,tileIndex,state,sourceName);
		}
	}

	public static class CastleRestoreEvent extends MatchEvent {

		private static final long serialVersionUID=1L;

		private int playerIndex;
		private int amount;

		protected CastleRestoreEvent() {};

		public CastleRestoreEvent(final int playerIndex,final int amount){
			this.playerIndex=playerIndex;
			this.amount=amount;
		}

		@Override
		public void handle(MatchListener listener,final ChannelActions<MatchCommand> command) {
			// Counterpart to CastleDamageEvent without a source tile, carrying only the player and
			// the restored amount.
			listener.onCastleRestored(playerIndex,amount);
		}
	}
}
