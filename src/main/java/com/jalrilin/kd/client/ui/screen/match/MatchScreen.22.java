package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.art.graphics.TextureCache;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.text.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{

	static class SoundSet
	{

		private List<String> sounds;

		protected SoundSet(String... soundNames)
		{
			// Arrays.asList gives a fixed-size list backed by the given array. Adding or removing
			// through getSounds throws UnsupportedOperationException.
			sounds = Arrays.asList(soundNames);
		}

		protected List<String> getSounds()
		{
			return sounds;
		}
	}

	class MatchScreenState extends ScreenState
	{

		/**
		 * Keeps a mesh entity with its camera anchor registration, so both can be removed
		 * together.
		 */
		class AnchoredMeshEntity
		{

			/** The entity **/
			private MeshEntity entity;

			/** The registration **/
			private CameraAnchorRegistration registration;

			public AnchoredMeshEntity(MeshEntity entity,CameraAnchorRegistration registration)
			{
				this.entity = entity;
				this.registration = registration;
			}

			public MeshEntity getEntity()
			{
				return entity;
			}

			public void setEntity(MeshEntity entity)
			{
				this.entity = entity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			public void setRegistration(CameraAnchorRegistration registration)
			{
				this.registration = registration;
			}
		}

		/**
		 * Subclasses give a viewport position as fractions of width and height. Each update
		 * converts it to a world point through the engine perspective.
		 */
		private abstract class CameraAnchor
		{

			/**
			 * This method is invoked by update with the anchored world point
			 * 
			 * @param point The point given to entities using the anchor
			 */
			public abstract void onUpdate(Vector3f point);

			/**
			 * This method recomputes the anchored world point and passes it to onUpdate
			 */
			public void update()
			{
				Perspective perspective = graphicsContext.getEngine().getPerspective();

				// The screen point is the viewport size times the factors, e.g. width 1920 with X
				// factor 0.5 gives x = 960.
				Vector3f point = PhotonUtils.getWorldPoint(new Vector2f(perspective.getViewportWidth() * getXFactor(),perspective.getViewportHeight() * getYFactor()),perspective);

				onUpdate(point);
			}

			/**
			 * This method returns the factor of the viewport width on which to anchor
			 * 
			 * @return The X factor
			 */
			public abstract float getXFactor();

			/**
			 * This method returns the factor of the viewport height on which to anchor
			 * 
			 * @return The Y factor
			 */
			public abstract float getYFactor();
		}

		class UnitState
		{

			/** The tile plate entity **/
			private MeshEntity plateEntity;

			private Card support;

			private int supportCombatSound;

			/** The support damage bonus **/
			private int supportDamageBonus;

			/** The support entity **/
			private AnchoredMeshEntity supportEntity;

			/** The support properties **/
			private SupportProperties supportProperties;

			private AnchoredMeshEntity unitEntity;

			private class EffectAnimationInstance
			{

				/** The animation instance **/
				private AnimationSequenceInstance instance;

				/** True if the target was self-cast **/
				private boolean selfCast;

				public EffectAnimationInstance(AnimationSequenceInstance instance,boolean selfCast)
				{
					this.instance = instance;
					this.selfCast = selfCast;
				}

				public AnimationSequenceInstance getInstance()
				{
					return instance;
				}

				public boolean isSelfCast()
				{
					return selfCast;
				}
			}

			/** The player index owning this unit **/
			private int playerIndex;

			/** The card defining this unit **/
			private Card card;

			/** The card art **/
			private CardArt art;

			/** The art template used for rendering the card art **/
			private CardArtTemplate template;

			/** The damage dealt factor for this unit **/
			private double damageDealtFactor;

			/** The map tile index **/
			private int tileIndex;

			/** The map tile location **/
			private Vector3f mapLocation;

			/** True once the unit has been destroyed **/
			private boolean destroyed;

			/**
			 * Tears down any existing support entity and its anchor registration, then builds a
			 * new one only when a support card is set. Any exception is handed to
			 * uiContext.onError and not rethrown, so a failure after the teardown leaves no
			 * support entity shown.
			 */
			final void resetSupportEntity()
			{
				try
				{
					if (supportEntity != null)
					{
						/* Remove the entity */
						universe.removeEntity(supportLayer,supportEntity.getEntity());

						/* Remove the anchor */
						supportEntity.getRegistration().remove();
					}

					/* If we have a support */
					if (support == null)
					{
						return;
					}

					/* Get the art */
					CardArt supportArt = services.getAssetService().get(CardArt.class,support.getArt());
					CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class,supportArt.getTemplate());

					supportCombatSound = supportArt.getCombatSound();

					/* Get the art name */
					String artName = supportArt.getName();

					/* Get the other art properties */
					TextProvider textProvider = graphicsContext.getTextProvider();
					TextureCache textureCache = graphicsContext.getTextureCache();
					Texture portraitImage = graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + supportArt.getPortraitImageFile());
					Texture decalImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[card.getType()]);
					Texture damageImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage());
					Texture healthImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage());
					// Template values are cast to float for the entity builder. The displayed
					// support damage is (base damage + supportDamageBonus) * damageDealtFactor,
					// truncated by the int cast: (3 + 1) * 1.5 shows 6, (3 + 1) * 0.9 shows 3.
					float portraitWidth = (float) cardArtTemplate.getUnitPortraitWidth();
					float portraitHeight = (float) cardArtTemplate.getUnitPortraitHeight();
					float upperDamageValueAnchorX = (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX();
					float upperDamageValueAnchorY = (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY();
					float upperDamageAnchorX = (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX();
					float upperDamageAnchorY = (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY();
					float upperDamageWidth = (float) cardArtTemplate.getUnitDamageWidth();
					float upperDamageHeight = (float) cardArtTemplate.getUnitDamageHeight();
					float upperHealthValueAnchorX = (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX();
					float upperHealthValueAnchorY = (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY();
					float upperHealthAnchorX = (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX();
					float upperHealthAnchorY = (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY();
					float upperHealthWidth = (float) cardArtTemplate.getUnitHealthWidth();
					float upperHealthHeight = (float) cardArtTemplate.getUnitHealthHeight();
					float decalAnchorX = (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX();
					float decalAnchorY = (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY();
					float decalWidth = (float) cardArtTemplate.getUnitDecalWidth();
					float decalHeight = (float) cardArtTemplate.getUnitDecalHeight();

					/* Create the entity */
					MeshEntity entity = GraphicsUtils.createUnitEntity(artName,textProvider,textureCache,portraitImage,decalImage,damageImage,healthImage,portraitWidth,portraitHeight,upperDamageValueAnchorX,upperDamageValueAnchorY,upperDamageAnchorX,upperDamageAnchorY,upperDamageWidth,upperDamageHeight,upperHealthValueAnchorX,upperHealthValueAnchorY,upperHealthAnchorX,upperHealthAnchorY,upperHealthWidth,upperHealthHeight,decalAnchorX,decalAnchorY,decalWidth,decalHeight,(int) ((supportProperties.getStatistics().getDamage() + supportDamageBonus) * damageDealtFactor),0,false,supportDamageBonus,0,new ArrayList<>());

					/* Register the anchor */
					supportEntity = new AnchoredMeshEntity(entity,registerCameraAnchor(new CameraAnchor()
					{
						@Override
						public void onUpdate(Vector3f point)
						{
							/* Compute the location */
							Vector3f location = PhotonUtils.translateInDirection(getSupportDisplayLocation(),PhotonUtils.UP_VECTOR,0.8f);
							// Moves the support location 0.002 along the normalised projection
							// vector between it and the camera eye.
							location = PhotonUtils.translateInDirection(location,PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(location,graphicsContext.getCamera().getEyePosition())),0.002f);
							// The animation point sits 1.2 above the display location (the entity
							// sits at 0.8) and reuses the eye direction of the already offset
							// location.
							Vector3f animationLocation = PhotonUtils.translateInDirection(PhotonUtils.translateInDirection(getSupportDisplayLocation(),PhotonUtils.UP_VECTOR,1.2f),PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(location,graphicsContext.getCamera().getEyePosition())),0.002f);

							/* Compute the rotation */
							Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							// These matrix calls post-multiply, so vertices take the last-applied
							// transform first. Here that means yaw by the camera orbit X, then
							// uniform scale 2, then translation to location.
							rotation.translate(location);
							rotation.scale(new Vector3f(2,2,2));
							rotation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),PhotonUtils.Y_AXIS);

							Matrix4f animationRotationMatrix = new Matrix4f();
							animationRotationMatrix.setIdentity();
							// Pitch follows the negated camera orbit Y plus pi, about the X axis.
							animationRotationMatrix.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + 3.1415927f),PhotonUtils.X_AXIS);

							/* Tilt it with the camera pitch */
							Matrix4f.mul(rotation,animationRotationMatrix,rotation);

							/* Center the entity */
							Matrix4f center = new Matrix4f();
							center.setIdentity();
							// Combined with the earlier translate(location), this half-turn about
							// Y and translation by -location turn the yaw, pitch and scale about
							// location rather than the origin.
							center.rotate(3.1415927f,PhotonUtils.Y_AXIS);
							center.translate(location.negate(new Vector3f()));

							/* Apply the centering transformation */
							Matrix4f.mul(rotation,center,rotation);

							/* Create the transformation */
							Matrix4f moveToPosition = new Matrix4f();
							moveToPosition.setIdentity();
							moveToPosition.translate(animationLocation);

							/* Apply the transformation */
							rotation = Matrix4f.mul(rotation,moveToPosition,new Matrix4f());

							/* Update the matrix */
							entity.getLocation().set(animationLocation);
							entity.setStaticModelMatrix(rotation);
						}

						@Override
						public float getXFactor()
						{
							// onUpdate ignores the anchored point and places the entity from
							// getSupportDisplayLocation. These factors only pick viewport (0, 0)
							// for the unused world point.
							return 0;
						}

						@Override
						public float getYFactor()
						{
							return 0;
						}
					}));

					/* Add it to the universe */
					universe.addEntity(supportLayer,entity);
				}

				catch (Exception exception)
				{
					uiContext.onError(exception);
				}
			}

			/**
			 * Game state (destroyed flag, web, army counts, tile, plate) changes at once. The unit
			 * and support entities stay visible while sinking and are removed only on expiry. The
			 * event lasts 1 ms when instantaneous, otherwise 1000 ms.
			 */
			public void onDestroy(boolean instantaneous)
			{
				/* Mark as destroyed */
				destroyed = true;

				/* Remove the web */
				removeWeb();

				/* Count the vanquished army */
				if (card.getType() == 0)
				{
					/* Increment armies vanquished */
					turnStatsArmiesVanquished++;
					// Type 0 cards count toward both the turn counter and the owning player's game
					// stat.
					players[playerIndex].setGameStatsFriendlyArmiesVanquished(players[playerIndex].getGameStatsFriendlyArmiesVanquished() + 1);
				}

				/* Clear the tile */
				tiles.get(tileIndex).setUnit(null);

				/* Remove the tile plate */
				universe.removeEntity(tileLayer,plateEntity);

				/* Note the current location */
				Vector3f start = new Vector3f(mapLocation);

				/* Start an animation */
				graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(instantaneous ? 1L : 1000L)
				{
					long timeElapsed;

					@Override
					public void onFrame(long elapsedTime)
					{
						/* Sink into the ground */
						timeElapsed += elapsedTime;

						/* Update the map location */
						mapLocation.set(PhotonUtils.translateInDirection(start,PhotonUtils.UP_VECTOR.negate(new Vector3f()),(timeElapsed / 1000.0f) * 1.25f));

						/* Update the displays */
						getUnitDisplayLocation().set(getMapLocation());
						// Display locations follow the sinking map location, so the anchor update
						// below moves the attached entities with it.
						getSupportDisplayLocation().set(getMapLocation());

						/* Update anchors */
						MatchScreenState.this.updateCameraAnchors();
					}

					@Override
					public void onExpiry()
					{
						/* Remove the unit entity */
						unitEntity.getRegistration().remove();
						universe.removeEntity(unitLayer,unitEntity.getEntity());

						/* If it exists */
						if (supportEntity != null)
						{
							/* Remove the support entity */
							supportEntity.getRegistration().remove();
							universe.removeEntity(supportLayer,supportEntity.getEntity());
						}

						/* Remove animations */
						removeAnimationInstances();
						removeTraitAnimations();
					}
				});
			}
		}

		/** The ui context **/
		UIContext uiContext;

		/** The universe **/
		Universe universe;

		/** The services **/
		ClientServices services;

		/** The graphics context **/
		GraphicsContext graphicsContext;

		/** The players **/
		PlayerState players[];

		/** The turn stats, number of armies vanquished **/
		int turnStatsArmiesVanquished;

		/** The map tiles **/
		List<MapTileState> tiles;

		/** The unit layer **/
		private EntityLayer unitLayer;

		/** The tile layer **/
		private EntityLayer tileLayer;

		/** The support layer **/
		private EntityLayer supportLayer;
	}

}
