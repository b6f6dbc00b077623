package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {

	private static TextStyle OUTCOME_HEADING_STYLE;
	
	static TextStyle TIMER_TEXT_STYLE;


	private List<TextureAnimationEvent> pulsatingAnimations;

	private List<TextureAnimationEvent> webAnimations;

	class MatchScreenState extends ScreenState {

		private boolean connected;
		private int reconnectionAttempts;
		private AnchoredMeshEntity currentPlayerPlayingCardAnchor;
		private Element reconnectionLoaderLabel;
		private FrameEngineEvent currentPlayerPlayingCardAnimationEvent;
		private UIDialog reconnectionLoader;
		ClientServices services;
		TimedEngineEvent turnTimerEvent;
		TextElement turnTimerLabel;
		EntityLayer effectsLayerBlurred;
		EntityLayer effectsLayerNonBlurred;
		PlayerState[] players;
		PlayerState currentPlayer;
		int currentPlayerIndex;
		boolean gameResultReceived;
		boolean gameEnded;
		boolean surrendered;
		boolean turnTimerActive;
		boolean currentPlayerTurn;
		boolean currentPlayerPlayingCard;
		boolean currentPlayerMovingUnit;
		Card lastPlayedCard;
		CardArt lastPlayedCardArt;
		ActionQueue gameActions;
		boolean gameActionRunning;
		Random graphicsRandom;
		UIContext uiContext;
		GraphicsContext graphicsContext;
		long lastHeartbeat;
		UIPanel overlayPanel;
		FrameEngineEvent currentPlayerMovingUnitAnimationEvent;
		UnitState currentPlayerMovingUnitState;
		Runnable onMatchDisconnect;
		MatchActions matchActions;
		Universe universe;
		
		/**
		 * An animation plays only for action 2 or 3 on success, or action 1 on failure. Every
		 * other combination clears gameActionRunning and runs postAnimationAction at once. In the
		 * animated branch, postAnimationAction runs later, from the timed event's expiry.
		 */
		private void onGameActionResolved(boolean success, Vector3f mapLocation, UnitState nullableUnitState, Runnable postAnimationAction, int animationClearAction) throws Exception {
			
			// Actions 2 and 3 animate on success, action 1 animates on failure
			if(success && animationClearAction == 2 || 
			   success && animationClearAction == 3 || 
			   !success && animationClearAction == 1) {
				
				// The unit's own location takes precedence over mapLocation when a unit is given.
				final Vector3f realMapLocation = nullableUnitState != null ? nullableUnitState.getMapLocation() : mapLocation;
				
				AnimationSequenceInstance animationSequence = graphicsContext.getAnimationProvider().createAnimationSequenceInstance(lastPlayedCardArt.getAnimationId());
				
				animationSequence.setCompletionTask(new Runnable() {
					
					@Override
					public void run() {

					}
				});
				
				animationSequence.initialise(graphicsContext.getEngine(), universe, new AnimationSequenceInstance.EntityLayerProvider() {
					
					@Override
					public EntityLayer getEntityLayer(ParticleEffectAnimation animation) {

						return animation.isBlurred() ? effectsLayerBlurred : effectsLayerNonBlurred;
					}
				}, realMapLocation, realMapLocation, graphicsRandom);
				
				if(nullableUnitState != null) {
					
					nullableUnitState.addAnimationInstance(animationSequence);
				}
				
				// Expiry is set one tick past the sequence's wait time, so a wait of 500 expires
				// at 501, after the animation has run.
				graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(animationSequence.getSequence().getWaitTime() + 1L, 1) {

					@Override
					public void onInvocation() {
						
					}

					@Override
					public void onExpiry() {
						
						// Action 2 clears the played card once its animation has finished
						if(animationClearAction == 2) {
							
							// Only action 2 forgets the played card. Action 3 animates but keeps
							// it.
							lastPlayedCard = null;
							lastPlayedCardArt = null;
						}
						
						if(postAnimationAction != null) {
							
							postAnimationAction.run();
						}
					}
				});
				
				if(animationSequence.getSequence().getSound() != null && !animationSequence.getSequence().getSound().isEmpty()) {

					services.getAudioService().playSound(animationSequence.getSequence().getSound());
				}
			}
			else {

				gameActionRunning = false;

				if(postAnimationAction != null) {

					postAnimationAction.run();
				}
			}
		}
		
		/**
		 * Undoes the local unit-move and card-play previews. A move requires
		 * currentPlayerMovingUnitState to be set, and a card play requires the current player's
		 * focusedHandCard.
		 */
		final void resetFakeActions() {

			if(currentPlayerMovingUnit) {

				currentPlayerMovingUnit = false;
				graphicsContext.getEngine().removeEngineEvent(currentPlayerMovingUnitAnimationEvent);
				currentPlayerMovingUnitState.resetUnitEntity();
				currentPlayerMovingUnitState.resetSupportEntity();
				currentPlayerMovingUnitState.resetPlateEntity();
			}

			if(currentPlayerPlayingCard) {

				currentPlayerPlayingCard = false;

				// Order matters here: the temporary anchor is unregistered before the saved anchor
				// is reregistered and handed back to the card.
				players[currentPlayerIndex].focusedHandCard.getAnchor().getRegistration().remove();

				currentPlayerPlayingCardAnchor.getRegistration().reregister();
				
				players[currentPlayerIndex].focusedHandCard.setAnchor(currentPlayerPlayingCardAnchor);
				
				graphicsContext.getEngine().removeEngineEvent(currentPlayerPlayingCardAnimationEvent);
				
				players[currentPlayerIndex].defocusCard();
			}
		}

		final void initialiseAnimations() {
			
			for(TextureAnimationEvent pulsatingAnimation : pulsatingAnimations) {
				
				graphicsContext.getEngine().addEngineEvent(pulsatingAnimation);
			}
			
			for(TextureAnimationEvent webAnimation : webAnimations) {
				
				graphicsContext.getEngine().addEngineEvent(webAnimation);
			}
		}

		/**
		 * Repeat calls do nothing once turnTimerActive is false. A failure while clearing the
		 * label is swallowed so the timer event is still removed.
		 */
		final void removeTurnTimer() {

			if(turnTimerActive) {

				turnTimerActive = false;

				try {

					turnTimerLabel.setText(new Text("", TIMER_TEXT_STYLE));
					
				} catch(Exception e) {

				}

				if(turnTimerEvent != null) {

					graphicsContext.getEngine().removeEngineEvent(turnTimerEvent);
					turnTimerEvent = null;
				}
			}
		}
		
		private void openChannel(final UIPanel panel) throws Exception {

			// lastHeartbeat is set 60000 ms ahead of the current time.
			lastHeartbeat = System.currentTimeMillis() + 60000l;

			Callback<ChannelActions<MatchCommand>> matchChannelCallback = new Callback<ChannelActions<MatchCommand>>() {

				@Override
				public void onSuccess(final ChannelActions<MatchCommand> channelActions) {

					connected = true;

					// A non-null reconnectionLoader marks this success as a reconnection. The
					// first connection skips this block.
					if(reconnectionLoader != null) {
						
						// matchActions is still null if the openMatchChannel callback has not yet
						// arrived.
						if(matchActions != null) {
							
							matchActions.onReconnected(channelActions);
						}
						
						// Dialog and label removal are deferred to the next engine frame.
						graphicsContext.getEngine().runNextFrame(new Runnable() {

							@Override
							public void run() {
								
								reconnectionLoader.remove();
								reconnectionLoader = null;

								if(reconnectionLoaderLabel != null) {

									overlayPanel.removeElement(reconnectionLoaderLabel);
									reconnectionLoaderLabel = null;
								}

								// On the player's own turn, the end-turn button is reset and any
								// card play or unit move previewed before the drop is discarded.
								if(currentPlayerTurn) {

									try {
										
										resetEndTurnButton(uiContext.getStringProvider().getString("menu_string__105"), true);

									} catch(Exception e) {

									}

									resetFakeActions();
								}
							}
						});
					}
				}

				@Override
				public void onFailure(Exception e) {

					uiContext.onError(e);
				}
			};

			Runnable connectionRefusedRunnable = new Runnable() {

				@Override
				public void run() {

					System.out.println("Connection refused");

					// A refused connection ends the match with no result.
					onMatchEnded(null, true);
				}
			};

			onMatchDisconnect = new Runnable() {

				@Override
				public void run() {

					// Disconnect handling is deferred to the next engine frame.
					graphicsContext.getEngine().runNextFrame(new Runnable() {

						@Override
						public void run() {

							System.out.println("Disconnected");

							// A drop after a result has arrived or the game has ended is ignored.
							if(!gameResultReceived && !gameEnded) {

								// Reconnection is tried only if the dropped channel had been
								// connected, fewer than 10 attempts have been made and the player
								// has not surrendered. The count is never reset in this class, so
								// the 10 attempts are shared across the whole match. Clearing
								// connected first means a second drop before the new channel
								// succeeds skips this branch and ends the match.
								if(connected && (reconnectionAttempts < 10) && !surrendered) {

									connected = false;
									reconnectionAttempts++;
									
									try {
										
										System.out.println("Attempting reconnection");
										
										reconnectionLoader = uiContext.getTheme().createLoaderDialog();
										reconnectionLoaderLabel = uiContext.getTheme().createHeading("label-match-wait", "RECONNECTING", true, OUTCOME_HEADING_STYLE, uiContext.isSmallPhysicalScreen() ? 2.0f : 1.0f);
										
										reconnectionLoaderLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {
														new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5f, 0.0f),
														new FactorDimensionProvider(2, -0.5f, 0.0f)
										}));
										
										reconnectionLoaderLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {
											new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5f - uiContext.getTheme().getLoadingAnimationLabelOffset() * (uiContext.isSmallPhysicalScreen() ? 1.6f : 1.0f), 0.0f),
											new FactorDimensionProvider(3, -0.5f, 0.0f)
										}));
										
										overlayPanel.addElement(reconnectionLoaderLabel);

										// This recursive call builds fresh callbacks, replaces
										// onMatchDisconnect and pushes lastHeartbeat forward
										// again.
										openChannel(panel);
										
									} catch(Exception e) {
										
										uiContext.onError(e);
									}
								}
								else {

									gameEnded = true;

									// Without both players' state there is no faction to report,
									// so the match ends with a null result.
									if(players[0] == null || currentPlayer == null) {

										onMatchEnded(null, false);
									}
									else {

										// The opponent's index is recorded as the result: 0 gives
										// 1, and 1 gives 0.
										onMatchEnded(new MatchResult(currentPlayerIndex ==  0 ?  1 : 0, (currentPlayerIndex == 0 ? players[1] : currentPlayer).getPlayer().getFaction(), 4), false);
									}
								}
							}
						}
					});
				}
			};

			services.getMatchService().openMatchChannel(new Callback<MatchActions>() {

				@Override
				public void onSuccess(MatchActions actions) {

					matchActions = actions;
				}

				@Override
				public void onFailure(Exception e) {

					uiContext.onError(e);
				}
			}, onMatchDisconnect, connectionRefusedRunnable, matchChannelCallback);
		}
		
		final void addGameAction(Runnable action) {
			
			gameActions.add(action);
		}

		private MeshEntity createCardEntity(Card card, CardArt art, CardArtTemplate template) throws Exception {

			// Passing -1 for both values disables the overrides.
			return createCardEntity(card, art, template, -1, -1);
		}

		/**
		 * An override below 0 means no override, so the card's own statistic is kept.
		 */
		private MeshEntity createCardEntity(Card card, CardArt art, CardArtTemplate template, int overrideDamageValue, int overrideHealthValue) throws Exception {

			int costValue = card.getCost();

			int damageValue = 0;
			int healthValue = 0;

			// Type 2 supplies damage only. Types 0 and 1 supply damage and health. Any other type
			// shows 0 for both.
			switch(card.getType()) {

			case(2):

				damageValue = ((SupportProperties) card.castProperties()).getStatistics().getDamage();

				break;
			case(0):
			case(1):

				ArmyProperties armyProperties = (ArmyProperties) card.castProperties();

				damageValue = armyProperties.getStatistics().getDamage();
				healthValue = armyProperties.getStatistics().getHealth();

				break;
			}

			// Value states: 0 unchanged, 1 lowered, 2 raised
			int damageState = 0;
			int healthState = 0;
			
			if(overrideDamageValue >= 0) {
				
				// With a base damage of 3, an override of 5 gives state 2 and shows 5. An override
				// of 2 gives state 1, and an override of 3 gives state 0.
				damageState = overrideDamageValue > damageValue ? 2 : overrideDamageValue < damageValue ? 1 : 0;
				damageValue = overrideDamageValue;
			}

			if(overrideHealthValue >= 0) {

				healthState = overrideHealthValue > healthValue ? 2 : overrideHealthValue < healthValue ? 1 : 0;
				healthValue = overrideHealthValue;
			}
			
			// Type 4 cards use the template's mana attachment points, size and image in place of
			// the cost ones.
			boolean isMana = card.getType() == 4;
			
			// The card back is chosen by the lower-cased faction name. The decal is indexed by
			// card type, so the type must be a valid index into the template's decal images.
			MeshEntity cardEntity = GraphicsUtils.createCardEntity(false, graphicsContext.getTextProvider(), graphicsContext.getTextureCache().get("resources/images/card_art_backs/card_back_" + Faction.FACTION_NAMES[card.getFaction()].toLowerCase() + ".tba"),
					graphicsContext.getTextureCache().get("resources/images/card_art_templates/" + template.getTemplateImageFile()),
					(float) template.getNameAttachmentPoint().getX(), (float) template.getNameAttachmentPoint().getY(), art.getId(), art.getName(), template.getTemplateImageFile(),
					(float) template.getDescriptionAttachmentPoint().getX(), (float) template.getDescriptionAttachmentPoint().getY(),
					(float) template.getPortraitAttachmentPoint().getX(), (float) template.getPortraitAttachmentPoint().getY(), (float) template.getPortraitWidth(), (float) template.getPortraitHeight(), graphicsContext.getTextureCache().get("resources/images/card_art_portraits/" + art.getPortraitImageFile()),
					(float) template.getTierAttachmentPoint().getX(), (float) template.getTierAttachmentPoint().getY(), (float) template.getTierWidth(), (float) template.getTierHeight(), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/tier_" + card.getTier() + ".tba"),
					(float) (isMana ? template.getManaValueAttachmentPoint().getX() : template.getCostValueAttachmentPoint().getX()), (float) (isMana ? template.getManaValueAttachmentPoint().getY() : template.getCostValueAttachmentPoint().getY()), (float) (isMana ? template.getManaAttachmentPoint().getX() : template.getCostAttachmentPoint().getX()), (float) (isMana ? template.getManaAttachmentPoint().getY() : template.getCostAttachmentPoint().getY()), (float) (isMana ? template.getManaWidth() : template.getCostWidth()), (float) (isMana ? template.getManaHeight() : template.getCostHeight()), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + (isMana ? template.getManaImage() : template.getCostImage())),
					isMana,
					(float) template.getDamageValueAttachmentPoint().getX(), (float) template.getDamageValueAttachmentPoint().getY(), (float) template.getDamageAttachmentPoint().getX(), (float) template.getDamageAttachmentPoint().getY(), (float) template.getDamageWidth(), (float) template.getDamageHeight(), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDamageImage()),
					(float) template.getHealthValueAttachmentPoint().getX(), (float) template.getHealthValueAttachmentPoint().getY(), (float) template.getHealthAttachmentPoint().getX(), (float) template.getHealthAttachmentPoint().getY(), (float) template.getHealthWidth(), (float) template.getHealthHeight(), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getHealthImage()),
					(float) template.getDecalAttachmentPoint().getX(), (float) template.getDecalAttachmentPoint().getY(), (float) template.getDecalWidth(), (float) template.getDecalHeight(), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDecalImages()[card.getType()]),
					costValue, damageValue, healthValue, damageState, healthState);

			cardEntity.getScale().set(1.1f, 1.1f, 1.1f);

			return cardEntity;
		}
	}
}
