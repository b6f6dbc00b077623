package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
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
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.TextElement;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{

	class MatchScreenState extends ScreenState
	{

		List<UIComponent> standardUIComponents;
		UIContext uiContext;
		ClientServices services;
		Universe universe;
		TextElement turnTimerLabel;
		GraphicsContext graphicsContext;
		UIPanel overlayPanel;
		int currentPlayerIndex;

		private Runnable removePreviewExpansion;
		private List<Element> standardUIElements;
		private EntityLayer previewLayer;
		private EntityLayer[] cardLayers;
		private EntityLayer shadeLayer;
		private EntityLayer focusLayer;
		private List<Element> previewElements;
		private List<UIComponent> previewButtons;
		private AnchoredMeshEntity previewUnit;
		private AnchoredMeshEntity previewShadeEntity;
		private boolean previewShaded;
		private boolean expandingPreviewCard;

		class PlayerState
		{

			private int playerIndex;
			private HandCardState focusedHandCard;

			/**
			 * Lifts a hand card into the focus layer and animates it upward and larger over 250
			 * ms.
			 */
			private void focusCard(final HandCardState pCard)
			{
				// Focusing the already focused card does nothing, so its rise animation is not
				// restarted.
				if(focusedHandCard != null && focusedHandCard.equals(pCard))
				{
					return;
				}

				// Only one hand card is focused at a time.
				defocusCard();

				// The current player's focused card rises further than the opponent's. For an
				// offset factor of 1, it rises 0.085 against 0.045.
				final float yDistance = 0.065f + (playerIndex == currentPlayerIndex ? 0.02f : -0.02f) * getHandCardOffsetFactor(pCard.getHandIndex());

				focusedHandCard = pCard;
				focusedHandCard.getAnchorXOffset().setValue(0f);
				focusedHandCard.getAnchorZOffset().setValue(-0.01f);
				final Reference<Float> yVariant = Reference.create(0f);
				final Reference<Float> scaleVariant = Reference.create(0f);

				// Removing before adding keeps the entity in one layer. Its card layer is found by
				// its hand index.
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(cardLayers[focusedHandCard.getHandIndex()], focusedHandCard.getAnchor().getEntity());
				graphicsContext.getEngine().getPerspective().getUniverse().addEntity(focusLayer, focusedHandCard.getAnchor().getEntity());

				graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(250)
				{

					@Override
					public void onExpiry()
					{

					}

					@Override
					public void onFrame(final long pElapsed)
					{
						// This focus event could have been canceled before the card stopped moving
						if(focusedHandCard != null && focusedHandCard.equals(pCard))
						{
							// Each frame adds its share of the 250 ms. Frames totalling 250 ms
							// move the card by yDistance and grow its scale by 0.1.
							yVariant.setValue(yVariant.getValue() + (yDistance * ((float)pElapsed / 250)));
							scaleVariant.setValue(scaleVariant.getValue() + (0.1f * ((float)pElapsed / 250)));

							focusedHandCard.getAnchorYOffset().setValue(yVariant.getValue());
							focusedHandCard.getAnchorScaleOffset().setValue(scaleVariant.getValue());

							updateCameraAnchors();
						}
					}

				});

				updateCameraAnchors();
			}

			/**
			 * Shows an enlarged card for the unit on pTile, either the army card or the support
			 * card. Returns the card entity, or null on error.
			 */
			private MeshEntity previewUnitCard(final MapTileState pTile, final boolean pSupport)
			{
				removeGameMessage();

				// Each preview gets its own flag, so an expiry left over from an earlier preview
				// cannot clear expandingPreviewCard after a newer preview has set it again.
				final Reference<Boolean> expansionRemoved = Reference.create(false);

				removePreviewExpansion = new Runnable()
				{

					@Override
					public void run()
					{
						expansionRemoved.setValue(true);

						expandingPreviewCard = false;
					}

				};

				expandingPreviewCard = true;

				defocusCard();

				// A sound failure is ignored so that the preview still opens.
				try
				{
					services.getAudioService().playSound("effect_expand_card");
				}
				catch(final Exception ignored)
				{

				}

				try
				{
					overlayPanel.removeElement(turnTimerLabel);

					previewButtons = new ArrayList<UIComponent>();
					previewElements = new ArrayList<Element>();

					final Vector3f location = pTile.getUnit().getUnitEntity().getEntity().getLocation();
					final Card card = pSupport ? pTile.getUnit().getSupport() : pTile.getUnit().getCard();
					final CardArt art = services.getAssetService().get(CardArt.class, card.getArt());
					final CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());

					// Bonus damage is added before the factor is applied, and the cast truncates.
					// Base 4, bonus 1 and factor 1.5 give 7.5, which is shown as 7.
					final int damage = pSupport ? (int)((pTile.getUnit().getSupportProperties().getStatistics().getDamage() + pTile.getUnit().getSupportDamageBonus()) * pTile.getUnit().getDamageDealtFactor()) : (int)((pTile.getUnit().getArmyProperties().getStatistics().getDamage() + pTile.getUnit().getDamageBonus()) * pTile.getUnit().getDamageDealtFactor());
					// Copied here because the expiry callback reads it 300 ms later.
					final List<Integer> traits = pSupport ? new ArrayList<Integer>(pTile.getUnit().getSupportProperties().getTraits().getTraits()) : new ArrayList<Integer>(pTile.getUnit().getTraits());

					// Support cards are drawn with 0 health.
					final MeshEntity entity = createCardEntity(card, art, template, damage, pSupport ? 0 : pTile.getUnit().getRemainingHealth());

					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300)
					{

						@Override
						public void onExpiry()
						{
							// Descriptions are only added while a shade entity is set. A null
							// shade at expiry skips them.
							if(previewShadeEntity != null)
							{
								addTraitDescriptions(card, traits, entity.getLocation());
								addUnitStateDescriptions(pTile.getUnit(), pSupport, entity.getLocation(), (pSupport ? pTile.getUnit().getSupport() : pTile.getUnit().getCard()).getFaction());
							}
						}

						@Override
						public void onFrame(final long pElapsed)
						{

						}

					});

					final MeshEntity shadeEntity = new MeshEntity(new MeshModel("shade", GraphicsUtils.SHADE_MESH,
							graphicsContext.getTextureCache().get(("resources/images/ui/dialog_fade.tba")), 5f), false,
							false);
					shadeEntity.getScale().set(10f, 10f, 10f);
					previewShadeEntity = new AnchoredMeshEntity(shadeEntity, registerCameraAnchor(new CameraAnchor()
					{

						@Override
						public void onUpdate(final Vector3f pPoint)
						{
							final Vector3f offsetPoint = PhotonUtils.translateInDirection(pPoint,
									PhotonUtils.normaliseVector(
											PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), pPoint)), 0.001f);

							final Matrix4f translation = new Matrix4f();
							translation.setIdentity();
							translation.translate(offsetPoint);
							translation.scale(shadeEntity.getScale());
							// Yaw follows the camera orbit X, and the rotation below pitches by
							// the orbit Y plus a half-turn, so the mesh tracks the camera.
							translation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

							final Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							rotation.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + (float)Math.PI), PhotonUtils.X_AXIS);

							Matrix4f modelMatrix = new Matrix4f();

							Matrix4f.mul(translation, rotation, modelMatrix);
							// The translation matrix has already been consumed by the multiply, so
							// it is reused for the final half-turn about Y. Without that half-turn
							// the mesh faces the opposite way.
							translation.setIdentity();
							translation.rotate((float)Math.PI, PhotonUtils.Y_AXIS);

							modelMatrix = Matrix4f.mul(modelMatrix, translation, new Matrix4f());

							shadeEntity.getLocation().set(offsetPoint);
							shadeEntity.setStaticModelMatrix(modelMatrix);
						}

						@Override
						public float getXFactor()
						{
							return 0.5f;
						}

						@Override
						public float getYFactor()
						{
							return 0.5f;
						}

					}));

					final Vector2f screenPoint = PhotonUtils.getScreenPoint(location, graphicsContext.getEngine().getPerspective());
					// Converts pixels to fractions of the viewport. CameraAnchor.update multiplies
					// getXFactor and getYFactor by the viewport size again.
					screenPoint.set(screenPoint.getX() / graphicsContext.getEngine().getPerspective().getViewportWidth(), screenPoint.getY() / graphicsContext.getEngine()
							.getPerspective().getViewportHeight());
					final Reference<Float> anchorXOffset = Reference.create(screenPoint.getX());
					final Reference<Float> anchorYOffset = Reference.create(screenPoint.getY());
					final Reference<Float> anchorZOffset = Reference.create(0.0001f);
					final Reference<Float> anchorScaleOffset = Reference.create(0.18f);

					// The card slides toward this point for 300 ms and ends there, since
					// distanceCovered adds up to distance. Its scale grows from 0.18 by 0.5, to
					// about 0.68.
					final Vector2f center = new Vector2f(0.48f, 0.5f);
					final Vector2f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(center, screenPoint));

					final float distance = PhotonUtils.getDistance(center, screenPoint);

					// The offsets are References because the expansion event mutates them each
					// frame while this anchor reads them.
					final AnchoredMeshEntity anchoredUnit = new AnchoredMeshEntity(entity, registerCameraAnchor(new CameraAnchor()
					{

						@Override
						public void onUpdate(final Vector3f pPoint)
						{
							// The card sits 0.0001 along the view vector and the shade sits 0.001,
							// which keeps them at different depths.
							final Vector3f offsetPoint = PhotonUtils.translateInDirection(pPoint,
									PhotonUtils.normaliseVector(
											PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), pPoint)), anchorZOffset.getValue());

							final float scale = anchorScaleOffset.getValue();

							final Matrix4f translation = new Matrix4f();
							translation.setIdentity();
							translation.translate(offsetPoint);
							translation.scale(new Vector3f(scale, scale, scale));
							translation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

							final Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							rotation.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + (float)Math.PI), PhotonUtils.X_AXIS);

							Matrix4f modelMatrix = new Matrix4f();

							Matrix4f.mul(translation, rotation, modelMatrix);
							translation.setIdentity();
							translation.rotate((float)Math.PI, PhotonUtils.Y_AXIS);

							modelMatrix = Matrix4f.mul(modelMatrix, translation, new Matrix4f());

							entity.getLocation().set(offsetPoint);
							entity.setStaticModelMatrix(modelMatrix);
						}

						@Override
						public float getXFactor()
						{
							return anchorXOffset.getValue();
						}

						@Override
						public float getYFactor()
						{
							return anchorYOffset.getValue();
						}

					}));
					universe.addEntity(previewLayer, entity);

					previewUnit = anchoredUnit;

					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300)
					{

						private float distanceCovered = 0f;

						@Override
						public void onExpiry()
						{
							// Skipped when removePreviewExpansion already ran for this preview, so
							// a newer preview's expanding state is kept.
							if(!expansionRemoved.getValue())
							{
								expandingPreviewCard = false;
							}

							// Once the expansion finishes, the hand layers, focus layer and
							// standard UI are hidden behind the shade.
							if(previewShadeEntity != null)
							{
								graphicsContext.getEngine().getPerspective().getUniverse().addEntity(shadeLayer, previewShadeEntity.getEntity());

								updateCameraAnchors();

								defocusCard();

								previewShaded = true;

								focusLayer.getProperties().setEnabled(false);

								for(final EntityLayer cardLayer : cardLayers)
								{
									cardLayer.getProperties().setEnabled(false);
								}

								for(final Element element : standardUIElements)
								{
									element.setVisibleBounds(0f, 0f, 0f, 0f);
								}

								for(final UIComponent component : standardUIComponents)
								{
									component.remove();
								}
							}
						}

						@Override
						public void onFrame(final long pElapsed)
						{
							distanceCovered += distance * ((float)pElapsed / 300);
							anchorScaleOffset.setValue(anchorScaleOffset.getValue() + (0.5f * ((float)pElapsed / 300)));

							final Vector2f movedPoint = PhotonUtils.translateInDirection(screenPoint, direction, distanceCovered);

							anchorXOffset.setValue(movedPoint.getX());
							anchorYOffset.setValue(movedPoint.getY());

							updateCameraAnchors();
						}

					});

					// Offers a switch between army and support views whenever the unit has both.
					if(pSupport || (card.getType() == 0 && pTile.getUnit().getSupport() != null))
					{
						final UIButton button = uiContext.getFactionTheme(card.getFaction()).createButton(
								uiContext.getFactionTheme(card.getFaction()).getToggleButtonStyle(), "ui-button-switch",
								pSupport ? "View Army" : "View Support", new Runnable()
								{

									@Override
									public void run()
									{
										removePreview();

										// The new preview is built on the next engine frame, after
										// removePreview has returned, rather than inside this
										// callback.
										graphicsContext.getEngine().runNextFrame(new Runnable()
										{

											@Override
											public void run()
											{
												previewUnitCard(pTile, !pSupport);
											}

										});
									}

								});
						// The 0.48 factor matches the x of the preview's target centre.
						button.getX()
								.setProvider(new SumDimensionProvider(new DimensionProvider[] { new FactorDimensionProvider(graphicsContext.getEngine(),
										2, 0.48f, 0f),
										new FactorDimensionProvider(2, -0.5f, 0f) }));
						button.getY().setProvider(
								new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.015f, 0f));
						overlayPanel.addComponent(button);

						previewButtons.add(button);
					}

					updateCameraAnchors();

					return entity;
				}
				catch(final Exception pException)
				{
					uiContext.onError(pException);
				}

				return null;
			}

		}

		/**
		 * Keeps a mesh entity together with the camera anchor registration that positions it.
		 */
		class AnchoredMeshEntity
		{

			private CameraAnchorRegistration registration;
			private MeshEntity entity;

			public AnchoredMeshEntity(final MeshEntity pEntity, final CameraAnchorRegistration pRegistration)
			{
				entity = pEntity;
				registration = pRegistration;
			}

			/**
			 * @return the entity
			 */
			public MeshEntity getEntity()
			{
				return entity;
			}

			/**
			 * @param pEntity
			 *            the entity to set
			 */
			public void setEntity(final MeshEntity pEntity)
			{
				entity = pEntity;
			}

			/**
			 * @return the registration
			 */
			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			/**
			 * @param pRegistration
			 *            the registration to set
			 */
			public void setRegistration(final CameraAnchorRegistration pRegistration)
			{
				registration = pRegistration;
			}

		}

		/**
		 * Places something at a fixed fraction of the viewport, re-projected into the world on
		 * each update.
		 */
		private abstract class CameraAnchor
		{

			public abstract float getXFactor();

			public abstract float getYFactor();

			public abstract void onUpdate(final Vector3f pPoint);

			/**
			 * With factors of 0.5 on a 1920x1080 viewport, the point passed on is the world point
			 * under pixel (960, 540).
			 */
			public void update()
			{
				final Perspective perspective = graphicsContext.getEngine().getPerspective();
				onUpdate(PhotonUtils.getWorldPoint(
						new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight()
								* getYFactor()), perspective));
			}

		}

	}

}
