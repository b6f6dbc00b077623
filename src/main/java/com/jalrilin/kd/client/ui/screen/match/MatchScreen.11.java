package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.util.vector.Vector2f;

public class MatchScreen extends Screen
{
	/**
	 * The style of the match outcome heading.
	 */

	private static TextStyle OUTCOME_HEADING_STYLE;

	/**
	 * The style of the label showing the outcome reason.
	 */

	private static TextStyle OUTCOME_LABEL_STYLE;

	/**
	 * These tip flags are held on the screen, not the state; they are set only by tip callbacks so
	 * each tip stops showing once acknowledged.
	 */
	private boolean tipStateDifficult;
	private boolean tipStateGems;

	/**
	 * Holds the per-match client state and builds the end-of-match screen.
	 */
	class MatchScreenState extends ScreenState
	{
		private CampaignChapter					campaignChapter;
		private boolean							campaignMissionCompleted;
		private int								logIndex										= 0;
		private EntityLayer						previewLayer, previewExpansionLayer;
		private EntityLayer						shadeLayer;

		GraphicsContext							graphicsContext;
		ClientServices							services;
		UIContext								uiContext;

		Universe								universe, gameEndUniverse;

		UIPanel									overlayPanel;

		PlayerState								currentPlayer;
		CampaignMission							campaignMission;

		int										currentPlayerIndex;

		boolean									gameEnded;

		private List<Element>					standardUIElements;
		List<UIComponent>						standardUIComponents;

		List<GameLogEvent>						events;

		/**
		 * Called when the match has ended.
		 * 
		 * @param result
		 *            The result or null.
		 * @param connectionRefused
		 *            True if the connection was refused.
		 */

		final void onMatchEnded(MatchResult result, boolean connectionRefused)
		{
			gameEnded = true;

			// A null result always counts as a defeat, so every use of result inside the
			// victorious branch can assume it is non-null.
			final boolean victorious = result != null && result.getVictoriousPlayer() == currentPlayerIndex;

			uiContext.onMatchEnded(victorious);

			// The flag and the UI context are updated at once, while the end screen is rebuilt on
			// the next frame.
			graphicsContext.getEngine().runNextFrame(new Runnable()
			{
				@Override
				public void run()
				{
					final List<EntityLayer> createdLayers;

					String victoryToken;

					/*
					 * Reset screen state.
					 */

					uiContext.removeAllDialogs();

					// Clears earlier engine events before the pulsing blur event below is added,
					// so only that event drives the sprite layer afterwards.
					graphicsContext.getEngine().removeAllEvents(true);

					overlayPanel.clear();

					/*
					 * Show new universe.
					 */

					createdLayers = new ArrayList<EntityLayer>();

					// The universe must be switched before any layers are added, because the
					// layers and sprites below are created in the end-game universe.
					universe = gameEndUniverse;

					graphicsContext.getEngine().getPerspective().changeUniverse(universe);

					EntityLayer spriteLayer;

					/*
					 * Create sprite layers.
					 */

					spriteLayer = universe.addLayer(2);

					spriteLayer.getProperties().setFragmentCullingEnabled(true);

					// Every layer created here is recorded so that the continue button can remove
					// exactly these layers.
					createdLayers.add(spriteLayer);

					EntityLayer particleLayer = universe.addLayer(3, 1.0f);

					particleLayer.getProperties().setFragmentCullingEnabled(true);

					createdLayers.add(particleLayer);

					// Create shade entity layer.

					shadeLayer = universe.addLayer(4);

					createdLayers.add(shadeLayer);

					// Create preview entity layers.

					previewLayer = universe.addLayer(5);

					previewLayer.getProperties().setFragmentCullingEnabled(true);

					createdLayers.add(previewLayer);

					previewExpansionLayer = universe.addLayer(6);

					previewExpansionLayer.getProperties().setFragmentCullingEnabled(true);

					createdLayers.add(previewExpansionLayer);

					/*
					 * Set camera position.
					 */

					graphicsContext.getEngine().recalculateDimensions();

					graphicsContext.getCamera().getView().set(0, 0, 0);

					graphicsContext.getCamera().getOrbit().setX((float) Math.toRadians(0d));
					graphicsContext.getCamera().getOrbit().setY((float) Math.toRadians(0d));

					// The camera looks at the origin with zero orbit from distance 7, which is
					// where the reward sprites are placed.
					graphicsContext.getCamera().setDistanceFromView((7));

					graphicsContext.getCamera().update();

					/*
					 * Create UI elements.
					 */

					standardUIComponents.clear();
					// Both lists are emptied so they hold only the elements and components of the
					// end screen.
					standardUIElements.clear();

					/*
					 * Display overlay.
					 */

					try
					{
						// Create heading.

						Element heading = uiContext.getTheme().createHeading("heading-match-outcome", victorious ? "You are victorious!" : "You have been defeated!", true, OUTCOME_HEADING_STYLE);

						heading.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5f, 0),//
						/**/new FactorDimensionProvider(2, -0.5f, 0)//
						}));

						heading.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.85f, 0)//
						}));

						heading.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.08f, 0));

						overlayPanel.addElement(heading);

						standardUIElements.add(heading);

						// Create reason label.

						String reason = "";

						if (victorious)
						{
							// Reason codes with no case here, including 6, leave the reason label
							// empty.
							switch (result.getVictoryReason())
							{
								case 0:
									reason = "You destroyed your opponent's castle.";
									break;
								case 1:
									reason = "50 rounds elapsed and your castle had the most health.";
									break;
								case 2:
									reason = "50 rounds elapsed and you had the most gold.";
									break;
								case 3:
									reason = "Your opponent surrendered to you.";
									break;
								case 4:
									reason = "Your opponent disconnected.";
									break;
								case 5:
									reason = "You survived 50 rounds.";
									break;
								case 7:
									reason = "You burned all forest tiles.";
									break;
							}
						}
						else
						{
							// With no result there is no reason code, so the text depends only on
							// connectionRefused.
							if (result == null)
							{
								reason = !connectionRefused ? "The match failed to start." : "You disconnected from the match.";
							}
							else
							{
								// Codes 5 and 7 have no defeat text and leave the reason empty.
								switch (result.getVictoryReason())
								{
									case 0:
										reason = "Your castle was destroyed.";
										break;
									case 1:
										reason = "50 rounds elapsed and your castle had the least health.";
										break;
									case 2:
										reason = "50 rounds elapsed and you had the least gold.";
										break;
									case 3:
										reason = "You surrendered to your opponent.";
										break;
									case 4:
										reason = "You disconnected from the match.";
										break;
									case 6:
										reason = "You did not complete your objectives within 50 rounds.";
										break;
								}
							}
						}

						Element reasonLabel = uiContext.getTheme().createLabel("heading-match-reason", reason, true,//
						/**/OUTCOME_LABEL_STYLE);

						reasonLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5f, 0),//
						/**/new FactorDimensionProvider(2, -0.5f, 0)//
						}));

						reasonLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.8f, 0)//
						}));

						reasonLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.032f, 0));

						overlayPanel.addElement(reasonLabel);

						standardUIElements.add(reasonLabel);

						// Create reward labels if victorious.

						if (victorious)
						{
							// On match type 2, a win on an already completed mission shows this
							// note in place of any reward.
							if (services.getMatchService().getMatchType() == 2 && campaignMissionCompleted)
							{
								// Reward label styles are indexed by the player's faction number.
								Element completedMissionLabel = uiContext.getTheme().createLabel("mission-complete-label", "You received no reward because you\nalready completed this mission", true,//
								/**/uiContext.getTheme().getRewardStyles()[currentPlayer.getPlayer().getFaction()]);

								completedMissionLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
								/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5f, 0),//
								/**/new FactorDimensionProvider(2, -0.5f, 0)//
								}));

								completedMissionLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.4f, 0));

								completedMissionLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1f, 0));

								overlayPanel.addElement(completedMissionLabel);

								standardUIElements.add(completedMissionLabel);
							}

							int gemReward = 0;

							final SpriteEntity tokenSprite;

							// Rewards are shown only when the match type is not 1 and the mission
							// was not already completed; match type 0 also grants a victory token.
							if (services.getMatchService().getMatchType() != 1 && !campaignMissionCompleted)
							{
								boolean tokenReward = services.getMatchService().getMatchType() == 0;

								// The faction name is lower-cased to form the theme folder that
								// holds the gems texture.
								String factionName = Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase();

								// Create gem sprite entity.

								Texture gemSpriteTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + factionName + "/gems.tba");

								SpriteEntity gemSpriteEntity = new SpriteEntity(new SpriteModel("gems-sprite", gemSpriteTexture, -1), 0.7f, false, false);

								gemSpriteEntity.setTranslucency(0.9f);

								// When a token is shown, the gem sprite moves left to -1.2 and the
								// token sits at 1.1, so both fit on one row at y = -1.3.
								gemSpriteEntity.getLocation().setX(tokenReward ? -1.2f : 0.0f);

								gemSpriteEntity.getLocation().setY(-1.3f);

								universe.addEntity(spriteLayer, gemSpriteEntity);

								// Create gem increase label showing the gem reward.

								gemReward = campaignMission == null ? 25 : campaignMission.getGemReward();

								Element gemsIncreaseLabel = uiContext.getTheme().createLabel("gems-increase-label", "+" + gemReward, true,//
								/**/uiContext.getTheme().getRewardStyles()[currentPlayer.getPlayer().getFaction()]);

								gemsIncreaseLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
								/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, tokenReward ? 0.44f : 0.54f, 0),//
								/**/new FactorDimensionProvider(2, -0.5f, 0)//
								}));

								gemsIncreaseLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.34f, 0));

								gemsIncreaseLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.07f, 0));

								overlayPanel.addElement(gemsIncreaseLabel);

								standardUIElements.add(gemsIncreaseLabel);

								if (tokenReward)
								{
									// Create victory token sprite entity.

									Texture victoryTokenSpriteTexture = graphicsContext.getTextureCache().get("resources/images/ui/icon_victory_token.tba");

									tokenSprite = new SpriteEntity(new SpriteModel("victory-token-sprite", victoryTokenSpriteTexture, -1), 0.5f, false, false);

									tokenSprite.getLocation().setX(1.1f);
									tokenSprite.getLocation().setY(-1.3f);

									tokenSprite.setTranslucency(0.9f);

									universe.addEntity(spriteLayer, tokenSprite);

									// Create victory token increase label.

									victoryToken = "+1";

									Element victoryTokenIncreaseLabel = uiContext.getTheme().createLabel("token-increase-label", victoryToken, true,//
									/**/uiContext.getTheme().getRewardStyles()[currentPlayer.getPlayer().getFaction()]);

									victoryTokenIncreaseLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
									/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.62f, 0),//
									/**/new FactorDimensionProvider(2, -0.5f, 0)//
									}));

									victoryTokenIncreaseLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.34f, 0));

									victoryTokenIncreaseLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.07f, 0));

									overlayPanel.addElement(victoryTokenIncreaseLabel);

									standardUIElements.add(victoryTokenIncreaseLabel);
								}
								else
								{
									// Both branches assign tokenSprite so the selection handler
									// can capture it; null means no token was shown and its hit
									// test is skipped.
									tokenSprite = null;
								}

								// gemReward is reassigned above, so the anonymous panel needs this
								// final copy.
								final int finalGemReward = gemReward;

								// Shows a tip when the gem or token sprite is selected.
								UIPanel rewardPanel = new UIPanel()
								{
									@Override
									protected UIComponent onSelection(Vector2f selectionPoint, boolean secondaryButton)
									{
										// The click is turned into a world-space ray from the
										// camera eye and tested against each sprite's bounding
										// sphere. The gem sprite is checked first.
										if (PhotonUtils.sphereIntersectsRay(graphicsContext.getEngine().getPerspective().getCamera().getEyePosition(), //
										/**/PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(PhotonUtils.getWorldPoint(selectionPoint, graphicsContext.getEngine().getPerspective()), //
										/**//**/graphicsContext.getCamera().getEyePosition())), //
										/**/gemSpriteEntity.getLocation(), gemSpriteEntity.getBoundingRadius()))
										{
											// This tip uses an empty callback, so clicking the
											// gems never sets tipStateGems and can show the tip
											// again.
											uiContext.getTheme().displayTip("tip_string__42", uiContext.getStringProvider().getString("tip_string__42")//
											/**/.replace("X-GEMS", String.valueOf(finalGemReward))//
											/**/.replace("X-FACTION", uiContext.getStringProvider().getString("faction_name_singular__" + currentPlayer.getPlayer().getFaction())), //
											/**/new Runnable()
											/**/{
											/**/	@Override
											/**/	public void run()
											/**/	{

											/**/	}
											/**/}, false);
										}
										else if (tokenSprite != null && PhotonUtils.sphereIntersectsRay(graphicsContext.getEngine().getPerspective().getCamera().getEyePosition(), //
										/**/PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(PhotonUtils.getWorldPoint(selectionPoint, graphicsContext.getEngine().getPerspective()), //
										/**//**/graphicsContext.getCamera().getEyePosition())), //
										/**/tokenSprite.getLocation(), tokenSprite.getBoundingRadius()))
										{
											uiContext.getTheme().displayTip("tip_string__43", uiContext.getStringProvider().getString("tip_string__43"), new Runnable()
											{
												@Override
												public void run()
												{

												}
											}, false);
										}

										// Always passes the selection on to the base panel,
										// whether or not a tip was shown.
										return super.onSelection(selectionPoint, secondaryButton);
									}
								};

								overlayPanel.addComponent(rewardPanel);

								// Apply pulsing blur effect to the sprite layer.

								spriteLayer.getProperties().setBlurIntensity(0.2f);

								graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(0)
								{
									private long elapsed = 0;

									private boolean up = true;

									@Override
									public void onFrame(long frameDifference)
									{
										// Ping-pongs elapsed between 500 and 10 ms. The blur
										// radius is elapsed / 500 * 4, so it goes from 4.0 at the
										// top to 0.08 at the bottom; at 250 ms it is 2.0.
										if (up)
										{
											if ((elapsed += frameDifference) > 500)
											{
												elapsed = 500;

												up = !up;
											}
										}
										else if ((elapsed -= frameDifference) <= 0)
										{
											// Resets to 10 rather than 0, so the radius never
											// quite reaches zero.
											elapsed = 10;

											up = !up;
										}

										spriteLayer.getProperties().setBlurRadius((elapsed / 500.0f) * 4.0f);
									}

									@Override
									public void onExpiry()
									{
									}
								});
							}

							/*
							 * Display tip if the reward brings the player's gems of the play faction to 100 or more.
							 */

							if (!tipStateGems && gemReward > 0 && services.getAccountService().getAccountItems().getGemCount(services.getAccountService().getCurrentAccount().getPlayFaction()) + gemReward >= 100)
							{
								final int finalGemReward = gemReward;

								graphicsContext.getEngine().runNextFrame(new Runnable()
								{
									@Override
									public void run()
									{
										uiContext.getTheme().displayTip("tip_string__42", uiContext.getStringProvider().getString("tip_string__42")//
										/**/.replace("X-GEMS", String.valueOf(finalGemReward))//
										/**/.replace("X-FACTION", uiContext.getStringProvider().getString("faction_name_singular__" + currentPlayer.getPlayer().getFaction())), //
										/**/new Runnable()
										/**/{
										/**/	@Override
										/**/	public void run()
										/**/	{
										/**/		tipStateGems = true;
										/**/	}
										/**/}, true);
									}
								});
							}
						}
						else
						{
							graphicsContext.getEngine().runNextFrame(new Runnable()
							{
								@Override
								public void run()
								{
									/*
									 * Display tip if the lost mission has not previously been completed.
									 */

									if (services.getMatchService().getMatchType() == 2 && !campaignMissionCompleted)
									{
										// tipStateDifficult is set only by this tip's callback, so
										// the tip repeats on later losses until that callback
										// runs.
										if (!tipStateDifficult)
										{
											uiContext.getTheme().displayTip("tip_string__47", uiContext.getStringProvider().getString("tip_string__47"), new Runnable()
											{
												@Override
												public void run()
												{
													tipStateDifficult = true;
												}
											}, false);
										}
									}
								}
							});
						}

						// Finally, create a button to complete the match.

						UIButton continueButton = uiContext.getTheme().createMenuButton("continue", uiContext.getStringProvider().getString("menu_string__7"), new Runnable()
						{
							@Override
							public void run()
							{
								// Stops the blur pulse before its layers are removed.
								graphicsContext.getEngine().removeAllEvents(true);

								overlayPanel.remove();

								// Removes only the layers created for this end screen and leaves
								// the rest of the universe alone.
								for (EntityLayer layer : createdLayers)
								{
									universe.removeLayer(layer);
								}

								try
								{
									// Update item data.

									final UIDialog loaderDialog = uiContext.getTheme().createLoaderDialog();

									services.getAccountService().updateItemStatus(new Callback<Void>()
									{
										@Override
										public void onSuccess(Void nothing)
										{
											loaderDialog.remove();

											// A campaign win goes to the chapter, a campaign loss
											// goes back to the mission, and any other match goes
											// to match preparation.
											if (campaignMission != null)
											{
												if (victorious)
												{
													uiContext.getNavigator().navigate(Screens.CHAPTER, campaignChapter.getId());
												}
												else
												{
													uiContext.getNavigator().navigate(Screens.MISSION);
												}
											}
											else
											{
												uiContext.getNavigator().navigate(Screens.MATCH_PREPARATION);
											}
										}

										@Override
										public void onFailure(Exception error)
										{
											loaderDialog.remove();

											// A failed item update still goes through the same
											// navigation as a success, so the player is never left
											// on the end screen.
											onSuccess(null);
										}
									});
								}
								catch (Exception error)
								{
									uiContext.onError(error);
								}
							}
						});

						continueButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.4f, 0),//
						/**/new FactorDimensionProvider(2, -0.5f, 0)//
						}));

						continueButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.12f, 0)//
						}));

						overlayPanel.addComponent(continueButton);

						standardUIComponents.add(continueButton);

						// Create view log button.

						UIButton viewLogButton = uiContext.getTheme().createMenuButton("view-log", uiContext.getStringProvider().getString("menu_string__107"), new Runnable()
						{
							@Override
							public void run()
							{
								// Opens the log on the last four events. With 10 events this
								// starts at 6; with 2 events it starts at 0.
								logIndex = Math.max(0, events.size() - 4);

								displayLogDialog();
							}
						});

						viewLogButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.6f, 0),//
						/**/new FactorDimensionProvider(2, -0.5f, 0)//
						}));

						viewLogButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] { //
						/**/new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.12f, 0)//
						}));

						overlayPanel.addComponent(viewLogButton);

						standardUIComponents.add(viewLogButton);

						// Dimensions are recalculated once all providers are attached, so the new
						// elements get their positions.
						graphicsContext.getEngine().recalculateDimensions();
					}
					catch (Exception error)
					{
						// Any failure while building the overlay is reported here; elements added
						// before the failure stay on the panel.
						uiContext.onError(error);
					}
				}
			});
		}
	}
}
