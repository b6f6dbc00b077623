package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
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
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

@SuppressWarnings("serial")
public class MatchScreen extends Screen {

	private static TextStyle DECK_COUNT_STYLE;

	class MatchScreenState extends ScreenState {

		GraphicsContext graphicsContext;

		private EntityLayer[] cardLayers;

		ClientServices services;
		UIContext uiContext;

		int currentPlayerIndex;
		boolean gameActionRunning;
		int roundCounter;

		private Vector3f deckLocation;

		private boolean shortAspectRatio;

		@SuppressWarnings("unused")
		private abstract class CameraAnchorRegistration {
			public abstract void reregister();

			public abstract void remove();
		}

		private abstract class CameraAnchor {

			public abstract float getXFactor();

			public abstract void onUpdate(Vector3f projectionPoint);

			public abstract float getYFactor();

			/**
			 * The x and y factors are fractions of the viewport; for example 0.5, 0.5 is its
			 * centre. The screen point is converted into a world point for onUpdate.
			 */
			public void update() {
				Perspective perspective = graphicsContext.getEngine().getPerspective();
				onUpdate(PhotonUtils.getWorldPoint(new Vector2f(perspective.getViewportWidth() * getXFactor(),
						perspective.getViewportHeight() * getYFactor()), perspective));
			}

		}

		/**
		 * Pairs an entity with its anchor registration so both can be removed together. The
		 * registration is replaced when a drawn card moves from the slide anchor to the resting
		 * anchor.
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

			@SuppressWarnings("unused")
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

		class UnitState {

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

			private int playerIndex;

			private Card card;
			private CardArt art;
			private CardArtTemplate template;
			private ArmyProperties armyProperties;

			private double damageDealtFactor;
			private double damageReceivedFactor;
			private int remainingHealth;
			private List<Integer> traits;
			private boolean resurgence;

			private int tileIndex;
			private int remainingMoves;

			private List<EffectAnimationInstance> animationInstances;
			private List<FrameEngineEvent> traitAnimations;

			private Vector3f mapLocation;
			private Vector3f unitDisplayLocation;
			private Vector3f supportDisplayLocation;
			private MeshEntity plateEntity;
			private AnchoredMeshEntity unitEntity;
			private int combatSound;
			private boolean webbed;
			private List<SpriteEntity> webSpriteEntities;

			private Card support;
			private SupportProperties supportProperties;
			private AnchoredMeshEntity supportEntity;
			private int supportCombatSound;
			private int damageBonus;
			private int healthBonus;
			private int supportDamageBonus;

			private List<String> permanentEffectDescriptionList;
			private List<String> roundEffectDescriptionList;

			private List<String> permanentEffectDescriptionListSupport;
			private List<String> roundEffectDescriptionListSupport;

			private boolean destroyed;

			public UnitState(int playerIndex, Card card, CardArt art, CardArtTemplate template) {
				this.playerIndex = playerIndex;
				this.card = card;
				this.art = art;
				this.template = template;
				// The cast throws if the card's properties are not ArmyProperties.
				armyProperties = (ArmyProperties) card.castProperties();
				// Damage factors start at 1.0, which leaves damage unchanged.
				damageDealtFactor = 1.0d;
				damageReceivedFactor = 1.0d;
				remainingHealth = armyProperties.getStatistics().getHealth();
				// The trait list is copied so changes made during the match do not alter the
				// card's properties.
				traits = new ArrayList<Integer>(armyProperties.getTraits().getTraits());
				resurgence = false;
				// -1 is outside every valid tile index.
				tileIndex = -1;
				// Only type 1 cards get moves: 3 with trait 6, otherwise 2. All other types get 0.
				remainingMoves = card.getType() == 1 ? (traits.contains(Integer.valueOf(6)) ? 3 : 2) : 0;
				animationInstances = new ArrayList<EffectAnimationInstance>();
				traitAnimations = new ArrayList<FrameEngineEvent>();
				mapLocation = new Vector3f();
				unitDisplayLocation = new Vector3f();
				supportDisplayLocation = new Vector3f();

				combatSound = art.getCombatSound();
				webSpriteEntities = new ArrayList<SpriteEntity>();

				permanentEffectDescriptionList = new ArrayList<String>();
				roundEffectDescriptionList = new ArrayList<String>();
				permanentEffectDescriptionListSupport = new ArrayList<String>();
				roundEffectDescriptionListSupport = new ArrayList<String>();

				destroyed = false;
			}

			public List<String> getPermanentEffectDescriptionList() {
				return permanentEffectDescriptionList;
			}

			public List<String> getRoundEffectDescriptionList() {
				return roundEffectDescriptionList;
			}

			public List<String> getPermanentEffectDescriptionListSupport() {
				return permanentEffectDescriptionListSupport;
			}

			public List<String> getRoundEffectDescriptionListSupport() {
				return roundEffectDescriptionListSupport;
			}
		}

		class PlayerState {

			private int playerIndex;

			private int deckCount;
			private int handCount;
			private List<AnchoredMeshEntity> deckCardEntities;

			private HandCardState focusedHandCard;
			List<HandCardState> handCardEntities;

			private Element avatarElement;
			private TextElement goldValueLabel;
			private TextElement deckCountLabel;
			private float deckZFactor;

			final void drawCard(final String cardID) {
				defocusCard();

				// Stays true for the whole 500 ms slide. It is cleared only on an empty deck or in
				// onExpiry.
				gameActionRunning = true;
				final boolean self = playerIndex == currentPlayerIndex;

				// An empty deck draws nothing, but the focused card has already been defocused.
				if (deckCount == 0) {
					gameActionRunning = false;
				} else {
					deckCount--;

					// When the last card is drawn, a round update is triggered and the count label
					// is hidden by zero bounds, not by text.
					if (deckCount == 0) {
						onRoundUpdate(roundCounter);
						deckCountLabel.setVisibleBounds(0.0f, 0.0f, 0.0f, 0.0f);
					} else {
						// A failure to set the label or play the sound is ignored so the draw
						// still completes.
						try {
							deckCountLabel.setText(new Text[] { new Text(deckCount + " cards", DECK_COUNT_STYLE, true) });
						} catch (Exception exception) {
						}
					}

					try {
						services.getAudioService().playSound("effect_draw_card");
					} catch (Exception exception) {
					}

					// The top deck card is taken from the end of the list. Its anchor and entity
					// are removed before the same AnchoredMeshEntity is reused as the hand card.
					final AnchoredMeshEntity anchor = deckCardEntities.get(deckCardEntities.size() - 1);
					deckCardEntities.remove(deckCardEntities.size() - 1);
					anchor.getRegistration().remove();
					graphicsContext.getEngine().getPerspective().getUniverse()
							.removeEntity(cardLayers[0], anchor.getEntity());

					Card card = null;
					CardArt art = null;
					// Only the drawing player's card is built face up. The opponent's card keeps
					// its card-back entity. If loading fails, the error is reported and the
					// card-back entity stays.
					if (self) {
						try {
							card = services.getAssetService().get(Card.class, cardID);
							art = services.getAssetService().get(CardArt.class, card.getArt());
							CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class,
									art.getTemplate());
							anchor.setEntity(createCardEntity(card, art, template));
						} catch (Exception exception) {
							uiContext.onError(exception);
						}
					}

					final Reference scaleFactor = Reference.create(0.25f);
					final Reference xFactor = Reference.create(0.8f);
					// The current player's cards sit at y 0.15 and the other player's at 0.85.
					// This matches the deck's 0.5 + 0.35 * zFactor when zFactor is -1 or 1.
					final Reference yFactor = Reference.create(0.5f
							+ (0.35f * (currentPlayerIndex == playerIndex ? -1.0f : 1.0f)));
					// Own cards start half a turn past the hand flip and gain PI over the 500 ms.
					// Together with the extra PI in the flip matrix, they end at the same flip the
					// hand anchor uses, so the card turns over while it slides.
					final Reference rotationFactor = Reference.create(self ? (float) Math.PI : 0.0f);
					// The starting x replaces the 0.8 default with the left edge of the gold label
					// as a fraction of engine width. This matches the deck's x on a non-short
					// aspect ratio.
					xFactor.setValue((goldValueLabel.getX().getValue() - goldValueLabel.getWidth().getValue() * 0.5f)
							/ graphicsContext.getEngine().getWidth().getValue());

					final Reference xOffset = Reference.create(0.0f);
					final Reference yOffset = Reference.create(0.0f);
					final Reference zOffset = Reference.create(0.0f);
					final Reference scaleOffset = Reference.create(0.0f);

					final HandCardState handCardState = new HandCardState(card, art, anchor, xOffset, yOffset, zOffset,
							scaleOffset);

					/*
					 * The drawn card starts at the deck and slides into its place in the hand
					 */
					handCardEntities.add(handCardState);
					handCardState.setHandIndex(handCardEntities.size() - 1);
					handCount++;

					final CameraAnchor cameraAnchor = new CameraAnchor() {

						@Override
						public void onUpdate(Vector3f projectionPoint) {
							Vector3f horizontalPoint = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(
									graphicsContext.getCamera().getView(), projectionPoint));
							Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint, horizontalPoint,
									-0.005f);

							float cardScale = (Float) scaleFactor.getValue();
							Matrix4f staticMatrix = new Matrix4f();
							staticMatrix.setIdentity();
							staticMatrix.translate(adjustedPoint);
							staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
							staticMatrix.rotate(
									PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
									PhotonUtils.Y_AXIS);

							Matrix4f rotationYMatrix = new Matrix4f();
							rotationYMatrix.setIdentity();
							rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
									- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

							Matrix4f transformationMatrix = new Matrix4f();
							Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

							Matrix4f flipMatrix = new Matrix4f();
							flipMatrix.setIdentity();
							flipMatrix.rotate(PhotonUtils.normaliseRadians((Float) rotationFactor.getValue() + (float) Math.PI),
									PhotonUtils.Y_AXIS);

							Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());

							anchor.getEntity().getLocation().set(adjustedPoint);
							anchor.getEntity().setStaticModelMatrix(finalMatrix);
							anchor.getEntity().recalculateMatrix();
						}

						@Override
						public float getYFactor() {
							return (Float) yFactor.getValue();
						}

						@Override
						public float getXFactor() {
							return (Float) xFactor.getValue();
						}
					};

					final CameraAnchor unpivotCameraAnchor = cameraAnchor;
					final CameraAnchorRegistration registration = registerCameraAnchor(unpivotCameraAnchor);

					// Distance from the start x to the final hand x, fixed once when the slide
					// begins. The hand term reduces to 0.1 + 0.04 * handIndex + xOffset, so index
					// 2 lands at 0.18. Each frame removes distance * elapsed / 500, so the slide
					// covers the full distance once 500 ms have elapsed.
					final float distance = (Float) xFactor.getValue()
							- ((0.1f + (0.04f * getHandCount()))
									- (0.04f * (getHandCount() - handCardState
											.getHandIndex())) + (Float) xOffset.getValue());
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(500L) {

						@Override
						public void onFrame(long elapsed) {
							xFactor.setValue((Float) xFactor.getValue()
									- (distance * ((float) elapsed / 500.0f)));
							if (self) {
								rotationFactor.setValue((Float) rotationFactor.getValue()
										+ ((float) Math.PI * ((float) elapsed / 500.0f)));
							}
							unpivotCameraAnchor.update();
						}

						@Override
						public void onExpiry() {
							// The sliding anchor is swapped for a resting anchor that recomputes
							// x, y and fan from the live hand count each update. Hand changes
							// during the slide are corrected here.
							registration.remove();
							rotationFactor.setValue(0.0f);

							// On a small physical screen, the current player's hand is scaled by
							// 1.3 and raised by 0.03 in y.
							final boolean enlarge = uiContext.isSmallPhysicalScreen()
									&& playerIndex == currentPlayerIndex;
							CameraAnchor newCameraAnchor = new CameraAnchor() {

								@Override
								public void onUpdate(Vector3f projectionPoint) {
									int handIndex = handCardState.getHandIndex();
									Vector3f horizontalPoint = PhotonUtils
											.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera()
													.getView(), projectionPoint));
									// Earlier hand indices are pushed further along the view
									// direction. With 4 cards, index 0 gets 0.008 and index 3 gets
									// 0.002, plus zOffset.
									float zTranslate = (Float) zOffset.getValue() + ((getHandCount() - handIndex) * 0.002f);
									Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint,
											horizontalPoint, zTranslate);

									float cardScale = (Float) scaleFactor.getValue() + (Float) scaleOffset.getValue();
									if (enlarge) {
										cardScale = cardScale * 1.3f;
									}

									int handCount = getHandCount();
									float half = (float) handCount / 2.0f;

									float offsetIndex = 0;
									// The focused card keeps offsetIndex 0, so it is not fanned.
									// Even counts give no zero slot: with 4 cards and half 2,
									// indices 0 to 3 give -2, -1, 1, 2.
									if (focusedHandCard == null || !focusedHandCard.equals(handCardState)) {
										if (PhotonUtils.isEven(handCount)) {
											if (handCardState.getHandIndex() < half) {
												offsetIndex = (half - (float) handCardState.getHandIndex()) * -1.0f;
											} else {
												offsetIndex = handCardState.getHandIndex() - half;
											}
										} else {
											if (handCardState.getHandIndex() == half - 0.5f) {
												offsetIndex = 0.0f;
											} else if (handCardState.getHandIndex() < half) {
												offsetIndex = (half - (float) handCardState.getHandIndex()) * -1.0f;
											} else {
												offsetIndex = handCardState.getHandIndex() - half;
											}
										}
									}

									// The opponent's hand is mirrored, so its fan tilts the other
									// way.
									if (playerIndex != currentPlayerIndex) {
										offsetIndex = offsetIndex * -1.0f;
									}

									Matrix4f staticMatrix = new Matrix4f();
									staticMatrix.setIdentity();
									staticMatrix.translate(adjustedPoint);
									staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
									staticMatrix.rotate(
											PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
											PhotonUtils.Y_AXIS);

									Matrix4f rotationYMatrix = new Matrix4f();
									rotationYMatrix.setIdentity();
									rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
											- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

									Matrix4f transformationMatrix = new Matrix4f();
									Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

									Matrix4f flipMatrix = new Matrix4f();
									flipMatrix.setIdentity();
									flipMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI), PhotonUtils.Y_AXIS);

									// Fan the cards out around the middle of the hand
									Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());
									Matrix4f rotationMatrix = new Matrix4f();
									rotationMatrix.setIdentity();
									// Each unit of offsetIndex tilts the card by 0.02 of a full
									// turn about Z. An offsetIndex of -2 gives 0.08 turn, about
									// 28.8 degrees.
									rotationMatrix.rotate(PhotonUtils.normaliseRadians(offsetIndex * -0.02f
											* 6.2831855f), PhotonUtils.Z_AXIS);
									finalMatrix = Matrix4f.mul(finalMatrix, rotationMatrix, new Matrix4f());

									anchor.getEntity().getLocation().set(adjustedPoint);
									anchor.getEntity().setStaticModelMatrix(finalMatrix);
									anchor.getEntity().recalculateMatrix();
								}

								@Override
								public float getYFactor() {
									float playerMultiplier = playerIndex != currentPlayerIndex ? 0.02f
											: -0.02f;
									float offsetFactor = getHandCardOffsetFactor(handCardState.getHandIndex());
									float value = (Float) yFactor.getValue() + (Float) yOffset.getValue() + (playerMultiplier
											* offsetFactor);
									if (enlarge) {
										value += 0.03f;
									}
									return value;
								}

								@Override
								public float getXFactor() {
									return (0.1f + (0.04f * getHandCount()))
											- (0.04f * (getHandCount() - handCardState
													.getHandIndex())) + (Float) xOffset.getValue();
								}
							};
							CameraAnchorRegistration newRegistration = registerCameraAnchor(newCameraAnchor);
							anchor.setRegistration(newRegistration);

							gameActionRunning = false;

							// Anchors are refreshed on the next frame so the new registration is
							// placed without waiting for the next update.
							graphicsContext.getEngine().runNextFrame(new Runnable() {

								@Override
								public void run() {
									updateCameraAnchors();
								}
							});
						}
					});
				}
			}

			/**
			 * Adds one small card back per card in the deck, textured by the player's faction.
			 * Each card gets its own anchor, and the entity is listed in index order.
			 */
			private void renderDeck(float zFactor) {
				deckZFactor = zFactor;

				for (int i = 0; i < getDeckCount(); i++) {
					final MeshEntity deckCardEntity = GraphicsUtils.createCardBackEntity(graphicsContext
							.getTextureCache().get(
									"resources/images/card_art_backs/card_back_"
											+ Faction.FACTION_NAMES[getPlayer().getFaction()].toLowerCase()
											+ "_small.tba"));
					graphicsContext.getEngine().getPerspective().getUniverse()
							.addEntity(cardLayers[0], deckCardEntity);
					// Add camera anchor for deck
					final float index = i;
					CameraAnchorRegistration registration = registerCameraAnchor(new CameraAnchor() {

						@Override
						public void onUpdate(Vector3f projectionPoint) {
							Vector3f horizontalPoint = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(
									graphicsContext.getCamera().getView(), projectionPoint));
							// The depth offset depends on the live deck count, and drawCard
							// removes the highest index. The top card therefore always sits at (1
							// * 0.002) + 0.003 = 0.005. Lower cards step back 0.002 each.
							Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint, horizontalPoint,
									((getDeckCount() - index) * 0.002f) + 0.003f);

							// Deck cards are drawn at 0.2 scale on a short aspect ratio, otherwise
							// 0.25.
							float cardScale = !shortAspectRatio ? 0.25f
									: 0.2f;
							Matrix4f staticMatrix = new Matrix4f();
							staticMatrix.setIdentity();
							staticMatrix.translate(adjustedPoint);
							staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
							staticMatrix.rotate(
									PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
									PhotonUtils.Y_AXIS);

							Matrix4f rotationYMatrix = new Matrix4f();
							rotationYMatrix.setIdentity();
							rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
									- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

							Matrix4f transformationMatrix = new Matrix4f();
							Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

							Matrix4f flipMatrix = new Matrix4f();
							flipMatrix.setIdentity();
							flipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

							Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());

							deckLocation.set(adjustedPoint);
							deckCardEntity.getLocation().set(adjustedPoint);
							deckCardEntity.setStaticModelMatrix(finalMatrix);
						}

						@Override
						public float getYFactor() {
							return 0.5f + (0.35f * zFactor);
						}

						@Override
						public float getXFactor() {
							// On a short aspect ratio, the deck is centred on the avatar.
							// Otherwise it sits at the left edge of the gold label.
							if (shortAspectRatio) {
								return (avatarElement.getX().getValue() + (avatarElement.getWidth().getValue() * 0.5f))
										/ graphicsContext.getEngine().getWidth().getValue();
							} else {
								return (goldValueLabel.getX().getValue() - goldValueLabel.getWidth().getValue() * 0.5f)
										/ graphicsContext.getEngine().getWidth().getValue();
							}
						}
					});
					deckCardEntities.add(new AnchoredMeshEntity(deckCardEntity, registration));
				}
			}

		}

	}
}
