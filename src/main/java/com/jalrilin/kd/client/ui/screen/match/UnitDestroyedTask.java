/*
 * Runnable that handles a unit being destroyed on a tile. It first logs the destruction. With no
 * source tile, it hands the destruction to onGameActionResolved through a UnitDestroyTask.
 * Otherwise it destroys the unit at once, starting the disease death animation and sound first
 * when fromDisease is set. Only this immediate path lowers gameActionRunning, and any exception is
 * reported through the UI context.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

class UnitDestroyedTask implements Runnable
{
    final MatchEventListener outer;

    private final int     tileIndex;
    /**
     * Source of the destruction, or -1 when it has none. The value decides between the deferred
     * path and the immediate path.
     */
    private final int     sourceTileIndex;
    private final boolean fromDisease;

    UnitDestroyedTask(final MatchEventListener outer, final int tileIndex, final int sourceTileIndex, final boolean fromDisease)
    {
        this.outer = outer;
        this.tileIndex = tileIndex;
        this.sourceTileIndex = sourceTileIndex;
        this.fromDisease = fromDisease;
    }

    @Override
    public void run()
    {
        this.outer.state.uiContext.log("[PROCESSING ACTION] onUnitDestroyed: " + this.tileIndex + ", " + this.sourceTileIndex + ", " + this.fromDisease);

        try
        {
            final UnitState unit = this.outer.state.tiles.get(this.tileIndex).getUnit();
            // Logs 0 damage taken. All figures are read before the unit is destroyed.
            this.outer.state.events.add(MatchScreen.GameLogEvent.unitDestroyed(unit.getPlayerIndex(), new MatchScreen.GameLogEvent.Unit(unit.getCard(), (int) Math
                    .ceil((unit.getArmyProperties().getStatistics().getDamage() + unit.getDamageBonus()) * unit.getDamageDealtFactor()), unit.getDamageBonus(), unit.getRemainingHealth(), unit.getHealthBonus(), 0, new ArrayList<>(
                    unit.getTraits()))));

            // -1 means there is no source tile, so the destruction waits for the resolver at the
            // unit's location, lifted 0.1 on Y.
            if (this.sourceTileIndex == -1)
            {
                boolean instant = false;

                // The destruction is instant only if the last played card's art asks for an
                // instant vanquish animation. A null art, as left by the combat events, means it
                // is not instant.
                if (this.outer.state.lastPlayedCardArt != null && this.outer.state.lastPlayedCardArt.isInstantVanquishAnimation()) instant = true;

                this.outer.state.onGameActionResolved(true,
                                                       new Vector3f(unit.getMapLocation().getX(), unit.getMapLocation().getY() + 0.1F, unit.getMapLocation().getZ()),
                                                       null,
                                                       new UnitDestroyTask(this, unit, instant)
                );
            }
            else
            {
                if (this.fromDisease)
                {
                    // The disease animation is created by its sequence name on each disease death.
                    final AnimationSequenceInstance instance = this.outer.state.graphicsContext.getAnimationProvider().createAnimationSequenceInstance("effect_disease_death");
                    // A sound plays only when the sequence names a non-empty sound. Audio errors
                    // are swallowed so that the death still goes ahead.
                    if (instance.getSequence().getSound() != null && !instance.getSequence().getSound().isEmpty())
                        try
                        {
                            this.outer.state.services.getAudioService().playSound(instance.getSequence().getSound());
                        }
                        catch (Exception e)
                        {
                        }
                    // The unit's map location is passed for both location arguments, and the layer
                    // is chosen through DiseaseLayerProvider.
                    instance.initialise(this.outer.state.graphicsContext.getEngine(), this.outer.state.universe, new DiseaseLayerProvider(this), unit.getMapLocation(), unit.getMapLocation(), this.outer.state.graphicsRandom);
                }
                // The unit is destroyed without the instant flag, after any disease animation has
                // been started.
                unit.onDestroy(false);
                // Lowered here because this path does not go through the resolver.
                this.outer.state.gameActionRunning = false;
            }
        }
        catch (final Exception e)
        {
            // A failure at any step, including a missing unit on the tile, is reported to the UI,
            // and the remaining steps are skipped.
            this.outer.state.uiContext.onError(e);
        }
    }
}
