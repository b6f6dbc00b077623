package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

public class MatchScreen extends Screen {

	private static TextStyle GAME_MESSAGE_STYLE;

	class MatchScreenState extends ScreenState {

		UIPanel overlayPanel;

		int currentPlayerIndex;

		PlayerState currentPlayer;

		PlayerState[] players;

		GraphicsContext graphicsContext;

		ClientServices services;

		UIContext uiContext;

		private TimedEngineEvent gameMessageEvent;

		private Element gameMessageShade;

		private TextElement gameMessageElement;

		MatchActions matchActions;

		private boolean displayingEmoteOptions;

		private UIPanel emoteOptionPanel;

		private Element emoteOptionShade;

		private void removeGameMessage()
		{
			// The null check makes repeated calls harmless. Both the expiry event and a new
			// message can call this.
			if(gameMessageElement != null)
			{
				// Each removal has its own try, so one failure does not keep the others from
				// running or the fields from being cleared.
				try
				{
					graphicsContext.getEngine().removeElement(gameMessageShade);
				}
				catch(Exception exception)
				{
				}

				try
				{
					graphicsContext.getEngine().removeElement(gameMessageElement);
				}
				catch(Exception exception)
				{
				}

				try
				{
					graphicsContext.getEngine().removeEngineEvent(gameMessageEvent);
				}
				catch(Exception exception)
				{
				}

				gameMessageShade = null;

				gameMessageElement = null;

				gameMessageEvent = null;
			}
		}

		final void displayGameMessage(String gameMessage)
		{
			currentPlayer.removePlayingCard();

			currentPlayer.defocusCard();

			// Any earlier message, with its timer, is removed first, so only one message and one
			// expiry event exist at a time.
			removeGameMessage();

			try
			{
				gameMessageShade = new Element(graphicsContext.getTextureCache().get("resources/images/ui/label_shade.png"));

				gameMessageShade.getX().setProvider(new SumDimensionProvider(true,new DimensionProvider[]{new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0.0f),new FactorDimensionProvider(2,0.5f,0.0f)}));

				gameMessageShade.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0.0f));

				gameMessageShade.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0.0f));

				gameMessageShade.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0.0f));

				graphicsContext.getEngine().addElement(gameMessageShade);

				gameMessageElement = new TextElement("label-game-message",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(gameMessage.toUpperCase(),GAME_MESSAGE_STYLE,true));

				// The text is bound to the shade's bounds, so it moves and resizes with the shade.
				gameMessageElement.getX().setProvider(new FactorDimensionProvider(gameMessageShade,0,1.0f,0.0f));

				gameMessageElement.getY().setProvider(new FactorDimensionProvider(gameMessageShade,1,1.0f,0.0f));

				gameMessageElement.getWidth().setProvider(new FactorDimensionProvider(gameMessageShade,2,1.0f,0.0f));

				gameMessageElement.getHeight().setProvider(new FactorDimensionProvider(gameMessageShade,3,1.0f,0.0f));

				graphicsContext.getEngine().addElement(gameMessageElement);

				// When this event expires it removes the message it belongs to. A newer message
				// replaces the event first, so an old timer does not remove it.
				gameMessageEvent = graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(5000L,1) {
					@Override() public void onInvocation()
					{

					}
					@Override() public void onExpiry()
					{
						removeGameMessage();
					}
				});
			}
			catch(Exception exception)
			{
			}
		}

		private void removeEmoteOptions()
		{
			// emoteOptionShade is used without a null check, so it must exist before this is
			// called. The panel check lets this run before the picker has ever been opened.
			emoteOptionShade.setVisibleBounds(0.0f,0.0f,0.0f,0.0f);

			if(emoteOptionPanel != null)
			{
				emoteOptionPanel.remove();
			}

			displayingEmoteOptions = false;
		}

		private void displayEmoteOptions() throws Exception
		{
			// Refuse to open the picker while this player's emote is still showing, so a second
			// emote cannot be stacked on top of it.
			if(players[currentPlayerIndex].isDisplayingEmote())
			{
				return;
			}

			// Calling this while the picker is open closes it instead, so the same trigger acts as
			// a toggle.
			if(displayingEmoteOptions)
			{
				removeEmoteOptions();

				return;
			}

			emoteOptionShade.setVisibleBounds(0.0f,1.0f,0.0f,1.0f);

			emoteOptionPanel = new UIPanel(new UIFlowLayout(1,3,3));

			emoteOptionPanel.getX().setProvider(new FactorDimensionProvider(emoteOptionShade,0,1.0f,0.0f));

			emoteOptionPanel.getY().setProvider(new FactorDimensionProvider(emoteOptionShade,1,1.0f,0.0f));

			emoteOptionPanel.getWidth().setProvider(new FactorDimensionProvider(emoteOptionShade,2,1.0f,0.0f));

			emoteOptionPanel.getHeight().setProvider(new FactorDimensionProvider(emoteOptionShade,3,1.0f,0.0f));

			int emoteNumber = 1;

			// Two rows of three give emote numbers 1 to 6; 1 to 5 are emotes and 6 is the back
			// button.
			for(int rowCount=0;rowCount<2;rowCount++)
			{
				UIPanel emoteRowPanel = new UIPanel(new UIFlowLayout(0,3,3));

				emoteRowPanel.getHeight().setProvider(new FactorDimensionProvider(emoteOptionShade,3,0.3f,0.0f));

				emoteOptionPanel.addComponent(emoteRowPanel);

				for(int columnCount=0;columnCount<3;columnCount++)
				{
					// The sixth slot is a back button that closes the options
					final boolean isBackButtion = (emoteNumber == 6);

					final Texture texture = isBackButtion?graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[players[currentPlayerIndex].player.getFaction()].toLowerCase()+"/button_cross_rest.tba"):graphicsContext.getTextureCache().get("resources/images/ui/emote_"+emoteNumber+".tba");

					final int emoteType = emoteNumber;

					UIButton button = new UIButton(texture,texture,new FactorDimensionProvider(emoteOptionPanel,3,0.0f,0.0f),new Runnable() {
						@Override() public void run()
						{
							if(isBackButtion)
							{
								removeEmoteOptions();
							}
							else
							{
								// The picker is closed before the emote is shown. The emote is
								// shown locally before it is sent, so a failed send still leaves
								// it visible here.
								removeEmoteOptions();

								displayEmote(currentPlayerIndex,emoteType);

								try
								{
									matchActions.emote(emoteType);
								}
								catch(Exception exception)
								{
								}
							}
						}
					});

					button.setCursorType(1);

					button.getWidth().setProvider(new FactorDimensionProvider(emoteOptionShade,3,0.2f,0.0f));

					button.getHeight().setProvider(new FactorDimensionProvider(emoteOptionShade,3,0.2f,0.0f));

					emoteRowPanel.addComponent(button);

					emoteNumber++;

					// Padding goes only between buttons: two pads per row for three buttons, none
					// after the last one.
					if(uiContext.isSmallPhysicalScreen() && (columnCount < 2))
					{
						emoteRowPanel.addComponent(new UIPadding(new FactorDimensionProvider(emoteOptionShade,3,0.05f,0.0f)));
					}
				}
			}

			overlayPanel.addComponent(emoteOptionPanel);

			// Recalculate so the new panel's dimension providers are resolved before it is drawn.
			graphicsContext.getEngine().recalculateDimensions();

			displayingEmoteOptions = true;
		}

		final void displayEmote(final int playerIndex,int emoteType)
		{
			if(players[playerIndex].isDisplayingEmote())
			{
				return;
			}

			// Showing any emote, including one from another player, closes this client's picker.
			removeEmoteOptions();

			// Emote 5 uses a shared sound. Others depend on faction and variant, e.g. variant 1,
			// emote 2 gives "emote_<faction>_1_2".
			String soundName = (emoteType == 5)?"emote_generic_"+emoteType:"emote_"+Faction.FACTION_NAMES[players[playerIndex].player.getFaction()].toLowerCase()+"_"+(players[playerIndex].getEmoteVariant())+"_"+emoteType;

			try
			{
				services.getAudioService().playSound(soundName);
			}
			catch(Exception exception)
			{
			}

			// The flag is set before the element is added and cleared only on expiry, which is
			// what blocks overlapping emotes.
			players[playerIndex].setDisplayingEmote(true);

			Element avatarElement = players[playerIndex].avatarElement;

			final Element emoteElement = new Element(graphicsContext.getTextureCache().get("resources/images/ui/emote_"+emoteType+".tba"));

			emoteElement.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(avatarElement,0,1.0f,0.0f),new FactorDimensionProvider(avatarElement,2,0.1f,0.0f)}));

			emoteElement.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(avatarElement,1,1.0f,0.0f),new FactorDimensionProvider(avatarElement,3,0.9f,0.0f),new FactorDimensionProvider(3,-1.0f,0.0f)}));

			emoteElement.getWidth().setProvider(new FactorDimensionProvider(avatarElement,3,0.2f,0.0f));

			emoteElement.getHeight().setProvider(new FactorDimensionProvider(avatarElement,3,0.2f,0.0f));

			overlayPanel.addElement(emoteElement);

			graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(50L,50L,99) {

					private int countdown = 10;

					// Hides the emote for one tick each time the countdown reaches zero, making it blink
					@Override() public void onInvocation() {

						// Cycle is 11 invocations: visible while counting 9 down to 1, hidden at
						// 0, then -1 shows it again and resets to 10.
						boolean isVisible = (--countdown != 0);

						if(countdown < 0)
						{
							countdown = 10;
						}

						float visibleValue = (isVisible)?1.0f:0.0f;

						emoteElement.setVisibleBounds(0.0f,visibleValue,0.0f,visibleValue);
					}
					@Override() public void onExpiry()
					{
						overlayPanel.removeElement(emoteElement);

						players[playerIndex].setDisplayingEmote(false);
					}
				});

			graphicsContext.getEngine().recalculateDimensions();
		}
	}
}
