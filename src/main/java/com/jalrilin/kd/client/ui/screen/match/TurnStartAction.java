/*
 * Queued game action that starts a player's turn. It advances the turn and round counters, resets
 * the end-turn button, per-turn stats and unit moves, and runs the turn player's pending
 * round-effect removals. On the local player's turn it notifies the match on the next frame and
 * may show chained tips for early rounds. gameActionRunning is cleared only once those tips close,
 * which holds the action queue until then.
 */
package com.jalrilin.kd.client.ui.screen.match;

class TurnStartAction implements Runnable {

    final MatchEventListener outer;

    private final int playerIndex;

    TurnStartAction (MatchEventListener outer, int playerIndex) {
        this.outer = outer;
        this.playerIndex = playerIndex;
    }

    @Override
    public void run () {
        // Two turns make a round. A counter of 0 becomes 1 with no change; 1 becomes 2, which
        // resets it to 0, advances the round and notifies every player of the new round number.
        outer.state.turnCounter++;
        if (outer.state.turnCounter == 2) {
            outer.state.turnCounter = 0;
            outer.state.roundCounter++;
            for (MatchScreen.MatchScreenState.PlayerState player: outer.state.players) {
                player.onRoundUpdate(outer.state.roundCounter);
            }
        }
        outer.state.uiContext.log("[PROCESSING ACTION] onTurn: " + playerIndex);
        outer.state.turnPlayerIndex = playerIndex;
        outer.state.currentPlayerTurn = playerIndex == outer.state.currentPlayerIndex;
        outer.state.currentPlayerMovingUnit = false;
        outer.state.currentPlayerPlayingCard = false;
        try {
            // Label key: a local turn after surrender uses 112, a local turn 105 and an opponent
            // turn 106. The button is enabled only on a local turn without surrender.
            outer.state.resetEndTurnButton(outer.state.uiContext.getStringProvider().getString((outer.state.currentPlayerTurn)? ((outer.state.surrendered)? "menu_string__112" : "menu_string__105") : "menu_string__106"), outer.state.currentPlayerTurn && !outer.state.surrendered);
            outer.state.lastPlayedCard = null;
            outer.state.lastPlayedCardArt = null;
            outer.state.turnStatsCardsPlayed = 0;
            outer.state.turnStatsPowerCardsPlayed = 0;
            outer.state.turnStatsArmiesVanquished = 0;
            final MatchScreen.MatchScreenState.PlayerState turnPlayer = outer.state.players[outer.state.turnPlayerIndex];
            // Each removal runs once, and the list is cleared so none repeats on a later turn.
            for (Runnable removal: turnPlayer.getRoundEffectRemovals()) {
                removal.run();
            }
            turnPlayer.getRoundEffectRemovals().clear();
            for (final MatchScreen.MatchScreenState.MapTileState tile: outer.state.tiles) {
                if (tile.getUnit() != null) {
                    // Units with trait 6 get three moves, others two
                    tile.getUnit().setRemainingMoves((tile.getUnit().isWebbed() || tile.getUnit().getPlayerIndex() != outer.state.turnPlayerIndex)? 0 : ((tile.getUnit().getTraits().contains(6))? 3 : 2));
                    // Every unit on the board, of either player, has its animation instances
                    // removed and its plate entity reset.
                    tile.getUnit().removeAnimationInstances();
                    tile.getUnit().resetPlateEntity();
                }
            }
            if (outer.state.currentPlayerTurn) {
                // The turn-start notice runs on the next frame; its errors are not reported once
                // the player has surrendered.
                outer.state.graphicsContext.getEngine().runNextFrame(new Runnable() {
                    @Override
                    public void run () {
                        try {
                            outer.state.matchActions.notifyTurnStarted();
                        } catch (Exception ex) {
                            if (!outer.state.surrendered) {
                                outer.state.uiContext.onError(ex);
                            }
                        }
                    }
                });
                // Tips show in chains for round 1, round 2 and, on small touch screens only, round
                // 3. The last tip's callback clears gameActionRunning.
                if (outer.state.roundCounter == 1) {
                    outer.state.uiContext.getTheme().displayTip("round-1-1", outer.state.uiContext.getStringProvider().getString("tip_string__18"), new Runnable() {
                        @Override
                        public void run () {
                            outer.state.uiContext.getTheme().displayTip("round-1-2", outer.state.uiContext.getStringProvider().getString("tip_string__19"), new Runnable() {
                                @Override
                                public void run () {
                                    outer.state.gameActionRunning = false;
                                }
                            });
                        }
                    });
                } else {
                    if (outer.state.roundCounter == 2) {
                        outer.state.uiContext.getTheme().displayTip("round-2-1", outer.state.uiContext.getStringProvider().getString("tip_string__20"), new Runnable() {
                            @Override
                            public void run () {
                                outer.state.uiContext.getTheme().displayTip("round-2-2", outer.state.uiContext.getStringProvider().getString("tip_string__21"), new Runnable() {
                                    @Override
                                    public void run () {
                                        outer.state.gameActionRunning = false;
                                    }
                                });
                            }
                        });
                    } else {
                        if (outer.state.roundCounter == 3 && outer.state.uiContext.isTouchScreen() && outer.state.uiContext.isSmallPhysicalScreen()) {
                            outer.state.uiContext.getTheme().displayTip("round-3-1", outer.state.uiContext.getStringProvider().getString("tip_string__22"), new Runnable() {
                                @Override
                                public void run () {
                                    outer.state.gameActionRunning = false;
                                }
                            });
                        } else {
                            outer.state.gameActionRunning = false;
                        }
                    }
                }
            } else {
                // An opponent's turn releases the queue at once.
                outer.state.gameActionRunning = false;
            }
        } catch (Exception ex) {
            outer.state.uiContext.onError(ex);
        }
    }

}
