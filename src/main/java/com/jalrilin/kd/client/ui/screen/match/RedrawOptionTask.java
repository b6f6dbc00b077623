package com.jalrilin.kd.client.ui.screen.match;

class RedrawOptionTask implements Runnable
{
    final MatchScreen$MatchScreenState$40$3 outer;

    RedrawOptionTask(final MatchScreen$MatchScreenState$40$3 outer)
    {
        this.outer = outer;
    }

    public void run()
    {
        // Ignored while the current player is playing a card or moving a unit. The button is
        // removed before redraw, so it is gone even if redraw throws.
        if (!this.outer.this$2.this$1.currentPlayerPlayingCard && !this.outer.this$2.this$1.currentPlayerMovingUnit)
        {
            this.outer.this$2.this$1.overlayPanel.removeComponent(this.outer.this$2.this$1.redrawOptionButton);
            this.outer.this$2.this$1.standardUIComponents.remove(this.outer.this$2.this$1.redrawOptionButton);

            try
            {
                this.outer.this$2.this$1.matchActions.redraw();
            }
            catch (Exception e)
            {
                this.outer.this$2.this$1.uiContext.onError(e);
            }
        }
    }
}
