/*
 * One-time setup that builds the match screen once match data is ready. It removes the loading
 * indicator, builds tiles, UI, decks and animations, gives players 0 and 1 their starting tiles
 * and resets castles. It then registers a per-frame event that drives the match by running queued
 * game actions one at a time and by watching the heartbeat. Actions hand control back by clearing
 * gameActionRunning, as several action classes here do.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.ui.UIPanel;

class MatchSetupTask implements Runnable {

    final MatchEventListener outer;

    private final UIPanel panel;

    private final MatchMeta meta;

    MatchSetupTask (
            MatchEventListener outer,
            UIPanel panel,
            MatchMeta meta) {
        this.outer = outer;
        this.panel = panel;
        this.meta = meta;
    }

    @Override
    public void run () {
        outer.state.matchLoader.remove();
        outer.state.overlayPanel.removeElement(outer.state.matchLoaderLabel);
        try {
            outer.state.createTiles();
            outer.state.createUI(panel);
            outer.state.renderDecks();
            outer.state.initialiseAnimations();
            outer.state.graphicsContext.getEngine().recalculateDimensions();
            // Needs at least two starting tile indices: entry 0 goes to player 0 and entry 1 to
            // player 1.
            outer.state.tiles.get(meta.getStartingTileIndices()[0]).setOwner(0);
            outer.state.tiles.get(meta.getStartingTileIndices()[1]).setOwner(1);
            for (MatchScreen.MatchScreenState.MapTileState tile: outer.state.tiles) {
                tile.addTileAnimations();
            }
            for (int i = 0; i < outer.state.players.length; i++) {
                outer.state.players[i].resetCastleStructure();
            }
            outer.state.graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(0L) {
                @Override
                public void onFrame (long amount) {
                    if (outer.state.matchStarted) {
                        // The wait is decremented only while positive, so it can end below zero.
                        // For example, 30 minus a 50 frame step gives -20, which PlayCardAction
                        // treats as no wait.
                        if (outer.state.actionWaitTime > 0L) {
                            outer.state.actionWaitTime -= amount;
                        }
                        // Each action is flagged running before it starts. An action that clears
                        // the flag synchronously lets the next one run in the same frame;
                        // otherwise the queue waits for the action's later callback.
                        while (!outer.state.gameActionRunning && !outer.state.gameActions.isEmpty() && !outer.state.gameEnded) {
                            outer.state.gameActionRunning = true;
                            outer.state.gameActions.getNext().run();
                        }
                        // No heartbeat for 15 seconds: treat the match as disconnected
                        if (outer.state.matchStarted && System.currentTimeMillis() - outer.state.lastHeartbeat > 15000L) {
                            outer.state.matchActions.disconnect();
                            if (outer.state.onMatchDisconnect != null) {
                                outer.state.onMatchDisconnect.run();
                            }
                        }
                    }
                }

                @Override
                public void onExpiry () {
                }
            });
            // This is set only after the frame event is registered. An exception earlier in setup
            // leaves it unchanged and is sent to onError.
            outer.state.matchStarted = true;
            outer.state.calculateAspectRatio();
            outer.state.rotateCamera(outer.state.map.getDefaultCameraRotation(), true);
        } catch (Exception ex) {
            outer.state.uiContext.onError(ex);
        }
    }

}
