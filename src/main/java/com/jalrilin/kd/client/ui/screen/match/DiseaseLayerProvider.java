/*
 * Chooses which effects layer a particle animation is drawn on. UnitDestroyedTask passes it in
 * when it initialises the disease death animation.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.photon.EntityLayer;

class DiseaseLayerProvider implements AnimationSequenceInstance.EntityLayerProvider
{
    final UnitDestroyedTask outer;

    DiseaseLayerProvider(final UnitDestroyedTask outer)
    {
        this.outer = outer;
    }

    public EntityLayer getEntityLayer(final ParticleEffectAnimation animation)
    {
        // Blurred animations go to the blurred effects layer, and all others go to the non-blurred
        // one.
        return animation.isBlurred() ? this.outer.outer.state.effectsLayerBlurred : this.outer.outer.state.effectsLayerNonBlurred;
    }
}
