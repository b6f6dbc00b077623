/*
 * Builds a friends-list screen: a state object loads the player's friends from the account
 * service, sorts them by alias ignoring case, and draws up to five at a time as avatar buttons
 * with borders and name labels. A starting index into the sorted list wraps around both ends, so
 * the five visible entries cycle through the list. Page buttons, shown only past five friends, and
 * the mouse wheel move that index. Each render clears one overlay panel and recreates every
 * component, so it can be called again after any change. Clicking an avatar opens a dialog to
 * start a match with that friend or remove them; a second dialog sends a friend request by alias,
 * and both reload the list and redraw on success.
 */
package com.jalrilin.kd.client.ui.screen.friend;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.management.account.FriendState;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.UITextField;

import java.util.Collections;
import java.util.Comparator;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class FriendScreen extends Screen {
	
	/**
	 * Shared by every instance and reassigned on each setup call; render reads both, so they stay
	 * null until setup has run.
	 */
	private static TextStyle ALIAS_TEXT_STYLE = null, HEADING_STYLE = null;

	public FriendScreen() {

		super("friend", true, 1.0f);

	}

	@Override
	public void setup(final UIContext context, final GraphicsContext graphicsContext, final Callback<Void> callback) {

		// HEADING_STYLE, used for the heading and the player's own alias, takes the string
		// provider's label font with final argument 1. ALIAS_TEXT_STYLE, used for friend names,
		// takes its heading font with 0. Both are set before super.setup is called.
		FriendScreen.HEADING_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0f, 0f, 0f), 0.05f, 1.0, context.getStringProvider().getLabelFontName(), 1);
		FriendScreen.ALIAS_TEXT_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0f, 0f, 0f), 0.05f, 1.0, context.getStringProvider().getHeadingFontName(), 0);
		super.setup(context, graphicsContext, callback);

	}

	/**
	 * Per-screen state: initialise stores the services and contexts and builds the scrollable
	 * overlay, then refresh loads friends and render draws them. The paging handlers, the scroll
	 * handler and both dialogs all end by calling render again.
	 */
	private class FriendScreenState extends ScreenState {

		/**
		 * Index of the current first friend.
		 */
		private int friendIndex;

		/**
		 * List of this player's friends.
		 */
		private TransferableList<FriendState> friendList;
		/**
		 * Set once in initialise and read by every later method, so no method here may run before
		 * initialise.
		 */
		private GraphicsContext graphicsContext;
		
		/**
		 * Root of everything render draws; render clears it first, so anything added to it is
		 * dropped on the next redraw.
		 */
		private UIPanel overlayPanel;
		private ClientServices services;
		private UIContext uiContext;

		public void render() {

			// Clearing first drops the previous cards, borders, labels and page buttons, so
			// repeated renders do not stack duplicates.
			this.overlayPanel.clear();
			
			// This offset measure is reused by the back/add button row below, so both flow layouts
			// space from the same engine factor.
			final FactorDimensionProvider nameOffsetDimension = new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.03f, 0f);
			final UIFlowLayout nameLayout = new UIFlowLayout(1, 0, 3, nameOffsetDimension);
			final UIPanel namePanel = new UIPanel(nameLayout);

			// The panel takes each of indices 0 to 3 from the engine with factor 1, so it follows
			// the engine's measures unscaled.
			namePanel.getX().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 0, 1f, 0f));
			namePanel.getY().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 1, 1f, 0f));
			namePanel.getWidth().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 2, 1f, 0f));
			namePanel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 1f, 0f));
			this.overlayPanel.addComponent(namePanel);

			try {

				// Any exception thrown while building is passed to uiContext.onError by the catch
				// at the end; components already added stay on the overlay.
				final Element headingTitle = this.uiContext.getTheme().createHeading("heading", this.uiContext.getStringProvider().getString("menu_string__3"), true, FriendScreen.HEADING_STYLE);

				// The X pattern, half of an engine measure plus minus half of a targetless factor
				// on the same index, is reused for the alias label. Each friend name repeats it
				// with the icon in place of the engine.
				headingTitle.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 2, 0.5f, 0f), new FactorDimensionProvider(2, -0.5f, 0f)));
				headingTitle.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.85f, 0f)));
				headingTitle.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.08f, 0f));
				namePanel.addElement(headingTitle);
				
				// Reads the current account's alias on every render, so a changed alias appears on
				// the next redraw.
				final Element playerAlias = this.uiContext.getTheme().createLabel("player-alias", this.services.getAccountService().getCurrentAccount().getAlias(), true, FriendScreen.HEADING_STYLE);

				playerAlias.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 2, 0.5f, 0f), new FactorDimensionProvider(2, -0.5f, 0f)));
				playerAlias.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.8f, 0f)));
				playerAlias.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.04f, 0f));
				namePanel.addElement(playerAlias);
				
				/* Add friend listing. */
				final UIFlowLayout listLayout = new UIFlowLayout(0, 3, 3);
				final UIPanel listPanel = new UIPanel(listLayout);
				
				listPanel.getWidth().setProvider(new FactorDimensionProvider(namePanel, 2, 1f, 0f));
				listPanel.getHeight().setProvider(nameLayout.createGrowthDimensionProvider(0.87f));
				namePanel.addComponent(listPanel);
				
				// Draws at most five cards and never more than the list holds, so three friends
				// give three cards. An empty list draws none but still reaches the back and add
				// buttons. friendList must be non-null here, which holds because render first runs
				// from refresh's success action.
				for (int i = 0; i < 5 && i < this.friendList.size(); i++) {
					
					int index = this.friendIndex + i;
					// One subtraction is enough while friendIndex stays below the size, as the
					// paging and scroll handlers keep it. Example: size 7, friendIndex 5 gives
					// indices 5, 6, 0, 1, 2.
					if(index >= this.friendList.size()) index -= this.friendList.size();
					// friend is final, so the click handler below captures this entry rather than
					// the loop variable.
					final FriendState friend = this.friendList.get(index);
					final UIFlowLayout aliasIconLayout = new UIFlowLayout(1, 3, 3);
					final UIPanel aliasIconPanel = new UIPanel(aliasIconLayout);

					aliasIconPanel.getWidth().setProvider(new FactorDimensionProvider(3, 0.5f, 0f));
					aliasIconPanel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.44f, 0f));
					listPanel.addComponent(aliasIconPanel);

					// The friend's last avatar and border ids are looked up in the asset service,
					// and their files are loaded through the texture cache for every card drawn.
					final Texture characterTexture = this.graphicsContext.getTextureCache().get("resources/images/avatars/" + this.services.getAssetService().get(Avatar.class, friend.getLastAvatar()).getFile());
					final Texture borderTexture = this.graphicsContext.getTextureCache().get("resources/images/avatar_borders/" + this.services.getAssetService().get(AvatarBorder.class, friend.getLastBorder()).getFile());
					// The same texture fills both slots that the page buttons fill with separate
					// rest and hover images.
					final UIButton characterIcon = new UIButton(characterTexture, characterTexture, new FactorDimensionProvider(this.overlayPanel, 3, 0f, 0f), new Runnable() {

						@Override
						public void run() {

							FriendScreenState.this.displayFriendDialog(friend);

						}
					});
					characterIcon.setCursorType(1);
					// Width and height both use the card panel's index-2 measure, so the icon's
					// two sides are equal.
					characterIcon.getWidth().setProvider(new FactorDimensionProvider(aliasIconPanel, 2, 1f, 0f));
					characterIcon.getHeight().setProvider(new FactorDimensionProvider(aliasIconPanel, 2, 1f, 0f));
					aliasIconPanel.addComponent(characterIcon);
					// The border is a separate element built on the icon, with a size of 0.08 of
					// the icon's index-3 measure. It is added to overlayPanel, not to the card
					// panel.
					final FactorDimensionProvider borderWidthDimension = new FactorDimensionProvider(characterIcon, 3, 0.08f, 0f);
					final Element borderElement = new Element(characterIcon, borderWidthDimension);

					borderElement.setSprite(borderTexture);
					this.overlayPanel.addElement(borderElement);

					// The element id embeds the alias, so visible friends get distinct ids as long
					// as their aliases differ.
					final Element nameLabel = this.uiContext.getTheme().createLabel("label-friend-alias-" + friend.getFriend().getAlias(), friend.getFriend().getAlias(), true, FriendScreen.ALIAS_TEXT_STYLE);

					// X is the icon's X plus half its index-2 measure minus half a targetless
					// index-2 factor; Y is the icon's Y plus 0.05 of its index-3 measure.
					nameLabel.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(characterIcon, 0, 1f, 0f), new FactorDimensionProvider(characterIcon, 2, 0.5f, 0f), new FactorDimensionProvider(2, -0.5f, 0f)));
					nameLabel.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(characterIcon, 1, 1f, 0f), new FactorDimensionProvider(characterIcon, 3, 0.05f, 0f)));
					this.overlayPanel.addElement(nameLabel);
					
					// Padding goes only between cards, never after the last. With 3 friends, i = 0
					// and 1 add padding and i = 2 does not; with 8, i = 0 to 3 add it and i = 4
					// does not.
					if(i < 4 && i < this.friendList.size()-1) {
						
						listPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.02f, 0f)));
						
					}
					
				}
				
				// Passed to both page buttons' constructors; their width and height providers are
				// then replaced separately below.
				final FactorDimensionProvider buttonSizeProvider = new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.02f, 0f);
				
				// With five or fewer friends every one is already drawn, so no page buttons are
				// built. The wheel can still rotate their order.
				if (this.friendList.size() > 5) {
					
					// Add navigation buttons.
					final UIButton leftButton = new UIButton(
							
							this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[this.services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_rest.tba"),
							this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[this.services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_hover.tba"),
							buttonSizeProvider, new Runnable() {
				
								@Override
								public void run() {
									
									// Stepping back from the first friend wraps to the last. With
									// 8 friends, index 0 becomes 7 and the window shows 7, 0, 1,
									// 2, 3.
									FriendScreenState.this.friendIndex--;
									if(FriendScreenState.this.friendIndex < 0) FriendScreenState.this.friendIndex = FriendScreenState.this.friendList.size()-1;
									// render rebuilds the whole overlay, including these buttons,
									// so each click replaces the button that received it.
									FriendScreenState.this.render();
									
								}
								
							});
				
					// Both page buttons load rest and hover textures from a theme folder named by
					// the lowercased faction name at the current account's play-faction index.
					leftButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.05f, 0f));
					leftButton.setCursorType(1);
					leftButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.823f, 0f));
					leftButton.getX().setProvider(new FactorDimensionProvider(2, 1f, 0f));
					// Both page buttons share this Y: listPanel's Y plus half its index-3 measure
					// minus half a targetless index-3 factor.
					leftButton.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(listPanel, 1, 1f, 0f), new FactorDimensionProvider(listPanel, 3, 0.5f, 0f), new FactorDimensionProvider(3, -0.5f, 0f)));
					this.overlayPanel.addComponent(leftButton);
					
					final UIButton rightButton = new UIButton(
							
							this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[this.services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_rest.tba"),
							this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[this.services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_hover.tba"),
							buttonSizeProvider, new Runnable() {
				
								@Override
								public void run() {
									
									FriendScreenState.this.friendIndex++;
									// Stepping past the last friend wraps to 0. With 8 friends,
									// index 7 becomes 0 and the window shows 0 to 4.
									if(FriendScreenState.this.friendIndex >= FriendScreenState.this.friendList.size()) FriendScreenState.this.friendIndex = 0;
									FriendScreenState.this.render();
									
								}
								
							});
				
					rightButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.05f, 0f));
					rightButton.setCursorType(1);
					rightButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.823f, 0f));
					// The right button's X is the engine's index-2 measure minus twice a
					// targetless index-2 factor; the left button uses a targetless factor of 1.
					rightButton.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 2, 1f, 0f), new FactorDimensionProvider(2, -2f, 0f)));
					rightButton.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(listPanel, 1, 1f, 0f), new FactorDimensionProvider(listPanel, 3, 0.5f, 0f), new FactorDimensionProvider(3, -0.5f, 0f)));
					this.overlayPanel.addComponent(rightButton);
					
				}
				
				// The back and add buttons sit in a second flow panel inside namePanel, after the
				// list, sharing nameOffsetDimension with the name layout.
				final UIFlowLayout backBottomLayout = new UIFlowLayout(0, 3, 3, nameOffsetDimension);
				final UIPanel backBottomPanel = new UIPanel(backBottomLayout);
				
				backBottomPanel.getWidth().setProvider(new FactorDimensionProvider(namePanel, 2, 1f, 0f));
				namePanel.addComponent(backBottomPanel);

				backBottomPanel.addComponent(this.uiContext.getTheme().createMenuButton("button-back", this.uiContext.getStringProvider().getString("menu_string__5"), new Runnable() {

					@Override
					public void run() {

						// Back leaves for the main screen without reloading or saving anything.
						FriendScreenState.this.uiContext.getNavigator().navigate(Screens.MAIN);

					}

				}));

				backBottomPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.05f, 0f)));
				backBottomPanel.addComponent(this.uiContext.getTheme().createMenuButton("button-add-friend", this.uiContext.getStringProvider().getString("menu_string__51"), new Runnable() {

					@Override
					public void run() {

						FriendScreenState.this.displayAddFriendDialog();

					}

				}));

				// Called last, so every component added above is included when dimensions are
				// recalculated.
				this.graphicsContext.getEngine().recalculateDimensions();

			} catch (final Exception exception) {

				this.uiContext.onError(exception);

			}

		}

		/**
		 * Displays the friend dialog for the given friend.
		 * 
		 * @param friend
		 *            FriendState for the friend of interest.
		 */
		private void displayFriendDialog(final FriendState friend) {

			// The dialog holds two siblings: mainPanel with the bordered label, and dialogPanel
			// carrying the button row, which is positioned from mainPanel.
			final UIDialog dialog = this.uiContext.createDialog();
			final UIPanel dialogPanel = new UIPanel();

			dialog.addComponent(dialogPanel);
			final UIFlowLayout layout = new UIFlowLayout(1, 3, 3);
			final UIBorderedPanel mainPanel = new UIBorderedPanel(layout, this.uiContext.getTheme().getStandardBorderedPanelTheme());

			mainPanel.setPaddedByBorder(false);
			// Small physical screens get a taller panel (0.4 instead of 0.25) and a larger label
			// scale (2 instead of 1.3).
			mainPanel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, this.uiContext.isSmallPhysicalScreen() ? 0.4f : 0.25f, 0f));
			mainPanel.getWidth().setProvider(new FactorDimensionProvider(3, 3.5f, 0f));
			dialog.addComponent(mainPanel);
			try {

				// Every "XYZ" in the looked-up string is replaced by the friend's alias, since
				// String.replace swaps all occurrences.
				mainPanel.addElement(this.uiContext.getTheme().createLabel("friend-alias-label", this.uiContext.getStringProvider().getString("menu_string__54").replace("XYZ", friend.getFriend().getAlias()), true, this.uiContext.isSmallPhysicalScreen() ? 2f : 1.3f));
				/* Add dialog button panel. */
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				final UIPanel buttonPanel = new UIPanel(buttonLayout);

				buttonPanel.getX().setProvider(new FactorDimensionProvider(mainPanel, 0, 1f, 0f));
				// The button row's Y is mainPanel's Y plus the theme's border-panel offset scaled
				// by the engine.
				buttonPanel.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(mainPanel, 1, 1f, 0f), new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, this.uiContext.getTheme().getBorderPanelOffset(), 0f)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(mainPanel, 2, 1f, 0f));
				dialogPanel.addComponent(buttonPanel);
				buttonPanel.addComponent(this.uiContext.getTheme().createMenuButton("cancel", this.uiContext.getStringProvider().getString("menu_string__6"), new Runnable() {

					@Override
					public void run() {

						// Cancel only closes this dialog; the list and friendIndex are untouched.
						dialog.remove();

					}

				}));

				buttonPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.03f, 0f)));
				buttonPanel.addComponent(this.uiContext.getTheme().createMenuButton("confirm", this.uiContext.getStringProvider().getString("menu_string__98"), new Runnable() {

					@Override
					public void run() {

						// The dialog closes before navigating, and the friend's alias is passed as
						// the argument to MATCH_PREPARATION.
						dialog.remove();
						FriendScreenState.this.uiContext.getNavigator().navigate(Screens.MATCH_PREPARATION, friend.getFriend().getAlias());
						
					}

				}));

				buttonPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.03f, 0f)));
				buttonPanel.addComponent(this.uiContext.getTheme().createMenuButton("remove", this.uiContext.getStringProvider().getString("menu_string__56"), new Runnable() {

					@Override
					public void run() {

						try {

							// Removal needs a second confirmation with an empty title. Its confirm
							// label reuses the remove button's string and its cancel label the
							// cancel string.
							FriendScreenState.this.uiContext.getTheme().displayConfirmationDialog(FriendScreenState.this.uiContext, "", FriendScreenState.this.uiContext.getStringProvider().getString("menu_string__57").replace("XYZ", friend.getFriend().getAlias()), FriendScreenState.this.uiContext.getStringProvider().getString("menu_string__56"), FriendScreenState.this.uiContext.getStringProvider().getString("menu_string__6"), new Runnable() {

								@Override
								public void run() {

									try {
										
										// A loader dialog stays up while the removal request is in
										// flight.
										final UIDialog loader = FriendScreenState.this.uiContext.getTheme().createLoaderDialog();

										FriendScreenState.this.services.getAccountService().removeFriend(friend.getFriend().getAlias(), new Callback<Void>() {
											
											@Override
											public void onSuccess(Void result) {
												
												// On success the friend dialog, still open under the
												// confirmation, closes with the loader. refresh then
												// reloads and sorts the list, and render redraws;
												// friendIndex is kept as it was.
												dialog.remove();
												loader.remove();
												FriendScreenState.this.refresh(new Runnable() {

													@Override
													public void run() {
														
														FriendScreenState.this.render();
														
													}
													
												});
												
											}
											
											@Override
											public void onFailure(Exception exception) {
												
												// On failure only the loader closes, leaving the
												// friend dialog open for another try.
												loader.remove();												
												FriendScreenState.this.uiContext.onError(exception);
												
											}
											
										});

									} catch (final Exception e) {

										FriendScreenState.this.uiContext.onError(e);

									}

								}

							});

						} catch (final Exception e) {

							FriendScreenState.this.uiContext.onError(e);

						}

					}

				}));
				// Deferred to the next frame so the dialog's dimensions are recalculated after all
				// its components are attached.
				this.graphicsContext.getEngine().runNextFrame(new Runnable() {

					@Override
					public void run() {

						FriendScreenState.this.graphicsContext.getEngine().recalculateDimensions();

					}

				});

			} catch (final Exception exception) {

				this.uiContext.onError(exception);

			}

		}

		/**
		 * Displays an add friend dialog.
		 */
		private void displayAddFriendDialog() {

			final UIDialog dialog = this.uiContext.createDialog();
			final UIPanel dialogPanel = new UIPanel();

			dialog.addComponent(dialogPanel);
			final UIFlowLayout layout = new UIFlowLayout(1, 3, 3);
			final UIBorderedPanel mainPanel = new UIBorderedPanel(layout, this.uiContext.getTheme().getStandardBorderedPanelTheme());

			mainPanel.setPaddedByBorder(false);
			// Small physical screens get a taller panel (0.55 instead of 0.3), and the label,
			// padding and text field below scale up too.
			mainPanel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, this.uiContext.isSmallPhysicalScreen() ? 0.55f : 0.3f, 0f));
			mainPanel.getWidth().setProvider(new FactorDimensionProvider(3, 2f, 0f));
			dialog.addComponent(mainPanel);
			try {

				mainPanel.addElement(this.uiContext.getTheme().createLabel("friend-alias-label", this.uiContext.getStringProvider().getString("menu_string__52"), true, this.uiContext.isSmallPhysicalScreen() ? 2f : 1f));
				mainPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, this.uiContext.isSmallPhysicalScreen() ? 0.02f : 0.005f, 0f)));
				
				// The pair's key is the decorated component placed in the panel; its value is the
				// text field, read on confirm and focused below.
				final Pair pair = this.uiContext.getTheme().createDecoratedTextField(this.uiContext.getStringProvider().getString("menu_string__52"), this.uiContext.getTheme().getTextFieldStyle(), "friend-alias-field", "", "", this.uiContext.isSmallPhysicalScreen() ? 1.4f : 1f);

				mainPanel.addComponent((UIComponent) pair.getKey());

				/* Add dialog button panel. */
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				final UIPanel buttonPanel = new UIPanel(buttonLayout);

				buttonPanel.getX().setProvider(new FactorDimensionProvider(mainPanel, 0, 1f, 0f));
				buttonPanel.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(mainPanel, 1, 1f, 0f), new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, this.uiContext.getTheme().getBorderPanelOffset(), 0f)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(mainPanel, 2, 1f, 0f));
				dialogPanel.addComponent(buttonPanel);
				buttonPanel.addComponent(this.uiContext.getTheme().createMenuButton("cancel", this.uiContext.getStringProvider().getString("menu_string__6"), new Runnable() {

					@Override
					public void run() {

						dialog.remove();

					}

				}));

				buttonPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(), 3, 0.03f, 0f)));
				buttonPanel.addComponent(this.uiContext.getTheme().createMenuButton("confirm", this.uiContext.getStringProvider().getString("menu_string__9"), new Runnable() {

					@Override
					public void run() {

						try {
							
							final UIDialog loader = FriendScreenState.this.uiContext.getTheme().createLoaderDialog();

							// The typed alias is trimmed before sending, so leading or trailing
							// spaces are not part of the request; an empty field is sent as an
							// empty string.
							FriendScreenState.this.services.getAccountService().requestFriend(((UITextField)pair.getValue()).getText().trim(), new Callback<Void>() {
								
								@Override
								public void onSuccess(Void result) {
									
									// The add dialog closes only on success; refresh then shows
									// its own loader for the reload.
									dialog.remove();
									loader.remove();
									FriendScreenState.this.refresh(new Runnable() {

										@Override
										public void run() {
											
											FriendScreenState.this.render();
											
										}
										
									});
									
								}
								
								@Override
								public void onFailure(Exception exception) {
									
									// On failure the dialog stays open with the typed alias, so
									// the user can edit it and retry.
									loader.remove();									
									FriendScreenState.this.uiContext.onError(exception);
									
								}
								
							});

						} catch (final Exception e) {

							FriendScreenState.this.uiContext.onError(e);

						}
						
					}

				}));
				this.graphicsContext.getEngine().runNextFrame(new Runnable() {

					@Override
					public void run() {

						FriendScreenState.this.graphicsContext.getEngine().recalculateDimensions();
						// Keyboard focus goes to the text field only on non-touch screens.
						if(!FriendScreenState.this.uiContext.isTouchScreen()) FriendScreenState.this.uiContext.focusComponent((UIComponent) pair.getValue());

					}

				});

			} catch (final Exception exception) {

				this.uiContext.onError(exception);

			}

		}

		/**
		 * Refresh the friends list and perform an action on success.
		 * 
		 * @param onSucces Runnable to run on success. 
		 */
		private void refresh(final Runnable onSucces) {
			
			try {
				
				// refresh shows its own loader, so after a request succeeds one loader is removed
				// and another appears for the reload.
				final UIDialog loader = this.uiContext.getTheme().createLoaderDialog();

				this.services.getAccountService().loadFriends(new Callback<TransferableList<FriendState>>() {
					
					@Override
					public void onSuccess(TransferableList<FriendState> result) {
						
						loader.remove();
						// The loaded list replaces the old one and is sorted in place by alias
						// ignoring case, e.g. "bob" before "Carl". Entries with equal aliases keep
						// load order, since Collections.sort is stable.
						FriendScreenState.this.friendList = result;
						Collections.sort(FriendScreenState.this.friendList, new Comparator<FriendState>() {

							@Override
							public int compare(FriendState o1, FriendState o2) {

								return o1.getFriend().getAlias().compareToIgnoreCase(o2.getFriend().getAlias());

							}

						});
						// onSucces runs only after sorting, so render always sees the sorted
						// order.
						onSucces.run();
						
					}

					@Override
					public void onFailure(final Exception exception) {
						
						loader.remove();												
						// A failed load leaves for the main screen before reporting, so this
						// screen is not drawn without a list.
						FriendScreenState.this.uiContext.getNavigator().navigate(Screens.MAIN);
						FriendScreenState.this.uiContext.onError(exception);
						
					}
					
				});
				
			} catch(final Exception exception) {
				
				// Only exceptions thrown while starting the request land here; failures of the
				// load itself arrive in onFailure.
				this.uiContext.onError(exception);
				
			}
			
		}
		
		@Override
		public void initialise(final ClientServices services, final GraphicsContext graphicsContext, final UIContext uiContext, final UIPanel panel, final UIFlowLayout layout, final String... arguments) throws Exception {

			this.services = services;
			this.graphicsContext = graphicsContext;
			this.uiContext = uiContext;

			/* Add overlay mouse wheel panel. */
			this.overlayPanel = new UIPanel() {

				@Override
				protected boolean onScroll(final Vector2f position, final int amount) {

					if(FriendScreenState.this.friendList != null && !FriendScreenState.this.friendList.isEmpty()) {
				
						// A positive amount steps back one friend; any other value, including
						// zero, steps forward. Each event moves exactly one entry whatever its
						// magnitude.
						FriendScreenState.this.friendIndex += amount > 0 ? -1 : 1;
						if (FriendScreenState.this.friendIndex < 0) FriendScreenState.this.friendIndex = FriendScreenState.this.friendList.size() - 1;
						if (FriendScreenState.this.friendIndex >= FriendScreenState.this.friendList.size()) FriendScreenState.this.friendIndex = 0;
						FriendScreenState.this.render();
						
					}
					
					// Returns true whether or not the index moved, including before any list has
					// loaded.
					return true;

				}

			};
			// The overlay is attached before refresh starts, so render later draws into a panel
			// already in place.
			panel.addComponent(this.overlayPanel);
			
			// The first render happens only after the asynchronous load succeeds; until then the
			// overlay stays empty.
			this.refresh(new Runnable() {

				@Override
				public void run() {
					
					try {
						
						FriendScreenState.this.render();

					} catch (final Exception exception) {

						// If the first render throws, the screen returns to the main screen before
						// the error is reported.
						uiContext.getNavigator().navigate(Screens.MAIN);
						uiContext.onError(exception);

					}
					
				}
				
			});
			
		}

		/**
		 * Has no teardown; the overlay and any open dialogs are left as they are.
		 */
		@Override
		public void dispose() {

		}

	}

	/**
	 * Each call returns a fresh state with no list and friendIndex 0; setup must have set the
	 * static styles before that state renders.
	 */
	@Override
	public ScreenState createState() {

		return new FriendScreenState();

	}

}
