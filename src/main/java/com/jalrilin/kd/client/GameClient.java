/*
 * Drives the client's start-up, screen navigation, error dialogs and music on top of platform
 * hooks that a subclass supplies. Start-up runs from onInitialised to initialiseUi, then the
 * subclass's boot preload and the account pre-loading checks. An optional full preload with a
 * progress bar may follow, and then onUiInitialised builds one theme per faction, sets up every
 * screen and navigates to the first one. Navigation disposes the old screen state, picks the
 * faction theme and backdrop textures, slides a two-layer menu backdrop towards the new screen's
 * scroll position, initialises the new state and switches music. Input handlers pass pointer, key
 * and gesture events to one view panel once uiInitialised is set. Most failures end in
 * displayError, which turns known messages into localised dialogs.
 */
package com.jalrilin.kd.client;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.RegexProvider;
import com.jalrilin.kd.client.ui.StringProvider;
import com.jalrilin.kd.client.ui.Theme;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.UISettings;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenNavigator;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.MinimumDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.sound.Track;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UIViewPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanelTheme;
import com.jalrilin.photon.ui.cursor.UICursor;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.scrollbar.UIScrollBarTheme;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

/**
 * Owns the UI context, the view panel that receives all input, the current screen and its state,
 * and the music manager; subclasses start it through onInitialised and then feed it input, resize
 * and music events.
 */
public abstract class GameClient {

	/**
	 * Used as the previous screen's scroll factor when no screen has been shown yet; negated it
	 * gives ratio 1, which matches the backdrop X positions set during start-up.
	 */
	private static final float LOADING_SCREEN_X_FACTOR = -1f;

	private MusicManager musicManager;
	private ClientServices services;
	private GraphicsContext graphicsContext;
	private UIContext uiContext;
	/**
	 * One theme per faction index, built by createThemes; handleNavigation looks up the theme for
	 * the chosen play faction.
	 */
	private HashMap<Integer,Theme> themes;
	/**
	 * State of the screen on display; it is disposed before the next screen's state is created.
	 */
	private ScreenState currentScreenState;
	private Screen currentScreen;

	/**
	 * Two flat backdrop meshes on backgroundLayer; their sprites read backgroundTexture and
	 * foregroundTexture on each call, so assigning those fields changes the shown image without
	 * rebuilding the entities.
	 */
	private MeshEntity backgroundEntity;
	private MeshEntity foregroundEntity;
	private Texture backgroundTexture;
	private Texture foregroundTexture;
	/**
	 * Universe that was current when boot resources finished loading; every navigation switches
	 * the perspective back to it.
	 */
	private Universe menuUniverse;
	private EntityLayer backgroundLayer;
	/**
	 * Stays false until every screen has been set up; all input handlers ignore events until then.
	 */
	private boolean uiInitialised;
	private UIViewPanel viewPanel;
	private UIPanel screenPanel;
	private UIFlowLayout screenPanelLayout;
	/**
	 * Faction of the last navigation, starting at 0; a change triggers unloadThemeTextures on the
	 * texture cache.
	 */
	private int currentFaction;

	/**
	 * Set by a key press and cleared by a key release of key code 406; passed along with every
	 * released key to the view panel.
	 */
	private boolean shiftDown;

	/**
	 * The two mouse button flags decide whether pointer moves hover or drag; a swipe clears both.
	 */
	private boolean leftMouseDown;

	private boolean rightMouseDown;

	/**
	 * Builds the UIContext as an anonymous subclass whose callbacks route back into this class:
	 * navigation goes to handleNavigation, errors to displayError, exit to terminateClient and log
	 * lines to logMessage. The subclass hooks createRegexProvider, createTextFieldHandler and
	 * createStringProvider are called here, before any UI exists. Any exception, including one
	 * from initialiseUi, is passed to displayError.
	 */
	protected void onInitialised(final ClientServices services,final GraphicsContext graphicsContext,final UICursor cursor,final UISettings settings,final boolean smallPhysicalScreen,final boolean desktop,final boolean tablet) {
		try {
			this.services=services;
			this.graphicsContext=graphicsContext;
			uiContext=new UIContext(smallPhysicalScreen,desktop,tablet,new ScreenNavigator() {
	
				@Override
				public void navigate(final Screen screen,final String ... arguments) {
					handleNavigation(screen,arguments);
				}
			},settings,createRegexProvider(),cursor,createTextFieldHandler(),createStringProvider()) {

				@Override
				public void onExitGame() {
					terminateClient();
				}

				@Override
				public void onError(final Exception exception) {
					displayError(exception);
				}

				@Override
				public void log(final String message) {
					logMessage(message);
				}

				@Override
				public void focusComponent(final UIComponent component) {
					// viewPanel is assigned only once boot resources have loaded, so focus
					// requests rely on that having happened.
					viewPanel.select(component,true);
				}
	
				@Override
				public UIDialog createDialog() {
					return createDialog(true);
				}

				@Override
				public UIDialog createDialog(final boolean modal) {
					// The dialog is returned empty for the caller to fill, and dimensions are
					// recalculated on the next frame rather than now, after the caller has had the
					// chance to add its contents.
					graphicsContext.getEngine().runNextFrame(new Runnable() {
						
						@Override
						public void run() {
							graphicsContext.getEngine().recalculateDimensions();
						}
					});
					// Dialogs use the fade texture of whichever faction theme is current at the
					// time.
					return viewPanel.createDialog(uiContext.getTheme().getDialogFadeTexture(),modal);
				}

				@Override
				public void removeAllDialogs() {
					viewPanel.removeAllDialogs();
				}

				@Override
				public void openUrl(final String url) {
					openUrlOnDevice(url);
				}

				@Override
				public ActionQueue createActionQueue() {
					return createMatchActionQueue();
				}
				
				@Override
				public void onMatchEnded(final boolean wonMatch) {
					// Lets the music manager replace match music with the victory or defeat set.
					musicManager.onScreenMatchEnd(wonMatch);
				}
			};
			
			initialiseUi();
		}
		catch(final Exception exception) {
			displayError(exception);
		}
	}
	
	protected void handleEngineResized() {

		// The field is copied to a local so the null check and the call see the same state;
		// nothing happens before the first navigation.
		final ScreenState screenState=currentScreenState;

		if(screenState!=null) {

			screenState.onViewResized();
		}
	}
	
	/**
	 * Keys are dispatched only on release. Releasing key code 406 clears shiftDown first, so that
	 * key itself reaches the view panel with shift false.
	 */
	protected void handleKeyUp(final Integer key) {
		
		if(uiInitialised) {
			if(shiftDown && key==406) {
				shiftDown=false;
			}
	
			viewPanel.key(key,shiftDown);
		}
	}

	/**
	 * Key presses are not dispatched; they only record key code 406 in shiftDown, which later key
	 * releases carry.
	 */
	protected void handleKeyDown(final Integer key) {
		
		if(uiInitialised) {
			if(!shiftDown) {
				if(key==406) {
					shiftDown=true;
				}
			}
		}
	}

	/**
	 * Pressing only records which button is held; button 0 counts as left and any other value as
	 * right. Selection happens on release.
	 */
	protected void handleMousePointerDown(final int button,final Vector2f location) {

		if(uiInitialised) {
			if(button==0) {
				leftMouseDown=true;
			}
			else {
				rightMouseDown=true;
			}
		}
	}
	
	/**
	 * Release clears the held flag and selects at the release point; leftButton is true only for
	 * button 0, so a button 1 release selects with false.
	 */
	protected void handleMousePointerUp(final int button,final boolean wasTouch,final Vector2f location) {

		if(uiInitialised) {
			boolean leftButton=false;
			if(button==0) {
				leftMouseDown=false;
				leftButton=true;
			}
			else {
				rightMouseDown=false;
			}
	
			viewPanel.select(location,leftButton);
		}
	}
	
	/**
	 * With no button held the pointer hovers; otherwise it drags, with the flag telling the view
	 * panel whether the left button is held (left wins when both are).
	 */
	protected void handleMousePointerMoved(final Vector2f location) {

		if(uiInitialised) {
			if(!leftMouseDown && !rightMouseDown) {
				viewPanel.hover(location);
			}
			else {
				viewPanel.drag(location,leftMouseDown);
			}
		}
	}
	
	protected void handleScroll(final int direction) {

		if(uiInitialised) {
			viewPanel.scroll(direction);
		}
	}
	
	/**
	 * Both flags are cleared after a swipe, so the next pointer move hovers instead of dragging.
	 */
	protected void handleSwipe(final Vector2f startingPoint, final Vector2f endingPoint) {

		if(uiInitialised) {
			viewPanel.swipe(startingPoint,endingPoint);

			leftMouseDown=false;
			rightMouseDown=false;
		}
	}

	/**
	 * Touch drags and pinch zooms are forwarded only after UI initialisation and change no button
	 * state.
	 */
	protected void handleTouchDragged(final Vector2f startingPoint, final Vector2f endingPoint) {

		if(uiInitialised) {
			viewPanel.touchDrag(startingPoint,endingPoint);
		}
	}
	
	protected void handlePinchZoom(final Vector2f centerPoint, final float zoomScale) {

		if(uiInitialised) {
			viewPanel.pinchZoom(centerPoint,zoomScale);
		}
	}
	
	/**
	 * Pauses the current track and remembers it for unMuteCurrentMusicTrack.
	 */
	protected void muteCurrentMusicTrack() {

		musicManager.onMuteCurrentTrack();
	}
	
	/**
	 * Resumes only if the muted track is still the current one; see
	 * MusicManager.onUnMuteCurrentTrack.
	 */
	protected void unMuteCurrentMusicTrack() {

		musicManager.onUnMuteCurrentTrack();
	}
	
	/**
	 * Puts the camera at the origin with zero orbit and a distance of 7. It runs at start-up and
	 * after every switch back to the menu universe, so each screen starts from the same view.
	 */
	private void resetCamera() {
		graphicsContext.getCamera().getView().set(0,0,0);
		graphicsContext.getCamera().getOrbit().setX((float)Math.toRadians(0));
		graphicsContext.getCamera().getOrbit().setY((float)Math.toRadians(0));
		graphicsContext.getCamera().setDistanceFromView(7f);
		graphicsContext.getCamera().update();
	}

	/**
	 * Starts neutral music, then asks the subclass to preload boot resources; everything else
	 * happens in that callback. On success the menu backdrop and view panel are built and the
	 * account service runs pre-loading checks, after which either the full preload or
	 * onUiInitialised follows. Boot preload failures go to displayError, check failures to
	 * uiContext.onError, which also reaches displayError.
	 */
	private void initialiseUi() throws Exception {

		// GraphicsUtils is given the string provider before any of its mesh helpers are used
		// below.
		GraphicsUtils.init(uiContext.getStringProvider());

		// Music starts before any graphics load, using faction 0's menu set through
		// onScreenNeutral.
		musicManager=new MusicManager();
		musicManager.initialise();
		
		musicManager.onScreenNeutral();
		
		preloadBootResources(uiContext,new Callback<Void>() {
			
			@Override
			public void onSuccess(final Void nothing) {

				// Remembered so handleNavigation can switch the perspective back to this universe.
				menuUniverse=graphicsContext.getEngine().getPerspective().getUniverse();

				resetCamera();

				// Layer 0 holds the backdrop entities; they are only added to it later, in
				// onUiInitialised and handleNavigation.
				backgroundLayer=graphicsContext.getEngine().getPerspective().getUniverse().addLayer(0);

				backgroundTexture=graphicsContext.getTextureCache().get("resources/images/ui/theme/neutral/menu_background.tba");
				// The Sprite reads the backgroundTexture field on every call, so handleNavigation
				// can swap faction textures just by assigning the field.
				backgroundEntity=new MeshEntity(new MeshModel("ui-menu-background",GraphicsUtils.createOblongMesh(5.68f,1),new Sprite() {

					@Override
					public Texture getCurrentTexture() {
						return backgroundTexture;
					}
				},1),false,false);
				
				backgroundEntity.getLocation().setZ(-15f);
				backgroundEntity.getScale().set(10.25f,10.25f);
				
				foregroundTexture=graphicsContext.getTextureCache().get("resources/images/ui/theme/neutral/menu_foreground.tba");
				foregroundEntity=new MeshEntity(new MeshModel("ui-menu-foreground",GraphicsUtils.createOblongMesh(5.68f,1),new Sprite() {

					@Override
					public Texture getCurrentTexture() {
						return foregroundTexture;
					}
				},1),false,false);
	
				// The foreground sits at -14.99, just in front of the background at -15, with the
				// same mesh and scale.
				foregroundEntity.getLocation().setZ(-14.99f);
				foregroundEntity.getScale().set(10.25f,10.25f);
				
				backgroundEntity.getLocation().setX(0);
				foregroundEntity.getLocation().setX(0);

				// Start-up positions equal handleNavigation's formula at ratio 1: background
				// 0.8×1×34.079998 ≈ 27.264 and foreground 34.079998. The first navigation derives
				// ratio 1 from -LOADING_SCREEN_X_FACTOR, so a stationary first screen keeps these
				// positions.
				backgroundEntity.getLocation().setX(27.263998f);
				foregroundEntity.getLocation().setX(34.079998f);

				backgroundEntity.recalculateMatrix();
				foregroundEntity.recalculateMatrix();

				// All input is routed to this panel, and its own errors go to displayError.
				viewPanel=new UIViewPanel(graphicsContext.getEngine(),uiContext.getCursor()) {

					@Override
					public void onError(final Exception exception) {
						displayError(exception);
					}
				};

				screenPanelLayout=new UIFlowLayout(1,5,4);
				screenPanel=new UIPanel(screenPanelLayout);
				
				// screenPanel is sized from the engine with factor 1 and holds the current
				// screen's components; handleNavigation clears it whenever a screen state is
				// replaced.
				screenPanel.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,1f,0));
				screenPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,1f,0));
				
				viewPanel.addComponent(screenPanel);
				
				uiContext.getCursor().set(0);

				// Account checks run after the view panel exists, so a failure here can be shown
				// as a dialog.
				services.getAccountService().performPreLoadingChecks(new Callback<Void>() {

					@Override
					public void onSuccess(final Void nothing) {

						// With a full preload, the progress overlay runs first and calls
						// onUiInitialised when complete; without it, UI setup starts at once.
						if(shouldPreloadResources()) {
							preloadResources();
						}
						else {
							onUiInitialised();
						}
					}

					@Override
					public void onFailure(final Exception exception) {

						uiContext.onError(exception);
					}
				});
			}
			
			@Override
			public void onFailure(final Exception exception) {

				displayError(exception);
			}
		});
	}

	/**
	 * Shows a loading overlay in screenPanel and asks the subclass to load the remaining
	 * resources, moving a fill bar as progress arrives. When loading completes the overlay is
	 * removed and onUiInitialised runs.
	 */
	private void preloadResources() {

		final UIPanel overlayPanel=new UIPanel();
		screenPanel.addComponent(overlayPanel);

		final Element loadingBackground=new Element(graphicsContext.getTextureCache().get("resources/images/ui/theme/neutral/loading_background.tba"));
		loadingBackground.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0),new FactorDimensionProvider(2,-0.5f,0)}));
		loadingBackground.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0),new FactorDimensionProvider(3,-0.5f,0)}));
		loadingBackground.getWidth().setProvider(new FactorDimensionProvider(3,2.296f,0));
		// Height takes the smaller of two engine-based sizes; small physical screens use 0.8
		// instead of 0.6 for the first one.
		loadingBackground.getHeight().setProvider(new MinimumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.8f : 0.6f,0),new FactorDimensionProvider(graphicsContext.getEngine(),2,0.435f,0)));
		overlayPanel.addElement(loadingBackground);

		final Element loadingBarBackground=new Element();
		loadingBarBackground.setSprite(graphicsContext.getTextureCache().get("resources/images/ui/theme/neutral/loading_bar_background.tba"));
		loadingBarBackground.getWidth().setProvider(new FactorDimensionProvider(loadingBackground,2,0.536f,0));
		// As with the loading image, small physical screens use a larger engine factor, 0.08
		// instead of 0.06.
		loadingBarBackground.getHeight().setProvider(new MinimumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.08f : 0.06f,0),new FactorDimensionProvider(graphicsContext.getEngine(),2,0.05f,0)));
		loadingBarBackground.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(loadingBackground,0,1f,0),new FactorDimensionProvider(loadingBackground,2,0.24f,0)}));
		loadingBarBackground.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(loadingBackground,1,1f,0),new FactorDimensionProvider(loadingBackground,3,0.46f,0),new FactorDimensionProvider(3,-0.5f,0)}));
		overlayPanel.addElement(loadingBarBackground);

		final Element loadingBarForeground=new Element(loadingBarBackground);
		loadingBarForeground.setSprite(graphicsContext.getTextureCache().get("resources/images/ui/theme/neutral/loading_bar_fill.tba"));
		loadingBarForeground.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(loadingBarBackground,0,1f,0),new FactorDimensionProvider(loadingBarBackground,2,0.0358f,1f)}));
		loadingBarForeground.getWidth().setProvider(new FactorDimensionProvider(loadingBarBackground,2,0.925f,0));
		// The fill starts with bounds (0,0,0,1), the same bounds that progress 0 gives in
		// onLoadingProgress.
		loadingBarForeground.setVisibleBounds(0,0,0,1);
		overlayPanel.addElement(loadingBarForeground);
		
		// Loading starts on the next engine frame, after the overlay elements have been added; the
		// backdrop is first moved back to its ratio-1 start-up positions.
		graphicsContext.getEngine().runNextFrame(new Runnable() {

			@Override
			public void run() {

				backgroundEntity.getLocation().setX(27.263998f);
				foregroundEntity.getLocation().setX(34.079998f);
				backgroundEntity.recalculateMatrix();
				foregroundEntity.recalculateMatrix();

				preloadResources(new LoadingListener() {

					@Override
					public void onLoadingProgress(final float loadProgress) {

						// Progress goes straight into the second bound, e.g. 0.4 gives
						// (0,0.4,0,1), and the engine recalculates dimensions after each update.
						loadingBarForeground.setVisibleBounds(0,loadProgress,0,1);
						graphicsContext.getEngine().recalculateDimensions();
					}
					
					@Override
					public void onComplete() {

						// The overlay is removed here because the first navigation does not clear
						// screenPanel while no screen state exists.
						overlayPanel.remove();
						onUiInitialised();
					}
				});
			}
		});
	}

	/**
	 * Builds the faction themes, starts with theme 0, then sets up every screen and reports each
	 * success to a Batch created with the screen count. The Runnable given to Batch picks the
	 * first screen: the platform sign-in screen when a sign-in button is required, otherwise MAIN
	 * or LINK depending on auto-login. A screen whose setup fails only shows an error and never
	 * reports to the batch.
	 */
	private void onUiInitialised() {

		try {
			themes=createThemes();
			uiContext.setFactionThemes(themes);
			uiContext.setTheme(themes.get(0));

			final Batch batch=new Batch(new Runnable() {
				
				@Override
				public void run() {
	
					// Input handling is switched on here, before the first screen is chosen.
					uiInitialised=true;
	
					try {
						if(services.getAccountService().requiresSigninButton()) {
							// The backdrop entities are added before the first navigation; that
							// navigation starts with wasOnMenu true, so a non-menu first screen
							// removes them again.
							graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,backgroundEntity);
							graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,foregroundEntity);
							uiContext.getNavigator().navigate(Screens.PLATFORM_SIGNIN);
						}
						else {
							// The loader dialog stays until the auto-login callback fires or the
							// call throws.
							final UIDialog loader=uiContext.getTheme().createLoaderDialog();

							try {
								services.getAccountService().attemptAutoLogin(new Callback<Boolean>() {

									@Override
									public void onSuccess(final Boolean isSignedIn) {
	
										loader.remove();
	
										graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,backgroundEntity);
										graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,foregroundEntity);
	
										// Signed in goes to MAIN, otherwise to LINK; both paths
										// add the backdrop first.
										if(isSignedIn) {
											uiContext.getNavigator().navigate(Screens.MAIN);
										}
										else {
											uiContext.getNavigator().navigate(Screens.LINK);
										}
									}
								
									@Override
									public void onFailure(final Exception exception) {

										// Failure still adds the backdrop but navigates nowhere;
										// only the error dialog is shown.
										loader.remove();

										graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,backgroundEntity);
										graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,foregroundEntity);
	
										displayError(exception);							
									}
								});
							}
							catch(final Exception exception) {

								// A synchronous throw removes the loader and is rethrown to the
								// outer catch, which shows it.
								loader.remove();
								throw exception;
							}
						}
					}
					catch(final Exception exception) {
						displayError(exception);
					}
				}
			},Screens.getScreens().size());
			
			// Each screen reports success through batch.onSuccess; the count given to Batch is
			// Screens.getScreens().size().
			for(final Screen screen : Screens.getScreens()) {
				screen.setup(uiContext,graphicsContext,new Callback<Void>() {

					@Override
					public void onSuccess(final Void nothing) {

						batch.onSuccess();
					}
					
					@Override
					public void onFailure(final Exception exception) {
	
						displayError(exception);
					}
				});
			}
		}
		catch(final Exception exception) {
			displayError(exception);
		}
	}

	/**
	 * Switches to a screen: disposes the old state, chooses the play faction with its theme and
	 * backdrop textures, moves or animates the backdrop, initialises the new state and picks
	 * music. The faction is 1 by default, the account's play faction when an account exists, and
	 * the screen's override when that is zero or more. Any exception, including one from the
	 * screen state, is passed to displayError.
	 */
	private void handleNavigation(final Screen screen,final String ... arguments) {

		try {
			// No screen yet counts as being on a menu, so the first navigation never adds the
			// backdrop here; onUiInitialised has already added it.
			final boolean wasOnMenu=currentScreen==null || currentScreen.isMenuScreen();

			// Dispose of current screen if present
			if(currentScreenState!=null) {

				currentScreenState.dispose();
				// The old screen's components and any open dialogs are removed, so the new state
				// starts with an empty screenPanel.
				screenPanel.clear();
				viewPanel.removeAllDialogs();
			}

			int playFaction=1;

			if(services.getAccountService().getCurrentAccount()!=null) {

				playFaction=services.getAccountService().getCurrentAccount().getPlayFaction();
			}

			if(screen.getMenuFactionOverride()>=0) {

				playFaction=screen.getMenuFactionOverride();
			}

			// currentFaction starts at 0, so the first navigation to any other faction also
			// unloads theme textures.
			if(currentFaction!=playFaction) {

				graphicsContext.getTextureCache().unloadThemeTextures();
			}

			currentFaction=playFaction;

			// themes holds one entry per Faction.FACTION_NAMES index, so playFaction must fall in
			// that range; the same index picks the texture folder below.
			uiContext.setTheme(themes.get(playFaction));

			// The perspective is set back to the menu universe on every navigation, then the
			// camera is reset.
			graphicsContext.getEngine().getPerspective().changeUniverse(menuUniverse);
	
			resetCamera();

			final String themePrefix=Faction.FACTION_NAMES[playFaction].toLowerCase();

			// Assigning these fields is enough to re-skin the backdrop, since both sprites read
			// them on each call.
			backgroundTexture=graphicsContext.getTextureCache().get("resources/images/ui/theme/"+themePrefix+"/menu_background.tba");
			foregroundTexture=graphicsContext.getTextureCache().get("resources/images/ui/theme/"+themePrefix+"/menu_foreground.tba");

			// Entering a menu screen from a non-menu screen puts the backdrop back, and leaving
			// the menus removes it. Both reset X to 0, so any scroll below starts from the centre.
			if(!wasOnMenu && screen.isMenuScreen()) {

				graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,backgroundEntity);
				graphicsContext.getEngine().getPerspective().getUniverse().addEntity(backgroundLayer,foregroundEntity);
				backgroundEntity.getLocation().setX(0);
				foregroundEntity.getLocation().setX(0);
			}
			else if(wasOnMenu && !screen.isMenuScreen()) {

				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(backgroundLayer,backgroundEntity);
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(backgroundLayer,foregroundEntity);
				backgroundEntity.getLocation().setX(0);
				foregroundEntity.getLocation().setX(0);
			}
			
			// Read before currentScreen is replaced: the previous screen's scroll factor, or -1
			// when there was none.
			final float lastRatio=currentScreen==null ? LOADING_SCREEN_X_FACTOR : currentScreen.getMenuScrollFactor();

			// Moving between two stationary menu screens keeps the backdrop in place
			final boolean shouldScroll=screen.isMenuScreen() && !(wasOnMenu && currentScreen!=null && currentScreen.isMenuStationaryOverride() && screen.isMenuStationaryOverride());

			// Captured before currentScreen changes, for the MAIN start-up case below.
			final boolean firstScreen=currentScreen==null;
			
			currentScreen=screen;
			
			currentScreenState=screen.createState();
		
			if(shouldScroll) {
	
				// currentScreen is already the new screen here. A stationary screen reached from a
				// menu keeps the previous position (-lastRatio); otherwise the new screen's factor
				// is used. Example: a non-stationary screen with factor 0.5 gives ratio -0.5.
				final float ratio=-(!wasOnMenu || !currentScreen.isMenuStationaryOverride() ? screen.getMenuScrollFactor() : lastRatio);
	
				// The background moves 0.8 times as far as the foreground. With ratio -0.5, the
				// background goes to 0.8×-0.5×34.079998 ≈ -13.632 and the foreground to ≈ -17.04.
				final float newBackgroundX=0.8f*ratio*34.079998f;
				final float newForegroundX=ratio*34.079998f;
	
				final float oldBackgroundX=backgroundEntity.getLocation().getX();
				final float oldForegroundX=foregroundEntity.getLocation().getX();
	
				// The slide runs only when the background moves by more than 0.01, and never for
				// MAIN as the very first screen, which jumps straight into place.
				if((!firstScreen || !screen.equals(Screens.MAIN)) && PhotonUtils.getDifference(newBackgroundX,oldBackgroundX)>0.01f) {
					
					// A one-second engine event slides both layers linearly from their old to
					// their new X; the new state is initialised only when the slide ends.
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(1000L) {
		
						private long totalElapsed=0;
						
						@Override
						public void onFrame(final long millisecondsElapsed) {
		
							// Clamped at 1000 so the last frame cannot overshoot: 950 ms elapsed
							// plus a 100 ms frame gives 1000, a fraction of exactly 1.
							totalElapsed=Math.min(totalElapsed+millisecondsElapsed,1000L);
							
							backgroundEntity.getLocation().setX(oldBackgroundX+((newBackgroundX-oldBackgroundX)*((float)totalElapsed/1000L)));
							foregroundEntity.getLocation().setX(oldForegroundX+((newForegroundX-oldForegroundX)*((float)totalElapsed/1000L)));

							backgroundEntity.recalculateMatrix();
							foregroundEntity.recalculateMatrix();
						}
		
						@Override
						public void onExpiry() {
							try {
								// On expiry both layers are snapped exactly to their targets
								// before the state is initialised.
								backgroundEntity.getLocation().setX(newBackgroundX);
								foregroundEntity.getLocation().setX(newForegroundX);

								backgroundEntity.recalculateMatrix();
								foregroundEntity.recalculateMatrix();

								// The state builds its components only after the slide. Dimensions
								// are recalculated again here because the general recalculation
								// after this block ran when navigation returned.
								currentScreenState.initialise(services,graphicsContext,uiContext,screenPanel,screenPanelLayout,arguments);

								graphicsContext.getEngine().recalculateDimensions();
							}
							catch(final Exception exception) {
								displayError(exception);
							}
						}
					});
				}
				else {
					// Small or suppressed moves are applied at once and the state is initialised
					// immediately.
					backgroundEntity.getLocation().setX(newBackgroundX);
					foregroundEntity.getLocation().setX(newForegroundX);
					
					backgroundEntity.recalculateMatrix();
					foregroundEntity.recalculateMatrix();
	
					currentScreenState.initialise(services,graphicsContext,uiContext,screenPanel,screenPanelLayout,arguments);
				}
			}
			else {
	
				// Without scrolling the backdrop keeps its current X; only the state is
				// initialised.
				currentScreenState.initialise(services,graphicsContext,uiContext,screenPanel,screenPanelLayout,arguments);
			}

			graphicsContext.getEngine().recalculateDimensions();

			// Music follows the screen: match and mission have their own sets, the deck screen
			// leaves the current music playing, other menu screens use menu music and everything
			// else falls back to neutral.
			if(screen.equals(Screens.MATCH)) {
				musicManager.onScreenMatch();
			}
			else if(screen.equals(Screens.MISSION)) {
				musicManager.onScreenCampaign();
			}
			else if(screen.equals(Screens.DECK)) {
				// Maintain the current music on the deck screen
			}
			else if(screen.isMenuScreen()) {
				musicManager.onScreenMenu();
			}
			else {
				musicManager.onScreenNeutral();
			}
		}
		catch(final Exception exception) {
			displayError(exception);
		}
	}
	
	/**
	 * Builds one Theme per Faction.FACTION_NAMES index. Indices 0 to 4 have their own layout
	 * factors and any higher index gets the final set; textures come from
	 * resources/images/ui/theme/ followed by the lowercased faction name. Padding factors are also
	 * scaled by font sizes from the string provider.
	 */
	private HashMap<Integer, Theme> createThemes() throws Exception {

		final HashMap<Integer,Theme> temporaryThemes=new HashMap<Integer,Theme>();

		for(int index=0;index<Faction.FACTION_NAMES.length;index++) {

			final String themePrefix=Faction.FACTION_NAMES[index].toLowerCase();
			final String resourcePrefix="resources/images/ui/theme/"+themePrefix;

			// Per-faction layout factors
			float menuButtonHeight;
			float inputFieldWidthCharacters;
			float inputFieldHeight;
			float inputFieldPaddingFactor;
			float keyboardKeyTextureSizeFactor;
			float starIconPaddingFactor;
			float borderPanelOffset;
			float menuButtonWidthCharacters;
			float defaultBorderPanelHeightRatio;
			float standardBorderPanelMinimumHeight;
			float borderPanelRowSpacing;
			float labelButtonHeight;
			float labelButtonPaddingFactor;
			float menuButtonPaddingFactor;
			float labelButtonWidthCharacters;
			float labelButtonRowSpacing;
			float labelButtonColumnSpacing;
			float labelButtonLineSpacing;
			float borderPanelSeparatorHeight;
			float minimumBorderPanelWidthFactor;
			float menuLoaderIconFactor;
			float largeBorderFactor;

			if(index==0) {
				menuButtonHeight=0.05f;
				inputFieldWidthCharacters=8f;
				inputFieldHeight=0.05f;
				inputFieldPaddingFactor=0.015f;
				keyboardKeyTextureSizeFactor=0f;
				starIconPaddingFactor=0.15f;
				borderPanelOffset=-1.8f;
				menuButtonWidthCharacters=6f;
				defaultBorderPanelHeightRatio=0.97f;
				standardBorderPanelMinimumHeight=0.022f;
				borderPanelRowSpacing=0.8f;
				labelButtonHeight=0.06f;
				labelButtonPaddingFactor=0.0155f;
				menuButtonPaddingFactor=0.01f;
				labelButtonWidthCharacters=5.24f;
				labelButtonRowSpacing=0.08f;
				labelButtonColumnSpacing=0.05f;
				labelButtonLineSpacing=0.05f;
				borderPanelSeparatorHeight=0.09f;
				minimumBorderPanelWidthFactor=0.15f;
				menuLoaderIconFactor=1.5f;
				largeBorderFactor=0.05f;
			}
			else if(index==1) {
				menuButtonHeight=0.08f;
				inputFieldWidthCharacters=6f;
				inputFieldHeight=0.05f;
				inputFieldPaddingFactor=0.01f;
				keyboardKeyTextureSizeFactor=0.004f;
				starIconPaddingFactor=0.17f;
				borderPanelOffset=-1.8f;
				menuButtonWidthCharacters=2.4f;
				defaultBorderPanelHeightRatio=0.97f;
				standardBorderPanelMinimumHeight=0.032f;
				borderPanelRowSpacing=0.9f;
				labelButtonHeight=0.061f;
				labelButtonPaddingFactor=0.0175f;
				menuButtonPaddingFactor=0.027f;
				labelButtonWidthCharacters=4f;
				labelButtonRowSpacing=0.07f;
				labelButtonColumnSpacing=0.03f;
				labelButtonLineSpacing=0.03f;
				borderPanelSeparatorHeight=0.05f;
				minimumBorderPanelWidthFactor=0.35f;
				menuLoaderIconFactor=2f;
				largeBorderFactor=0.03f;
			}
			else if(index==2) {
				menuButtonHeight=0.06f;
				inputFieldWidthCharacters=6f;
				inputFieldHeight=0.05f;
				inputFieldPaddingFactor=0.01f;
				keyboardKeyTextureSizeFactor=0.008f;
				starIconPaddingFactor=0.26f;
				borderPanelOffset=-1.8f;
				menuButtonWidthCharacters=2.84f;
				defaultBorderPanelHeightRatio=0.96f;
				standardBorderPanelMinimumHeight=0.022f;
				borderPanelRowSpacing=0.8f;
				labelButtonHeight=0.06f;
				labelButtonPaddingFactor=0.0135f;
				menuButtonPaddingFactor=0.015f;
				labelButtonWidthCharacters=3.83f;
				labelButtonRowSpacing=0.08f;
				labelButtonColumnSpacing=0.05f;
				labelButtonLineSpacing=0.05f;
				borderPanelSeparatorHeight=0.05f;
				minimumBorderPanelWidthFactor=0.35f;
				menuLoaderIconFactor=2f;
				largeBorderFactor=0.15f;
			}
			else if(index==3) {
				menuButtonHeight=0.075f;
				inputFieldWidthCharacters=6f;
				inputFieldHeight=0.05f;
				inputFieldPaddingFactor=0.01f;
				keyboardKeyTextureSizeFactor=0.004f;
				starIconPaddingFactor=0.11f;
				borderPanelOffset=-1.8f;
				menuButtonWidthCharacters=3f;
				defaultBorderPanelHeightRatio=0.97f;
				standardBorderPanelMinimumHeight=0.05f;
				borderPanelRowSpacing=1f;
				labelButtonHeight=0.07f;
				labelButtonPaddingFactor=0.022f;
				menuButtonPaddingFactor=0.025f;
				labelButtonWidthCharacters=2.87f;
				labelButtonRowSpacing=0.05f;
				labelButtonColumnSpacing=0.03f;
				labelButtonLineSpacing=0.02f;
				borderPanelSeparatorHeight=0.05f;
				minimumBorderPanelWidthFactor=0.3f;
				menuLoaderIconFactor=1f;
				largeBorderFactor=0.08f;
			}
			else if(index==4) {
				// Index 4 matches index 0 in most values but differs in menuButtonWidthCharacters
				// (4.61 against 6), keyboardKeyTextureSizeFactor, borderPanelSeparatorHeight and
				// minimumBorderPanelWidthFactor.
				menuButtonHeight=0.05f;
				inputFieldWidthCharacters=6f;
				inputFieldHeight=0.05f;
				inputFieldPaddingFactor=0.01f;
				keyboardKeyTextureSizeFactor=0.005f;
				starIconPaddingFactor=0.15f;
				borderPanelOffset=-1.8f;
				menuButtonWidthCharacters=4.61f;
				defaultBorderPanelHeightRatio=0.97f;
				standardBorderPanelMinimumHeight=0.022f;
				borderPanelRowSpacing=0.8f;
				labelButtonHeight=0.06f;
				labelButtonPaddingFactor=0.0155f;
				menuButtonPaddingFactor=0.01f;
				labelButtonWidthCharacters=5.24f;
				labelButtonRowSpacing=0.08f;
				labelButtonColumnSpacing=0.05f;
				labelButtonLineSpacing=0.05f;
				borderPanelSeparatorHeight=0.05f;
				minimumBorderPanelWidthFactor=0.18f;
				menuLoaderIconFactor=1.5f;
				largeBorderFactor=0.05f;
			}
			else {
				// Fallback values for any index above 4.
				menuButtonHeight=0.05f;
				inputFieldWidthCharacters=3.74f;
				inputFieldHeight=0.04f;
				inputFieldPaddingFactor=0.02f;
				keyboardKeyTextureSizeFactor=0f;
				starIconPaddingFactor=0f;
				borderPanelOffset=-1.5f;
				menuButtonWidthCharacters=6f;
				defaultBorderPanelHeightRatio=0.97f;
				standardBorderPanelMinimumHeight=0.022f;
				borderPanelRowSpacing=0.8f;
				labelButtonHeight=0.06f;
				labelButtonPaddingFactor=0.01f;
				menuButtonPaddingFactor=0.01f;
				labelButtonWidthCharacters=5.24f;
				labelButtonRowSpacing=0.01f;
				labelButtonColumnSpacing=0.05f;
				labelButtonLineSpacing=0.05f;
				borderPanelSeparatorHeight=0.05f;
				minimumBorderPanelWidthFactor=0.15f;
				menuLoaderIconFactor=1f;
				largeBorderFactor=0.05f;
			}

			// The large frame uses the same background texture for its first two arguments and a
			// border size from the engine scaled by largeBorderFactor.
			final UIBorderedPanelTheme largeBorderedPanelTheme=new UIBorderedPanelTheme(
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/background.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/background.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/right.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/top.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/bottom.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/top_left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/top_right.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/bottom_left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_large/bottom_right.tba"),new FactorDimensionProvider(graphicsContext.getEngine(),3,largeBorderFactor,0));

			// Only faction index 2 gets a separate thin frame with a fixed 0.02 border factor;
			// every other faction reuses the large frame as its standard frame.
			final UIBorderedPanelTheme standardBorderedPanelTheme=index!=2 ? largeBorderedPanelTheme : new UIBorderedPanelTheme(
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/background.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/background.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/right.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/top.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/bottom.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/top_left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/top_right.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/bottom_left.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/frame_thin/bottom_right.tba"),new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0));

			final UIScrollBarTheme scrollBarTheme=new UIScrollBarTheme(
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/bar_vertical.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/bar_horizontal.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_up_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_up_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_down_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_down_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_left_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_left_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_right_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/arrow_right_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/handle_vertical_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/handle_vertical_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/handle_horizontal_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/scroll/handle_horizontal_hover.tba"),3f,0.75f);

			// Small physical screens enlarge menu buttons by 1.4: faction 1's height of 0.08
			// becomes 0.112 and its padding factor of 0.027 becomes 0.0378.
			if(uiContext.isSmallPhysicalScreen()) {
				menuButtonHeight*=1.4f;
				menuButtonPaddingFactor*=1.4f;
			}

			// Paddings multiply a font size from the string provider by the factor above; the menu
			// and toggle keys include the faction index, e.g. button_padding_menu_2.
			// scaledFontSize is the text-field padding and is reused for the title style.
			final float menuButtonPadding=uiContext.getStringProvider().getFontSize("button_padding_menu_"+index)*menuButtonPaddingFactor;
			final float farLabelButtonPadding=uiContext.getStringProvider().getFontSize("button_padding_toggle_"+index)*labelButtonPaddingFactor;
			final float farPricePanelPadding=0.015f*uiContext.getStringProvider().getFontSize("button_padding_purchase");
			final float scaledFontSize=uiContext.getStringProvider().getFontSize("text_field")*inputFieldPaddingFactor;

			final Theme.ButtonStyle menuButtonStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/menu_button_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/menu_button_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/menu_button_disabled.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,menuButtonPadding,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,menuButtonHeight,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getLabelFontName(),1),
				menuButtonWidthCharacters,true);

			final Theme.ButtonStyle labelButtonStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/label.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/label.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/label.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,farLabelButtonPadding,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,labelButtonHeight,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getFieldFontName(),1),
				labelButtonWidthCharacters,true);

			final Theme.ButtonStyle selectionButtonStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/selection_button_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/selection_button_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/selection_button_hover.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,0.01f,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getFieldFontName(),1),
				5.64f,true);

			final Theme.ButtonStyle passiveButtonStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/passive_button_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/passive_button_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/passive_button_hover.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,0.01f,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0),
				new TextStyle(PhotonUtils.getColorFromRgb(190,190,190),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getFieldFontName(),1),
				5.64f,true);

			final Theme.ButtonStyle textFieldStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/text_field.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/text_field.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/text_field.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,scaledFontSize,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,inputFieldHeight,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getFieldFontName(),1),
				inputFieldWidthCharacters,true);

			final Theme.ButtonStyle titleStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/title.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/title.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/title.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,scaledFontSize,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,inputFieldHeight,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getLabelFontName(),1),
				inputFieldWidthCharacters,true);

			final Theme.ButtonStyle farPricePanelButtonStyle=new Theme.ButtonStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/purchase_button_rest.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/purchase_button_hover.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/purchase_button_hover.tba"),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,farPricePanelPadding,0),
				new FactorDimensionProvider(graphicsContext.getEngine(),3,0.06f,0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getLabelFontName(),1),
				3.8f,true);

			final Theme.CheckBoxStyle checkBoxStyle=new Theme.CheckBoxStyle(
				graphicsContext.getTextureCache().get(resourcePrefix+"/check_cleared.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/check_checked.tba"));

			// One deck label style per card tier, with the texture name built from the lowercased
			// tier name; all three states share that texture.
			final int tierCount=Card.TIER_NAMES.length;
			final Theme.ButtonStyle[] deckLabelStyles=new Theme.ButtonStyle[tierCount];
			for(int tierIndex=0;tierIndex<tierCount;tierIndex++) {

				deckLabelStyles[tierIndex]=new Theme.ButtonStyle(
					graphicsContext.getTextureCache().get(resourcePrefix+"/deck_card_"+Card.TIER_NAMES[tierIndex].toLowerCase()+".tba"),
					graphicsContext.getTextureCache().get(resourcePrefix+"/deck_card_"+Card.TIER_NAMES[tierIndex].toLowerCase()+".tba"),
					graphicsContext.getTextureCache().get(resourcePrefix+"/deck_card_"+Card.TIER_NAMES[tierIndex].toLowerCase()+".tba"),
					new FactorDimensionProvider(graphicsContext.getEngine(),3,0.01f,0),
					new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0),
					new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),PhotonUtils.getColorFromRgb(0,0,0),0.04d,1d,uiContext.getStringProvider().getLabelFontName(),1),
					4.44f,true);
			}

			// Faction index 0 borrows the loader name of index 4; every other index uses loader_
			// followed by its own lowercased faction name.
			temporaryThemes.put(index,new Theme(uiContext,graphicsContext,services.getAudioService(),
				graphicsContext.getTextureCache().get("resources/images/ui/dialog_fade.tba"),
				graphicsContext.getTextureCache().get(resourcePrefix+"/keyboard_key.tba"),
				largeBorderedPanelTheme,standardBorderedPanelTheme,scrollBarTheme,
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255)
					,1d,uiContext.getStringProvider().getLabelFontName(),3),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255)
					,1d,uiContext.getStringProvider().getLabelFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(50,50,50)
					,1d,uiContext.getStringProvider().getLabelFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(255,255,255)
					,1d,uiContext.getStringProvider().getLabelFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(130,130,130)
					,1d,uiContext.getStringProvider().getFieldFontName(),2),
				new TextStyle(PhotonUtils.getColorFromRgb(220,220,220)
					,1d,uiContext.getStringProvider().getDenseFontName(),1),
				menuButtonStyle,labelButtonStyle,selectionButtonStyle,passiveButtonStyle,
				textFieldStyle,titleStyle,farPricePanelButtonStyle,menuButtonStyle,checkBoxStyle,deckLabelStyles,
				labelButtonRowSpacing,
				labelButtonColumnSpacing,
				labelButtonLineSpacing,
				borderPanelSeparatorHeight,
				borderPanelOffset,
				minimumBorderPanelWidthFactor,
				defaultBorderPanelHeightRatio,
				borderPanelRowSpacing,
				standardBorderPanelMinimumHeight,
				keyboardKeyTextureSizeFactor,
				"loader_"+(Faction.FACTION_NAMES[index==0 ? 4 : index].toLowerCase()),
				menuLoaderIconFactor,starIconPaddingFactor));
		}

		return temporaryThemes;
	}
	
	/**
	 * Logs the exception, then maps known messages to localised text and shows them in a dialog.
	 * An Invalid Session message instead triggers auto-login and returns; a
	 * MatchSearchTimeoutException message makes the dialog refresh item status when closed.
	 * Connection failures get a localised string, and any other message is cut to the part after
	 * its last colon.
	 */
	protected void displayError(final Exception exception) {

		logError(exception);

		String errorMessage=exception.getMessage();

		// Only the match search timeout case sets this.
		boolean closable=false;
		
		if(errorMessage!=null) {
			// The checks are case-sensitive substring tests on the raw message, except the exact
			// match for the account server text.
			if(errorMessage.contains("Invalid Session")) {

				uiContext.log("invalid session");
				
				// After auto-login succeeds the user lands on MAIN with a notice dialog; if still
				// signed out, a new exception goes through uiContext.onError and reaches
				// displayError with the localised message.
				services.getAccountService().attemptAutoLogin(new Callback<Boolean>() {

					@Override
					public void onSuccess(final Boolean isSignedIn) {

						if(isSignedIn) {

							uiContext.getNavigator().navigate(Screens.MAIN);
		
							final UIDialog dialog=uiContext.createDialog();
		
							final UIPanel screenPanel=new UIPanel();
							dialog.addComponent(screenPanel);

							final UIFlowLayout flowLayout=new UIFlowLayout(1,3,3);
							final UIBorderedPanel offlinePanel=new UIBorderedPanel(flowLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
							offlinePanel.setPaddedByBorder(false);
							offlinePanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.5f : 0.25f,0));
							offlinePanel.getWidth().setProvider(new FactorDimensionProvider(3,3f,0));
							dialog.addComponent(offlinePanel);
		
							try {

								offlinePanel.addElement(uiContext.getTheme().createLabel("message-label",uiContext.getStringProvider().getString("menu_string__74"),true,uiContext.isSmallPhysicalScreen() ? 1.7f : 1f));
		
								final UIFlowLayout continueLayout=new UIFlowLayout(0,3,3);
								final UIPanel continuePanel=new UIPanel(continueLayout);
								continuePanel.getX().setProvider(new FactorDimensionProvider(offlinePanel,0,1f,0));
								continuePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(offlinePanel,1,1f,0),new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.getTheme().getBorderPanelOffset(),0)}));
								continuePanel.getWidth().setProvider(new FactorDimensionProvider(offlinePanel,2,1f,0));
								screenPanel.addComponent(continuePanel);

								continuePanel.addComponent(uiContext.getTheme().createMenuButton("continue",uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

									@Override
									public void run() {
										// The continue button only closes the notice dialog.
										dialog.remove();
									}
								}));
							}
							catch(final Exception exception) {
								uiContext.onError(exception);
							}
						}
						else {
							uiContext.onError(new Exception(uiContext.getStringProvider().getString("menu_string__75")));
						}
					}
					
					@Override
					public void onFailure(final Exception exception) {

						displayError(exception);
					}
				});
				// No generic error dialog is built for an invalid session.
				return;
			}
			else if(errorMessage.contains("MatchSearchTimeoutException")) {
	
				errorMessage=uiContext.getStringProvider().getString("menu_string__76");
				closable=true;
			}
			else {

				if(errorMessage.contains("Connection refused")) {
	
					errorMessage=uiContext.getStringProvider().getString("menu_string__77");
				}
				else if(errorMessage.equals("Unable to contact the account server.")) {

					errorMessage=uiContext.getStringProvider().getString("error_string__1");
				}
				else {
	
					// Keeps only the text after the last colon: 'java.net.SocketException: Broken
					// pipe' becomes 'Broken pipe'. With no colon, or one only at index 0, the
					// message stays whole.
					final int lastColon=errorMessage.lastIndexOf(":");
		
					if(lastColon>0) {
		
						errorMessage=errorMessage.substring(lastColon+1).trim();
		
						// A remaining word 'connect', in any case, is shown as the same localised
						// text as a refused connection.
						if(errorMessage.toLowerCase().equals("connect")) {
		
							errorMessage=uiContext.getStringProvider().getString("menu_string__77");
						}
					}
				}
			}
		}

		// Before the view panel exists there is nowhere to show a dialog, so the error is only
		// logged.
		if(viewPanel==null) {
			return;
		}

		final UIDialog dialog=viewPanel.createDialog(uiContext.getTheme().getDialogFadeTexture());

		if(closable) {

			// Closing a timeout dialog plays a sound and refreshes item status behind a loader
			// dialog; exceptions from either step are caught and dropped, and the loader is
			// removed on both callback outcomes.
			dialog.addCloseListener(new Runnable() {

				@Override
				public void run() {

					try {
						services.getAudioService().playSound("effect_scrap");
					}
					catch (final Exception ignored) {
					}
	
					try {
						final UIDialog loader=uiContext.getTheme().createLoaderDialog();
						
						services.getAccountService().updateItemStatus(new Callback<Void>() {

							@Override
							public void onSuccess(Void nothing) {

								loader.remove();
							}
							
							@Override
							public void onFailure(Exception exception) {

								loader.remove();
							}
						});
					}
					catch (final Throwable ignored) {
					}
				}
			});
		}

		final UIFlowLayout flowLayout=new UIFlowLayout(0,3,3);

		final TextElement label;

		try {
			// The line count is clamped to 1..3 and scales the label height: a five-line message
			// counts as 3, giving 0.032×3 = 0.096 on normal screens or 0.06×3 = 0.18 on small
			// ones. A null message counts as one line and shows menu_string__78.
			final int messageLineCount=errorMessage==null ? 1 : Math.max(1,Math.min(3,errorMessage.split("\n").length));

			label=uiContext.getTheme().createLabel("error-message-label",errorMessage==null ? uiContext.getStringProvider().getString("menu_string__78") : errorMessage,true,1f);

			label.getWidth().setProvider(new SumDimensionProvider(new DimensionProvider[]{new TextWidthCalculator(graphicsContext.getTextProvider())}));
			label.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,(uiContext.isSmallPhysicalScreen() ? 0.06f : 0.032f)*messageLineCount,0));
		}
		catch (final Exception labelException) {
			labelException.printStackTrace(System.out);
			return;
		}

		final UIBorderedPanelTheme standardBorderedPanelTheme=uiContext.getTheme().getStandardBorderedPanelTheme();
		// Any selection that lands inside the error panel closes the whole dialog; other
		// selections return null.
		final UIBorderedPanel errorPanel=new UIBorderedPanel(flowLayout,standardBorderedPanelTheme) {

			@Override
			protected UIComponent onSelection(final Vector2f point,final boolean endSwipe) {

				if(super.onSelection(point,endSwipe)!=null) {

					dialog.remove();
					return this;
				}

				return null;
			}
		};
		errorPanel.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.7f,0));
		errorPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.3f : 0.2f,0));
		errorPanel.addElement(label);
		dialog.addComponent(errorPanel);

		// Dimensions are recalculated on the next frame, after the panel and label are in the
		// dialog.
		graphicsContext.getEngine().runNextFrame(new Runnable() {

			@Override
			public void run() {
				graphicsContext.getEngine().recalculateDimensions();
			}
		});
	}

	/**
	 * Called when a track ends; the music manager decides what plays next.
	 */
	protected void onMusicComplete() {

		musicManager.onMusicFinished();
	}

	/**
	 * Applies the new volume setting to the track that is playing.
	 */
	protected void onMusicVolumeChanged() {

		musicManager.onMusicVolumeChanged();
	}

	/**
	 * Chooses and plays music for the screen being shown. It keeps one set of tracks per faction
	 * for menu, match, victory, defeat and campaign, and remembers each faction's menu track so it
	 * can be paused and resumed. The flags currentMatchEnd, currentMenu and currentCampaign decide
	 * whether a screen change restarts music. Playback goes through MusicSet.playTrack, which
	 * updates the shared currentTrack.
	 */
	private class MusicManager {

		// Currently playing
		private MusicSet currentMusicSet;

		/**
		 * Track playing now, or null after a failed play; replaced by each playTrack and by menu
		 * resumes.
		 */
		private Track currentTrack;

		/**
		 * Track paused by muting; it is resumed on unmute only if it is still currentTrack.
		 */
		private Track mutedTrack;

		private Random musicRandom=new Random();

		/**
		 * Indexed by faction; initialise fills entries 0 to 4.
		 */
		private FactionMusic[] factions=new FactionMusic[Faction.FACTION_NAMES.length];

		/**
		 * One slot per faction, filled with null in initialise so set() can address every index.
		 */
		private List<Track> menuTracks=new ArrayList<Track>(Faction.FACTION_NAMES.length);

		/**
		 * Faction whose music plays; separate from GameClient's currentFaction and changed only by
		 * onScreenMenu and onScreenNeutral.
		 */
		private int currentFaction=0;

		// Whether we are in the finished state for the match (as opposed to playing)
		private boolean currentMatchEnd=false;

		// Whether we are in the menu
		private boolean currentMenu=false;

		// Whether we are in campaign mode
		private boolean currentCampaign=false;
		
		public MusicManager() {
		}

		private void initialise() {

			for(int index=0;index<Faction.FACTION_NAMES.length;index++) {

				// Remembers each faction's menu track so it can be resumed
				menuTracks.add(null);
			}

			// Faction 0 has only menu music; its other sets are empty, so playing them changes
			// currentMusicSet but starts nothing and leaves the current track running.
			factions[0]=new FactionMusic(new MusicSet("neutral__menu1.ogg"),new MusicSet(),new MusicSet(),new MusicSet(),new MusicSet());
			factions[1]=new FactionMusic(new MusicSet("human__menu1.ogg"),new MusicSet("human__match1.ogg","human__match2.ogg"),new MusicSet("human__victory1.ogg"),new MusicSet("human__defeat1.ogg"),new MusicSet("human__campaign1.ogg"));
			factions[4]=new FactionMusic(new MusicSet("elf__menu1.ogg"),new MusicSet("elf__match1.ogg","elf__match2.ogg"),new MusicSet("elf__victory1.ogg"),new MusicSet("elf__defeat1.ogg"),new MusicSet("elf__campaign1.ogg"));
			factions[2]=new FactionMusic(new MusicSet("undead__menu1.ogg"),new MusicSet("undead__match1.ogg","undead__match2.ogg"),new MusicSet("undead__victory1.ogg"),new MusicSet("undead__defeat1.ogg"),new MusicSet("undead__campaign1.ogg"));
			factions[3]=new FactionMusic(new MusicSet("orc__menu1.ogg"),new MusicSet("orc__match1.ogg","orc__match2.ogg"),new MusicSet("orc__victory1.ogg"),new MusicSet("orc__defeat1.ogg"),new MusicSet("orc__campaign1.ogg"));
		}

		/**
		 * Picks the faction from the screen being shown (handleNavigation has already set
		 * currentScreen): its override, else the account's play faction, else 0. Menu music starts
		 * or resumes on a faction change or when arriving from a match or campaign screen. Moving
		 * between menus of one faction, or arriving while a victory or defeat track is still
		 * flagged, leaves the music alone.
		 */
		public void onScreenMenu() {

			int newFaction=0;

			if(currentScreen!=null) {

				if(currentScreen.getMenuFactionOverride()>=0) {

					newFaction=currentScreen.getMenuFactionOverride();
				}
				else if(services.getAccountService().getCurrentAccount()!=null) {

					newFaction=services.getAccountService().getCurrentAccount().getPlayFaction();
				}
			}

			if(newFaction!=currentFaction) {

				currentFaction=newFaction;
				resumeMenuMusic();
			}
			else {
				if(!currentMatchEnd && !currentMenu) {
					// Try and resume the current music
					resumeMenuMusic();
				}
			}

			currentMenu=true;
			currentCampaign=false;
		}

		/**
		 * Resumes the faction's remembered menu track if there is one and it has not finished,
		 * applying the volume setting divided by 100 (80 gives 0.8). Otherwise it starts the
		 * faction's menu set afresh and remembers the new track.
		 */
		private void resumeMenuMusic() {

			final Track currentTrack=menuTracks.get(currentFaction);

			if(currentTrack!=null && !currentTrack.isFinished()) {

				// Resume this faction's paused menu track
				stopCurrentTrack();

				this.currentTrack=currentTrack;
				this.currentMusicSet=factions[currentFaction].getMenuMusic();

				currentTrack.setMusicVolumeAdjustment(uiContext.getSettings().getMusicVolume()/100f);
				currentTrack.resume();
			}
			else {

				// Start a new menu track
				factions[currentFaction].getMenuMusic().playMusic();

				// Remember the newly started track for this faction
				menuTracks.set(currentFaction,this.currentTrack);
			}
		}

		/**
		 * Forces faction 0 and starts its menu set again even if neutral music is already playing;
		 * setting currentMenu means a following onScreenMenu for faction 0 keeps it.
		 */
		public void onScreenNeutral() {

			currentMenu=true;
			currentCampaign=false;
			currentMatchEnd=false;
			currentFaction=0;

			factions[currentFaction].getMenuMusic().playMusic();
		}

		/**
		 * Uses the faction last chosen by onScreenMenu or onScreenNeutral; a new match track is
		 * picked at random on every call.
		 */
		public void onScreenMatch() {

			currentMatchEnd=false;
			currentMenu=false;
			currentCampaign=false;

			factions[currentFaction].getMatchMusic().playMusic();
		}

		public void onScreenCampaign() {
			
			// Repeated campaign screens keep the campaign track that is playing.
			if(!currentCampaign) {
	
				currentMatchEnd=false;
				currentMenu=false;
				currentCampaign=true;
	
				factions[currentFaction].getCampaignMusic().playMusic();
			}
		}

		/**
		 * The flag makes onMusicFinished return to menu music once the victory or defeat track
		 * ends.
		 */
		public void onScreenMatchEnd(final boolean won) {

			currentMatchEnd=true;

			if(won) {
				factions[currentFaction].getVictoryMusic().playMusic();
			}
			else {
				factions[currentFaction].getDefeatMusic().playMusic();
			}
		}

		/**
		 * After a match end it switches to the faction's menu music; otherwise the current set
		 * plays its next file, wrapping round. Nothing happens before any set has played.
		 */
		public void onMusicFinished() {

			if(currentMusicSet!=null) {

				if(currentMatchEnd) {

					currentMatchEnd=false;

					factions[currentFaction].getMenuMusic().playMusic();
				}
				else {

					currentMusicSet.playNext();
				}
			}
		}

		public void onMuteCurrentTrack() {

			if(currentTrack!=null) {

				mutedTrack=currentTrack;

				currentTrack.pause();
			}
		}

		public void onUnMuteCurrentTrack() {

			if(mutedTrack!=null) {

				// If another track became current while muted, nothing is resumed.
				if(mutedTrack.equals(currentTrack)) {

					mutedTrack.resume();
				}
			}
		}

		protected void onMusicVolumeChanged() {

			// Only the playing track is adjusted; remembered menu tracks get the volume when
			// resumed.
			if(currentTrack!=null) {

				currentTrack.setMusicVolumeAdjustment(uiContext.getSettings().getMusicVolume()/100f);
			}
		}
		
		/**
		 * Menu tracks are paused so resumeMenuMusic can continue them later; any other track is
		 * stopped and not kept.
		 */
		private void stopCurrentTrack() {

			if(currentTrack!=null) {

				if(menuTracks.contains(currentTrack)) {
					// Keep track
					currentTrack.pause();
				}
				else {
					currentTrack.stop(1000L,false);
				}
			}
		}
		
		/**
		 * Holds the five music sets of one faction, fixed at construction.
		 */
		private class FactionMusic {

			private MusicSet menuMusic;

			private MusicSet matchMusic;

			private MusicSet victoryMusic;

			private MusicSet defeatMusic;

			private MusicSet campaignMusic;
			
			public FactionMusic(final MusicSet menuMusic,final MusicSet matchMusic,final MusicSet victoryMusic,final MusicSet defeatMusic,final MusicSet campaignMusic) {

				this.menuMusic=menuMusic;
				this.matchMusic=matchMusic;
				this.victoryMusic=victoryMusic;
				this.defeatMusic=defeatMusic;
				this.campaignMusic=campaignMusic;
			}
			protected MusicSet getMenuMusic() {
				return menuMusic;
			}
			protected MusicSet getMatchMusic() {
				return matchMusic;
			}
			protected MusicSet getVictoryMusic() {
				return victoryMusic;
			}
			protected MusicSet getDefeatMusic() {
				return defeatMusic;
			}
			protected MusicSet getCampaignMusic() {
				return campaignMusic;
			}
		}

		/**
		 * An ordered list of music files with a cursor: playMusic starts at a random file and
		 * playNext steps forward, wrapping to 0. Playing any set, even an empty one, makes it
		 * currentMusicSet.
		 */
		protected class MusicSet {

			private List<String> musicFiles;
			private int currentIndex;
			
			public MusicSet(final String ... musicFiles) {

				// Arrays.asList gives a fixed-size list over the varargs array; a call with no
				// arguments makes an empty set.
				this.musicFiles=Arrays.asList(musicFiles);
				currentIndex=0;
			}

			public void playMusic() {

				currentMusicSet=this;

				// Pick a new starting track randomly
				if(!musicFiles.isEmpty()) {

					// For a two-file set the start index is 0 or 1.
					currentIndex=musicRandom.nextInt(musicFiles.size());

					playTrack();
				}
			}
			
			public void playNext() {

				if(!musicFiles.isEmpty()) {

					currentIndex++;

					// Wraps round: in a two-file set, index 1 steps to 0.
					if(currentIndex>=musicFiles.size()) {

						currentIndex=0;
					}

					playTrack();
				}
			}
			
			private void playTrack() {

				// The previous track is paused or stopped first. A failed play is ignored and
				// leaves no current track.
				stopCurrentTrack();

				try {
					// currentIndex is in range here because both callers return early on an empty
					// set.
					currentTrack=services.getAudioService().playMusic(musicFiles.get(currentIndex));
				}
				catch(final Exception ignored) {
					currentTrack=null;
				}
			}
		}
	}
	
	/**
	 * Called while building the UIContext in onInitialised, together with createTextFieldHandler
	 * and createStringProvider.
	 */
	protected abstract RegexProvider createRegexProvider();

	protected abstract UIContext.TextFieldHandler createTextFieldHandler();

	/**
	 * May throw; the exception reaches displayError through onInitialised.
	 */
	protected abstract StringProvider createStringProvider() throws Exception;

	protected abstract void openUrlOnDevice(String url);

	/**
	 * Decides whether start-up shows the progress overlay and calls preloadResources.
	 */
	protected abstract boolean shouldPreloadResources();

	/**
	 * Must call onSuccess for start-up to continue; onFailure shows the error and start-up goes no
	 * further.
	 */
	protected abstract void preloadBootResources(UIContext uiContext,Callback<Void> initialisationCallback);

	/**
	 * Reports progress to the listener and must call onComplete, which removes the overlay and
	 * starts UI setup.
	 */
	protected abstract void preloadResources(LoadingListener loadingListener);

	/**
	 * Supplies the action queue returned by UIContext.createActionQueue.
	 */
	protected abstract ActionQueue createMatchActionQueue();

	/**
	 * Called when the UI asks to exit the game.
	 */
	protected abstract void terminateClient();

	/**
	 * Called first by displayError for every error it receives.
	 */
	protected abstract void logError(Exception exception);

	protected abstract void logMessage(String message);
}
