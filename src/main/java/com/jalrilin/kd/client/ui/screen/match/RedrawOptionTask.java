/*
 * Runnable that accepts the redraw offer. It removes the redraw button from both the overlay panel
 * and the standard components, then asks the match actions to redraw.
 */
package com.jalrilin.kd.client.ui.screen.match;

class RedrawOptionTask implements Runnable
{
    final RedrawOfferAction outer;

    RedrawOptionTask(final RedrawOfferAction outer)
    {
        this.outer = outer;
    }

    public void run()
    {
        // Does nothing while the current player is playing a card or moving a unit; the button
        // stays in place so it can be pressed again later.
        if (!this.outer.outer.state.currentPlayerPlayingCard && !this.outer.outer.state.currentPlayerMovingUnit)
        {
            this.outer.outer.state.overlayPanel.removeComponent(this.outer.outer.state.redrawOptionButton);
            this.outer.outer.state.standardUIComponents.remove(this.outer.outer.state.redrawOptionButton);

            // Any failure of the redraw call is sent to the UI error handler instead of
            // propagating out of run.
            try
            {
                this.outer.outer.state.matchActions.redraw();
            }
            catch (Exception e)
            {
                this.outer.outer.state.uiContext.onError(e);
            }
        }
    }
}
