/*
 * Tip callback from WildfireTask; when run, it clears the running-action flag through that task's
 * owner.
 */
package com.jalrilin.kd.client.ui.screen.match;

class WildfireTipCallback implements Runnable
{
    @Override
    public void run()
    {
        task.task.state.gameActionRunning = false;
    }

    final WildfireTask task;

    WildfireTipCallback( WildfireTask task )
    {
        this.task = task;
    }
}
