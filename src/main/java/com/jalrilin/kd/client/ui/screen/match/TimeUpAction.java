/*
 * Queued game action for a turn timing out. It resets the end-turn button, plays the time-up
 * sound, and shows a message and drops the redraw button for the local player. It then clears
 * gameActionRunning so the queue moves on.
 */
package com.jalrilin.kd.client.ui.screen.match;

class TimeUpAction implements Runnable {

    final MatchEventListener outer;

    private final int playerIndex;

    TimeUpAction (MatchEventListener outer, int playerIndex) {
        this.outer = outer;
        this.playerIndex = playerIndex;
    }

    @Override
    public void run () {
        // Failures in the button reset and the sound are ignored, so gameActionRunning is still
        // cleared at the end.
        try {
            outer.state.resetEndTurnButton(outer.state.uiContext.getStringProvider().getString("menu_string__114"), false);
        } catch (Exception ex) {
        }
        try {
            outer.state.services.getAudioService().playSound("effect_time_up");
        } catch (Exception ex) {
        }
        if (playerIndex == outer.state.currentPlayerIndex) {
            outer.state.displayGameMessage(outer.state.uiContext.getStringProvider().getString("menu_string__115"));
            if (outer.state.redrawOptionButton != null) {
                outer.state.overlayPanel.removeComponent(outer.state.redrawOptionButton);
                outer.state.standardUIComponents.remove(outer.state.redrawOptionButton);
            }
        }
        outer.state.gameActionRunning = false;
    }

}
