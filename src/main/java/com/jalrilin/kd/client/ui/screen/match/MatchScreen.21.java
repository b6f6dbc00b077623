package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.particle.ParticleEffectContext;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.ui.text.TextStyle;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {

	private static final TextStyle SMALL_FLOATING_TEXT_DAMAGE_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0.05f, 0.5d, "Germania One", 0);
	private static final TextStyle SMALL_FLOATING_TEXT_HEAL_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(0, 255, 0), new Vector3f(0, 0, 0), 0.05f, 0.5d, "Germania One", 0);

	/**
	 * Per-match state shared by the unit, tile and effect code. turnPlayerIndex is the side whose
	 * turn it is, currentPlayerIndex the viewing side.
	 */
	class MatchScreenState extends ScreenState {

		int currentPlayerIndex;
		EntityLayer effectsLayerBlurred;
		GraphicsContext graphicsContext;
		Random graphicsRandom;
		PlayerState[] players;
		ClientServices services;
		private EntityLayer tileLayer;
		List<MapTileState> tiles;
		int turnPlayerIndex;
		UIContext uiContext;
		private EntityLayer unitLayer;
		Universe universe;

		/**
		 * Pairs a mesh with its camera anchor registration. Redraws replace the mesh and keep the
		 * registration.
		 */
		class AnchoredMeshEntity {

			private MeshEntity entity;
			private CameraAnchorRegistration registration;

			public AnchoredMeshEntity(MeshEntity entity, CameraAnchorRegistration registration) {
				this.entity = entity;
				this.registration = registration;
			}

			public MeshEntity getEntity() {

				return entity;

			}

			public void setEntity(MeshEntity entity) {

				this.entity = entity;

			}

			public CameraAnchorRegistration getRegistration() {

				return registration;

			}

			public void setRegistration(CameraAnchorRegistration registration) {

				this.registration = registration;

			}

		}

		/**
		 * Client-side view of one unit on the board: its card and support, bonuses, health, moves,
		 * traits and the entities that draw them.
		 */
		class UnitState {

			private AnchoredMeshEntity unitEntity;
			private AnchoredMeshEntity supportEntity;
			private MeshEntity plateEntity;
			private int remainingMoves;
			private boolean webbed;
			private List<SpriteEntity> webSpriteEntities;
			private List<String> roundEffectDescriptionList;
			private List<String> roundEffectDescriptionListSupport;
			private List<FrameEngineEvent> traitAnimations;

			/**
			 * Tracks an effect animation together with whether it was added on its owner's turn.
			 */
			private class EffectAnimationInstance {

				private AnimationSequenceInstance instance;
				private boolean selfCast;

				public EffectAnimationInstance(AnimationSequenceInstance instance, boolean selfCast) {

					this.instance = instance;
					this.selfCast = selfCast;

				}

				public AnimationSequenceInstance getInstance() {

					return instance;

				}

				public boolean isSelfCast() {

					return selfCast;

				}

			}

			private List<EffectAnimationInstance> animationInstances;
			private Card card;
			private Card support;
			private ArmyProperties armyProperties;
			private SupportProperties supportProperties;
			private CardArt art;
			private CardArtTemplate template;
			private double damageDealtFactor;
			private double damageReceivedFactor;
			private int damageBonus;
			private int supportDamageBonus;
			private int healthBonus;
			private int remainingHealth;
			private int tileIndex;
			private int playerIndex;
			private int combatSound;
			private int supportCombatSound;
			private boolean resurgence;
			private boolean destroyed;
			private List<Integer> traits;
			private Vector3f unitDisplayLocation;
			private Vector3f supportDisplayLocation;
			private Vector3f mapLocation;

			/**
			 * The removal callback is queued on the given player's list, and onWebbed passes the
			 * opponent's index. remove(description) drops only the first equal string, so each
			 * callback removes one duplicate.
			 */
			public void addRoundEffectDescription(boolean support, int player, String description) {

				// Add to list of descriptions for display on screen
				(support ? roundEffectDescriptionListSupport : roundEffectDescriptionList).add(description);

				// Add callback for removal of entry
				players[player].getRoundEffectRemovals().add(new Runnable() {

					@Override
					public void run() {
						(support ? roundEffectDescriptionListSupport : roundEffectDescriptionList).remove(description);
					}

				});

			}

			public void resetTraitAnimations() {

				// Clearing first keeps repeated resets from stacking effects. Each occurrence in
				// traits adds one effect, so a trait listed twice shows twice.
				removeTraitAnimations();

				for (int trait : getTraits()) {

					// Traits without a case here get no particle effect.
					switch (trait) {

						case 10:
							addTraitAnimation("lethal_effect");
							break;

						case 9:
							addTraitAnimation("disease_effect");
							break;

						case 12:
							addTraitAnimation("regeneration_effect");
							break;

						case 16:
							addTraitAnimation("vampirism_effect");
							break;

						case 5:
							addTraitAnimation("effect_ward");
							break;

					}

				}

			}

			private void addTraitAnimation(String name) {

				try {

					// Setup new particle effect
					FrameEngineEvent particleEffect = graphicsContext.getAnimationProvider().createParticleEffectInstance(services.getAssetService().get(ParticleEffectAnimation.class, name)).createParticleEffectEvent(graphicsContext.getEngine(), universe, effectsLayerBlurred, new ParticleEffectContext(mapLocation, graphicsRandom));

					// Add to engine
					graphicsContext.getEngine().addEngineEvent(particleEffect);

					// Keep to allow for later removal
					traitAnimations.add(particleEffect);

				} catch (Exception e) {

					// On failure the event is neither added to the engine nor kept in
					// traitAnimations.
					uiContext.onError(e);

				}

			}

			public void removeTraitAnimations() {

				// Remove all trait animations from engine
				for (FrameEngineEvent animation : traitAnimations) {

					graphicsContext.getEngine().removeEngineEvent(animation);
					// Removed from the engine before expiry. The list is cleared afterwards so a
					// later reset does not remove these events twice.
					animation.onExpiry();

				}

				traitAnimations.clear();

			}

			public int getCombatSound() {

				return combatSound;

			}

			public int getSupportCombatSound() {

				return supportCombatSound;

			}

			public void addAnimationInstance(AnimationSequenceInstance instance) {

				// selfCast is fixed when the instance is added: it is true when the owner is the
				// turn player at that moment.
				animationInstances.add(new EffectAnimationInstance(instance, turnPlayerIndex == playerIndex));

			}

			public void removeAnimationInstances() {

				// The index only advances when nothing is removed, because remove(i) shifts the
				// next entry into slot i.
				for (int i = 0; i < animationInstances.size();) {

					// Destroyed units drop every instance. Otherwise an effect is disposed on the
					// turn of the side that cast it: a self-cast effect on the owner's turn, any
					// other effect on the opponent's turn.
					EffectAnimationInstance instance = animationInstances.get(i);

					// Remove if self-cast and on owner's turn OR if not self-cast and on opponent's turn
					if (destroyed || ((instance.isSelfCast() && turnPlayerIndex == playerIndex) || (!instance.isSelfCast() && turnPlayerIndex != playerIndex))) {

						instance.getInstance().dispose();
						animationInstances.remove(i);

					} else {

						i++;

					}

				}

			}

			public int getRemainingMoves() {
				return remainingMoves;
			}

			public void setRemainingMoves(int remainingMoves) {
				this.remainingMoves = remainingMoves;
			}

			public void onWebbed() {

				// The guard keeps a second web from adding another sprite ring and another removal
				// callback.
				if (!webbed) {

					webbed = true;

					// Add sprites for each tile around unit, 60 degrees apart
					for (int i = 0; i < 6; ++i) {

						// Each pass places one web at i * 1.0471976 radians (pi / 3) from the
						// unit's location, so i = 0..5 gives 0, 60, ... 300 degrees, each 1.003679
						// units out. An empty webAnimations makes nextInt(0) throw, which the
						// catch below handles.
						try {

							// Select random web
							int webIndex = graphicsRandom.nextInt(webAnimations.size());

							// Create and setup sprite
							SpriteEntity sprite = new SpriteEntity(new SpriteModel("tile-web-" + webIndex, (Sprite) webAnimations.get(webIndex), -1), 0.5f, false, false);

							// Place web on map
							sprite.getLocation().set(PhotonUtils.translateInDirection(unitEntity.getEntity().getLocation(), PhotonUtils.getForwardDirection(i * 1.0471976f), 1.003679f));

							// Add sprite
							universe.addEntity(unitLayer, sprite);

							webSpriteEntities.add(sprite);

						} catch (Exception e) {

							e.printStackTrace();
							// The first failure stops placing further webs. webbed stays true and
							// the removal callback is still registered, so removeWeb clears
							// whatever sprites were added.
							break;

						}

					}

					// Append to effect description
					addRoundEffectDescription(false, (playerIndex == 0 ? 1 : 0), "Web: Cannot move or attack");

					// Add list of removals
					players[playerIndex == 0 ? 1 : 0].getRoundEffectRemovals().add(new Runnable() {

						@Override
						public void run() {
							// removeWeb checks webbed, so a second run does nothing.
							removeWeb();
						}

					});

				}

			}

			private void removeWeb() {

				if (webbed) {

					webbed = false;

					// Now remove sprites
					for (SpriteEntity sprite : webSpriteEntities) {

						universe.removeEntity(unitLayer, sprite);

					}

					webSpriteEntities.clear();

				}

			}

			public boolean isWebbed() {
				return webbed;
			}

			/**
			 * The vectors are updated in place, so references returned by the getters follow the
			 * move. Any display offset is reset to the tile.
			 */
			private void setTileIndex(int tileIndex) {

				// Set internal tile index
				this.tileIndex = tileIndex;

				// Update current map location
				this.mapLocation.set(tiles.get(tileIndex).tileEntity.getLocation());

				// Reset unit display location
				this.unitDisplayLocation.set(mapLocation);

				// Reset support display location
				this.supportDisplayLocation.set(mapLocation);

			}

			public Vector3f getMapLocation() {

				return mapLocation;

			}

			public Vector3f getUnitDisplayLocation() {

				return unitDisplayLocation;

			}

			public Vector3f getSupportDisplayLocation() {

				return supportDisplayLocation;

			}

			public AnchoredMeshEntity getUnitEntity() {

				return unitEntity;

			}

			/**
			 * Trait effects are rebuilt at mapLocation, so the tile should already be set.
			 */
			public void setUnitEntity(AnchoredMeshEntity unitEntity) {

				this.unitEntity = unitEntity;

				// Update traits
				resetTraitAnimations();

			}

			public AnchoredMeshEntity getSupportEntity() {

				return supportEntity;

			}

			public int getTileIndex() {
				return tileIndex;
			}

			public int getPlayerIndex() {
				return playerIndex;
			}

			public void setPlayerIndex(int playerIndex) {
				this.playerIndex = playerIndex;
			}

			/**
			 * With a null support only the field changes. Traits, the support entity and
			 * animations are left as they were.
			 */
			public void addSupport(Card support) {

				// Set support
				this.support = support;

				// Add support traits
				if (support != null) {

					// Set support properties
					supportProperties = (SupportProperties) support.castProperties();

					// Add support traits, except traits 3 and 10
					for (Integer trait : supportProperties.getTraits().getTraits()) {

						// Support traits 3 and 10 never reach the unit's trait list.
						switch (trait) {

							case 3:
							case 10:
								break;

							default:
								this.traits.add(trait);
								break;

						}

					}

					// Reset support entity
					resetSupportEntity();

					// Update traits
					resetTraitAnimations();

				}

			}

			public Card getCard() {
				return card;
			}

			public Card getSupport() {
				return support;
			}

			public MeshEntity getPlateEntity() {
				return plateEntity;
			}

			public void resetPlateEntity() {

				// Remove existing plate entity
				if (plateEntity != null) {

					// The old plate is removed first so repeated resets do not stack plates on the
					// tile.
					universe.removeEntity(tileLayer, plateEntity);

				}

				// Get map tile state
				MapTileState tileState = tiles.get(tileIndex);

				// Choose plate model which indicates whether unit can move
				boolean isReady = turnPlayerIndex == playerIndex && getRemainingMoves() > 0;
				// Colour depends on the viewing player (currentPlayerIndex), while readiness
				// depends on the turn player. A ready plate sits 0.3 up at 0.98/1/0.98 of the tile
				// scale, an idle one 0.12 up at 0.75/2/0.75.
				boolean isRed = getPlayerIndex() != currentPlayerIndex;
				MeshModel plateModel = isReady ? (isRed ? pulsatingReadyModelRed : pulsatingReadyModelBlue) : (isRed ? pulsatingTileModelRed : pulsatingTileModelBlue);

				// Create mesh entity
				plateEntity = new MeshEntity(plateModel, false, false);

				// Update location
				plateEntity.getLocation().set(PhotonUtils.translateInDirection(tileState.tileEntity.getLocation(), PhotonUtils.UP_VECTOR, isReady ? 0.3f : 0.12f));

				// Update rotation
				plateEntity.getRotation().set(tileState.tileEntity.getRotation());

				// Update scaling
				plateEntity.getScale().set(tileState.tileEntity.getScale().getX() * (isReady ? 0.98f : 0.75f), tileState.tileEntity.getScale().getY() * (isReady ? 1f : 2), tileState.tileEntity.getScale().getZ() * (isReady ? 0.98f : 0.75f));

				// Recalculate model matrix
				plateEntity.recalculateMatrix();

				// Add to universe
				universe.addEntity(tileLayer, plateEntity);

			}

			public ArmyProperties getArmyProperties() {
				return armyProperties;
			}

			public SupportProperties getSupportProperties() {
				return supportProperties;
			}

			public List<Integer> getTraits() {
				return traits;
			}

			public int getRemainingHealth() {
				return remainingHealth;
			}

			public int getDamageBonus() {
				return damageBonus;
			}

			public void setDamageBonus(int damageBonus) {
				this.damageBonus = damageBonus;
			}

			public int getSupportDamageBonus() {
				return supportDamageBonus;
			}

			public void setSupportDamageBonus(int supportDamageBonus) {
				this.supportDamageBonus = supportDamageBonus;
			}

			public int getHealthBonus() {
				return healthBonus;
			}

			public void setHealthBonus(int healthBonus) {
				this.healthBonus = healthBonus;
			}

			public double getDamageDealtFactor() {
				return damageDealtFactor;
			}

			public void setDamageDealtFactor(double damageDealtFactor) {
				this.damageDealtFactor = damageDealtFactor;
			}

			public double getDamageReceivedFactor() {
				return damageReceivedFactor;
			}

			public void setDamageReceivedFactor(double damageReceivedFactor) {
				this.damageReceivedFactor = damageReceivedFactor;
			}

			public void setRemainingHealth(int remainingHealth) {
				this.remainingHealth = remainingHealth;
			}

			public boolean isResurgence() {
				return resurgence;
			}

			public void setResurgence(boolean resurgence) {
				this.resurgence = resurgence;
			}

			public void onUpgrade(Card upgrade) {

				try {

					// Remember whether trait 6 was present before the upgrade
					boolean hadTraitSix = traits.contains(6);

					// Remove traits from existing card
					traits.removeAll(armyProperties.getTraits().getTraits());

					// Add new card
					card = upgrade;

					// Add new card traits
					armyProperties = (ArmyProperties) upgrade.castProperties();
					// removeAll drops every copy of the old card's traits, including copies that
					// the support added, so the support traits are added again below.
					traits.addAll(armyProperties.getTraits().getTraits());

					// Add traits from support
					if (supportProperties != null) {

						// Add support traits, except traits 3 and 10
						for (Integer trait : supportProperties.getTraits().getTraits()) {

							switch (trait) {

								case 3:
								case 10:
									break;

								default:
									this.traits.add(trait);
									break;

							}

						}

					}

					// Load art and template
					art = services.getAssetService().get(CardArt.class, card.getArt());
					// The template is named by the art, so the art has to load first.
					template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());

					// Reset health
					remainingHealth = armyProperties.getStatistics().getHealth() + healthBonus;

					// Grant one more move if the upgrade adds trait 6
					if (traits.contains(6) && !hadTraitSix) {
						// Only a newly gained trait 6 grants the extra move. An upgrade from a
						// card that already had it leaves remainingMoves unchanged.
						remainingMoves++;
					}

					// Redraw unit entity
					resetUnitEntity();

					// Reset traits
					resetTraitAnimations();

				} catch (Exception e) {

					// Call error handler
					uiContext.onError(e);

				}

			}

			/**
			 * Healing caps at base health plus healthBonus, e.g. 3 + 10 with base 5 and bonus 1
			 * gives 6. The floating text shows the requested amount, not the amount gained.
			 */
			public void onHeal(int amount) {

				// Heal unit
				remainingHealth = Math.min(remainingHealth + amount, armyProperties.getStatistics().getHealth() + healthBonus);

				// Redraw unit entity
				resetUnitEntity();

				// Create floating number
				createFloatingText(SMALL_FLOATING_TEXT_HEAL_STYLE, "+" + String.valueOf(amount), PhotonUtils.translateInDirection(tiles.get(tileIndex).tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 0.5f));

			}

			/**
			 * Applied damage is truncated after scaling, e.g. 5 * 0.5 = 2.5 gives 2. The floating
			 * text shows the unscaled -5. Health is not clamped at zero here.
			 */
			public void onDamage(int damage) {

				// Damage unit
				remainingHealth -= (int) ((double) damage * damageReceivedFactor);

				// Redraw unit entity
				resetUnitEntity();

				// Create floating number
				createFloatingText(SMALL_FLOATING_TEXT_DAMAGE_STYLE, String.valueOf(-damage), PhotonUtils.translateInDirection(tiles.get(tileIndex).tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 0.5f));

			}

			/**
			 * Shown damage is ceil((base + damageBonus) * damageDealtFactor), e.g. (3 + 0) * 0.5 =
			 * 1.5 shows 2. The damaged marker is set while health is below base plus healthBonus.
			 */
			final void resetUnitEntity() {

				try {

					// Remove unit from universe
					universe.removeEntity(unitLayer, unitEntity.getEntity());

					// Get card display details
					String title = art.getName();

					// Create mesh entity
					MeshEntity entity = GraphicsUtils.createUnitEntity(title, graphicsContext.getTextProvider(), graphicsContext.getTextureCache(), graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + art.getPortraitImageFile()), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDecalImages()[card.getType()]), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDamageImage()), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getHealthImage()), (float) template.getUnitPortraitWidth(), (float) template.getUnitPortraitHeight(), (float) template.getUnitDamageValueAttachmentPoint().getX(), (float) template.getUnitDamageValueAttachmentPoint().getY(), (float) template.getUnitDamageAttachmentPoint().getX(), (float) template.getUnitDamageAttachmentPoint().getY(), (float) template.getUnitDamageWidth(), (float) template.getUnitDamageHeight(), (float) template.getUnitHealthValueAttachmentPoint().getX(), (float) template.getUnitHealthValueAttachmentPoint().getY(), (float) template.getUnitHealthAttachmentPoint().getX(), (float) template.getUnitHealthAttachmentPoint().getY(), (float) template.getUnitHealthWidth(), (float) template.getUnitHealthHeight(), (float) template.getUnitDecalAttachmentPoint().getX(), (float) template.getUnitDecalAttachmentPoint().getY(), (float) template.getUnitDecalWidth(), (float) template.getUnitDecalHeight(), (int) Math.ceil((armyProperties.getStatistics().getDamage() + damageBonus) * damageDealtFactor), getRemainingHealth(), getRemainingHealth() < armyProperties.getStatistics().getHealth() + healthBonus, damageBonus, healthBonus, traits);

					// Update unit entity
					unitEntity.setEntity(entity);

					// Add updated entity to engine
					universe.addEntity(unitLayer, entity);

					// Recalculate anchors
					updateCameraAnchors();

				} catch (Exception e) {

					// Call error handler
					uiContext.onError(e);

				}

			}

		}

	}

	/**
	 * A web's index in this list names its sprite model, and each entry is cast to Sprite.
	 */
	private List<TextureAnimationEvent> webAnimations;
	private MeshModel pulsatingReadyModelBlue;
	private MeshModel pulsatingReadyModelRed;
	private MeshModel pulsatingTileModelBlue;
	private MeshModel pulsatingTileModelRed;

}
