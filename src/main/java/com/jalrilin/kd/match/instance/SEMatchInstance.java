package com.jalrilin.kd.match.instance;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchInstanceService;
import com.jalrilin.kd.server.match.MatchListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Server-hosted match. Game logic runs serially on one event thread fed by a queue. Timers run on
 * a cached pool and post their outcomes back into that queue.
 */
public class SEMatchInstance extends MatchInstance implements MatchInstanceService
{
	/**
	 * The timeout after which a non-league match is forcibly terminated.
	 */
	private static final long MAX_MATCH_TIMEOUT=4L*60L*60L*1000L;// 4 hours in milliseconds

	/**
	 * The amount of time players have to connect to a new match, and the amount of time a disconnected client can stay
	 * disconnected before forfeiting the match.
	 */
	private static final long PLAYER_CONNECTION_TIMEOUT=30000L;// 30 seconds

	/**
	 * The maximum amount of time in ms a player has to confirm the start of their turn before losing the match.
	 */
	private static final long TURN_START_NOTIFICATION_DISCONNECT_THRESHOLD=2L*60L*1000L;// 2 minutes

	/**
	 * The time the instance will wait between heartbeats (in ms).
	 */
	private static final long HEARTBEAT_INTERVAL=5000L;// 5 seconds

	/**
	 * The match type.
	 */
	private int matchType;

	/**
	 * The ID of this match.
	 */
	private String matchId;

	/**
	 * Toggled the first time a match starts, used to verify that players are connecting in time.
	 */
	private AtomicBoolean gameStarted;

	/**
	 * Toggled the first time a match ends, used for thread safe ending of execution in case a condition is met at the
	 * same time by multiple conditions.
	 */
	private AtomicBoolean gameEnded;

	/**
	 * The service responsible for scheduling events for this instance due in the future.
	 */
	private ExecutorService timerService;

	/**
	 * The events that have yet to be processed.
	 */
	private LinkedBlockingQueue<Runnable> events;

	/**
	 * The service that runs the main game logic loop on a single thread.
	 */
	private ExecutorService eventService;

	/**
	 * Creates a new match instance.
	 * 
	 * @param id the match ID.
	 * @param assetProvider the asset provider to be used during this match.
	 * @param players the players participating in this match. Each player is a pair comprising of the player meta data and their deck.
	 * @param matchType the match type.
	 * @param mapId the map to be used for this match.
	 * @param quest whether this is a quest match.
	 * @param outcomeListener called when the match has ended.
	 * @throws Exception if the match could not be created.
	 */
	public SEMatchInstance(String id,AssetProvider assetProvider,List<Pair<PlayerMeta,String>> players,int matchType,String mapId,
			boolean quest,MatchOutcomeListener outcomeListener) throws Exception
	{
		super(id,assetProvider,players,matchType,mapId,quest,outcomeListener,new MatchRecorder(new ReentrantLogicLock()));

		matchId=id;
		this.matchType=matchType;
		gameStarted=new AtomicBoolean(false);
		gameEnded=new AtomicBoolean(false);

		// Connection watchdog: if no game has started 30 s after creation, the match ends with a
		// null winner and code -1. handleGameEnded logs that case as players not connecting.
		timerService=Executors.newCachedThreadPool();
		timerService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(PLAYER_CONNECTION_TIMEOUT);
					if (!gameStarted.get()) onPlayerVictory(null,-1);
				}
				catch (Exception ignored)
				{}
			}
		});

		events=new LinkedBlockingQueue<Runnable>();
		// A single thread drains the queue, so game events never run concurrently and run in the
		// order they were offered.
		eventService=Executors.newSingleThreadExecutor();
		eventService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// gameEnded is checked only between events, so the event that ends the game
					// still runs to completion.
					while (!gameEnded.get())
					{
						events.poll(1,TimeUnit.DAYS).run();
					}
				}
				catch (NullPointerException b)
				{
					b.printStackTrace();
				}
				catch (InterruptedException e)
				{
					// Finished
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#handleSetup()
	 */
	@Override
	protected void handleSetup()
	{
		// Runs on the timer pool until the match ends. shutdownNow in handleGameEnded interrupts
		// the sleep, and the loop then stops on the gameEnded check.
		timerService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				while (!gameEnded.get())
				{
					try
					{
						// Heartbeat sent to every player
						for (PlayerState state : players)
						{
							try
							{
								state.getListener().onTileSieged(0);
							}
							catch (Throwable ignored)
							{}
						}

						Thread.sleep(HEARTBEAT_INTERVAL);
					}
					catch (Throwable ignored)
					{}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#onNextTurn(int, com.jalrilin.kd.match.instance.MatchInstance.PlayerState)
	 */
	@Override
	protected void onNextTurn(int currentTurn,PlayerState turnPlayer)
	{
		// Type 0 gets a per-turn start confirmation and turn clock. Every other type gets a 4-hour
		// cap instead, and a fresh cap is submitted on each call.
		if (matchType==0)
		{
			timerService.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// Binds the task to its turn. A task that starts after the turn has moved on
					// does nothing.
					if (currentTurn!=turnCounter.get()) return;
					try
					{
						// Turn has not started yet, wait for the player to confirm it
						if (!turnPlayer.getTurnLatch().await(TURN_START_NOTIFICATION_DISCONNECT_THRESHOLD,TimeUnit.MILLISECONDS))
						{
							// The forfeit is queued rather than called directly, so the ending
							// runs on the game thread like every other state change.
							handleAddGameEvent(new Runnable()
							{
								@Override
								public void run()
								{
									// Player did not confirm in time and has lost the game
									ServerUtils.log("["+matchId+"] Player "+turnPlayer.getPlayer().getAlias()+" disconnected and lost the match (did not confirm the start of their turn).");
									onPlayerVictory(turnPlayer.getOpponent(),4);
								}
							});

							return;
						}

						// Turn correctly started
						while ((currentTurn==turnCounter.get()) && (!gameEnded.get()))
						{
							// The turn timer counts seconds and loses 10 per 10 s sleep. With 90
							// the broadcasts show 90, 80, …, 10, and time-up follows after 90 s.
							// With 95 they show 95 … 5, then the timer reaches -5 and time-up
							// follows after 100 s.
							if (turnPlayer.getTurnTimer()<=0)
							{
								// Turn and end state are checked again here and once more inside
								// the queued event, because the turn can advance while the event
								// waits in the queue. Only a still-current turn is timed out.
								if ((currentTurn==turnCounter.get()) && (!gameEnded.get()))
								{
									handleAddGameEvent(new Runnable()
									{
										@Override
										public void run()
										{
											// Player's turn has timed out
											if ((currentTurn==turnCounter.get()) && (!gameEnded.get()))
											{
												recorder.onTimeUp(turnPlayer.getPlayerIndex(),turnPlayer.isInactive());

												for (PlayerState state : players)
												{
													state.getListener().onTimeUp(turnPlayer.getPlayerIndex(),turnPlayer.isInactive());
												}

												// The turn passes to the opponent of the player who
												// timed out.
												nextTurn(turnPlayer.getOpponent().getPlayerIndex());
											}
										}
									});
								}
								return;
							}

							// Broadcast the remaining turn time every 10 seconds
							recorder.onTimerUpdate(turnPlayer.getPlayerIndex(),turnPlayer.getTurnTimer());
							for (PlayerState state : players)
							{
								try
								{
									state.getListener().onTimerUpdate(turnPlayer.getPlayerIndex(),turnPlayer.getTurnTimer());
								}
								catch (Exception ignored)
								{}
							}
							Thread.sleep(10000L);
							turnPlayer.setTurnTimer(turnPlayer.getTurnTimer()-10);
						}
					}
					catch (Exception ignored)
					{}
				}
			});
		}
		else
		{
			timerService.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(MAX_MATCH_TIMEOUT);

						handleAddGameEvent(new Runnable()
						{
							@Override
							public void run()
							{
								ServerUtils.log("["+matchId+"] Player "+players[1].getPlayer().getAlias()+" won the match as the maximum match time of 4 hours expired.");
								onPlayerVictory(players[1],4);
							}
						});
					}
					catch (Exception ignored)
					{}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#handleGameEnded(com.jalrilin.kd.match.instance.MatchInstance.PlayerState, int)
	 */
	@Override
	protected void handleGameEnded(PlayerState winner,int code)
	{
		if (winner==null)
		{
			ServerUtils.log("["+matchId+"] GAME DISCONNECTED - PLAYERS DID NOT CONNECT IN TIME");
		}
		else
		{
			ServerUtils.log("["+matchId+"] PLAYER VICTORY: "+winner.getPlayer().getAlias()+" : "+code+" | Defeated: "+winner.getOpponent().getPlayer().getAlias());
		}

		// shutdown does not interrupt the event thread, so the running event completes and the
		// loop exits on gameEnded. shutdownNow interrupts timer threads blocked in sleep or await,
		// and their catch blocks end them.
		eventService.shutdown();
		timerService.shutdownNow();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#gameEndedToggleCheck()
	 */
	@Override
	protected boolean gameEndedToggleCheck()
	{
		// getAndSet returns the previous value, so only the first caller gets false. Exactly one
		// path proceeds to end the game, however many conditions fire together.
		return gameEnded.getAndSet(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#gameStartedToggleCheck()
	 */
	@Override
	protected boolean gameStartedToggleCheck()
	{
		// As with the end flag, only the first caller sees false, so the game starts once.
		return gameStarted.getAndSet(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#hasGameStarted()
	 */
	@Override
	protected boolean hasGameStarted()
	{
		return gameStarted.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#hasGameEnded()
	 */
	@Override
	protected boolean hasGameEnded()
	{
		return gameEnded.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#handleAddGameEvent(java.lang.Runnable)
	 */
	@Override
	protected void handleAddGameEvent(Runnable runnable)
	{
		// The queue is unbounded, so offer never blocks the calling timer or network thread.
		events.offer(runnable);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#log(java.lang.String)
	 */
	@Override
	protected void log(String string)
	{
		ServerUtils.log(string);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#log(java.lang.String, java.lang.Exception)
	 */
	@Override
	protected void log(String string,Exception e)
	{
		ServerUtils.log(string,e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchInstance#createPlayerState(java.lang.String, com.jalrilin.kd.server.management.player.Player, java.util.LinkedList, int, java.lang.String)
	 */
	@Override
	protected PlayerState createPlayerState(String userId,Player player,LinkedList<Card> deck,int playerIndex,String authKey)
	{
		return new ServerPlayerState(userId,player,deck,playerIndex,authKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.server.match.MatchInstanceService#joinGame(com.jalrilin.kd.server.match.MatchClientSession, java.lang.String, com.jalrilin.kd.server.match.MatchListener, int, java.lang.Runnable, com.jalrilin.infinity.Reference, java.lang.Runnable)
	 */
	@Override
	public void joinGame(MatchClientSession userSession,String authKey,MatchListener listener,int lastCommand,Runnable onConnectionTerminated,Reference<MatchActions> matchService,Runnable onMatchStarted) throws Exception
	{
		// A player is found by session id and then must present the matching key. An unknown id
		// throws.
		for (PlayerState state : players)
		{
			if (state.getId().equals(userSession.getId()))
			{
				if (!state.getKey().equals(authKey)) throw new Exception("Authentication failed.");

				ServerPlayerState part=(ServerPlayerState)state;
				// Any existing session is dropped first so that its termination callback runs
				// before the new listener is attached.
				if (state.isConnectedToMatch()) part.terminateConnection();
				part.connect(listener,lastCommand,onConnectionTerminated,matchService,onMatchStarted);
				onPlayerConnected();
				return;
			}
		}

		throw new Exception("Unauthorized connection.");
	}

	/**
	 * Called when a participant connects. If all players are connected, the match will begin.
	 */
	private synchronized void onPlayerConnected()
	{
		if (hasGameStarted()) return;

		for (PlayerState part : players)
		{
			if (!part.isConnectedToMatch()) return;
		}

		// Only the log line is guarded, so a failure in building it cannot prevent the start.
		try
		{
			log("["+matchId+"] Starting game with "+players[0].getPlayer().getAlias()+" vs "+players[1].getPlayer().getAlias());
		}
		catch (Throwable b)
		{}

		startGame();
	}

	/*
	 * PRIVATE INNER CLASSES
	 */

	/**
	 * A derivation of the PlayerState for server-hosted matches.
	 */
	private class ServerPlayerState extends PlayerState
	{
		/**
		 * The action to be performed when the client's current session with the match is terminated.
		 */
		private Runnable onTerminateConnection;

		/**
		 * The re-connection latch created when the player disconnects, released once the player re-connects.
		 */
		private volatile CountDownLatch reconnectionLatch;

		/**
		 * Whether this player is currently connected.
		 */
		private volatile boolean connected;

		/**
		 * Guards the connection state between the client and their participant state.
		 */
		private ReentrantLock connectionLock;

		/**
		 * Creates a new game participant.
		 * 
		 * @param id the user ID.
		 * @param player the player.
		 * @param deck the player's deck.
		 * @param index the index of the participating player.
		 * @param key the authentication key.
		 */
		public ServerPlayerState(String id,Player player,LinkedList<Card> deck,int index,String key)
		{
			super(id,player,deck,index,key);

			connected=false;
			// Fair lock: connect, terminate and disconnection handling acquire it in arrival
			// order.
			connectionLock=new ReentrantLock(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.jalrilin.kd.match.instance.MatchInstance.PlayerState#setToAI(boolean)
		 */
		@Override
		public void setToAI(boolean isPlayerOne)
		{
			// lastCommand 0 means nothing is replayed, and no session callbacks or action
			// reference are supplied for an AI.
			connect(new AIState(isPlayerOne).getMatchListener(),0,null,null,null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.jalrilin.kd.match.instance.MatchInstance.PlayerState#getKey()
		 */
		@Override
		public String getKey()
		{
			return key;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.jalrilin.kd.match.instance.MatchInstance.PlayerState#isConnectedToMatch()
		 */
		@Override
		public boolean isConnectedToMatch()
		{
			return connected;
		}

		/**
		 * Establishes a new connection between the listener and this player.
		 */
		public void connect(MatchListener listener,int lastCommand,Runnable onTerminateConnection,Reference<MatchActions> matchService,Runnable onMatchStarted)
		{
			connectionLock.lock();
			try
			{
				connected=true;
				boolean reconnected=false;
				// The latch exists only after a disconnection. Counting it down wakes
				// handleDisconnection early. It is never cleared, so after a first disconnection
				// every later connect is treated as a reconnection.
				if (reconnectionLatch!=null)
				{
					log("["+matchId+"] Player "+player.getAlias()+" has re-connected.");
					reconnected=true;
					reconnectionLatch.countDown();
				}

				// Replays recorded events from index lastCommand+1, so 41 replays from 42 onward.
				// Nothing is replayed before the game starts or when lastCommand is 0.
				if ((lastCommand>0) && (hasGameStarted()))
				{
					// Replay the events the client missed since its last processed command
					recorder.collectEvents(listener,lastCommand+1);
				}

				// The new listener is attached only after the replay, under the lock, so the
				// replayed history reaches it first.
				this.listener=listener;
				this.onTerminateConnection=onTerminateConnection;
				if (matchService!=null) matchService.setValue(matchActions);

				if ((reconnected) && (onMatchStarted!=null)) onMatchStarted.run();
			}
			finally
			{
				connectionLock.unlock();
			}
		}

		/**
		 * Terminates the connection between the game participant and their associated match session.
		 */
		public void terminateConnection()
		{
			if (connected)
			{
				// Read once into a local so the callback used is the one current at the check. It
				// runs before the lock is taken.
				Runnable onTerminateConnection=this.onTerminateConnection;
				if (onTerminateConnection!=null) onTerminateConnection.run();

				connectionLock.lock();
				try
				{
					connected=false;
				}
				finally
				{
					connectionLock.unlock();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.jalrilin.kd.match.instance.MatchInstance.PlayerState#handleDisconnection()
		 */
		@Override
		protected void handleDisconnection()
		{
			connectionLock.lock();
			try
			{
				connected=false;
				// The latch is created under the lock so that a connect either sees it and
				// releases it, or connects before the disconnection is recorded.
				reconnectionLatch=new CountDownLatch(1);
			}
			finally
			{
				connectionLock.unlock();
			}

			try
			{
				log("["+matchId+"] Player "+player.getAlias()+" disconnected. Waiting "+(PLAYER_CONNECTION_TIMEOUT/1000)+" seconds for a re-connection.");
				// The result of await is not used. The connected flag checked below decides the
				// outcome.
				reconnectionLatch.await(PLAYER_CONNECTION_TIMEOUT,TimeUnit.MILLISECONDS);
			}
			catch (Exception ignored)
			{}

			connectionLock.lock();
			try
			{
				// Checked under the lock so that a connect racing the timeout either completes
				// before this check or waits until after it.
				if (!connected)
				{
					// Player has not reconnected, victory to the opponent
					ServerUtils.log("["+matchId+"] Player "+player.getAlias()+" did not reconnect in time and have forfeited the match.");
					onPlayerVictory(opponent,4);
				}
			}
			finally
			{
				connectionLock.unlock();
			}
		}
	}
}
