package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.mesh.MemoryMesh;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.TextElement;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {

	class MatchScreenState extends ScreenState {

		private EntityLayer[] cardLayers;

		private boolean expandingPreviewCard;

		private EntityLayer focusLayer;

		GraphicsContext graphicsContext;

		MatchActions matchActions;

		UIPanel overlayPanel;

		private List<UIComponent> previewButtons;

		private List<Element> previewElements;

		private EntityLayer previewLayer;

		private AnchoredMeshEntity previewShadeEntity;

		private boolean previewShaded;

		private AnchoredMeshEntity previewUnit;

		private Runnable removePreviewExpansion;

		ClientServices services;

		private EntityLayer shadeLayer;

		List<UIComponent> standardUIComponents;

		private List<Element> standardUIElements;

		// The label showing the remaining turn time.
		TextElement turnTimerLabel;

		UIContext uiContext;

		Universe universe;

		// A mesh entity together with its camera anchor registration.
		class AnchoredMeshEntity {

			private MeshEntity entity;

			private CameraAnchorRegistration registration;

			public AnchoredMeshEntity(MeshEntity entity, CameraAnchorRegistration registration) {

				super();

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

		// Passes the world point under a fixed screen position (given as viewport
		// factors) to onUpdate.
		private abstract class CameraAnchor {

			public void update() {

				Perspective perspective = graphicsContext.getEngine().getPerspective();

				onUpdate(PhotonUtils.getWorldPoint(
						new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor()),
						perspective));
			}

			public abstract float getXFactor();

			public abstract float getYFactor();

			public abstract void onUpdate(Vector3f anchoredWorldPoint);

		}

		private abstract class CameraAnchorRegistration {

			public abstract void reregister();

			public abstract void remove();

		}

		class PlayerState {

			/**
			 * Shows the given hand card as an enlarged preview that expands from its
			 * hand position towards the screen centre, with a shade behind it, trait
			 * descriptions and a discard button.
			 */
			private MeshEntity previewHandCard(HandCardState cardState) {

				// Clears any game message and focused card before the hand card is hidden, so
				// neither stays on screen under the preview.
				removeGameMessage();

				defocusCard();

				// Disable the hand card's layer while it is previewed.
				cardLayers[cardState.getHandIndex()].getProperties().setEnabled(false);

				// Tells the animation's expiry whether the expansion was already removed, since
				// both run later on the engine.
				final Reference<Boolean> expansionRemoved = Reference.create(false);

				// The hand index is read again when this runs, not captured now.
				removePreviewExpansion = new Runnable() {

					@Override
					public void run() {

						// Enable the hand card's layer again.
						cardLayers[cardState.getHandIndex()].getProperties().setEnabled(true);

						expansionRemoved.setValue(true);

						expandingPreviewCard = false;
					}
				};

				// Stays true until the animation expires or the expansion is removed, whichever
				// comes first.
				expandingPreviewCard = true;

				defocusCard();

				// A failed sound is ignored so it cannot stop the preview.
				try {

					services.getAudioService().playSound("effect_expand_card");

				} catch (Exception e) {

					// Do nothing
				}

				try {

					// Hide the turn timer label.
					overlayPanel.removeElement(turnTimerLabel);

					// Fresh lists per preview; the delayed event records the tip and discard
					// button here so they can be taken down with the preview.
					previewButtons = new ArrayList<UIComponent>();

					previewElements = new ArrayList<Element>();

					// The hand card location is the start point of the expansion.
					final Vector3f location = cardState.getAnchor().getEntity().getLocation();

					final Card card = cardState.getCard();

					CardArt art = services.getAssetService().get(CardArt.class, card.getArt());

					CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class,
							art.getTemplate());

					// Create the card mesh entity.
					final MeshEntity entity = MatchScreen.MatchScreenState.this.createCardEntity(card, art, template);

					// Collect the traits of the card.
					List<Integer> traits = new ArrayList<Integer>();

					// Type 2 holds SupportProperties and types 0 and 1 hold ArmyProperties; any
					// other type leaves the trait list empty.
					if (card.getType() == 2) {

						traits.addAll(((SupportProperties) card.castProperties()).getTraits().getTraits());

					} else if (card.getType() == 0 || card.getType() == 1) {

						traits.addAll(((ArmyProperties) card.castProperties()).getTraits().getTraits());
					}

					// Add the trait descriptions, tip and buttons 300ms after the
					// preview animation starts.
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300L) {

						@Override
						public void onExpiry() {

							// Only if the preview was not removed in the meantime.
							if (previewShadeEntity != null) {

								addTraitDescriptions(card, traits, entity.getLocation());

								// On touch screens, show a tip on how to play
								// cards (if tips are enabled).
								if (uiContext.isTouchScreen() && uiContext.getSettings().areTipsEnabled()) {

									try {

										TextElement swipeTip = uiContext.getTheme().createLabel(
												"ui-swipe-tooltip",
												"Tip: Swipe cards up from your hand to play them",
												true, 1.5f);

										swipeTip.getX().setProvider(
												new FactorDimensionProvider(graphicsContext.getEngine(), 3,
														0.05f, 0.0f));

										swipeTip.getY().setProvider(
												new FactorDimensionProvider(graphicsContext.getEngine(),
														3, 0.05f,
														0.0f));

										overlayPanel.addElement(swipeTip);

										previewElements.add(swipeTip);

									} catch (Exception e) { /* Do nothing */ }
								}

								try {

									// Add a discard button.
									UIButton discardButton = uiContext.getFactionTheme(card.getFaction())
											.createButton(uiContext.getFactionTheme(card.getFaction()).getToggleButtonStyle(),
													"ui-button-discard",
													uiContext.getStringProvider()
															.getString("menu_string__143"),
													new Runnable() {

														@Override
														public void run() {

															try {

																// Discards by the card's hand slot, then closes the
																// preview; a failure goes to the error handler and
																// leaves the preview open.
																matchActions.discardCard(cardState.getHandIndex());

																removePreview();

															} catch (Exception e) {

																uiContext.onError(e);
															}
														}
													});

									// The 0.48 factor matches the x of previewScreenPoint.
									discardButton.getX().setProvider(
											new SumDimensionProvider(
													new DimensionProvider[] {
															new FactorDimensionProvider(graphicsContext.getEngine(),
																	2, 0.48f, 0.0f),
															new FactorDimensionProvider(2, -0.5f,
																	0.0f) }));

									discardButton.getY()
											.setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),
													3,
													0.015f, 0.0f));

									overlayPanel.addComponent(discardButton);

									previewButtons.add(discardButton);

								} catch (Exception e) {

									uiContext.onError(e);
								}

								// Recalculate dimensions on the next frame.
								graphicsContext.getEngine().runNextFrame(new Runnable() {

									@Override
									public void run() {

										graphicsContext.getEngine().recalculateDimensions();
									}
								});
							}
						}

						@Override
						public void onFrame(long delta) {

							// Do nothing
						}
					});

					/* Creating the shade behind the preview card. */

					MemoryMesh fadeMesh = GraphicsUtils.SHADE_MESH;

					// Get the shade texture.
					Texture shadeTexture = graphicsContext.getTextureCache().get("resources/images/ui/dialog_fade.tba");

					// Create a mesh model for the shade.
					MeshModel shadeModel = new MeshModel("shade", fadeMesh, shadeTexture, 5.0f);

					// Create the shade entity.
					final MeshEntity shadeEntity = new MeshEntity(shadeModel, false, false);

					// Scale 10 in every axis, which the anchor also applies through
					// shadeEntity.getScale().
					shadeEntity.getScale().set(10.0f, 10.0f, 10.0f);

					// Anchor the shade to the centre of the screen.
					previewShadeEntity = new AnchoredMeshEntity(shadeEntity,
							MatchScreen.MatchScreenState.this.registerCameraAnchor(
									new MatchScreen.MatchScreenState.CameraAnchor() {

										@Override
										public float getXFactor() {

											return 0.5f;
										}

										@Override
										public float getYFactor() {

											return 0.5f;
										}

										@Override
										public void onUpdate(Vector3f anchoredWorldPoint) {

											// Get the direction from the camera view
											// through the anchored world point.
											Vector3f direction = PhotonUtils.normaliseVector(
													PhotonUtils.getProjectionVector(
															graphicsContext.getCamera().getView(),
															anchoredWorldPoint));

											// Move the point slightly along that direction.
											Vector3f translatedWorldPoint = PhotonUtils
													.translateInDirection(anchoredWorldPoint, direction, 0.001f);

											// Build the model matrix facing the camera.
											Matrix4f anchorMatrix = new Matrix4f();

											anchorMatrix.setIdentity();

											// Order matters: the matrix is post-multiplied, so
											// vertices are first turned π about Y, then tilted
											// about X, then yawed by the orbit, scaled and
											// translated.
											anchorMatrix.translate(translatedWorldPoint);

											anchorMatrix.scale(shadeEntity.getScale());

											anchorMatrix.rotate(
													PhotonUtils.normaliseRadians(
															graphicsContext.getCamera().getOrbit().getX()),
													PhotonUtils.Y_AXIS);

											Matrix4f anchorXOrientation = new Matrix4f();

											anchorXOrientation.setIdentity();

											anchorXOrientation.rotate(
													PhotonUtils.normaliseRadians(
															-graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI),
													PhotonUtils.X_AXIS);

											Matrix4f anchorXTransform = new Matrix4f();

											Matrix4f.mul(anchorMatrix, anchorXOrientation, anchorXTransform);

											Matrix4f invertTransform = new Matrix4f();

											invertTransform.setIdentity();

											invertTransform.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

											// anchorMatrix can be the destination because neither
											// operand is anchorMatrix.
											Matrix4f.mul(anchorXTransform, invertTransform, anchorMatrix);

											shadeEntity.getLocation().set(translatedWorldPoint);

											// Set the shade model matrix.
											shadeEntity.setStaticModelMatrix(anchorMatrix);
										}
									}));

					// Get the screen location of the hand card (the start position
					// of the preview animation).
					Vector2f startScreenPoint = PhotonUtils.getScreenPoint(location, graphicsContext.getEngine().getPerspective());

					// The screen position (as viewport factors) the preview expands to.
					Vector2f previewScreenPoint = new Vector2f(0.48f, 0.5f);

					// Convert the start point to viewport factors.
					startScreenPoint.set(
							startScreenPoint.getX() / graphicsContext.getEngine().getPerspective().getViewportWidth(),
							startScreenPoint.getY() / graphicsContext.getEngine().getPerspective().getViewportHeight());

					final Reference<Float> anchorXOffset = Reference.create(startScreenPoint.getX());

					final Reference<Float> anchorYOffset = Reference.create(startScreenPoint.getY());

					final Reference<Float> anchorZOffset = Reference.create(0.0001f);

					// The card starts small at scale 0.18 and grows during the animation.
					final Reference<Float> anchorScaleOffset = Reference.create(0.18f);

					// Get the direction and distance between the start point and
					// the preview point.
					Vector2f expansionDirection = PhotonUtils.normaliseVector(
							PhotonUtils.getProjectionVector(previewScreenPoint, startScreenPoint));

					// In viewport factors, e.g. from (0.5, 0.9) to (0.48, 0.5) is about 0.4005.
					float expansionDistance = PhotonUtils.getDistance(previewScreenPoint, startScreenPoint);

					// Register the camera anchor of the preview card.
					final AnchoredMeshEntity anchoredEntity = new AnchoredMeshEntity(entity,
							registerCameraAnchor(new CameraAnchor() {

								@Override
								public float getXFactor() {

									return anchorXOffset.getValue();
								}

								@Override
								public float getYFactor() {

									return anchorYOffset.getValue();
								}

								@Override
								public void onUpdate(Vector3f anchoredWorldPoint) {

									// Get the direction from the camera view through the
									// anchored world point.
									Vector3f direction = PhotonUtils
											.normaliseVector(
													PhotonUtils.getProjectionVector(
															graphicsContext.getCamera()
																	.getView(),
															anchoredWorldPoint));

									// Move the point along that direction by the current
									// depth offset.
									Vector3f translatedWorldPoint = PhotonUtils.translateInDirection(
											anchoredWorldPoint,
											direction,
											anchorZOffset.getValue());

									// Get the current scale of the model.
									float scale = anchorScaleOffset.getValue();

									// Create a model matrix for the model.
									Matrix4f anchorMatrix = new Matrix4f();

									anchorMatrix.setIdentity();

									anchorMatrix.translate(translatedWorldPoint);

									// Uniform scale taken from anchorScaleOffset, which the
									// animation changes each frame.
									anchorMatrix.scale(new Vector3f(scale, scale, scale));

									anchorMatrix.rotate(
											PhotonUtils.normaliseRadians(
													graphicsContext.getCamera().getOrbit().getX()),
											PhotonUtils.Y_AXIS);

									Matrix4f anchorXOrientation = new Matrix4f();

									anchorXOrientation.setIdentity();

									anchorXOrientation.rotate(
											PhotonUtils.normaliseRadians(
													-graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI),
											PhotonUtils.X_AXIS);

									Matrix4f anchorXTransform = new Matrix4f();

									Matrix4f.mul(anchorMatrix, anchorXOrientation, anchorXTransform);

									Matrix4f invertTransform = new Matrix4f();

									invertTransform.setIdentity();

									invertTransform.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

									// anchorMatrix is reused as the output; its earlier value is
									// already folded into anchorXTransform.
									Matrix4f.mul(anchorXTransform, invertTransform, anchorMatrix);

									entity.getLocation().set(translatedWorldPoint);

									// Set the model matrix
									entity.setStaticModelMatrix(anchorMatrix);
								}
							}));

					// Add the model entity to the universe (so it can be
					// rendered).
					universe.addEntity(previewLayer, entity);

					previewUnit = anchoredEntity;

					// Add the preview animation.
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300L) {

						private float distanceCovered = 0.0f;

						@Override
						public void onFrame(long delta) {

							// Each frame covers delta/300 of the full distance, so after 300ms of
							// frames the card reaches previewScreenPoint; a 16ms frame moves
							// 0.4005 * 16 / 300, about 0.0214.
							distanceCovered += (expansionDistance * (delta / 300.0f));

							// Scale grows by 0.5 over 300ms, from 0.18 to about 0.68; a 16ms frame
							// adds about 0.027.
							anchorScaleOffset.setValue(anchorScaleOffset.getValue() + ((delta / 300.0f) * 0.5f));

							Vector2f nextPoint = PhotonUtils.translateInDirection(
									startScreenPoint,
									expansionDirection,
									distanceCovered);

							anchorXOffset.setValue(nextPoint.getX());

							anchorYOffset.setValue(nextPoint.getY());

							// Re-runs the anchors so the new offsets and scale reach the model
							// matrix this frame.
							updateCameraAnchors();
						}

						@Override
						public void onExpiry() {

							// If the expansion was removed and another preview has already set the
							// flag, clearing it here would wrongly end that newer expansion.
							if (!expansionRemoved.getValue()) {

								expandingPreviewCard = false;
							}

							// If the preview was not removed in the meantime, show
							// the shade and hide the standard UI.
							if (previewShadeEntity != null) {

								// Add the shade entity to the universe.
								graphicsContext.getEngine().getPerspective()
										.getUniverse().addEntity(shadeLayer, previewShadeEntity.getEntity());

								// Update the camera anchors.
								updateCameraAnchors();

								defocusCard();

								// Hides the focus and every hand card layer while the shade is
								// shown.
								previewShaded = true;
								focusLayer.getProperties().setEnabled(false);
								for (EntityLayer layer : cardLayers) {
									layer.getProperties().setEnabled(false);
								}

								for (Element element : standardUIElements) {
									// Zero bounds hide the standard elements without removing
									// them, while the standard components are removed outright.
									element.setVisibleBounds(0, 0, 0, 0);
								}

								for (UIComponent component : standardUIComponents) {
									component.remove();
								}
							}
						}
					});

					// Position the anchored entities.
					updateCameraAnchors();

					return entity;

				} catch (Exception error) {

					uiContext.onError(error);
				}

				// Reached only after an error has been reported, so callers must handle a null
				// result.
				return null;
			}

		}

	}
}
