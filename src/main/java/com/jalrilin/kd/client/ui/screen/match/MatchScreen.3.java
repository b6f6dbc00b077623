package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.photon.DirectionalLight;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.PointLight;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
	private static TextStyle OUTCOME_HEADING_STYLE;

	/**
	 * Per-match state: the scene universe and its layers, lighting, camera, input handling and
	 * player state. initialise builds all of it before any input is handled.
	 */
	class MatchScreenState extends ScreenState
	{
		private List<CameraAnchor> cameraAchors;
		private boolean cameraRotating;
		private Vector3f cameraView;
		private CampaignChapter campaignChapter;
		CampaignMission campaignMission;
		private boolean campaignMissionCompleted;
		private EntityLayer[] cardLayers;
		PlayerState currentPlayer;
		int currentPlayerIndex;
		boolean currentPlayerMovingUnit;
		boolean currentPlayerPlayingCard;
		boolean currentPlayerTurn;
		private Vector3f deckLocation;
		private Vector3f defaultCameraView;
		private boolean displayingEmoteOptions;
		EntityLayer effectsLayerBlurred;
		EntityLayer effectsLayerNonBlurred;
		List<GameLogEvent> events;
		private EntityLayer floatingTextLayer;
		private EntityLayer focusLayer;
		boolean gameActionRunning;
		ActionQueue gameActions;
		Universe gameEndUniverse;
		boolean gameEnded;
		GraphicsContext graphicsContext;
		Random graphicsRandom;
		private EntityLayer highlightLayer;
		private long lastCameraZoom;
		private Vector2f lastTouchDragOrigin;
		private Vector3f lastTouchMoveCameraView;
		private boolean logDisplayed;
		private List<LogEntityInstance> logEntityInstances;
		private boolean logExpanded;
		UIDialog matchLoader;
		Element matchLoaderLabel;
		boolean matchStarted;
		UIPanel overlayPanel;
		PlayerState[] players;
		private PointLight pointLight;
		private EntityLayer previewExpansionLayer;
		private EntityLayer previewLayer;
		private Runnable removeLogDialog;
		private Runnable removeLogExpansion;
		ClientServices services;
		private EntityLayer shadeLayer;
		private TextureAnimation spriteModelPowerGainAnimation;
		List<UIComponent> standardUIComponents;
		private List<Element> standardUIElements;
		private EntityLayer supportLayer;
		private EntityLayer tileLayer;
		private LightCluster tileLightCluster;
		UIContext uiContext;
		private EntityLayer unitLayer;
		Universe universe;
		/**
		 * Index of the first event shown in the log dialog. Scrolling and swiping keep it between
		 * 0 and events.size() - 4.
		 */
		private int logIndex = 0;

		/**
		 * Pairs a mesh entity with its camera anchor registration. Both can be replaced after
		 * construction.
		 */
		class AnchoredMeshEntity
		{
			private MeshEntity entity;
			private CameraAnchorRegistration registration;

			public AnchoredMeshEntity( MeshEntity entity, CameraAnchorRegistration registration )
			{
				this.entity = entity;
				this.registration = registration;
			}

			public MeshEntity getEntity()
			{
				return entity;
			}

			public void setEntity( MeshEntity entity )
			{
				this.entity = entity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			public void setRegistration( CameraAnchorRegistration registration )
			{
				this.registration = registration;
			}
		}

		/**
		 * One log event together with the card entities drawn for it. The card list starts empty,
		 * and selection hit-tests its entries while the log is displayed.
		 */
		private class LogEntityInstance
		{
			private GameLogEvent event;
			private List<AnchoredMeshEntity> logCardEntities;

			public LogEntityInstance( GameLogEvent event )
			{
				this.event = event;
				this.logCardEntities = new ArrayList<MatchScreen.MatchScreenState.AnchoredMeshEntity>();
			}

			public GameLogEvent getEvent()
			{
				return event;
			}

			public List<AnchoredMeshEntity> getLogCardEntities()
			{
				return logCardEntities;
			}
		}

		/**
		 * Order matters here: the perspective's current universe is saved before the new one
		 * replaces it, and the overlay panel must exist before the loader label and channel are
		 * added.
		 */
		@Override
		public void initialise( ClientServices services, GraphicsContext graphicsContext, UIContext uiContext, UIPanel parent, UIFlowLayout layout, String... parameters ) throws Exception
		{
			graphicsContext.getTextureCache().unloadThemeTextures();

			// Retrieve the startup parameters
			if( parameters.length == 2 )
			{
				// Only exactly two parameters mark a campaign match. Otherwise campaignMission
				// stays null, which selects the non-campaign loader label further down.
				campaignChapter = services.getAssetService().get( CampaignChapter.class, parameters[ 0 ].trim() );
				campaignMission = services.getAssetService().get( CampaignMission.class, parameters[ 1 ].trim() );
				// Records whether this mission's id is already in the account's completed set.
				campaignMissionCompleted = services.getAccountService().getAccountCampaignState().getMissonsCompleted().contains( campaignMission.getId() );
			}

			// Initialise the fields
			this.services = services;
			this.graphicsContext = graphicsContext;
			this.universe = new Universe();
			this.universe.setAmbientLight( new Vector3f( 0, 0, 0 ) );
			// Must be read before changeUniverse below, or the previous universe would be lost.
			gameEndUniverse = graphicsContext.getEngine().getPerspective().getUniverse();
			graphicsContext.getEngine().getPerspective().changeUniverse( universe );
			this.uiContext = uiContext;
			this.graphicsRandom = new Random();

			// Setup the game layers
			this.shadeLayer = this.tileLayer = universe.addLayer( 1 );
			// Shade and tile share layer 1, support is 2 and units are 3.
			this.supportLayer = universe.addLayer( 2 );
			this.supportLayer.getProperties().setFragmentCullingEnabled( true );
			this.unitLayer = universe.addLayer( 3 );
			this.unitLayer.getProperties().setFragmentCullingEnabled( true );

			// Setup the effects layers
			this.effectsLayerBlurred = universe.addLayer( 4, 1.0f );
			// Both effects layers use index 4. Only the blurred one passes the extra 1.0f
			// argument.
			this.effectsLayerBlurred.getProperties().setFragmentCullingEnabled( true );
			this.effectsLayerNonBlurred = universe.addLayer( 4 );
			this.effectsLayerNonBlurred.getProperties().setFragmentCullingEnabled( true );

			// Setup the log entity instances
			logEntityInstances = new ArrayList<LogEntityInstance>();

			// Setup the card state layers
			this.cardLayers = new EntityLayer[ 10 ];
			for( int i = 0; i < cardLayers.length; i++ )
			{
				// With ten card layers these take indices 5 to 14. Highlight then takes 15, focus
				// 16, preview 17, preview expansion 18 and floating text 19. Changing the array
				// length shifts all of those indices together.
				cardLayers[ i ] = universe.addLayer( 5 + i );
				cardLayers[ i ].getProperties().setFragmentCullingEnabled( true );
			}

			// Setup the focus layer for focused hand cards
			this.focusLayer = universe.addLayer( 6 + cardLayers.length );
			this.focusLayer.getProperties().setFragmentCullingEnabled( true );

			// Setup the preview layer for viewing cards
			this.previewLayer = universe.addLayer( 7 + cardLayers.length );
			this.previewLayer.getProperties().setFragmentCullingEnabled( true );

			// Setup the preview expansion layer for expanding viewable cards
			this.previewExpansionLayer = universe.addLayer( 8 + cardLayers.length );
			this.previewExpansionLayer.getProperties().setFragmentCullingEnabled( true );

			// Setup the highlight layer for highlighting selectable tiles
			this.highlightLayer = universe.addLayer( 5 + cardLayers.length );
			// The highlight layer gets a blur radius of 20 and is the only layer here without
			// fragment culling turned on.
			this.highlightLayer.getProperties().setBlurRadius( 20.0f );

			// Setup the floating text layer
			this.floatingTextLayer = universe.addLayer( 9 + cardLayers.length );
			// Without depth writes, floating text does not hide anything drawn after it through
			// the depth test.
			this.floatingTextLayer.getProperties().setDepthWritingEnabled( false );
			this.floatingTextLayer.getProperties().setFragmentCullingEnabled( true );

			// Setup local fields
			deckLocation = new Vector3f();
			tileLightCluster = new LightCluster();

			// Add lighting to the universe
			// - point light hovering above the board
			pointLight = new PointLight( 1.0f, new Vector3f( 1.0f, 1.0f, 1.0f ), new Vector3f( 0.1f, 0.1f, 0.1f ), 0.0f, true, new Vector3f( 3.0f, 8.8f, 0.0f ), 1000.0f );
			// With constant attenuation 0.7 and no linear or exponential term, the light's
			// brightness does not change with distance across the board.
			pointLight.setConstantAttenuation( 0.7f );
			pointLight.setLinearAttenuation( 0 );
			pointLight.setExponentialAttenuation( 0.0f );
			this.universe.addHardLight( pointLight );
			// - a faint directional light
			this.universe.addHardLight( new DirectionalLight( 1.0f, new Vector3f( 0.35f, 0.35f, 0.35f ), new Vector3f( 0.1f, 0.1f, 0.1f ), 0.0f, true, PhotonUtils.normaliseVector( new Vector3f( -1.0f, -1.0f, 0.0f ) ) ) );

			// Setup the camera anchor list
			this.cameraAchors = new ArrayList<>();

			// Setup the action queues
			gameActions = uiContext.createActionQueue();

			// Setup the events list
			events = new ArrayList<MatchScreen.GameLogEvent>();

			// Setup the list of standard UI Components - for cleanup later
			standardUIComponents = new ArrayList<UIComponent>();
			standardUIElements = new ArrayList<Element>();

			// Setup the drag points
			lastTouchDragOrigin = new Vector2f( -1000, -1000 );

			// Orient the camera to the default view
			this.cameraView = new Vector3f( 0, -4, 0 );
			// These are copies, so moving cameraView later leaves the default and last-touch views
			// unchanged.
			this.lastTouchMoveCameraView = new Vector3f( this.cameraView );
			this.defaultCameraView = new Vector3f( this.cameraView  );
			graphicsContext.getCamera().setMaximumDrawDistance( 100 );
			graphicsContext.getCamera().setMinimumDrawDistance( 1 );
			graphicsContext.getCamera().getView().set( cameraView );
			graphicsContext.getCamera().getOrbit().setY( (float) Math.toRadians( 124 ) );
			// 34 is above the 33 minimum that onSwipe needs for swipe rotation. Zooming in past 33
			// turns swipe rotation off.
			graphicsContext.getCamera().setDistanceFromView( 34 );
			// Applies the draw distances, view, orbit and distance set above.
			graphicsContext.getCamera().update();

			// Obtain a reference to the power gain animation
			this.spriteModelPowerGainAnimation = graphicsContext.getAnimationProvider().getTextureAnimation( "power" );

			// Setup the overlay panel and catch all undeclared input
			overlayPanel = new UIPanel()
			{
				// Reference point for swiping through hand cards. Null means the next drag starts
				// from its own start point. On touch screens it is reset on every selection, swipe
				// and pinch.
				private Vector2f dragPoint;

				@Override
				protected boolean onScroll( Vector2f point, int vector )
				{
					// While the log is shown, scrolling moves through the log instead of rotating
					// the camera. A positive vector goes back toward index 0. The upper cap keeps
					// a window of four: with 10 events the highest index is 6. With fewer than
					// four events the cap is negative, and the outer max clamps it to 0.
					if( logDisplayed )
					{
						if( vector > 0 )
						{
							logIndex = Math.max( 0, logIndex - 1 );
							removeLogDialog.run();
							displayLogDialog();
						}
						else
						{
							logIndex = Math.max( 0, Math.min( events.size() - 4, logIndex + 1 ) );
							removeLogDialog.run();
							displayLogDialog();
						}
					}
					else
					if( !cameraRotating && !gameEnded ) rotateCamera( vector > 0 ? 1 : -1 );

					return super.onScroll( point, vector );
				}

				@Override
				protected UIComponent onHover( Vector2f point )
				{
					// The matchStarted check comes first, so no hand hover test happens before the
					// match starts.
					if( matchStarted && currentPlayer.checkHandHover( point ) ) return this;
					return super.onHover( point );
				}

				@Override
				protected UIComponent onSelection( Vector2f point, boolean down )
				{
					if( gameEnded || !matchStarted ) return super.onSelection( point, down );

					// Track touch and mouse points with drag point mechanic
					if( uiContext.isTouchScreen() ) dragPoint = null;

					// Check for selection of a historic log card
					try
					{
						// A click while the log is expanded only closes the expansion and is
						// consumed.
						if( logExpanded )
						{
							removeLogExpansion.run();
							return this;
						}

						if( logDisplayed )
						{
							// The first log card whose mesh is hit wins. An exception here is
							// swallowed, and selection then falls through to the current player.
							for( int i = 0; i < logEntityInstances.size(); i++ )
							{
								LogEntityInstance instance = logEntityInstances.get( i );

								for( int j = 0; j < instance.getLogCardEntities().size(); j++ )
								{
									AnchoredMeshEntity anchored = instance.getLogCardEntities().get( j );

									if( graphicsContext.getEngine().selectSurface( point, GraphicsUtils.CARD_MESH.loadSurfaces(), anchored.getEntity().getModelMatrix() ) != null )
									{
										onLogCardEntitySelected( i, j );
										return this;
									}
								}
							}
						}
					}
					catch( Exception exception )
					{
						// Just in case something goes wrong here
					}

					// Pass the selection to the current player
					if( currentPlayer.checkSelection( point, down ) ) return this;

					// Check for player emote
					if( services.getMatchService().getMatchType() != 2 )
					try
					{
						for( PlayerState player : players )
						{
							// Emote options open only for a click on the current player's own
							// avatar, and only when they are not already showing.
							if( player.avatarElement.containsPoint( point ) && player.getPlayerIndex() == currentPlayerIndex && !displayingEmoteOptions )
							{
								displayEmoteOptions();
								return null;
							}
						}
					}
					catch( Exception exception )
					{
						// Just in case something goes wrong here
					}

					// Pass
					return super.onSelection( point, down );
				}

				@Override
				protected boolean onTouchDrag( Vector2f start, Vector2f point )
				{
					if( !matchStarted ) return false;

					// Initialise drag point where appropriate
					if( dragPoint == null )
					{
						// Hand swiping needs more than 5 px of horizontal movement, and either
						// upward movement or less than 70 px of vertical change.
						dragPoint = start;
					}

					// Check for swiping between cards in hand
					if
					(
						!currentPlayer.playingCard &&
						currentPlayer.getHandCount() > 1 &&
						PhotonUtils.getDifference( start.getX(), point.getX() ) > 5 &&
						(
							point.getY() < start.getY() ||
							PhotonUtils.getDifference( start.getY(), point.getY() ) < 70
						)
					)
					{
						// Check for hand hover to determine if we should begin card select
						if( currentPlayer.focusedHandCard == null )
						{
							if( currentPlayer.checkHandHover( point ) )
							{
								dragPoint = point;
								return true;
							}
						}
						else
						{
							// Obtain first two hand cards
							HandCardState card1 = currentPlayer.handCardEntities.get( 0 );
							// The hand count check above requires more than one card before
							// indices 0 and 1 are read.
							HandCardState card2 = currentPlayer.handCardEntities.get( 1 );

							// Calculate the distance across the screen
							Vector2f card1Screen = PhotonUtils.getScreenPoint( card1.getAnchor().getEntity().getLocation(), graphicsContext.getEngine().getPerspective() );
							Vector2f card2Screen = PhotonUtils.getScreenPoint( card2.getAnchor().getEntity().getLocation(), graphicsContext.getEngine().getPerspective() );
							// The threshold is half the on-screen gap between the first two cards:
							// cards 120 px apart give 60 px.
							float closestCardDifference = PhotonUtils.getDifference( card1Screen.getX(), card2Screen.getX() ) / 2;
							// This is measured from dragPoint, which moves to each newly focused
							// card, so every further step needs another half gap.
							float xDifference = PhotonUtils.getDifference( dragPoint.getX(), point.getX() );

							// Determine if we should swipe up to a later card
							if( dragPoint.getX() < point.getX() && xDifference >= closestCardDifference && currentPlayer.focusedHandCard.getHandIndex() < currentPlayer.handCardEntities.size() - 1 )
							{
								HandCardState swipedCard = currentPlayer.handCardEntities.get( currentPlayer.focusedHandCard.getHandIndex() + 1 );
								currentPlayer.focusCard( swipedCard );

								Vector2f cardPoint = PhotonUtils.getScreenPoint( swipedCard.getAnchor().getEntity().getLocation(), graphicsContext.getEngine().getPerspective() );
								dragPoint = cardPoint;
								return true;
							}

							// Determine if we should swipe down to an earlier card
							if( dragPoint.getX() > point.getX() && xDifference >= closestCardDifference && currentPlayer.focusedHandCard.getHandIndex() > 0 )
							{
								HandCardState swipedCard = currentPlayer.handCardEntities.get( currentPlayer.focusedHandCard.getHandIndex() - 1 );
								currentPlayer.focusCard( swipedCard );

								Vector2f cardPoint = PhotonUtils.getScreenPoint( swipedCard.getAnchor().getEntity().getLocation(), graphicsContext.getEngine().getPerspective() );
								dragPoint = cardPoint;
								return true;
							}
						}
					}

					// Check for map dragging
					if( PhotonUtils.getDistance( start, point ) > 50 )
					{
						// Drags longer than 50 px from the start move the map. Shorter ones are
						// passed on.
						checkMoveMap( start, point );
						return true;
					}
					else
					{
						return super.onTouchDrag( start, point );
					}
				}

				@Override
				protected boolean onSwipe( Vector2f a, Vector2f b )
				{
					// Track touch and mouse points with drag point mechanic
					if( uiContext.isTouchScreen() ) dragPoint = null;

					// Check for a recently executed camera zoom
					if( System.currentTimeMillis() - lastCameraZoom < 200 ) return true;

					// Check for the expanded log
					if( logExpanded )
					{
						removeLogExpansion.run();
						return true;
					}

					// Check for log navigation
					if( logDisplayed )
					{
						// Log swipes need more than 30 px horizontally. A rightward swipe goes
						// back, using the same clamp as scrolling.
						if( PhotonUtils.getDifference( a.getX(), b.getX() ) > 30 )
						{
							if( a.getX() < b.getX() )
							{
								logIndex = Math.max( 0, logIndex - 1 );
								removeLogDialog.run();
								displayLogDialog();
							}
							else
							{
								logIndex = Math.max( 0, Math.min( events.size() - 4, logIndex + 1 ) );
								removeLogDialog.run();
								displayLogDialog();
							}
						}
					}
					else
					{
						// Before the match starts, swipes outside the log are not handled.
						if( !matchStarted ) return false;

						// Check for swiping up onto a hand card
						if
						(
							b.getY() > a.getY() &&
							PhotonUtils.getDifference( a.getY(), b.getY() ) > 70 &&
							currentPlayerTurn &&
							!gameActionRunning &&
							!currentPlayerMovingUnit &&
							!currentPlayerPlayingCard
						)
						{
							// Determine if a card is already focused
							if( currentPlayer.focusedHandCard != null )
							{
								// Select the focused card
								currentPlayer.selectCard( currentPlayer.focusedHandCard );
								return true;
							}
							else
							{
								// Determine if a card was swiped onto from the hand
								for( int i = currentPlayer.handCardEntities.size() - 1; i >= 0; i-- )
								{
									// Searches from the last hand card down, testing the swipe's
									// start point, so where cards overlap the later card is tested
									// first.
									HandCardState handCard = currentPlayer.handCardEntities.get( i );
									if( graphicsContext.getEngine().selectClosestSurface( a, GraphicsUtils.CARD_MESH.loadSurfaces(), handCard.getAnchor().getEntity().getModelMatrix() ) != null )
									{
										// Focus the hand card
										currentPlayer.focusCard( handCard );

										// Select the focused card as well
										currentPlayer.selectCard( currentPlayer.focusedHandCard );
										return true;
									}
								}
							}
						}

						// Check for swiping down off of a hand card
						if
						(
							currentPlayer.focusedHandCard != null &&
							b.getY() < a.getY() &&
							PhotonUtils.getDifference( a.getY(), b.getY() ) > 70
						)
						{
							// Defocus the hand card
							currentPlayer.defocusCard();
						}

						// Pass the end position to the player for selection check
						if( currentPlayer.checkSelection( b, true ) ) return true;

						// Check for camera swipe
						if( !cameraRotating && !gameEnded && graphicsContext.getCamera().getDistanceFromView() >= 33 )
						{
							// Rotation needs more than 50 px horizontally and a start inside the
							// middle band of the width: 25% to 75%, or 30% to 70% on small
							// screens. At a width of 1000 that is 250 to 750 px.
							if( PhotonUtils.getDifference( a.getX(), b.getX() ) > 50 )
							{
								float leftBoundary = graphicsContext.getEngine().getWidth().getValue() * ( uiContext.isSmallPhysicalScreen() ? 0.3f : 0.25f );
								float rightBoundary = graphicsContext.getEngine().getWidth().getValue() * ( uiContext.isSmallPhysicalScreen() ? 0.7f : 0.75f );

								if( a.getX() > leftBoundary && a.getX() < rightBoundary )
								{
									rotateCamera( a.getX() > b.getX() ? 1 : -1 );
								}
							}
						}
					}

					// Still passed to the superclass after any handling above.
					return super.onSwipe( a, b );
				}

				@Override
				protected boolean onPinchZoom( Vector2f point, float difference )
				{
					if( !matchStarted ) return false;

					// Track touch and mouse points with drag point mechanic
					if( uiContext.isTouchScreen() ) dragPoint = null;

					// Pinch zoom is handled only on small physical screens.
					if( !cameraRotating && !gameEnded && uiContext.isSmallPhysicalScreen() )
					{
						zoomCamera( difference );
						// onSwipe ignores swipes for 200 ms after this time, so the end of a pinch
						// is not read as a swipe.
						lastCameraZoom = System.currentTimeMillis();
						return true;
					}

					return false;
				}

				@Override
				protected void onKey( Vector2f point, int key, boolean down )
				{
				}
			};
			parent.addComponent( overlayPanel );

			// Create the match loader dialog
			matchLoader = uiContext.getTheme().createLoaderDialog();

			// Create the match loading terminal label
			matchLoaderLabel = uiContext.getTheme().createHeading
			(
				"label-match-wait",
				uiContext.getStringProvider().getString
				(
					campaignMission == null ? "menu_string__121" : "menu_string__120"
				),
				true,
				OUTCOME_HEADING_STYLE,
				uiContext.isSmallPhysicalScreen() ? 2.0f : 1.0f
			);
			matchLoaderLabel.getX().setProvider
			(
				new SumDimensionProvider
				(
					new DimensionProvider[]
					{
						new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0 ),
						new FactorDimensionProvider( 2, -0.5f, 0 )
					}
				)
			);
			// Vertical factor is 0.5 minus the theme's label offset, with the offset scaled by 1.6
			// on small screens. An offset of 0.1 gives 0.34 on small screens and 0.4 elsewhere.
			matchLoaderLabel.getY().setProvider
			(
				new SumDimensionProvider
				(
					new DimensionProvider[]
					{
						new FactorDimensionProvider
						(
							graphicsContext.getEngine(),
							3,
							0.5f - ( uiContext.getTheme().getLoadingAnimationLabelOffset() * ( uiContext.isSmallPhysicalScreen() ? 1.6f : 1.0f ) ),
							0
						),
						new FactorDimensionProvider( 3, -0.5f, 0 )
					}
				)
			);
			overlayPanel.addElement( matchLoaderLabel );

			// Open the match communication channel
			try
			{
				// If the channel fails, the loader and label are removed, the error is reported
				// and navigation returns to match preparation. The exception is not rethrown, so
				// initialise still returns normally.
				openChannel( parent );
			}
			catch( Exception exception )
			{
				// Show error dialog
				matchLoader.remove();
				overlayPanel.removeElement( matchLoaderLabel );
				uiContext.onError( exception );

				// Return to the match preparation screen
				uiContext.getNavigator().navigate( Screens.MATCH_PREPARATION );
			}
		}
	}
}
