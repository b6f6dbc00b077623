/*
 * Plays the fear effect for a unit pushed from one tile to another. It logs the action and starts
 * an "infestation" particle effect at the source tile. It then plays a sound, adds a
 * FearParticleMoveEvent that carries the effect toward the destination, and asks the listener to
 * animate the destination unit as attacked. The move event is handed this action, whose matchState
 * field is package-visible; exceptions go to uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.particle.ParticleEffect;
import com.jalrilin.photon.particle.ParticleEffectContext;

import org.lwjgl.util.vector.Vector3f;

class UnitFearedAction implements Runnable {

	private final MatchEventListener	actionListener;
	final MatchScreenState						matchState;
	private final int								sourceTileIndex;
	private final int								destinationTileIndex;

	UnitFearedAction(MatchEventListener actionListener, MatchScreenState matchState, int sourceTileIndex, int destinationTileIndex) {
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
			// This is a copy, so the move event can shift it without moving the tile entity
			// itself.
			final Vector3f sourceLocation = new Vector3f(matchState.tiles.get(sourceTileIndex).tileEntity.getLocation());
			final FrameEngineEvent particleEvent = particleEffect.createParticleEffectEvent(matchState.graphicsContext.getEngine(), matchState.universe,
					matchState.effectsLayerNonBlurred, new ParticleEffectContext(sourceLocation, matchState.graphicsRandom));
			matchState.graphicsContext.getEngine().addEngineEvent(particleEvent);

			final Vector3f destinationLocation = matchState.tiles.get(destinationTileIndex).tileEntity.getLocation();
			final Vector3f targetLocation = matchState.tiles.get(destinationTileIndex).tileEntity.getLocation();
			// Unit vector from source toward destination; the effect travels the whole distance in 500 ms.
			final Vector3f pushDirection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(targetLocation, sourceLocation));
			// Total travel length: the straight-line distance between the two tile locations.
			final float distance = PhotonUtils.getDistance(sourceLocation, targetLocation);

			matchState.services.getAudioService().playSound("play_banshee");

			// The particle context keeps sourceLocation as its origin, so moving it moves the effect.
			matchState.graphicsContext.getEngine().addEngineEvent(new FearParticleMoveEvent(this, 500l, sourceLocation, new Vector3f(sourceLocation), pushDirection, distance, 500l, particleEvent));

			// Targets the unit on the destination tile and passes sourceTileIndex as the tile the
			// attack comes from.
			actionListener.animateUnitAttacked(matchState.tiles.get(destinationTileIndex).getUnit(), -1, sourceTileIndex, true, false);
		} catch (Exception exception) {
			matchState.uiContext.onError(exception);
		}
	}

}
