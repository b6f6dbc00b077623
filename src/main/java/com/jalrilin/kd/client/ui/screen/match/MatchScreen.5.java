package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UISlider;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;
import java.util.List;
import org.lwjgl.util.vector.Vector3f;

/**
 * The screen on which a match is played.
 */
public class MatchScreen extends Screen
{
	private static TextStyle				ALIAS_TEXT_STYLE;
	private static TextStyle				ALIAS_TEXT_STYLE_LADDER;
	static TextStyle TIMER_TEXT_STYLE;

	/**
	 * The match screen state.
	 *
	 */
	class MatchScreenState extends ScreenState
	{	
		/**
		 * Builds the overlay for every player in order: avatar, optional emote shade, border,
		 * alias, faction icon, structure, power and gold values, and deck count. It then adds the
		 * end turn and options buttons and the turn timer.
		 */
		final void createUI(UIPanel panel) throws Exception
		{
			try
			{
				// Match type 2 is treated as a match against the AI. In that mode avatar, border
				// and alias come from campaign characters, so campaignMission must be set before
				// this runs.
				boolean vsAI = services.getMatchService().getMatchType() == 2;

				for(int pi = 0;pi < players.length;pi++)
				{
					Player player = players[pi].getPlayer();

					boolean currentPlayer = pi == currentPlayerIndex;

					// A null or empty border name falls back to "metal"; the avatar name below
					// falls back the same way. Neither is used in AI matches.
					String borderName = player.getAvatarBorder() != null && !player.getAvatarBorder().isEmpty()?player.getAvatarBorder():"metal";
					String avatarName = player.getAvatar() != null && !player.getAvatar().isEmpty()?player.getAvatar():"undead_zombie_male";
					// Defaults to "f"; it is replaced only in non-AI matches whose avatar defines
					// its own emote variant.
					String emoteVariant = "f";

					String avatarImage;
					String borderImage;
					String playerAlias;

					if(vsAI)
					{
						// Index 0 takes the mission's player character and every other index takes
						// the opponent character.
						CampaignCharacter character = services.getAssetService().get(CampaignCharacter.class,pi == 0?campaignMission.getPlayerCharacterId():campaignMission.getOpponentCharacterId());
						avatarImage = character.getAvatarImageFile();
						borderImage = character.getBorderImageFile();
						// The AI alias is looked up from the string provider using the character
						// id.
						playerAlias = uiContext.getStringProvider().getString("character_name__" + character.getId());

					}
					else
					{
						Avatar avatar = services.getAssetService().get(Avatar.class,avatarName);
						avatarImage = avatar.getFile();
						borderImage = services.getAssetService().get(AvatarBorder.class,borderName).getFile();
						playerAlias = player.getAlias();

						// A null emote variant on the avatar keeps the default.
						if(avatar.getEmoteVariant() != null)
						{
							emoteVariant = avatar.getEmoteVariant();
						}
					}

					Element avatarElement = new Element(graphicsContext.getTextureCache().get("resources/images/avatars/" + avatarImage));
					// Engine dimension 2 minus 1.2 times the avatar's own dimension 2; for example
					// 1000 and 100 give 880.
					avatarElement.getX().setProvider(new SumDimensionProvider(
						new DimensionProvider[]{
								new FactorDimensionProvider(graphicsContext.getEngine(),2,1.0f,0),
								new FactorDimensionProvider(2,-1.2f,0)
							}));

					if(currentPlayer)
					{
						// The current player's avatar uses 0.2 of its own dimension 3; the
						// opponent's uses the same kind of engine-minus-1.2 sum as X.
						avatarElement.getY().setProvider(new FactorDimensionProvider(3,0.2f,0));
					}
					else
					{
						avatarElement.getY().setProvider(new SumDimensionProvider(
								new DimensionProvider[]{
										new FactorDimensionProvider(graphicsContext.getEngine(),3,1.0f,0),
										new FactorDimensionProvider(3,-1.2f,0)
									}));
					}

					// Width follows the element's own dimension 3, which is set on the next line
					// to 0.22 of the engine's dimension 3.
					avatarElement.getWidth().setProvider(new FactorDimensionProvider(3,1,0));
					avatarElement.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.22f,0));
					overlayPanel.addElement(avatarElement);
					// Everything in standardUIElements is restored to full visible bounds when a
					// shaded preview is removed.
					standardUIElements.add(avatarElement);
					players[pi].setAvatarElement(avatarElement);
					players[pi].setEmoteVariant(emoteVariant);

					// The emote option shade exists only for the current player outside AI
					// matches, so emoteOptionShade stays null otherwise.
					if(currentPlayer && !vsAI)
					{
						emoteOptionShade = new Element(avatarElement);

						// Only small screens override the shade's position and size; otherwise it
						// keeps what it was constructed with from the avatar element.
						if(uiContext.isSmallPhysicalScreen())
						{
							emoteOptionShade.getX().setProvider(new SumDimensionProvider(
									new DimensionProvider[]{
											new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0),
											new FactorDimensionProvider(2,-0.5f,0)
									}));

							emoteOptionShade.getY().setProvider(new SumDimensionProvider(
									new DimensionProvider[]{
											new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0),
											new FactorDimensionProvider(3,-0.5f,0)
									}));

							emoteOptionShade.getWidth().setProvider(new FactorDimensionProvider(3,1,0));
							emoteOptionShade.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.6f,0));
						}

						// Zero visible bounds keep the shade hidden until something widens them.
						emoteOptionShade.setVisibleBounds(0,0,0,0);
						emoteOptionShade.setSprite(graphicsContext.getTextureCache().get("resources/images/ui/quest_shade.tba"));
						overlayPanel.addElement(emoteOptionShade);
						standardUIElements.add(emoteOptionShade);
					}

					// The border wraps the avatar with 0.08 of the avatar's dimension 3; for
					// example 220 gives 17.6.
					Element avatarBorder = new Element(avatarElement,new FactorDimensionProvider(avatarElement,3,0.08f,0));
					avatarBorder.setSprite(graphicsContext.getTextureCache().get("resources/images/avatar_borders/" + borderImage));
					overlayPanel.addElement(avatarBorder);
					standardUIElements.add(avatarBorder);
					players[pi].setAvatarBorderElement(avatarBorder);

					Element aliasLabel = uiContext.getTheme().createLabel(
							"label-alias-" + pi,
							playerAlias,
							true,
							vsAI?ALIAS_TEXT_STYLE:ALIAS_TEXT_STYLE_LADDER);

					// This is the avatar's dimension 0, plus half its dimension 2, minus half the
					// label's own dimension 2; for example 100 + 40 - 10 = 130.
					aliasLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(avatarElement,0,1,0),
							new FactorDimensionProvider(avatarElement,2,0.5f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					aliasLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(avatarElement,1,1,0),
							new FactorDimensionProvider(avatarElement,3,0.05f,0)}));

					overlayPanel.addElement(aliasLabel);
					standardUIElements.add(aliasLabel);

					// The faction value indexes Faction.FACTION_NAMES directly; a value out of
					// range throws and ends createUI through the outer catch.
					Element factionIconImage = new Element(graphicsContext.getTextureCache().get("resources/images/ui/castle_icon_" + Faction.FACTION_NAMES[players[pi].getPlayer().getFaction()].toLowerCase() + ".tba"));

					factionIconImage.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(avatarElement,0,1.0f,0),
							new FactorDimensionProvider(avatarElement,2,0.5f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					// The current player's icon uses 0.3 and the opponent's uses 0.7, and the sign
					// of the 0.1 avatar offset flips with it.
					factionIconImage.getY().setProvider(new SumDimensionProvider(true,new DimensionProvider[]{
							new FactorDimensionProvider(graphicsContext.getEngine(),3,currentPlayer?0.3f:0.7f,0),
							new FactorDimensionProvider(3,0.5f,0),
							new FactorDimensionProvider(avatarElement,3,(currentPlayer?-1:1) * 0.1f,0)}));

					factionIconImage.getWidth().setProvider(new FactorDimensionProvider(3,1,0));
					factionIconImage.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.07f,0));
					overlayPanel.addElement(factionIconImage);
					standardUIElements.add(factionIconImage);

					TextElement structureValueLabel = new TextElement("structure-value-label-" + pi,graphicsContext.getTextProvider(),graphicsContext.getTextureManager());

					structureValueLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(factionIconImage,0,1,0),
							new FactorDimensionProvider(factionIconImage,2,0.5f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					structureValueLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(factionIconImage,1,1,0),
							new FactorDimensionProvider(factionIconImage,3,currentPlayer?0.95f:-0.7f,0)}));

					structureValueLabel.getWidth().setProvider(new FactorDimensionProvider(3,2.5f,0));
					structureValueLabel.getHeight().setProvider(new FactorDimensionProvider(factionIconImage,3,0.8f,0));

					// A failure to set the initial value does not stop the label from being added
					// and stored on the player state.
					try
					{
						// Structure starts at 30; power and gold below start at 0.
						structureValueLabel.setText(new Text[]{new Text(String.valueOf(30),uiContext.getTheme().getHeadingTextStyle())});

					}
					catch (Exception exception)
					{
						//A failure to set the initial value is ignored
					}

					overlayPanel.addElement(structureValueLabel);
					standardUIElements.add(structureValueLabel);
					players[pi].setCastleStructureLabel(structureValueLabel);

					Element powerValueIconImage = new Element(graphicsContext.getTextureCache().get("resources/images/ui/deck_card_cost_mana_" + Faction.FACTION_NAMES[players[pi].getPlayer().getFaction()].toLowerCase() + ".tba"));

					powerValueIconImage.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(avatarElement,0,1.f,0),
							new FactorDimensionProvider(avatarElement,2,0.9f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					powerValueIconImage.getY().setProvider(new FactorDimensionProvider(factionIconImage,1,1,0));

					powerValueIconImage.getWidth().setProvider(new FactorDimensionProvider(3,1,0));
					powerValueIconImage.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.07f,0));
					overlayPanel.addElement(powerValueIconImage);
					standardUIElements.add(powerValueIconImage);

					TextElement powerValueLabel = new TextElement("mana-value-label-" + pi,graphicsContext.getTextProvider(),graphicsContext.getTextureManager());

					powerValueLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(powerValueIconImage,0,1,0),
							new FactorDimensionProvider(powerValueIconImage,2,0.5f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					// Power and gold labels take dimension 1 from the structure label so that the
					// three values line up.
					powerValueLabel.getY().setProvider(new FactorDimensionProvider(structureValueLabel,1,1,0));
					powerValueLabel.getWidth().setProvider(new FactorDimensionProvider(3,2.5f,0));
					powerValueLabel.getHeight().setProvider(new FactorDimensionProvider(powerValueIconImage,3,0.8f,0));

					try
					{
						powerValueLabel.setText(new Text[]{new Text(String.valueOf(0),uiContext.getTheme().getHeadingTextStyle())});
					}
					catch (Exception exception)
					{
						//A failure to set the initial value is ignored
					}

					overlayPanel.addElement(powerValueLabel);
					standardUIElements.add(powerValueLabel);
					players[pi].setPowerValueLabel(powerValueLabel);

					Element goldValueIconImage = new Element(graphicsContext.getTextureCache().get("resources/images/ui/deck_card_cost_gold_" + Faction.FACTION_NAMES[players[pi].getPlayer().getFaction()].toLowerCase() + ".tba"));

					goldValueIconImage.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(avatarElement,0,1.f,0),
							new FactorDimensionProvider(avatarElement,2,0.1f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					goldValueIconImage.getY().setProvider(new FactorDimensionProvider(powerValueIconImage,1,1,0));
					goldValueIconImage.getWidth().setProvider(new FactorDimensionProvider(3,1,0));
					goldValueIconImage.getHeight().setProvider(new FactorDimensionProvider(powerValueIconImage,3,1,0));
					overlayPanel.addElement(goldValueIconImage);
					standardUIElements.add(goldValueIconImage);

					TextElement goldValueLabel = new TextElement("gold-value-label-" + pi,graphicsContext.getTextProvider(),graphicsContext.getTextureManager());
					goldValueLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new FactorDimensionProvider(goldValueIconImage,0,1,0),
							new FactorDimensionProvider(goldValueIconImage,2,0.5f,0),
							new FactorDimensionProvider(2,-0.5f,0)}));
					goldValueLabel.getY().setProvider(new FactorDimensionProvider(structureValueLabel,1,1,0));
					goldValueLabel.getWidth().setProvider(new FactorDimensionProvider(3,2.5f,0));
					goldValueLabel.getHeight().setProvider(new FactorDimensionProvider(goldValueIconImage,3,0.8f,0));

					try
					{
						goldValueLabel.setText(new Text[]{new Text(String.valueOf(0),uiContext.getTheme().getHeadingTextStyle())});
					}
					catch (Exception exception)
					{
						//A failure to set the initial value is ignored
					}

					overlayPanel.addElement(goldValueLabel);
					standardUIElements.add(goldValueLabel);
					players[pi].setGoldValueLabel(goldValueLabel);

					// The deck count label is not added to standardUIElements, so removing a
					// shaded preview never reveals it; it starts hidden with zero visible bounds.
					TextElement deckCountLabel = uiContext.getTheme().createLabel("deck-count-" + (pi), "",true);

					// X follows the projection of deckLocation through the engine perspective, so
					// deckLocation must be set before createUI.
					deckCountLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
							new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),deckLocation,0),
							new FactorDimensionProvider(2,-0.5f,0)}));

					// 0.5 - 0.2 = 0.3 of the engine's dimension 3 for the current player, and 0.5
					// + 0.17 = 0.67 for the opponent.
					deckCountLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f + (currentPlayer?-0.2f:0.17f),0));
					deckCountLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.03f,0));
					deckCountLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
					deckCountLabel.setVisibleBounds(0, 0, 0, 0);
					overlayPanel.addElement(deckCountLabel);
					players[pi].setDeckCountLabel(deckCountLabel);
				}

				endTurnButtonText = new TextElement("end-turn",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),
						new Text(uiContext.getStringProvider().getString("menu_string__113"),
							uiContext.getTheme().getMenuButtonStyle().getTextStyle(),uiContext.getTheme().getMenuButtonStyle().isCentered()));

				endTurnButton = uiContext.getTheme().createButton(
						uiContext.getTheme().getMenuButtonStyle(),
						endTurnButtonText,
						new Runnable()
						{
							@Override
							public void run()
							{
							}
						});

				// This reads players[0], so there must be at least one player; an empty array
				// throws here and the error goes to uiContext.onError at the end.
				endTurnButton.getX().setProvider(new SumDimensionProvider(false,new DimensionProvider[]{
						new FactorDimensionProvider(players[0].avatarElement,0,1.0f,0),
						new FactorDimensionProvider(players[0].avatarElement,2,0.5f,0),
						new FactorDimensionProvider(2,-0.5f,0)
				}));

				endTurnButton.getY().setProvider(new SumDimensionProvider(true,new DimensionProvider[]{
						new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0),
						new FactorDimensionProvider(3,0.5f,0)}));

				// The end turn button is reset after its providers are set and before it is added
				// to the overlay.
				resetEndTurnButton(uiContext.getStringProvider().getString("menu_string__113"),false);

				overlayPanel.addComponent(endTurnButton);
				standardUIComponents.add(endTurnButton);

				UIButton optionsButton = uiContext.getTheme().createButton(
						uiContext.getTheme().getMenuButtonStyle(),
						"options",
						uiContext.getStringProvider().getString("menu_string__104"),
						new Runnable()
						{
							@Override
							public void run()
							{
								// A new dialog and its controls are built on every click of the
								// options button.
								final UIDialog optionsDialog = uiContext.createDialog();

								// Settings are saved only when the dialog closes; sliders and
								// check boxes change the settings object immediately but do not
								// persist it themselves.
								optionsDialog.addCloseListener(
										new Runnable()
										{
											@Override
											public void run()
											{
												uiContext.getSettings().save();
											}
										});

								UIPanel optionsPanel = new UIPanel();
								optionsDialog.addComponent(optionsPanel);

								FactorDimensionProvider paddingProvider = new FactorDimensionProvider(
										graphicsContext.getEngine(),
										3,
										0.005f,
										0f);

								UIFlowLayout layout = new UIFlowLayout(1,3,3,
										paddingProvider);

								UIBorderedPanel optionsContainerPanel = new UIBorderedPanel(layout,uiContext.getTheme().getStandardBorderedPanelTheme());

								optionsContainerPanel.setPaddedByBorder(false);
								optionsContainerPanel.getHeight().setProvider(new FactorDimensionProvider(
										graphicsContext.getEngine(),
										3,
										uiContext.isSmallPhysicalScreen()?0.6f:0.38f,
										0f));

								optionsContainerPanel.getWidth().setProvider(new FactorDimensionProvider(
										3,
										2,
										0));

								optionsDialog.addComponent(optionsContainerPanel);

								try
								{
									// Inside this listener currentPlayer is the PlayerState field,
									// not the loop's boolean of the same name, so the slider theme
									// follows the faction of the local player's state.
									Texture sliderBackgroundTexture = graphicsContext.getTextureCache().get(
											"resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/slider_background.tba");

									Texture sliderForegroundTexture = graphicsContext.getTextureCache().get(
											"resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/slider_foreground.tba");

									Texture sliderHandleRestTexture = graphicsContext.getTextureCache().get(
											"resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/slider_handle_rest.tba");

									Texture sliderHandleOverTexture = graphicsContext.getTextureCache().get(
											"resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/slider_handle_hover.tba");

									FactorDimensionProvider sliderPaddingProvider = new FactorDimensionProvider(
											graphicsContext.getEngine(),
											3,
											0.01f,
											0);

									// The stored volume is a percentage, so it is divided by 100
									// to give the slider's starting position.
									UISlider musicSlider = new UISlider(
											sliderBackgroundTexture,
											sliderForegroundTexture,
											sliderHandleRestTexture,
											sliderHandleOverTexture,
											0.0382f,
											1.2f,
											0.75f,
											uiContext.getSettings().getMusicVolume() / 100f,
											new UISlider.Listener()
											{
												@Override
												public void onValueChanged(final float value)
												{
													// The slider value is scaled to a whole percentage
													// and clamped to 0..100; for example 0.756 gives 75,
													// and 1.02 gives 100.
													uiContext.getSettings().setMusicVolume(Math.max(0,Math.min(100,(int)(value * 100.0f))));
												}
											});

									musicSlider.getHeight().setProvider(new FactorDimensionProvider(
											graphicsContext.getEngine(),
											3,
											uiContext.isSmallPhysicalScreen()?0.07f:0.04f,
											0f));

									musicSlider.getWidth().setProvider(new FactorDimensionProvider(
											3,
											12.36f,
											0));

									optionsContainerPanel.addElement(uiContext.getTheme().createLabel(
											"settings-music",
											uiContext.getStringProvider().getString("menu_string__42"),
											true,
											uiContext.isSmallPhysicalScreen()?2.0f:1.0f));

									optionsContainerPanel.addComponent(musicSlider);

									optionsContainerPanel.addComponent(new
											UIPadding(
													new FactorDimensionProvider(
														graphicsContext.getEngine(),
														3,
														uiContext.getTheme().getDeckScreenFilterPanelShift(),
														0f)));

									UISlider soundEffectSlider = new UISlider(
										sliderBackgroundTexture,
										sliderForegroundTexture,
										sliderHandleRestTexture,
										sliderHandleOverTexture,
										0.0382f,1.2f,0.75f,
										uiContext.getSettings().getSoundVolume() / 100f,
										new UISlider.Listener()
										{
											private long lastSoundPlayed;

											@Override
											public void onValueChanged(final float value)
											{
												uiContext.getSettings().setSoundVolume(Math.max(0,Math.min(100,(int)(value * 100.0f))));

												// A sample sound plays at most once every 300 ms
												// while dragging. lastSoundPlayed starts at 0, so
												// the first change always plays.
												if(System.currentTimeMillis() - lastSoundPlayed > 300)
												{
													lastSoundPlayed = System.currentTimeMillis();

													try
													{
														services.getAudioService().playSound("combat_magic_1");
													}
													catch(Exception exception)
													{
														// A failed sound is only printed, so the volume
														// change above still stands.
														exception.printStackTrace();
													}
												}
											}
										});

									soundEffectSlider.getHeight().setProvider(new FactorDimensionProvider(
											graphicsContext.getEngine(),
											3,
											uiContext.isSmallPhysicalScreen()?0.07f:0.04f,
											0f));

									soundEffectSlider.getWidth().setProvider(new FactorDimensionProvider(
											3,
											12.36f,
											0));

									optionsContainerPanel.addElement(uiContext.getTheme().createLabel(
											"settings-sound",
											uiContext.getStringProvider().getString("menu_string__43"),
											true,
											uiContext.isSmallPhysicalScreen()?2.0f:1.0f));

									optionsContainerPanel.addComponent(soundEffectSlider);

									UIPanel checkBoxesPanel = new UIPanel(new UIFlowLayout(
										0,
										0,
										3));

									checkBoxesPanel.getWidth().setProvider(new FactorDimensionProvider(
											optionsContainerPanel,
											2,1.0f,0));

									optionsContainerPanel.addComponent(new
											UIPadding(
													new FactorDimensionProvider(
														graphicsContext.getEngine(),
														3,
														uiContext.isSmallPhysicalScreen()?0.07f:0.03f,
														0f)));

									optionsContainerPanel.addComponent(checkBoxesPanel);

									UICheckBox tipsCheckBox = uiContext.getTheme().createCheckBox(uiContext.getSettings().areTipsEnabled());

									tipsCheckBox.setOnCleared(
										new Runnable()
										{
											@Override
											public void run()
											{
												uiContext.getSettings().setTipsEnabled(false);
											}
										});

									tipsCheckBox.setOnChecked(
										new Runnable()
										{
											@Override
											public void run()
											{
												uiContext.getSettings().setTipsEnabled(true);
											}
										});

									UIPanel checkBoxPanel = new UIPanel(new UIFlowLayout(
										0,
										0,
										3));

									checkBoxPanel.getHeight().setProvider(new FactorDimensionProvider(tipsCheckBox,
											3,1.0f,0));

									checkBoxPanel.getWidth().setProvider(new FactorDimensionProvider(
											checkBoxesPanel,
											2,0.37f,0));

									checkBoxPanel.addComponent(
											new UIPadding(new FactorDimensionProvider(
													optionsContainerPanel,
													3,0.40f,0f)));

									checkBoxPanel.addComponent(tipsCheckBox);

									checkBoxPanel.addComponent(
											new UIPadding(new FactorDimensionProvider(
													optionsContainerPanel,
													3,0.01f,0f)));

									checkBoxPanel.addElement(
											uiContext.getTheme().createLabel(
											"tips-check",
											uiContext.getStringProvider().getString("menu_string__44"),
											false,
											uiContext.isSmallPhysicalScreen()?1.8f:1.0f));

									checkBoxesPanel.addComponent(checkBoxPanel);

									// The window mode check box is only offered when the settings
									// report window mode as supported.
									if(uiContext.getSettings().windowModeSupported())
									{
										UICheckBox windowCheckBox = uiContext.getTheme().createCheckBox(uiContext.getSettings().isWindowMode());

										windowCheckBox.setOnCleared(
												new Runnable()
												{
													@Override
													public void run()
													{
														uiContext.getSettings().setWindowMode(false);
													}
												});

										windowCheckBox.setOnChecked(
												new Runnable()
												{
													@Override
													public void run()
													{
														uiContext.getSettings().setWindowMode(true);
													}
												});

										// checkBoxPanel is reused for the second row; the first
										// row has already been added to checkBoxesPanel.
										checkBoxPanel = new UIPanel(new UIFlowLayout(
												0,
												0,
												3));

										checkBoxPanel.getHeight().setProvider(new FactorDimensionProvider(windowCheckBox,
												3,1.0f,0));

										checkBoxPanel.getWidth().setProvider(new FactorDimensionProvider(
												checkBoxesPanel,
												2,0.37f,0));

										checkBoxPanel.addComponent(
												new UIPadding(new FactorDimensionProvider(
														optionsContainerPanel,
														3,0.40f,0f)));

										checkBoxPanel.addComponent(windowCheckBox);

										checkBoxPanel.addComponent(
												new UIPadding(new FactorDimensionProvider(
														optionsContainerPanel,
														3,0.01f,0f)));

										checkBoxPanel.addElement(
												uiContext.getTheme().createLabel(
												"window-check",
												uiContext.getStringProvider().getString("menu_string__45"),
												false));

										checkBoxesPanel.addComponent(checkBoxPanel);
									}

									UIFlowLayout buttonsLayout = new UIFlowLayout(0,3,3);
									UIPanel buttonsPanel = new UIPanel(buttonsLayout);
									buttonsPanel.getX().setProvider(new FactorDimensionProvider(optionsContainerPanel,0,1.0f,0));

									buttonsPanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{
										new FactorDimensionProvider(optionsContainerPanel,1,1.0f,0),
										new FactorDimensionProvider(
												graphicsContext.getEngine(),
												3,
												uiContext.getTheme().getBorderPanelOffset(),
												0f)}));

									buttonsPanel.getWidth().setProvider(new FactorDimensionProvider(optionsContainerPanel,2,1.0f,0));
									optionsPanel.addComponent(buttonsPanel);

									buttonsPanel.addComponent(
										uiContext.getTheme().createMenuButton(
												"continue",
												uiContext.getStringProvider().getString("menu_string__7"),
												new Runnable()
												{
													@Override
													public void run()
													{
														optionsDialog.remove();
													}
												}));

									buttonsPanel.addComponent(new UIPadding(sliderPaddingProvider));

									buttonsPanel.addComponent(
										uiContext.getTheme().createMenuButton(
												"log",
												uiContext.getStringProvider().getString("menu_string__107"),
												new Runnable()
												{
													@Override
													public void run()
													{
														optionsDialog.remove();

														// Starts the log at the last four events; for
														// example 10 events give index 6, and 3 events give
														// 0. The options dialog is removed first.
														logIndex = Math.max(0,events.size() - 4);
														displayLogDialog();
													}
												}));

									buttonsPanel.addComponent(new UIPadding(sliderPaddingProvider));

									buttonsPanel.addComponent(
										uiContext.getTheme().createMenuButton(
												"surrender",
												uiContext.getStringProvider().getString("menu_string__108"),
												new Runnable()
												{
													@Override
													public void run()
													{
														// A second surrender request is ignored once
														// surrendered is set.
														if(surrendered)
														{
															return;
														}
														
														final UIDialog confirmSurrenderDialog = uiContext.createDialog();
														UIPanel surrenderPanel = new UIPanel();
														confirmSurrenderDialog.addComponent(surrenderPanel);

														UIFlowLayout layout = new UIFlowLayout(1,3,3,
																new FactorDimensionProvider(
																		graphicsContext.getEngine(),
																		3,
																		0.005f,
																		0f));

														UIBorderedPanel surrenderContainerPanel = new UIBorderedPanel(layout,uiContext.getTheme().getStandardBorderedPanelTheme());
														surrenderContainerPanel.setPaddedByBorder(false);
														surrenderContainerPanel.getHeight().setProvider(new FactorDimensionProvider(
																graphicsContext.getEngine(),
																3,
																uiContext.isSmallPhysicalScreen()?0.6f:0.3f,
																0f));

														surrenderContainerPanel.getWidth().setProvider(new FactorDimensionProvider(
																3,
																1.5f,
																0));

														confirmSurrenderDialog.addComponent(surrenderContainerPanel);

														try
														{
															surrenderContainerPanel.addElement(
																	uiContext.getTheme().createLabel(
																			"label-warning",
																		uiContext.getStringProvider().getString("menu_string__109"),
																		true,
																		uiContext.isSmallPhysicalScreen()?2.0f:1.0f));

															UIFlowLayout buttonsLayout = new UIFlowLayout(0,3,3);
															UIPanel buttonsPanel = new UIPanel(buttonsLayout);
															buttonsPanel.getX().setProvider(new FactorDimensionProvider(surrenderContainerPanel,0,1.0f,0));

															buttonsPanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{
																new FactorDimensionProvider(surrenderContainerPanel,1,1.0f,0),
																new FactorDimensionProvider(
																		graphicsContext.getEngine(),
																		3,
																		uiContext.getTheme().getBorderPanelOffset(),
																		0f)}));

															buttonsPanel.getWidth().setProvider(new FactorDimensionProvider(surrenderContainerPanel,2,1.0f,0));
															surrenderPanel.addComponent(buttonsPanel);

															buttonsPanel.addComponent(
																uiContext.getTheme().createMenuButton(
																		"cancel",
																		uiContext.getStringProvider().getString("menu_string__110"),
																		new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				confirmSurrenderDialog.remove();
																			}
																		}));

															if(uiContext.isSmallPhysicalScreen())
															{
																buttonsPanel.addComponent(new UIPadding(new FactorDimensionProvider(
																		graphicsContext.getEngine(),
																		3,
																		0.005f,
																		0f)));
															}

															buttonsPanel.addComponent(
																	uiContext.getTheme().createMenuButton(
																			"confirm",
																			uiContext.getStringProvider().getString("menu_string__108"),
																			new Runnable()
																			{
																				@Override
																				public void run()
																				{
																					// Both dialogs are removed before surrendering, so
																					// none stay on screen afterwards.
																					optionsDialog.remove();
																					confirmSurrenderDialog.remove();

																					// Surrenders the player at currentPlayerIndex, the
																					// same index that marked the current player while
																					// building the UI.
																					players[currentPlayerIndex].surrender();
																				}
																			}));
														}
														catch(Exception exception)
														{
															uiContext.onError(exception);
														}
													}
												}));
								}
								catch(Exception exception)
								{
									uiContext.onError(exception);
								}
							}
						});

				optionsButton.getX().setProvider(new SumDimensionProvider(true,new DimensionProvider[]{
						new FactorDimensionProvider(graphicsContext.getEngine(),2,0.1f,0),
						new FactorDimensionProvider(2,0.5f,0)}));

				optionsButton.getY().setProvider(new SumDimensionProvider(true,new DimensionProvider[]{
						new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0),
						new FactorDimensionProvider(3,0.5f,0)}));

				overlayPanel.addComponent(optionsButton);
				standardUIComponents.add(optionsButton);

				turnTimerLabel = uiContext.getTheme().createLabel(
						"turn-timer",
						"",
						true,
						TIMER_TEXT_STYLE);

				turnTimerLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{
						new FactorDimensionProvider(endTurnButton,0,1f,0),
						new FactorDimensionProvider(endTurnButton,2,0.5f,0),
						new FactorDimensionProvider(2,-0.5f,0)}));

				turnTimerLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.03f,0));
				turnTimerLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
				overlayPanel.addElement(turnTimerLabel);
				
				// Dimensions are recalculated once, after every provider has been attached, so the
				// cross-references between elements resolve together.
				graphicsContext.getEngine().recalculateDimensions();
			}
			catch(Exception exception)
			{
				// Any failure aborts the rest of the layout and goes to uiContext.onError;
				// elements already added to overlayPanel stay there.
				uiContext.onError(exception);
			}
		}

		/**
		 * Undoes a card preview. It does nothing while a preview card is expanding. The expansion
		 * undo runs even when no preview unit exists.
		 */
		private void removePreview()
		{
			if(expandingPreviewCard)
			{
				return;
			}

			if(removePreviewExpansion != null)
			{
				removePreviewExpansion.run();
			}

			if(previewUnit != null)
			{
				focusLayer.getProperties().setEnabled(true);

				for(EntityLayer layer:cardLayers)
				{
					layer.getProperties().setEnabled(true);
				}

				// The turn timer label is added back to the overlay when the preview goes away.
				overlayPanel.addElement(turnTimerLabel);

				// The camera anchor registration is removed along with the entity so that neither
				// outlives the other.
				previewUnit.getRegistration().remove();
				universe.removeEntity(previewLayer,previewUnit.getEntity());
				previewUnit = null;

				// The unit state panel, preview buttons and preview elements are only cleared when
				// a trait panel was shown.
				if(traitPanel != null)
				{
					overlayPanel.removeComponent(traitPanel);
					traitPanel = null;

					if(unitStatePanel != null)
					{
						overlayPanel.removeComponent(unitStatePanel);
						unitStatePanel = null;
					}

					for(UIComponent component:previewButtons)
					{
						component.remove();
					}

					for(Element element:previewElements)
					{
						overlayPanel.removeElement(element);
					}
				}

				if(previewShadeEntity != null)
				{
					previewShadeEntity.getRegistration().remove();
					universe.removeEntity(shadeLayer,previewShadeEntity.getEntity());
					previewShadeEntity = null;
				}

				// Restores the standard UI: elements get full visible bounds again and components
				// go back onto the overlay.
				if(previewShaded)
				{
					previewShaded = false;

					for(Element element:standardUIElements)
					{
						element.setVisibleBounds(0,1,0,1);
					}


					for(UIComponent component:standardUIComponents)
					{
						overlayPanel.addComponent(component);
					}

					// emoteOptionShade is also in standardUIElements, so the loop above has just
					// revealed it; it is hidden again here, and this must stay after the loop.
					if(emoteOptionShade != null)
					{
						emoteOptionShade.setVisibleBounds(0,0,0,0);
					}
				}
			}
		}

		/**
		 * This class exists to connect a mesh entity with a camera anchor registration. We must remove the camera registration and
		 * the entity together once we are done with them.
		 *
		 */
		class AnchoredMeshEntity
		{
			private MeshEntity entity;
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

		ClientServices										services;

		int												currentPlayerIndex;

		PlayerState											currentPlayer;
		PlayerState[]										players;
		TextElement											turnTimerLabel;

		UIPanel												overlayPanel;
		private UIButton									endTurnButton;
		private TextElement									endTurnButtonText;

		CampaignMission										campaignMission;

		List<UIComponent>									standardUIComponents;
		private List<Element>								standardUIElements;

		GraphicsContext										graphicsContext;
		UIContext											uiContext;

		Universe											universe;
		private EntityLayer									shadeLayer;

		private UIPanel										traitPanel;
		private UIPanel										unitStatePanel;
		private List<UIComponent>							previewButtons;
		private List<Element>								previewElements;
		private EntityLayer									previewLayer;
		private AnchoredMeshEntity							previewUnit;
		private AnchoredMeshEntity							previewShadeEntity;
		private boolean										previewShaded;
		private Element										emoteOptionShade;

		private Runnable									removePreviewExpansion;

		private boolean										expandingPreviewCard;

		boolean surrendered;

		/**
		 * The layer to focus.
		 */
		private EntityLayer									focusLayer;

		/**
		 * The card layers.
		 */
		private EntityLayer[]								cardLayers;

		/**
		 * The location of the deck pile.
		 */
		private Vector3f									deckLocation;

		/**
		 * The list of game log events.
		 */
		List<GameLogEvent>									events;

		/**
		 * The index of the log event being shown.
		 */
		private int											logIndex = 0;
	}
}
