package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.particle.ParticleEffect;
import com.jalrilin.photon.particle.ParticleEffectContext;

import org.lwjgl.util.vector.Vector3f;

/**
 * Starts the fear visuals for a unit pushed from one tile to another: a particle burst moving
 * toward the destination, a sound, and the attacked-unit animation.
 */
class UnitFearedAction implements Runnable {

	private final MatchScreen$MatchScreenState$40	actionListener;
	private final MatchScreenState					matchState;
	private final int								sourceTileIndex;
	private final int								destinationTileIndex;

	UnitFearedAction(MatchScreen$MatchScreenState$40 actionListener, MatchScreenState matchState, int sourceTileIndex, int destinationTileIndex) {
		this.actionListener = actionListener;
		this.matchState = matchState;
		this.sourceTileIndex = sourceTileIndex;
		this.destinationTileIndex = destinationTileIndex;
	}

	@Override
	public void run() {
		matchState.uiContext.log("[PROCESSING ACTION] onUnitFeared: " + sourceTileIndex + ", " + destinationTileIndex);
		try {
			final ParticleEffect particleEffect = matchState.graphicsContext.getAnimationProvider().createParticleEffectInstance("infestation");
			// Copied so the effect's starting point stays fixed even if the source tile entity's
			// location object is later changed.
			final Vector3f sourceLocation = new Vector3f(matchState.tiles.get(sourceTileIndex).tileEntity.getLocation());
			final FrameEngineEvent particleEvent = particleEffect.createParticleEffectEvent(matchState.graphicsContext.getEngine(), matchState.universe,
					matchState.effectsLayerNonBlurred, new ParticleEffectContext(sourceLocation, matchState.graphicsRandom));
			matchState.graphicsContext.getEngine().addEngineEvent(particleEvent);

			final Vector3f destinationLocation = matchState.tiles.get(destinationTileIndex).tileEntity.getLocation();
			final Vector3f targetLocation = matchState.tiles.get(destinationTileIndex).tileEntity.getLocation();
			// Unit vector from source toward destination. The blast offset below scales it.
			final Vector3f pushDirection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(targetLocation, sourceLocation));
			final float distance = PhotonUtils.getDistance(sourceLocation, targetLocation);

			matchState.services.getAudioService().playSound("play_banshee");

			matchState.graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(500l) {
				@Override
				protected void onTick() {
					// Elapsed milliseconds over 1000. For example, at 500 ms travelFactor is 0.5,
					// so the offset is sin(π/4)·0.5 ≈ 0.35 of the source-to-destination distance.
					final float travelFactor = (float) getElapsedTime() / 1000f;
					final Vector3f blastLocation = PhotonUtils.scaleVector(pushDirection, (float) Math.sin((float) Math.PI * travelFactor * 0.5f)
							* distance * travelFactor);
					particleEffect.setSystemLocation(Vector3f.add(sourceLocation, blastLocation, null));
				}
			});

			actionListener.animateUnitAttacked(matchState.tiles.get(destinationTileIndex).getUnit(), -1, sourceTileIndex, true, false);
		} catch (Exception exception) {
			matchState.uiContext.onError(exception);
		}
	}

}
