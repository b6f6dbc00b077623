/*
 * Commands a match client sends over a MatchChannel. Each is a Transferable subclass whose handle
 * calls exactly one MatchActions method with its stored arguments. MatchChannel's send passes
 * every received command the match's actions. Subclasses with arguments also have a protected
 * no-argument constructor, while those without have only a public one.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.transfer.Transferable;

public abstract class MatchCommand implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Implementations forward to matchActions and let its exceptions propagate.
	 */
	public abstract void handle(MatchActions matchActions) throws Exception;
	
	/**
	 * cardIndex goes to playCard's index parameter and tileIndex to its tileIndex.
	 */
	public static class PlayCardCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		private int cardIndex;
		private int tileIndex;
		
		/**
		 * Leaves both indexes 0.
		 */
		protected PlayCardCommand()
		{
			
		}
		
		public PlayCardCommand(int cardIndex,int tileIndex)
		{
			this.cardIndex = cardIndex;
			this.tileIndex = tileIndex;
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.playCard(cardIndex,tileIndex);
		}
	}
	
	/**
	 * unitTileIndex is passed as moveUnit's fromIndex and destinationTileIndex as its toIndex.
	 */
	public static class MoveUnitCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		private int unitTileIndex;
		private int destinationTileIndex;
		
		protected MoveUnitCommand()
		{
			
		}
		
		public MoveUnitCommand(int unitTileIndex,int destinationTileIndex)
		{
			this.unitTileIndex = unitTileIndex;
			this.destinationTileIndex = destinationTileIndex;
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.moveUnit(unitTileIndex, destinationTileIndex);
		}
	}
	
	public static class EndTurnCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		public EndTurnCommand()
		{
			
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.endTurn();
		}
	}
	
	/**
	 * Has no fields and only triggers notifyTurnStarted.
	 */
	public static class TurnStartedCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		public TurnStartedCommand()
		{
			
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.notifyTurnStarted();
		}
	}
	
	/**
	 * cardIndex goes to discardCard's index parameter.
	 */
	public static class DiscardCardCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		private int cardIndex;
		
		protected DiscardCardCommand()
		{
			
		}
		
		public DiscardCardCommand(int cardIndex)
		{
			this.cardIndex = cardIndex;
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.discardCard(cardIndex);
		}
	}
	
	public static class SurrenderCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		public SurrenderCommand()
		{
			
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.surrender();
		}
	}
	
	public static class RedrawCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		public RedrawCommand()
		{
			
		}

		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.redraw();
		}
	}
	
	/**
	 * The stored number goes to MatchActions.emote as its id.
	 */
	public static class EmoteCommand extends MatchCommand
	{
		private static final long serialVersionUID = 1L;
		
		private int emote;
		
		protected EmoteCommand()
		{
			
		}
		
		public EmoteCommand(int emote)
		{
			this.emote = emote;
		}
		
		@Override
		public void handle(MatchActions matchActions) throws Exception
		{
			matchActions.emote(emote);
		}
	}
}
