/*
 * Chooses the layer for each particle effect of the tame animation. Blurred effects go to the
 * blurred effects layer and all others to the non-blurred one, both taken from the action owner's
 * state.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.photon.EntityLayer;

class TameLayerProvider implements AnimationSequenceInstance.EntityLayerProvider
{
	final UnitControlAction action;
	
	TameLayerProvider(UnitControlAction action)
	{
		this.action=action;
	}
	
	@Override
	public EntityLayer getEntityLayer(ParticleEffectAnimation effect)
	{
		return effect.isBlurred()?action.owner.state.effectsLayerBlurred:action.owner.state.effectsLayerNonBlurred;
	}
}
