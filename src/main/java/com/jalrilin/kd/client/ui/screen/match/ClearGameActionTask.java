/*
 * Runnable that sets the shared gameActionRunning flag to false on the match state, which it
 * reaches through its RedrawOfferAction owner.
 */
package com.jalrilin.kd.client.ui.screen.match;

class ClearGameActionTask implements Runnable
{
    final RedrawOfferAction outer;

    ClearGameActionTask(final RedrawOfferAction outer)
    {
        this.outer = outer;
    }

    public void run()
    {
        this.outer.outer.state.gameActionRunning = false;
    }
}
