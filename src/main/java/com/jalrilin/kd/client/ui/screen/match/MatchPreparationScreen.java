/*
 * Builds the screen where a player prepares either a ranked ladder match or a friendly match
 * against a named friend, and then starts the search. The outer screen builds shared text styles
 * in setup and keeps the friend alias across states. createState returns an inner state whose
 * initialise parses the arguments, creates a sprite layer and calls refresh. refresh loads ladder
 * information and quest status side by side, and once both have arrived renderUI builds the
 * overlay: league and season panel, quest icons, avatar with border, faction toggle, a bobbing 3D
 * deck book, and the cancel and find-match buttons. The avatar button opens renderAvatarDialog,
 * which rebuilds itself on every navigation step and can buy locked avatars or borders with gems.
 * dispose removes the frame events, the book entity and the layer that initialise and renderUI
 * added to the engine.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.Utils;
import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.asset.campaign.Campaign;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.quest.QuestState;
import com.jalrilin.kd.server.management.account.LadderInformation;
import com.jalrilin.kd.server.management.account.LoadQuestsResult;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * This class represents the screen used to prepare and initiate ranked and friendly matches
 */
public class MatchPreparationScreen extends Screen
    {
    /**
     * Text style used for headings
     */
    private static TextStyle HEADING_STYLE;

    /**
     * Text style used for future quests
     */
    private static TextStyle QUEST_FUTURE_STYLE;

    /**
     * Text style used for the progress of active quests
     */
    private static TextStyle QUEST_PROGRESS_STYLE;

    /**
     * Creates a new instance of MatchPreparationScreen
     */
    public MatchPreparationScreen( )
        {
        super( "ladder-match-search", true, -0.25f );
        }

    /**
     * Builds the three shared text styles from the string provider's label font and only then
     * hands over to the base setup. Because the styles are static, every instance of this screen
     * shares whatever the most recent setup produced. renderUI reads the heading and quest styles,
     * and the find-match loader reads the heading style, so they are null if setup has not run
     * first.
     */
    @Override
    public void setup( final UIContext uiContext, final GraphicsContext graphicsContext, final Callback<Void> callback )
        {
        // LOAD HEADING STYLE
        MatchPreparationScreen.HEADING_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 0xFF, 0xFF, 0xFF ), new Vector3f( 0f, 0f, 0f ), 0.05f, 1.0d, uiContext.getStringProvider( ).getLabelFontName( ), 1 );
        // The quest progress style and the future quest style share every parameter except the
        // colour. Active progress counts are white and the upcoming quest is grey (0x9B in each
        // channel), while the heading style differs only in its smaller 0.05 parameter.
        MatchPreparationScreen.QUEST_PROGRESS_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 0xFF, 0xFF, 0xFF ), new Vector3f( 0f, 0f, 0f ), 0.12f, 1.0d, uiContext.getStringProvider( ).getLabelFontName( ), 1 );
        MatchPreparationScreen.QUEST_FUTURE_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 0x9B, 0x9B, 0x9B ), new Vector3f( 0f, 0f, 0f ), 0.12f, 1.0d, uiContext.getStringProvider( ).getLabelFontName( ), 1 );

        // CALL SUPER METHOD
        super.setup( uiContext, graphicsContext, callback );
        }

    /**
     * The friend alias to match against
     */
    private String friendAlias;

    /**
     * Flag determining if the match cancel tip has been shown yet
     */
    private boolean matchCancelTipShown;

    {
        // An empty alias selects the ranked ladder mode, and every branch in renderUI and in the
        // find-match runnable tests isEmpty on this field. The field lives on the screen rather
        // than on the state, so its value carries over to a new state whenever initialise receives
        // anything other than exactly one argument.
        this.friendAlias = "";
        this.matchCancelTipShown = false;
    }

    @Override
    public ScreenState createState( )
        {
        // Each state is an inner class bound to this screen, so it reads and writes friendAlias
        // and the static styles directly. Its own fields, such as the book entity, the sprite
        // layer and the selectingBorder flag, belong to that state alone.
        return new MatchPreparationScreenState( );
        }

    /**
     * This class represents the state for the Match Preparation screen
     */
    private class MatchPreparationScreenState extends ScreenState
        {
        /**
         * Engine events
         */
        private List<FrameEngineEvent> engineEvents;

        /**
         * A reference to the engine
         */
        private Engine<?> engine;

        /**
         * A reference to the layer used for entities
         */
        private EntityLayer spriteLayer;

        /**
         * A reference to the {@link SpriteEntity} representing the play deck book
         */
        private SpriteEntity bookEntity;

        /**
         * A reference to the Y offset of the book panel
         */
        private Reference<Float> bookPanelYOffset;

        /**
         * A reference to the {@link UIButton} for the player's avatar
         */
        private UIButton avatarButton;

        /**
         * A reference to the {@link Element} for the player's avatar border
         */
        private Element avatarBorderElement;

        /**
         * A reference to the {@link UIButton} for the avatar shown in the avatar dialog
         */
        private UIButton avatarSelectionButton;

        /**
         * A reference to the {@link UIButton} to open the deck book
         */
        private UIButton bookButton;

        /**
         * The column factor for the avatar dialogue
         */
        private int avatarColumnFactor;

        /**
         * A reference to the {@link UIPanel} for the deck details
         */
        private UIPanel decksPanel;

        /**
         * A reference to the {@link UIPanel} for {@link MatchPreparationScreen}
         */
        private UIPanel overlayPanel;

        /**
         * A reference to the world space quest info location
         */
        private Vector3f questInfoLocation;

        /**
         * A reference to the {@link ClientServices}
         */
        private ClientServices services;

        /**
         * A reference to the {@link GraphicsContext}
         */
        private GraphicsContext graphicsContext;

        /**
         * A reference to the {@link UIContext}
         */
        private UIContext uiContext;

        /**
         * A flag determining if the player is currently selecting an avatar border
         */
        private boolean selectingBorder;
                
        /**
         * A reference to the {@link UIButton} to find a match
         */
        private UIButton findMatchButton;

        /**
         * Stores the contexts, chooses ranked or friendly mode from the arguments, creates the
         * entity layer for the deck book and the overlay panel that reacts to scrolling, and then
         * calls refresh. The order matters: refresh and renderUI use services, uiContext,
         * spriteLayer, overlayPanel and questInfoLocation, so all of them must be set before the
         * call at the end.
         */
        @Override
        public void initialise( final ClientServices clientServices, final GraphicsContext graphicsContext, final UIContext uiContext, final UIPanel panel, final UIFlowLayout layout, final String... arguments ) throws Exception
            {
            // STORE SERVICES AND CONTEXTS
            this.services = clientServices;
            this.graphicsContext = graphicsContext;
            this.uiContext = uiContext;

            // CHECK IF PLAYING RANKED OR AGAINST A FRIEND
            boolean autoSearch = false;
            // Only a single argument changes the mode. "*" means ranked with an immediate search,
            // so the alias is cleared and autoSearch is set. Any other single argument is taken as
            // the friend alias. With zero or several arguments the alias keeps the value the
            // screen already held, and autoSearch stays false.
            if ( arguments.length == 1 )
                {
                if ( arguments[0].equals( "*" ) )
                    {
                    MatchPreparationScreen.this.friendAlias = "";
                    autoSearch = true;
                    }
                else
                    {
                    // Example: a single argument "someFriend" leaves the alias non-empty. renderUI
                    // then skips the league, season and quest widgets, shows the friendly heading
                    // and tip, and the find-match button calls initiateFriendlyMatch with that
                    // alias.
                    MatchPreparationScreen.this.friendAlias = arguments[0];
                    }
                }

            // CREATE ENGINE EVENTS LIST
            this.engineEvents = new ArrayList<>( );

            // CACHE ENGINE
            this.engine = graphicsContext.getEngine( );

            // CREATE SPRITE LAYER
            this.spriteLayer = graphicsContext.getEngine( ).getPerspective( ).getUniverse( ).addLayer( 1 );

            // CREATE A NEW OVERLAY PANEL
            panel.addComponent( this.overlayPanel = new UIPanel( )
                {
                // Scrolling anywhere over the overlay cycles the play faction and rebuilds the
                // screen by navigating to this same screen instance. Scrolling up adds one and
                // scrolling down subtracts one.
                @Override
                protected boolean onScroll( final Vector2f mousePosition, final int delta )
                    {
                    // CHANGE FACTION
                    int newFaction = services.getAccountService( ).getCurrentAccount( ).getPlayFaction( ) + ( delta > 0 ? 1 : -1 );
                    // The new value is kept within 1 to FACTION_NAMES.length - 1, so index 0 is
                    // never picked here. Example with five faction names: at faction 1, scrolling
                    // down gives 0, which wraps to 4; at faction 4, scrolling up gives 5, which
                    // wraps to 1.
                    if ( newFaction == 0 ) newFaction = Faction.FACTION_NAMES.length - 1;
                    if ( newFaction >= Faction.FACTION_NAMES.length ) newFaction = 1;
                    services.getAccountService( ).getCurrentAccount( ).setPlayFaction( newFaction );

                    // REFRESH
                    uiContext.getNavigator( ).navigate( MatchPreparationScreen.this );
                    // Returning true marks the scroll as consumed by this panel.
                    return true;
                    }
                } );

            // CALCULATE DEFAULT QUEST INFO X LOCATION
            this.questInfoLocation = new Vector3f( 9.6f, -1.8f, -11.0f );

            // REFRESH THE SCREEN
            this.refresh( panel, autoSearch );
            }

        /**
         * On a resize the engine dimensions are recalculated first, so the width and height that
         * calculateAspectRatio reads already reflect the new view. That method recalculates once
         * more after moving the book and the quest anchor.
         */
        @Override
        public void onViewResized( )
            {
            // RECALCULATE THE ROOT DIMENSIONS OF THE UI
            this.graphicsContext.getEngine( ).recalculateDimensions( );

            // CALCULATE CURRENT ASPECT RATIO AND UPDATE BOOK LOCATION ACCORDINGLY
            this.calculateAspectRatio( );
            }

        /**
         * Calculates the current aspect ratio and updates quest and book location accordingly
         */
        private void calculateAspectRatio( )
            {
            // IF THE BOOK AND QUEST INFO ARE SET
            if ( this.bookEntity != null && this.questInfoLocation != null )
                {
                // CALCULATE TARGET BASE ON CURRENT ENGINE ASPECT RATIO
                final float ratio = this.graphicsContext.getEngine( ).getWidth( ).getValue( ) / this.graphicsContext.getEngine( ).getHeight( ).getValue( );
                // Nothing happens until renderUI has created the book, so avatarColumnFactor keeps
                // its default of 0 until then. The 1.75 threshold separates narrower views from
                // wide ones. Example: a 1600 by 1000 view gives 1.6, so the book moves to X -7.6,
                // the quest anchor to X 7.6, and the avatar dialog shows two neighbours per side.
                // A 1920 by 1080 view gives about 1.78, which keeps X at ±9.6 and three neighbours
                // per side.
                if ( ratio < 1.75f )
                    {
                    // MOVE THE BOOK
                    this.bookEntity.getLocation( ).set( -7.6f, -1.8f, -11.0f );
                    // questInfoLocation is the same Vector3f object that renderUI hands to the
                    // rank label's WorldPointDimensionProvider. Changing its X here is how the
                    // code moves the league panel together with the book.
                    this.questInfoLocation.setX( 7.6f );

                    // SET COLUMN FACTOR
                    this.avatarColumnFactor = 2;
                    }
                else
                    {
                    // MOVE THE BOOK
                    this.bookEntity.getLocation( ).set( -9.6f, -1.8f, -11.0f );
                    this.questInfoLocation.setX( 9.6f );

                    // SET COLUMN FACTOR
                    this.avatarColumnFactor = 3;
                    }

                // RECALCULATE DIMENSIONS
                this.graphicsContext.getEngine( ).recalculateDimensions( );
                }
            }

        /**
         * Refreshes the state of the screen
         *
         * @param panel
         *        the parent screen panel
         * @param autoSearch
         *        flag indicating whether the screen should automatically search for ranked matches
         */
        private void refresh( final UIPanel panel, final boolean autoSearch )
            {
            // Shows a loader, then starts the ladder-information load and the quest-status load
            // for the current play faction one after the other without waiting. Each success
            // stores its result in a Reference and calls batch.onSuccess. The Batch was built with
            // a count of 2, matching those two calls, and its runnable removes the loader and
            // calls renderUI with both results. The failure handlers never call batch.onSuccess.
            try
                {
                // CREATE THE LOADER
                final UIDialog loader = this.uiContext.getTheme( ).createLoaderDialog( );

                // LOAD THE LADDER INFORMATION AND QUESTS
                final Reference<LadderInformation> information = Reference.create( null );
                // The References act as mutable slots that the anonymous callbacks fill in. Locals
                // captured by anonymous classes must be effectively final, so the results cannot
                // be assigned to plain local variables.
                final Reference<LoadQuestsResult> quests = Reference.create( null );
                // Once both loads have reported, this runnable removes the loader and renders. The
                // last constructor argument, 2, is the number of batch.onSuccess calls the two
                // load callbacks make between them.
                final Batch batch = new Batch( new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        // REMOVE THE LOADER
                        loader.remove( );

                        // Exceptions thrown while building the UI are sent to uiContext.onError
                        // instead of escaping into whatever code invoked the batch runnable.
                        try
                            {
                            // RENDER THE SCREEN
                            MatchPreparationScreenState.this.renderUI( panel, information.getValue( ), quests.getValue( ), autoSearch );
                            }
                        catch ( final Exception e )
                            {
                            MatchPreparationScreenState.this.uiContext.onError( e );
                            }
                        }
                    }, 2 );
                // The two load callbacks may arrive in either order. That is why each one only
                // fills its own slot and counts towards the batch, leaving the rendering to the
                // batch runnable.
                this.services.getAccountService( ).loadLadderInformation( new Callback<LadderInformation>( )
                    {
                    @Override
                    public void onSuccess( final LadderInformation loaded )
                        {
                        // SET RESULT
                        information.setValue( loaded );

                        // COMPLETE BATCH EXECUTION
                        batch.onSuccess( );
                        }

                    // Each failure path removes the loader itself, because the batch runnable that
                    // removes it on success is not advanced here.
                    @Override
                    public void onFailure( final Exception exception )
                        {
                        // REMOVE THE LOADER
                        loader.remove( );

                        // HANDLE ERROR
                        MatchPreparationScreenState.this.uiContext.onError( exception );
                        }
                    } );
                // The quest status is requested for the faction that is active at this moment.
                // Changing faction on this screen goes through navigation, which rebuilds the
                // state and issues a new request.
                this.services.getAccountService( ).loadQuestStatus( this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( ), new Callback<LoadQuestsResult>( )
                    {
                    @Override
                    public void onSuccess( final LoadQuestsResult result )
                        {
                        // SET RESULT
                        quests.setValue( result );

                        // COMPLETE BATCH EXECUTION
                        batch.onSuccess( );
                        }

                    @Override
                    public void onFailure( final Exception exception )
                        {
                        // REMOVE THE LOADER
                        loader.remove( );

                        // HANDLE ERROR
                        MatchPreparationScreenState.this.uiContext.onError( exception );
                        }
                    } );
                }
            catch ( final Exception e )
                {
                // Exceptions thrown synchronously, while creating the loader dialog or while
                // starting either load, go to the same error handler.
                this.uiContext.onError( e );
                }
            }

        /**
         * Renders the user interface
         *
         * @param panel
         *        the root screen panel
         * @param info
         *        the {@link LadderInformation} to be displayed
         * @param result
         *        the {@link LoadQuestsResult} to be displayed
         * @param autoSearch
         *        flag indicating whether the screen should automatically search for ranked matches
         */
        private void renderUI( final UIPanel panel, final LadderInformation info, final LoadQuestsResult result, final boolean autoSearch ) throws Exception
            {
            // CLEAR THE OVERLAY PANEL
            this.overlayPanel.clear( );

            // LOAD ACCOUNT AND FACTION STATE
            final Account account = this.services.getAccountService( ).getCurrentAccount( );
            // renderUI clears the overlay and rebuilds it from the loaded data. In ranked mode it
            // adds the league, rank, season and quest widgets; in both modes it adds the avatar,
            // faction toggle, deck book and buttons. After layout it fixes positions through
            // calculateAspectRatio, then either starts the search (automatic ranked search) or
            // shows tips. Finally it opens a dialog for each quest in result.getCompletedQuests
            // and clears that list, so a later pass over the same result object finds it empty.
            // The avatar, border and play deck all come from the state of this faction.
            final int faction = account.getPlayFaction( );
            final Account.FactionState factionState = account.getFactionStates( ).get( faction );

            // CALCULATE PADDING
            final DimensionProvider padding = new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.03f, 0.0f );

            // CREATE MAIN FLOW LAYOUT FOR PANEL
            final UIFlowLayout flowLayout = new UIFlowLayout( 1, 0, 3 );
            // The main panel mirrors the parent panel exactly: each provider takes factor 1 of the
            // panel's matching dimension. Throughout this file, dimension indices 0 to 3 are
            // paired with X, Y, width and height.
            final UIPanel mainPanel = new UIPanel( flowLayout );
            mainPanel.getX( ).setProvider( new FactorDimensionProvider( panel, 0, 1f, 0.0f ) );
            mainPanel.getY( ).setProvider( new FactorDimensionProvider( panel, 1, 1f, 0.0f ) );
            mainPanel.getWidth( ).setProvider( new FactorDimensionProvider( panel, 2, 1f, 0.0f ) );
            mainPanel.getHeight( ).setProvider( new FactorDimensionProvider( panel, 3, 1f, 0.0f ) );
            this.overlayPanel.addComponent( mainPanel );
            // The first component of the main flow is a padding of 3% of engine height, which
            // offsets the rest of the flow content.
            mainPanel.addComponent( new UIPadding( padding ) );

            // CREATE THE HEADING
            final Element headingElement = this.uiContext.getTheme( ).createHeading( "heading", this.uiContext.getStringProvider( ).getString( MatchPreparationScreen.this.friendAlias.isEmpty( ) ? "menu_string__1" : "menu_string__122" ), true, MatchPreparationScreen.HEADING_STYLE );
            // Centres the heading horizontally: half the engine width, plus minus one half of the
            // heading's own width. The provider with no target stands for the element's own
            // dimension, and every centred element in this file uses the same pattern. Example:
            // engine width 1600 and heading width 400 give X = 800 - 200 = 600. The string key
            // depends on whether the alias is empty.
            headingElement.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.graphicsContext.getEngine( ), 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
            // Unlike X, the heading's Y is a one-term sum placed at 85% of engine height, with no
            // offset for its own height.
            headingElement.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[]
                {
                new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.85f, 0.0f )
                } ) );
            // The heading height is 8% of engine height.
            headingElement.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.08f, 0.0f ) );
            mainPanel.addElement( headingElement );

            // CREATE MIDDLE SECTION
            final UIFlowLayout middleFlow = new UIFlowLayout( 1, 3, 3 );
            final UIPanel middlePanel = new UIPanel( middleFlow );
            middlePanel.getWidth( ).setProvider( new FactorDimensionProvider( mainPanel, 2, 1f, 0.0f ) );
            // The middle panel's width follows the main panel. Its height comes from a growth
            // provider created by the main flow layout with factor 0.84, so the layout derives it
            // rather than a fixed fraction of the engine.
            middlePanel.getHeight( ).setProvider( flowLayout.createGrowthDimensionProvider( 0.84f ) );
            mainPanel.addComponent( middlePanel );

            // CHECK IF SEARCHING FOR RANKED OR FRIENDLY
            if ( MatchPreparationScreen.this.friendAlias.isEmpty( ) )
                {
                // CREATE FACTION RANK LABEL
                final Element rankLabel = new Element( this.graphicsContext.getTextureCache( ).get( "resources/images/ui/label_shade.tba" ) );
                // Anchors the label to the screen position of questInfoLocation projected from
                // world space, less half the label's own width, so it is centred over that 3D
                // point. Because calculateAspectRatio edits the same vector, the label follows it
                // between X 7.6 and 9.6.
                rankLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new WorldPointDimensionProvider( this.graphicsContext.getEngine( ).getPerspective( ), this.questInfoLocation, 0 ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                // Y is the panel's Y plus 30% of the panel height.
                rankLabel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( panel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( panel, 3, 0.3f, 0.0f ) } ) );
                rankLabel.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.15f, 0.0f ) );
                // Width is three times the label's own height, which is 15% of engine height, so
                // the label keeps a 3:1 shape at any engine size.
                rankLabel.getWidth( ).setProvider( new FactorDimensionProvider( 3, 3.0f, 0.0f ) );
                this.overlayPanel.addElement( rankLabel );

                // DETERMINE LEAGUE
                int league = GameUtils.LEAGUE_NAMES.length - 1;
                while ( league >= 0 )
                    {
                    if ( info.getStatistics( ).getRating( ) >= league * 50 ) break;
                    league--;
                    }
                // The clamp keeps the texture name and string key below from using a negative
                // index.
                if ( league < 0 ) league = 0;

                // CALCULATE LEAGUE TEXTURE
                final Texture texture = this.graphicsContext.getTextureCache( ).get( "resources/images/card_art_attachments/tier_" + league + ".tba" );

                // CREATE LEAGUE BADGE
                final UIButton leagueBadge = new UIButton( texture, texture, new FactorDimensionProvider( 3, 0.0f, 0.0f ) );
                leagueBadge.setCursorType( 1 );
                // Clicking the league badge shows a confirmation dialog. Only the confirming
                // runnable opens an external web page through uiContext.openUrl, and any exception
                // while showing the dialog goes to the error handler.
                leagueBadge.setOnSelectedLeftMouse( new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        try
                            {
                            // DISPLAY CONFIRMATION DIALOG
                            MatchPreparationScreenState.this.uiContext.getTheme( ).displayConfirmationDialog( MatchPreparationScreenState.this.uiContext, null, MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "menu_string__137" ), MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "menu_string__9" ), MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "menu_string__6" ), new Runnable( )
                                {
                                @Override
                                public void run( )
                                    {
                                    MatchPreparationScreenState.this.uiContext.openUrl( "https://www.cardgame.example/titans/#screen=Hall+of+Titans" );
                                    }
                                } );
                            }
                        catch ( final Exception e )
                            {
                            MatchPreparationScreenState.this.uiContext.onError( e );
                            }
                        }
                    } );
                // The badge is as tall as the rank label on small physical screens and three
                // quarters of it otherwise, and its width is 0.7 of its own height. The X and Y
                // sums that follow centre it inside the rank label: the label's origin, plus half
                // the label's size, minus half the badge's own size.
                leagueBadge.getHeight( ).setProvider( new FactorDimensionProvider( rankLabel, 3, this.uiContext.isSmallPhysicalScreen( ) ? 1.0f : 0.75f, 0.0f ) );
                leagueBadge.getWidth( ).setProvider( new FactorDimensionProvider( 3, 0.7f, 0.0f ) );
                leagueBadge.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 0, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                leagueBadge.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 3, 0.5f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
                this.overlayPanel.addComponent( leagueBadge );

                // CREATE RANK LABEL TEXT
                final String rankText;
                // League index 4 puts the player's ranking position into the text, and every other
                // league puts the rating. In the localised string, every occurrence of " 1" is
                // replaced by a space followed by the number. Example: a ranking of 17 turns " 1"
                // into " 17".
                if ( league == 4 )
                    {
                    rankText = this.uiContext.getStringProvider( ).getString( "menu_string__133" ).replace( " 1", " " + info.getStatistics( ).getRanking( ) );
                    }
                else
                    {
                    rankText = this.uiContext.getStringProvider( ).getString( "menu_string__134" ).replace( " 1", " " + info.getStatistics( ).getRating( ) );
                    }

                // CREATE LEAGUE LABEL
                final TextElement leagueLabel = this.uiContext.getTheme( ).createLabel( "label-league", this.uiContext.getStringProvider( ).getString( "menu_string__" + ( 31 + league ) ), true, this.uiContext.getTheme( ).getHeadingTextStyle( ), new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.05f : 0.03f, 0.0f ) );
                // The league name key is 31 plus the league index, so league 2 reads
                // menu_string__33. X is the rank label's X plus 25% of its width (10% on small
                // screens), minus half the text's own width, so the text is centred on that point
                // rather than starting there.
                leagueLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 0, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 2, this.uiContext.isSmallPhysicalScreen( ) ? 0.1f : 0.25f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                // The league text is centred at 0.6 of the rank label's height from its Y (0.65 on
                // small screens). The rank text below is centred at 0.4 (0.35), so the two lines
                // sit in separate rows of the same column.
                leagueLabel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.65f : 0.6f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
                this.overlayPanel.addElement( leagueLabel );

                // CREATE RANK LABEL
                final TextElement rankLabel2 = this.uiContext.getTheme( ).createLabel( "label-rank", rankText, true, this.uiContext.isSmallPhysicalScreen( ) ? 1.7f : 1.0f );
                // The rank text shares the league text's X formula, so both lines are centred on
                // the same vertical axis.
                rankLabel2.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 0, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 2, this.uiContext.isSmallPhysicalScreen( ) ? 0.1f : 0.25f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                rankLabel2.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.35f : 0.4f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
                this.overlayPanel.addElement( rankLabel2 );

                // CREATE SEASON LABEL
                final TextElement seasonLabel = this.uiContext.getTheme( ).createLabel( "label-season", this.uiContext.getStringProvider( ).getString( "menu_string__37" ) + ":", true, this.uiContext.isSmallPhysicalScreen( ) ? 1.7f : 1.0f );
                // The season column is centred at 75% of the rank label's width (90% on small
                // screens), to the right of the league column. It takes its Y directly from the
                // league text so the two rows line up, and the time label below does the same with
                // the rank text.
                seasonLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 0, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 2, this.uiContext.isSmallPhysicalScreen( ) ? 0.9f : 0.75f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                seasonLabel.getY( ).setProvider( new FactorDimensionProvider( leagueLabel, 1, 1.0f, 0.0f ) );
                this.overlayPanel.addElement( seasonLabel );

                // DETERMINE SEASON TIME LEFT TEXT
                String seasonText = "< " + this.uiContext.getStringProvider( ).getString( "menu_string__123" );
                // Milliseconds left in the season. The day count is shown only when more than one
                // day (86,400,000 ms) remains. Otherwise the text stays as "< " followed by a
                // localised string, which also covers a season that has already ended and gives a
                // negative value.
                final long seasonTimeRemaining = info.getSeasonEnds( ) - System.currentTimeMillis( );
                if ( seasonTimeRemaining > 86400000L )
                    {
                    // CALCULATE DAYS LEFT
                    final int days = (int) Math.ceil( seasonTimeRemaining / 8.64E07 );
                    // Every "2 " in the localised unit string is removed, and the computed day
                    // count is placed in front of what remains.
                    seasonText = days + " " + this.uiContext.getStringProvider( ).getString( "menu_string__124" ).replace( "2 ", "" );
                    }

                // CREATE SEASON TIME LABEL
                final TextElement seasonTimeLabel = this.uiContext.getTheme( ).createLabel( "label-season", seasonText, true, this.uiContext.isSmallPhysicalScreen( ) ? 1.7f : 1.0f );
                seasonTimeLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( rankLabel, 0, 1.0f, 0.0f ), new FactorDimensionProvider( rankLabel, 2, this.uiContext.isSmallPhysicalScreen( ) ? 0.9f : 0.75f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                seasonTimeLabel.getY( ).setProvider( new FactorDimensionProvider( rankLabel2, 1, 1.0f, 0.0f ) );
                this.overlayPanel.addElement( seasonTimeLabel );

                // CREATE LIST OF QUESTS
                final List<QuestState> questList = new ArrayList<QuestState>( result.getFactionQuests( ).getCurrentQuests( ) );
                // The upcoming quest is added to a copy of the current quests, and the whole list
                // is sorted by QuestState's natural ordering. Where the upcoming quest ends up
                // therefore depends on that ordering, not on its being added last.
                questList.add( result.getFactionQuests( ).getNextQuest( ) );
                Collections.sort( questList );

                // CREATE QUEST PANEL
                final UIFlowLayout questLayout = new UIFlowLayout( 0, 3, 3 );
                final UIPanel questPanel = new UIPanel( questLayout );
                // The quest row is centred horizontally on the engine and placed at 15% of engine
                // height.
                questPanel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.graphicsContext.getEngine( ), 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                questPanel.getY( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.15f, 0.0f ) );
                this.overlayPanel.addComponent( questPanel );

                // LOAD QUEST ICON BORDER FOR THE FACTION
                final Campaign campaign = this.services.getAssetService( ).get( Campaign.class, Faction.FACTION_NAMES[account.getPlayFaction( )].toLowerCase( ) );
                final String iconBorder = campaign.getIconBorderImageFile( );

                // ADD QUEST TO QUEST PANEL
                for ( int i = 0; i < questList.size( ); i++ )
                    {
                    // GET QUEST
                    final QuestState quest = questList.get( i );
                    // Completed entries in the list get no icon in the row. Completed quests
                    // reported in result.getCompletedQuests are shown as dialogs at the end of
                    // renderUI instead.
                    if ( !quest.isCompleted( ) )
                        {
                        // CHECK IF FUTURE QUEST
                        final boolean futureQuest = result.getFactionQuests( ).getNextQuest( ).equals( quest );

                        // CREATE QUEST PROGRESS STRING AND ICON
                        final String progress = quest.getCountProgress( ) + " / " + quest.getCountGoal( );
                        // futureQuest is true only for the entry equal to getNextQuest. It decides
                        // the shade overlay, the label text and style, and whether the dialog
                        // treats the quest as active. The progress text reads "3 / 5" for a quest
                        // at 3 of 5, and the icon texture is named after the quest's icon.
                        final Texture questIcon = this.graphicsContext.getTextureCache( ).get( "resources/images/quest_icons/" + quest.getQuestIcon( ) + ".tba" );

                        // CREATE A BUTTON WITH THE ICON
                        final UIButton questButton = new UIButton( questIcon, questIcon, new FactorDimensionProvider( 3, 0.0f, 0.0f ), new Runnable( )
                            {
                            // The dialog receives active = !futureQuest, so the upcoming quest is
                            // described with the not-yet-active heading, icon and countdown.
                            @Override
                            public void run( )
                                {
                                // DISPLAY A DIALOG
                                MatchPreparationScreenState.this.displayQuestDialog( quest, !futureQuest );
                                }
                            } );
                        questButton.setCursorType( 1 );
                        // The width equals the button's own height, which makes each icon square
                        // at 15% of engine height.
                        questButton.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                        questButton.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.15f, 0.0f ) );
                        // A padding of a tenth of the icon height follows each icon except when i
                        // is the last index of the list. The test uses the list index, so
                        // completed entries that were skipped still count towards it.
                        questPanel.addComponent( questButton );

                        // ADD PADDING IF NOT LAST QUEST
                        if ( i < questList.size( ) - 1 ) questPanel.addComponent( new UIPadding( new FactorDimensionProvider( questButton, 3, 0.1f, 0.0f ) ) );

                        // CREATE A BORDER
                        final Element borderElement = new Element( questButton, new FactorDimensionProvider( questButton, 3, 0.08f, 0.0f ) );
                        // The border element is built from the quest button with an inset of 8% of
                        // its height and takes the faction's icon border image. It is added to the
                        // overlay panel rather than to the quest row.
                        borderElement.setSprite( this.graphicsContext.getTextureCache( ).get( "resources/images/avatar_borders/" + iconBorder ) );
                        this.overlayPanel.addElement( borderElement );

                        // APPLY SHADE
                        if ( futureQuest )
                            {
                            // ADD QUEST SHADE
                            final Element shadeElement = new Element( questButton );
                            // The upcoming quest gets an extra shade element built on the same
                            // button, layered over its icon.
                            shadeElement.setSprite( this.graphicsContext.getTextureCache( ).get( "resources/images/ui/quest_shade.tba" ) );
                            this.overlayPanel.addElement( shadeElement );
                            }

                        // ADD QUEST PROGRESS
                        final TextElement questLabel = this.uiContext.getTheme( ).createLabel( "label-tech", futureQuest ? this.uiContext.getStringProvider( ).getString( "menu_string__39" ) : " " + progress, futureQuest, futureQuest ? MatchPreparationScreen.QUEST_FUTURE_STYLE : MatchPreparationScreen.QUEST_PROGRESS_STYLE, 1.0f );
                        // An active quest's progress text is right-aligned near the icon's right
                        // edge: 0.94 of the icon width, minus the text's full width. The upcoming
                        // quest's text is centred: half the icon width, minus half the text width.
                        // Both are offset from the icon's Y by 6% of its height. The progress
                        // string starts with a space.
                        questLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( questButton, 0, 1.0f, 0.0f ), new FactorDimensionProvider( questButton, 2, futureQuest ? 0.5f : 0.94f, 0.0f ), new FactorDimensionProvider( 2, futureQuest ? -0.5f : -1f, 0.0f ) } ) );
                        questLabel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( questButton, 1, 1.0f, 0.0f ), new FactorDimensionProvider( questButton, 3, 0.06f, 0.0f ) } ) );
                        this.overlayPanel.addElement( questLabel );
                        }
                    }
                }

            // CREATE AVATAR BUTTON
            final Avatar avatar = this.services.getAssetService( ).get( Avatar.class, factionState.getAvatar( ) );
            // The avatar shown comes from the current faction state. Its texture path joins the
            // avatars folder and the avatar asset's file.
            final Texture avatarTexture = this.graphicsContext.getTextureCache( ).get( "resources/images/avatars/" + avatar.getFile( ) );
            this.avatarButton = new UIButton( avatarTexture, avatarTexture, new FactorDimensionProvider( this.overlayPanel, 3, 0.0f, 0.0f ), new Runnable( )
                {
                @Override
                public void run( )
                    {
                    try
                        {
                        // DISPLAY AVATARS
                        MatchPreparationScreenState.this.selectingBorder = false;
                        // Opening the dialog always starts in avatar mode, because selectingBorder
                        // is cleared first. The avatar and border currently stored in the faction
                        // state are passed as the starting selection.
                        MatchPreparationScreenState.this.renderAvatarDialog( MatchPreparationScreenState.this.services, MatchPreparationScreenState.this.uiContext, MatchPreparationScreenState.this.graphicsContext, factionState.getAvatar( ), factionState.getAvatarBorder( ) );
                        }
                    catch ( final Exception e )
                        {
                        MatchPreparationScreenState.this.uiContext.onError( e );
                        }
                    }
                } );
            this.avatarButton.setCursorType( 1 );
            this.avatarButton.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
            // The avatar button is as wide as it is tall, and its height is 22% of engine height.
            // The centre button of the avatar dialog copies this size and position.
            this.avatarButton.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.22f, 0.0f ) );
            middlePanel.addComponent( this.avatarButton );

            // CREATE BORDER
            final DimensionProvider s = new FactorDimensionProvider( this.avatarButton, 3, 0.08f, 0.0f );
            // The border frames the avatar button with an inset of 8% of its height. It is kept in
            // a field because the avatar dialog swaps its sprite when a new border is applied.
            this.avatarBorderElement = new Element( this.avatarButton, s );
            this.avatarBorderElement.setSprite( this.graphicsContext.getTextureCache( ).get( "resources/images/avatar_borders/" + this.services.getAssetService( ).get( AvatarBorder.class, factionState.getAvatarBorder( ) ).getFile( ) ) );
            this.overlayPanel.addElement( this.avatarBorderElement );

            // CREATE FACTION TOGGLE BUTTON
            final UIButton leftRightButton = this.uiContext.getTheme( ).createButton( this.uiContext.getTheme( ).getToggleButtonStyle( ), "faction-button", this.uiContext.getStringProvider( ).getString( "faction_name_plural__" + faction ), new Runnable( )
                {
                @Override
                public void run( )
                    {
                    // PLAY SOUND
                    try
                        {
                        MatchPreparationScreenState.this.services.getAudioService( ).playSound( "effect_filter" );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }

                    // ROTATE FACTION VALUE
                    int newValue = faction + 1;
                    // Unlike the scroll handler, this button only moves forward: faction + 1,
                    // wrapping past the last name to 1. Example with five names: 4 becomes 1 and 2
                    // becomes 3. The rebuild goes through Screens.MATCH_PREPARATION rather than
                    // this screen instance, and a failure to play the sound is ignored so the
                    // switch still happens.
                    if ( newValue >= Faction.FACTION_NAMES.length ) newValue = 1;

                    // SET NEW FACTION VALUE
                    MatchPreparationScreenState.this.services.getAccountService( ).getCurrentAccount( ).setPlayFaction( newValue );

                    // RELOAD SCREEN
                    MatchPreparationScreenState.this.uiContext.getNavigator( ).navigate( Screens.MATCH_PREPARATION );
                    }
                } );
            // A padding of 5% of engine height separates the avatar from the faction button in the
            // middle panel's flow.
            middlePanel.addComponent( new UIPadding( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.05f, 0.0f ) ) );
            middlePanel.addComponent( leftRightButton );

            // LOAD PLAY DECK
            final String factionName = Faction.FACTION_NAMES[this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( )].toLowerCase( );
            // The book texture is themed per faction and taken from that faction's folder under
            // the UI theme directory.
            final Texture deckTexture = this.graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + factionName + "/deck_book.tba" );
            final Texture transparent = this.graphicsContext.getTextureCache( ).get( "resources/images/ui/transparent.tba" );

            // CREATE SPRITE ENTITY
            this.bookEntity = new SpriteEntity( new SpriteModel( "book-sprite-model", deckTexture, -1.0f ), 2.0f, false, false );
            // The book starts at the wide-screen position, X -9.6. calculateAspectRatio, near the
            // end of renderUI, moves it to -7.6 when the view is narrower than 1.75.
            this.bookEntity.getLocation( ).set( -9.6f, -1.8f, -11.0f );

            // ADD SPRITE TO UNIVERSE
            this.engine.getPerspective( ).getUniverse( ).addEntity( this.spriteLayer, this.bookEntity );

            // PLAY BOUNCE ANIMATION
            this.engineEvents.add( this.engine.addEngineEvent( new FrameEngineEvent( 0l )
                {
                // Bounce state: distance is the current offset, kept within ±max, and up is the
                // direction of travel. Because up starts false, the book first moves downwards.
                private float distance = 0.0f;
                private boolean up = false;
                private float max = 0.005f;

                // Each frame moves distance by max × executionTime / 1000 in the current
                // direction, clamps it, and sets the book's Y to -1.8 + distance × 0.03 × engine
                // height. Example: with engine height 1000, the top of the range (0.005) gives
                // -1.8 + 0.15 = -1.65 and the bottom gives -1.95. An executionTime of 16 gives a
                // step of 0.00008.
                @Override
                public void onFrame( final long executionTime )
                    {
                    // CALCULATE DISTANCE CHANGE
                    final float change = this.max * ( executionTime / 1000.0f );
                    this.distance += this.up ? change : -change;
                    // After clamping, reaching either bound flips the direction at the end of
                    // onFrame, so the offset swings between -max and +max.
                    this.distance = Math.max( -this.max, Math.min( this.max, this.distance ) );

                    // CALCULATE BOUNCE OFFSET
                    bookEntity.getLocation( ).setY( -1.8f + ( this.distance * 0.03f * MatchPreparationScreenState.this.engine.getHeight( ).getValue( ) ) );

                    // RECALCULATE DECKS PANEL
                    try
                        {
                        // The decks panel is anchored to the book's projected location. Its
                        // dimensions are recalculated every frame so the transparent book button
                        // stays over the moving sprite. Any exception here is swallowed, and the
                        // frame goes on to the direction check.
                        MatchPreparationScreenState.this.decksPanel.recalculateDimensions( MatchPreparationScreenState.this.graphicsContext.getEngine( ) );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }

                    // REVERSE DIRECTION AT THE LIMITS
                    if ( this.distance >= this.max || this.distance <= -this.max ) this.up = !this.up;
                    }

                // Nothing is released on expiry. removeEvents still calls this method after
                // detaching the event from the engine.
                @Override
                public void onExpiry( )
                    {
                    // DO NOTHING
                    }
                } ) );

            // CREATE THE BOOK BUTTON
            this.bookPanelYOffset = Reference.create( 0.0f );
            // The decks panel is placed over the book. X is the book location projected to the
            // screen, less half the panel's own width. Y is 55% of engine height plus
            // bookPanelYOffset, which starts at 0.
            final UIFlowLayout deckLayout = new UIFlowLayout( 1, 0, 3 );
            this.decksPanel = new UIPanel( deckLayout );
            this.decksPanel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new WorldPointDimensionProvider( this.graphicsContext.getEngine( ).getPerspective( ), this.bookEntity.getLocation( ), 0 ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
            this.decksPanel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.55f, 0.0f ), new DimensionProvider( )
                {
                @Override
                public float provideDimension( final Dimensional dimensional )
                    {
                    // Because the Reference is read inside provideDimension, a later change to the
                    // offset takes effect on the next recalculation without replacing the
                    // provider.
                    return MatchPreparationScreenState.this.bookPanelYOffset.getValue( );
                    }
                } } ) );
            this.overlayPanel.addComponent( this.decksPanel );
            // The book button uses a transparent texture for both rest and hover. The visible book
            // is the 3D sprite, and the button only supplies the clickable area.
            this.bookButton = new UIButton( transparent, transparent, new FactorDimensionProvider( 3, 0.0f, 0.0f ), new Runnable( )
                {
                @Override
                public void run( )
                    {
                    // PLAY SOUND
                    try
                        {
                        // A failure to play the sound is ignored, so navigation still happens. The
                        // deck screen receives three string arguments: the play faction, this
                        // faction's play deck, and this screen's id.
                        MatchPreparationScreenState.this.services.getAudioService( ).playSound( "effect_open_book" );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }

                    // OPEN PLAY DECK
                    MatchPreparationScreenState.this.uiContext.getNavigator( ).navigate( Screens.DECK, String.valueOf( MatchPreparationScreenState.this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( ) ), String.valueOf( factionState.getPlayDeck( ) ), MatchPreparationScreen.this.getId( ) );
                    }
                } );
            this.bookButton.setCursorType( 1 );
            // The clickable area is 25% of engine height tall and, through the width provider
            // below, as wide as it is tall.
            this.bookButton.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.25f, 0.0f ) );
            this.bookButton.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
            this.decksPanel.addComponent( this.bookButton );

            // CREATE A CANCEL BUTTON
            final UIButton cancelButton = this.uiContext.getTheme( ).createMenuButton( "button-cancel", this.uiContext.getStringProvider( ).getString( "menu_string__5" ), new Runnable( )
                {
                @Override
                public void run( )
                    {
                    // RETURN TO MAIN SCREEN
                    MatchPreparationScreenState.this.uiContext.getNavigator( ).navigate( Screens.MAIN );
                    }
                } );
            // Centres the cancel button under the book button: the book button's X, plus half its
            // width, minus half the cancel button's own width. Its Y is fixed at 10% of engine
            // height.
            cancelButton.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.bookButton, 0, 1.0f, 0.0f ), new FactorDimensionProvider( this.bookButton, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
            cancelButton.getY( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.1f, 0.0f ) );
            this.overlayPanel.addComponent( cancelButton );

            // RUNNABLE TO FIND MATCH
            final Runnable findMatch = new Runnable( )
                {
                // This runnable is shared by the find-match button and the automatic search. It
                // builds a loader dialog with a heading and a cancel button, then starts either a
                // ladder search or a friendly match depending on friendAlias. The cancel button
                // sets a cancelled flag held in a Reference. A success or failure that arrives
                // afterwards then returns without closing the loader again or navigating.
                @Override
                public void run( )
                    {
                    try
                        {
                        // DISPLAY A DIALOG
                        final UIDialog loader = MatchPreparationScreenState.this.uiContext.getTheme( ).createLoaderDialog( );
                        final UIPanel panel = new UIPanel( );
                        loader.addComponent( panel );

                        // CREATE A LABEL
                        final Element loaderLabel = MatchPreparationScreenState.this.uiContext.getTheme( ).createHeading( "label-search", MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( MatchPreparationScreen.this.friendAlias.isEmpty( ) ? "menu_string__125" : "menu_string__126" ), true, MatchPreparationScreen.HEADING_STYLE, MatchPreparationScreenState.this.uiContext.isSmallPhysicalScreen( ) ? 2.0f : 1.0f );
                        // The loader heading's key depends on the mode, and its X is centred on
                        // the engine width.
                        loaderLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( MatchPreparationScreenState.this.graphicsContext.getEngine( ), 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                        // Y is half the engine height minus the theme's loading-animation label
                        // offset, with that offset scaled by 1.3 on small screens. It then moves
                        // by half the label's height, so the label centres on that line.
                        loaderLabel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[]
                            {
                            new FactorDimensionProvider( MatchPreparationScreenState.this.graphicsContext.getEngine( ), 3, 0.5f - MatchPreparationScreenState.this.uiContext.getTheme( ).getLoadingAnimationLabelOffset( ) * ( MatchPreparationScreenState.this.uiContext.isSmallPhysicalScreen( ) ? 1.3f : 1.0f ), 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f )
                            } ) );
                        panel.addElement( loaderLabel );

                        // CHECK IF SEARCHING FOR RANKED OR FRIENDLY
                        if ( MatchPreparationScreen.this.friendAlias.isEmpty( ) )
                            {
                            // SEARCHING FOR RANKED
                            final Reference<Boolean> cancelled = Reference.create( false );

                            // CREATE REMOVE LOADER ELEMENT
                            final Reference<Runnable> removeLoader = Reference.create( null );

                            // CREATE A CANCEL BUTTON
                            final UIButton cancelButton2 = MatchPreparationScreenState.this.uiContext.getTheme( ).createMenuButton( "match-search-cancel", MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "menu_string__6" ), new Runnable( )
                                {
                                // Cancelling sets the flag before asking the match service to
                                // cancel, so any callback that runs after this point sees it set
                                // and returns early.
                                @Override
                                public void run( )
                                    {
                                    // SET CANCELLED AND CANCEL MATCH SEARCH
                                    cancelled.setValue( true );
                                    MatchPreparationScreenState.this.services.getMatchService( ).cancelLadderMatchSearch( );

                                    // REMOVE LOADER
                                    removeLoader.getValue( ).run( );
                                    }
                                } );
                            cancelButton2.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( MatchPreparationScreenState.this.graphicsContext.getEngine( ), 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                            // The cancel button is centred horizontally. Its Y is the label's Y
                            // offset by 1.5 of its own height (1.0 on small screens).
                            cancelButton2.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( loaderLabel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( 3, MatchPreparationScreenState.this.uiContext.isSmallPhysicalScreen( ) ? -1.0f : -1.5f, 0.0f ) } ) );
                            panel.addComponent( cancelButton2 );

                            // SET REMOVE LOADER
                            removeLoader.setValue( new Runnable( )
                                {
                                @Override
                                public void run( )
                                    {
                                    // REMOVE LOADER
                                    loader.remove( );
                                    }
                                } );

                            // PERFORM MATCH SEARCH
                            MatchPreparationScreenState.this.services.getMatchService( ).searchForLadderMatch( new Callback<Void>( )
                                {
                                // After a cancellation, a success returns at once. Otherwise the
                                // start sound is attempted (failures ignored), the loader is
                                // removed, and the navigator opens the match screen.
                                @Override
                                public void onSuccess( final Void arg0 )
                                    {
                                    // IGNORE IF CANCELLED
                                    if ( cancelled.getValue( ) ) return;

                                    // PLAY SOUND
                                    try
                                        {
                                        MatchPreparationScreenState.this.services.getAudioService( ).playSound( "effect_match_started" );
                                        }
                                    catch ( final Exception e )
                                        {
                                        // IGNORE
                                        }

                                    // REMOVE LOADER
                                    loader.remove( );

                                    // OPEN MATCH SCREEN
                                    MatchPreparationScreenState.this.uiContext.getNavigator( ).navigate( Screens.MATCH );
                                    }

                                // A failure after cancellation is dropped. Only failures that were
                                // not cancelled close the loader and reach the error handler.
                                @Override
                                public void onFailure( final Exception exception )
                                    {
                                    // CHECK IF NOT CANCELLED
                                    if ( !cancelled.getValue( ) )
                                        {
                                        // REMOVE LOADER DIALOG
                                        loader.remove( );

                                        // HANDLE ERROR
                                        MatchPreparationScreenState.this.uiContext.onError( exception );
                                        }
                                    }
                                } );
                            }
                        else
                            {
                            // SEARCHING FOR FRIENDLY
                            final Reference<Boolean> cancelled = Reference.create( false );

                            // CREATE REMOVE LOADER ELEMENT
                            final Reference<Runnable> removeLoader = Reference.create( null );

                            // CREATE A CANCEL BUTTON
                            final UIButton cancelButton2 = MatchPreparationScreenState.this.uiContext.getTheme( ).createMenuButton( "match-search-cancel", MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "menu_string__6" ), new Runnable( )
                                {
                                @Override
                                public void run( )
                                    {
                                    // SET CANCELLED AND CANCEL FRIENDLY MATCH
                                    cancelled.setValue( true );
                                    // The friendly branch mirrors the ranked one, but cancels
                                    // through cancelFriendlyMatch, and its callbacks close the
                                    // loader through removeLoader rather than directly.
                                    MatchPreparationScreenState.this.services.getMatchService( ).cancelFriendlyMatch( );

                                    // REMOVE LOADER
                                    removeLoader.getValue( ).run( );
                                    }
                                } );
                            cancelButton2.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( MatchPreparationScreenState.this.graphicsContext.getEngine( ), 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                            cancelButton2.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( loaderLabel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( 3, MatchPreparationScreenState.this.uiContext.isSmallPhysicalScreen( ) ? -1.0f : -1.5f, 0.0f ) } ) );
                            panel.addComponent( cancelButton2 );

                            // SET REMOVE LOADER
                            removeLoader.setValue( new Runnable( )
                                {
                                @Override
                                public void run( )
                                    {
                                    // REMOVE LOADER DIALOG
                                    loader.remove( );
                                    }
                                } );

                            // PERFORM INITIATE FRIENDLY MATCH
                            MatchPreparationScreenState.this.services.getMatchService( ).initiateFriendlyMatch( new Callback<Void>( )
                                {
                                // The friend alias is passed to initiateFriendlyMatch after the
                                // callback. A success that was not cancelled plays the start
                                // sound, closes the loader and opens the match screen.
                                @Override
                                public void onSuccess( final Void arg0 )
                                    {
                                    // CHECK IF NOT CANCELLED YET
                                    if ( !cancelled.getValue( ) )
                                        {
                                        // PLAY SOUND
                                        try
                                            {
                                            MatchPreparationScreenState.this.services.getAudioService( ).playSound( "effect_match_started" );
                                            }
                                        catch ( final Exception e )
                                            {
                                            // IGNORE
                                            }

                                        // REMOVE LOADER DIALOG
                                        removeLoader.getValue( ).run( );

                                        // OPEN MATCH SCREEN
                                        MatchPreparationScreenState.this.uiContext.getNavigator( ).navigate( Screens.MATCH );
                                        }
                                    }

                                // A failure that was not cancelled closes the loader before
                                // reporting the error, so the search dialog does not stay on
                                // screen behind the error.
                                @Override
                                public void onFailure( final Exception exception )
                                    {
                                    // CHECK IF NOT CANCELLED YET
                                    if ( !cancelled.getValue( ) )
                                        {
                                        // REMOVE LOADER DIALOG
                                        removeLoader.getValue( ).run( );

                                        // HANDLE ERROR
                                        MatchPreparationScreenState.this.uiContext.onError( exception );
                                        }
                                    }
                                }, MatchPreparationScreen.this.friendAlias );
                            }
                        }
                    catch ( final Exception e )
                        {
                        // Exceptions while building the loader or starting either request go to
                        // the error handler. Any loader already shown is not removed on this path.
                        MatchPreparationScreenState.this.uiContext.onError( e );
                        }
                    }
                };

            // CREATE THE FIND MATCH BUTTON
            this.findMatchButton = this.uiContext.getTheme( ).createMenuButton( "button-find-match", this.uiContext.getStringProvider( ).getString( MatchPreparationScreen.this.friendAlias.isEmpty( ) ? "menu_string__128" : "menu_string__129" ), new Runnable( )
                {
                @Override
                public void run( )
                    {
                    // START MATCH FINDING
                    findMatch.run( );
                    }
                } );
            this.findMatchButton.getY( ).setProvider( new FactorDimensionProvider( cancelButton, 1, 1.0f, 0.0f ) );
            // Mirrors the cancel button: same Y, and X equal to the engine width minus the cancel
            // button's X minus its own width, so both stand the same distance from opposite edges.
            // Example: engine width 1600, cancel X 200 and button width 300 give X = 1100, leaving
            // a 200 margin on the right.
            this.findMatchButton.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.graphicsContext.getEngine( ), 2, 1.0f, 0.0f ), new FactorDimensionProvider( cancelButton, 0, -1.0f, 0.0f ), new FactorDimensionProvider( 2, -1.0f, 0.0f ) } ) );
            this.overlayPanel.addComponent( this.findMatchButton );

            // CALCULATE CURRENT ASPECT RATIO AND UPDATE BOOK LOCATION ACCORDINGLY
            this.calculateAspectRatio( );

            // RECALCULATE DIMENSIONS
            this.graphicsContext.getEngine( ).recalculateDimensions( );

            // CHECK IF SHOWING RANKED OR FRIENDLY
            if ( MatchPreparationScreen.this.friendAlias.isEmpty( ) )
                {
                // CHECK IF AUTO SEARCH
                if ( autoSearch )
                    {
                    // INITIATE MATCH FINDING
                    findMatch.run( );
                    }
                else
                    {
                    // DISPLAY TIPS
                    this.uiContext.getTheme( ).displayTip( "tip_string__8", this.uiContext.getStringProvider( ).getString( "tip_string__8" ), new Runnable( )
                        {
                        // Tips are chained: each tip's completion runnable shows the next one, so
                        // the three ranked tips appear one after another, and the last ends with
                        // an empty runnable. The tips appear only when no automatic search was
                        // requested.
                        @Override
                        public void run( )
                            {
                            MatchPreparationScreenState.this.uiContext.getTheme( ).displayTip( "tip_string__9", MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "tip_string__9" ), new Runnable( )
                                {
                                @Override
                                public void run( )
                                    {
                                    MatchPreparationScreenState.this.uiContext.getTheme( ).displayTip( "tip_string__10", MatchPreparationScreenState.this.uiContext.getStringProvider( ).getString( "tip_string__10" ), new Runnable( )
                                        {
                                        @Override
                                        public void run( )
                                            {
                                            }
                                        } );
                                    }
                                } );
                            }
                        } );
                    }
                }
            else
                {
                // DISPLAY TIP
                this.uiContext.getTheme( ).displayTip( "tip_string__11", this.uiContext.getStringProvider( ).getString( "tip_string__11" ), new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        }
                    } );
                }

            // GET ALL COMPLETED QUESTS
            for ( final QuestState q : result.getCompletedQuests( ) )
                {
                // DISPLAY COMPLETE QUEST MESSAGE
                this.displayQuestDialog( q, true );
                }

            // CLEAR COMPLETED QUESTS LIST
            result.getCompletedQuests( ).clear( );
            }

        /**
         * Displays a dialogue describing a quest
         *
         * @param quest
         *        the quest to describe
         * @param active
         *        flag indicating whether the quest is active rather than upcoming
         */
        private void displayQuestDialog( final QuestState quest, final boolean active )
            {
            // GET TIME LEFT
            final long timeLeft = ( quest.getQuestGained( ) + 172800000L ) - System.currentTimeMillis( );

            // GET DELTA
            final long delta = quest.getQuestGained( ) - System.currentTimeMillis( );

            // CREATE THE DIALOG
            final UIDialog dialog = this.uiContext.createDialog( );

            // CHECK IF COMPLETED
            if ( quest.isCompleted( ) )
                {
                // PLAY QUEST COMPLETE
                try
                    {
                    // For a completed quest, a faction-specific completion sound plays when the
                    // dialog opens, and a close listener plays a second sound when it closes.
                    // Audio failures are ignored in both places so the dialog still appears.
                    this.services.getAudioService( ).playSound( "effect_quest_complete_" + Faction.FACTION_NAMES[this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( )].toLowerCase( ) );
                    }
                catch ( final Exception e )
                    {
                    // IGNORE
                    }

                // PLAY SOUND WHEN CLOSED
                dialog.addCloseListener( new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        // PLAY SOUND
                        try
                            {
                            MatchPreparationScreenState.this.services.getAudioService( ).playSound( "effect_scrap" );
                            }
                        catch ( final Exception e )
                            {
                            // IGNORE
                            }
                        }
                    } );
                }

            // CREATE THE ROOT PANEL
            final UIPanel panel = new UIPanel( );
            // The dialog shows the quest icon with the faction's border, a heading (active or
            // upcoming wording), the description for the quest's type, the gem reward and a status
            // line. Below the bordered panel, a Continue button removes the dialog.
            dialog.addComponent( panel );

            // CREATE THE LAYOUT FOR THE MESSAGE
            final UIFlowLayout layout = new UIFlowLayout( 0, 0, 3 );

            // CREATE THE MESSAGE PANEL
            final UIBorderedPanel messagePanel = new UIBorderedPanel( layout, this.uiContext.getTheme( ).getStandardBorderedPanelTheme( ) );
            messagePanel.setPaddedByBorder( false );
            // The message panel is twice as tall on small physical screens (40% against 20% of
            // engine height) and three and a half times as wide as it is tall.
            messagePanel.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.40f : 0.2f, 0.0f ) );
            messagePanel.getWidth( ).setProvider( new FactorDimensionProvider( 3, 3.5f, 0.0f ) );
            dialog.addComponent( messagePanel );

            try
                {
                // ADD PADDING
                messagePanel.addComponent( new UIPadding( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.025f, 0.0f ) ) );

                // CREATE QUEST BUTTON
                final Texture questIcon = this.graphicsContext.getTextureCache( ).get( "resources/images/quest_icons/" + quest.getQuestIcon( ) + ".tba" );
                // The icon button's runnable does nothing. It only displays the quest icon, at 15%
                // of engine height (30% on small screens) with a square width.
                final UIButton button = new UIButton( questIcon, questIcon, new FactorDimensionProvider( 3, 0.0f, 0.0f ), new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        // NOOP
                        }
                    } );
                button.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                button.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.30f : 0.15f, 0.0f ) );
                messagePanel.addComponent( button );

                // ADD PADDING
                messagePanel.addComponent( new UIPadding( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, 0.02f, 0.0f ) ) );

                // CREATE A BORDER
                final Campaign campaign = this.services.getAssetService( ).get( Campaign.class, Faction.FACTION_NAMES[this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( )].toLowerCase( ) );
                final String iconBorder = campaign.getIconBorderImageFile( );
                final Element borderElement = new Element( button, new FactorDimensionProvider( button, 3, 0.08f, 0.0f ) );
                borderElement.setSprite( this.graphicsContext.getTextureCache( ).get( "resources/images/avatar_borders/" + iconBorder ) );
                // The border is built from the icon button with an inset of 8% of its height and
                // is added to the root panel rather than to the message panel.
                panel.addElement( borderElement );

                // CREATE A PANEL
                final UIPanel textPanel = new UIPanel( new UIFlowLayout( 1, 0, 0 ) );
                textPanel.getHeight( ).setProvider( new FactorDimensionProvider( button, 3, 1.0f, 0.0f ) );
                // The heading key depends on the active flag, and the description key is built
                // from the quest's type.
                textPanel.addElement( this.uiContext.getTheme( ).createHeading( "label-quest-heading", this.uiContext.getStringProvider( ).getString( active ? "menu_string__38" : "menu_string__39" ), false, this.uiContext.isSmallPhysicalScreen( ) ? 1.8f : 1.0f ) );
                textPanel.addElement( this.uiContext.getTheme( ).createLabel( "label-quest-description", this.uiContext.getStringProvider( ).getString( "quest_description__" + quest.getQuestType( ) ), false, this.uiContext.isSmallPhysicalScreen( ) ? 1.8f : 1.0f ) );
                messagePanel.addComponent( textPanel );

                // CREATE A PANEL
                final UIPanel rewardPanel = new UIPanel( new UIFlowLayout( 0, 0, 3 ) );
                textPanel.addComponent( new UIPadding( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.08f : 0.04f, 0.0f ) ) );
                textPanel.addComponent( rewardPanel );

                // CREATE GEM ICON
                final Element gemIconElement = new Element( this.graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[this.services.getAccountService( ).getCurrentAccount( ).getPlayFaction( )].toLowerCase( ) + "/gems_small.tba" ) );
                gemIconElement.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                gemIconElement.getHeight( ).setProvider( new FactorDimensionProvider( button, 3, 0.3f, 0.0f ) );

                // CREATE QUEST ICON
                final Element questIconElement = new Element( this.graphicsContext.getTextureCache( ).get( "resources/images/ui/icon_" + ( quest.isCompleted( ) ? "trophy.tba" : active ? "hourglass.tba" : "spyglass.tba" ) ) );
                // The status icon follows the quest's state in a fixed order: a trophy when
                // completed, otherwise an hourglass when active and a spyglass when upcoming. The
                // status text below is chosen in the same order.
                questIconElement.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                questIconElement.getHeight( ).setProvider( new FactorDimensionProvider( button, 3, 0.25f, 0.0f ) );

                // ADD ICONS AND VALUES
                rewardPanel.addElement( gemIconElement );
                rewardPanel.addElement( this.uiContext.getTheme( ).createLabel( "label-reward", String.valueOf( quest.getQuestGemReward( ) ), false, this.uiContext.isSmallPhysicalScreen( ) ? 1.8f : 1.0f ) );
                // The padding between the gem reward and the status icon is 4% of the message
                // panel's width.
                rewardPanel.addComponent( new UIPadding( new FactorDimensionProvider( messagePanel, 2, 0.04f, 0.0f ) ) );
                rewardPanel.addElement( questIconElement );
                // Status text: a completed quest shows a fixed English string. An active quest
                // shows the time until its end, which is 48 hours (172,800,000 ms) after it was
                // gained. An upcoming quest shows delta, the time until it is gained. Example: a
                // quest gained 10 hours ago has 38 hours left; one gained 3 hours from now has a
                // delta of 3 hours. Both times go through Utils.getTimeString and then
                // getLocalisedTimeString.
                rewardPanel.addElement( this.uiContext.getTheme( ).createLabel( "label-reward", quest.isCompleted( ) ? " Completed!" : active ? this.uiContext.getStringProvider( ).getString( "menu_string__40" ) + " " + this.getLocalisedTimeString( Utils.getTimeString( timeLeft, false, false, true ) ) : " " + this.uiContext.getStringProvider( ).getString( "menu_string__41" ) + " " + this.getLocalisedTimeString( Utils.getTimeString( delta, false, false, true ) ), false, this.uiContext.isSmallPhysicalScreen( ) ? 1.8f : 1.0f ) );

                // CREATE ROOT PANEL THAT SHOULD SNAP TO BODY
                final UIFlowLayout dialogButtonLayout = new UIFlowLayout( 0, 3, 3 );
                final UIPanel buttonPanel = new UIPanel( dialogButtonLayout );
                buttonPanel.getX( ).setProvider( new FactorDimensionProvider( messagePanel, 0, 1.0f, 0.0f ) );
                // The button panel is aligned with the message panel's X and width. Its Y is the
                // message panel's Y offset by the theme's border-panel offset times the engine
                // height.
                buttonPanel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( messagePanel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.getTheme( ).getBorderPanelOffset( ), 0.0f ) } ) );
                buttonPanel.getWidth( ).setProvider( new FactorDimensionProvider( messagePanel, 2, 1.0f, 0.0f ) );
                panel.addComponent( buttonPanel );

                // ADD BUTTON
                buttonPanel.addComponent( this.uiContext.getTheme( ).createMenuButton( "continue", "Continue", new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        // REMOVE DIALOG
                        dialog.remove( );
                        }
                    } ) );
                }
            catch ( final Exception e )
                {
                // Any exception while assembling the dialog's contents goes to the error handler.
                // The dialog and its empty bordered panel have already been created at that point.
                this.uiContext.onError( e );
                }
            }

        /**
         * Localises a time string
         *
         * @param timeString
         *        the time string to localise
         *
         * @return the localised time string
         */
        private String getLocalisedTimeString( final String timeString )
            {
            // GET STRINGS
            final String hour = this.uiContext.getStringProvider( ).getString( "menu_string__130" );
            // Longer words are replaced first: if "hour" ran before "hours", "2 hours" would
            // become "2 X-HOURs". Both forms go to a placeholder and then to the single localised
            // word. Example: "2 hours 5 minutes" becomes "2 X-HOUR 5 X-MINUTE", and then the two
            // localised words are put in place of the placeholders.
            final String minute = this.uiContext.getStringProvider( ).getString( "menu_string__131" );

            // LOCALISE TIME STRING
            return timeString.replace( "hours", "X-HOUR" ).replace( "hour", "X-HOUR" ).replace( "minutes", "X-MINUTE" ).replace( "minute", "X-MINUTE" ).replace( "X-HOUR", hour ).replace( "X-MINUTE", minute );
            }

        /**
         * Displays a message
         *
         * @param message
         *        the message to display
         */
        private void displayMessage( final String message )
            {
            // CREATE THE DIALOG
            final UIDialog dialog = this.uiContext.createDialog( );

            // CREATE THE ROOT PANEL
            final UIPanel panel = new UIPanel( );
            // A simple message dialog: a bordered panel holding one label, 25% of engine height
            // (50% on small screens) and three times as wide as it is tall, with a Continue button
            // that removes it. The avatar dialog uses it for notices about locked items and
            // missing gems.
            dialog.addComponent( panel );

            // CREATE THE LAYOUT FOR THE MESSAGE
            final UIFlowLayout layout = new UIFlowLayout( 1, 3, 3 );

            // CREATE THE MESSAGE PANEL
            final UIBorderedPanel messagePanel = new UIBorderedPanel( layout, this.uiContext.getTheme( ).getStandardBorderedPanelTheme( ) );
            messagePanel.setPaddedByBorder( false );
            messagePanel.getHeight( ).setProvider( new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.isSmallPhysicalScreen( ) ? 0.50f : 0.25f, 0.0f ) );
            messagePanel.getWidth( ).setProvider( new FactorDimensionProvider( 3, 3.0f, 0.0f ) );
            dialog.addComponent( messagePanel );

            try
                {
                // CREATE LABEL
                final TextElement label = this.uiContext.getTheme( ).createLabel( "message-label", message, true, this.uiContext.isSmallPhysicalScreen( ) ? 2.0f : 1.0f );
                messagePanel.addElement( label );

                // CREATE ROOT PANEL THAT SHOULD SNAP TO BODY
                final UIFlowLayout dialogButtonLayout = new UIFlowLayout( 0, 3, 3 );
                final UIPanel buttonPanel = new UIPanel( dialogButtonLayout );
                buttonPanel.getX( ).setProvider( new FactorDimensionProvider( messagePanel, 0, 1.0f, 0.0f ) );
                buttonPanel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( messagePanel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.graphicsContext.getEngine( ), 3, this.uiContext.getTheme( ).getBorderPanelOffset( ), 0.0f ) } ) );
                buttonPanel.getWidth( ).setProvider( new FactorDimensionProvider( messagePanel, 2, 1.0f, 0.0f ) );
                panel.addComponent( buttonPanel );

                // ADD BUTTON
                buttonPanel.addComponent( this.uiContext.getTheme( ).createMenuButton( "continue", "Continue", new Runnable( )
                    {
                    @Override
                    public void run( )
                        {
                        // REMOVE DIALOG
                        dialog.remove( );
                        }
                    } ) );
                }
            catch ( final Exception e )
                {
                this.uiContext.onError( e );
                }
            }

        /**
         * Renders the dialog for avatar selection
         *
         * @param services
         *        the {@link ClientServices} to use for the operation
         * @param uiContext
         *        the {@link UIContext}
         * @param graphicsContext
         *        the {@link GraphicsContext} to use for rendering
         * @param avatarId
         *        the currently selected avatar
         * @param borderId
         *        the currently selected avatar border
         */
        private void renderAvatarDialog( final ClientServices services, final UIContext uiContext, final GraphicsContext graphicsContext, final String avatarId, final String borderId ) throws Exception
            {
            // GET CURRENT ACCOUNT
            final Account currentAccount = services.getAccountService( ).getCurrentAccount( );

            // LOAD ACCOUNT ITEMS
            final Reference<AccountItems> accountItems = Reference.create( services.getAccountService( ).getAccountItems( ) );

            // LOAD SELECTED FACTION
            final int faction = currentAccount.getPlayFaction( );

            // LOAD FACTION STATE
            final Account.FactionState factionState = currentAccount.getFactionStates( ).get( faction );

            // GET AVATAR AND AVATAR BORDER
            final Avatar avatar = services.getAssetService( ).get( Avatar.class, avatarId );
            // Builds a full-screen carousel centred on one avatar with the given border. Every
            // navigation step (scroll, swipe, neighbour click, arrow buttons, mode toggle) removes
            // this dialog and calls renderAvatarDialog again with new ids, so the dialog is never
            // changed in place. selectingBorder, held on the state, decides whether the carousel
            // steps through avatars or through borders.
            final AvatarBorder border = services.getAssetService( ).get( AvatarBorder.class, borderId );

            // LOAD ALL AVATARS AND SORT THEM
            final List<Avatar> avatars = services.getAssetService( ).getAll( Avatar.class );
            // Avatars are sorted by their natural ordering before indexing. Borders are used in
            // the order getAll returns them, so the border carousel follows that order.
            Collections.sort( avatars );

            // LOAD ALL AVATAR BORDERS
            final List<AvatarBorder> borders = services.getAssetService( ).getAll( AvatarBorder.class );

            // FIND CURRENT INDEX
            int foundIndex = 0;
            // currentIndex is the position of the given id in the list for the current mode. If no
            // entry matches, it stays 0 and the carousel centres on the first entry.
            if ( this.selectingBorder )
                {
                for ( int i = 0; i < borders.size( ); i++ )
                    {
                    // CHECK IF CURRENT BORDER
                    if ( borders.get( i ).getId( ).equals( borderId ) )
                        {
                        // SET CURRENT INDEX
                        foundIndex = i;
                        break;
                        }
                    }
                }
            else
                {
                for ( int i = 0; i < avatars.size( ); i++ )
                    {
                    // CHECK IF CURRENT AVATAR
                    if ( avatars.get( i ).getId( ).equals( avatarId ) )
                        {
                        // SET CURRENT INDEX
                        foundIndex = i;
                        break;
                        }
                    }
                }
            // Copied to a final local so the anonymous scroll, swipe and arrow handlers can
            // capture it.
            final int currentIndex = foundIndex;

            // CREATE AVATAR SELECTION DIALOG
            final UIDialog dialog = uiContext.createDialog( false );
            // The dialog and its inner panel cover the whole engine area, so scrolling and swiping
            // anywhere on screen reach the panel's handlers.
            dialog.getWidth( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 2, 1.0f, 0.0f ) );
            dialog.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 1.0f, 0.0f ) );

            // CREATE PANEL HANDLING SCROLLING AND SWIPING
            final UIPanel panel = new UIPanel( )
                {
                // Scrolling down (negative delta) steps to the next entry and scrolling up to the
                // previous one, wrapping once by the size of the active list. Example with 10
                // avatars: at index 0, scrolling up gives -1, which wraps to 9; at index 9,
                // scrolling down gives 10, which wraps to 0. Only the id for the active mode
                // changes, and the other id is passed through unchanged.
                @Override
                protected boolean onScroll( final Vector2f mousePosition, final int delta )
                    {
                    // CALCULATE NEW INDEX
                    int newIndex = currentIndex;
                    if ( delta < 0 )
                        {
                        // INCREMENT INDEX
                        newIndex++;
                        }
                    else
                        {
                        // DECREMENT INDEX
                        newIndex--;
                        }

                    // WRAP INDEX
                    if ( newIndex < 0 ) newIndex += MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );
                    if ( newIndex >= ( MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( ) ) ) newIndex -= MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );

                    // REMOVE DIALOG
                    dialog.remove( );

                    // Errors from the rebuild are ignored in the scroll, swipe and arrow handlers,
                    // while neighbour clicks and the mode toggle send them to uiContext.onError.
                    try
                        {
                        // DISPLAY NEW AVATAR DIALOG
                        MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, MatchPreparationScreenState.this.selectingBorder ? avatarId : avatars.get( newIndex ).getId( ), MatchPreparationScreenState.this.selectingBorder ? borders.get( newIndex ).getId( ) : borderId );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }

                    // EVENT HANDLED
                    return true;
                    }

                // A swipe counts only if the horizontal distance between its start and end exceeds
                // 30. A rightward swipe goes to the previous entry and a leftward one to the next.
                // Shorter swipes return false, leaving the event unconsumed.
                @Override
                protected boolean onSwipe( final Vector2f startPosition, final Vector2f endPosition )
                    {
                    // CHECK IF SWIPED FAR ENOUGH HORIZONTALLY
                    if ( PhotonUtils.getDifference( startPosition.getX( ), endPosition.getX( ) ) > 30.0f )
                        {
                        // CALCULATE NEW INDEX
                        int newIndex = currentIndex;
                        if ( startPosition.getX( ) < endPosition.getX( ) )
                            {
                            // DECREMENT INDEX
                            newIndex--;
                            }
                        else
                            {
                            // INCREMENT INDEX
                            newIndex++;
                            }

                        // WRAP INDEX
                        if ( newIndex < 0 ) newIndex += MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );
                        if ( newIndex >= ( MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( ) ) ) newIndex -= MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );

                        // REMOVE DIALOG
                        dialog.remove( );

                        try
                            {
                            // DISPLAY NEW AVATAR DIALOG
                            MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, MatchPreparationScreenState.this.selectingBorder ? avatarId : avatars.get( newIndex ).getId( ), MatchPreparationScreenState.this.selectingBorder ? borders.get( newIndex ).getId( ) : borderId );
                            }
                        catch ( final Exception e )
                            {
                            // IGNORE
                            }

                        // EVENT HANDLED
                        return true;
                        }

                    // EVENT NOT HANDLED
                    return false;
                    }
                };
            panel.getWidth( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 2, 1.0f, 0.0f ) );
            panel.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 1.0f, 0.0f ) );
            dialog.addComponent( panel );

            // GET AVATAR SPRITE
            final Sprite avatarSprite = graphicsContext.getTextureCache( ).get( "resources/images/avatars/" + avatar.getFile( ) );

            // GET BORDER SPRITE
            final Sprite borderSprite = graphicsContext.getTextureCache( ).get( "resources/images/avatar_borders/" + border.getFile( ) );

            // GET GEMS ICON
            final Texture gemsIcon = graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[faction].toLowerCase( ) + "/gems_small.tba" );

            // CALCULATE COST TO UNLOCK
            int costToUnlock = 0;
            // The total unlock cost adds the avatar's cost if the account has not unlocked that
            // avatar, and the border's cost if it has not unlocked that border. Example: a locked
            // avatar costing 50 and a locked border costing 30 give 80, with both flags set. An
            // unlocked avatar with the same locked border gives 30, with only borderLocked set.
            boolean avatarLocked = false;
            boolean borderLocked = false;
            if ( !accountItems.getValue( ).isItemUnlocked( Avatar.class.getName( ), avatarId ) )
                {
                // GET COST
                costToUnlock = avatar.getCostToUnlock( );

                // NOT UNLOCKED YET
                avatarLocked = true;
                }
            if ( !accountItems.getValue( ).isItemUnlocked( AvatarBorder.class.getName( ), borderId ) )
                {
                // GET COST
                costToUnlock += border.getCostToUnlock( );

                // NOT UNLOCKED YET
                borderLocked = true;
                }

            // CAPTURE LOCK STATE AND COST FOR THE CALLBACKS
            final boolean finalAvatarLocked = avatarLocked;
            final boolean finalBorderLocked = borderLocked;
            // Final copies that the selection button's runnable captures. They reflect the account
            // items as read when this dialog was built.
            final int finalCost = costToUnlock;

            // CREATE AVATAR BUTTON
            this.avatarSelectionButton = new UIButton( avatarSprite, avatarSprite, new FactorDimensionProvider( panel, 3, 0.0f, 0.0f ), new Runnable( )
                {
                // Clicking the centre button applies the shown pair or tries to buy it. Mission
                // unlocks are checked first: a locked avatar or border with a positive mission
                // number only produces a message, and the avatar is checked before the border.
                // With finalCost 0 the pair is applied directly. Otherwise the gem count for the
                // faction is read afresh from the account service and compared with the cost.
                @Override
                public void run( )
                    {
                    // CHECK IF UNLOCKED THROUGH CAMPAIGN MISSIONS
                    if ( finalAvatarLocked && avatar.getMissionToUnlock( ) > 0 )
                        {
                        // DISPLAY MESSAGE AND CANCEL
                        MatchPreparationScreenState.this.displayMessage( "The selected avatar can be unlocked by completing campaign missions." );
                        return;
                        }
                    else if ( finalBorderLocked && border.getMissionToUnlock( ) > 0 )
                        {
                        // DISPLAY MESSAGE AND CANCEL
                        MatchPreparationScreenState.this.displayMessage( "The selected border can be unlocked by completing campaign missions." );
                        return;
                        }

                    // CHECK IF UNLOCKED
                    if ( finalCost == 0 )
                        {
                        // UPDATE AVATAR
                        MatchPreparationScreenState.this.avatarButton.setRestSprite( avatarSprite );
                        // Applying the pair updates the main screen's avatar button (rest and
                        // hover sprites) and its border element, then writes both ids into the
                        // faction state. The screen thus shows the choice without being rebuilt.
                        MatchPreparationScreenState.this.avatarButton.setHoverSprite( avatarSprite );

                        // UPDATE BORDER
                        MatchPreparationScreenState.this.avatarBorderElement.setSprite( borderSprite );

                        // SET AVATAR
                        factionState.setAvatar( avatarId );
                        factionState.setAvatarBorder( borderId );

                        // REMOVE DIALOG
                        dialog.remove( );
                        }
                    else
                        {
                        // CHECK IF ENOUGH GEMS
                        if ( services.getAccountService( ).getAccountItems( ).getGemCount( faction ) < finalCost )
                            {
                            // DISPLAY MESSAGE
                            MatchPreparationScreenState.this.displayMessage( "You do not have enough gems to pay for the selected " + ( finalAvatarLocked ? finalBorderLocked ? "avatar and border" : "avatar" : "border" ) + "." );

                            // HIDE DIALOG
                            dialog.remove( );
                            }
                        else
                            {
                            // DISPLAY CONFIRMATION DIALOG
                            final UIDialog confirmDialog = uiContext.createDialog( );

                            // CREATE THE ROOT PANEL
                            final UIPanel panel = new UIPanel( );
                            confirmDialog.addComponent( panel );

                            // CREATE THE LAYOUT FOR THE DIALOG
                            final DimensionProvider padding = new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 0.005f, 0.0f );
                            final UIFlowLayout layout = new UIFlowLayout( 1, 3, 3, padding );

                            // CREATE THE DIALOG PANEL
                            final UIBorderedPanel dialogPanel = new UIBorderedPanel( layout, uiContext.getTheme( ).getStandardBorderedPanelTheme( ) );
                            dialogPanel.setPaddedByBorder( false );
                            dialogPanel.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, uiContext.isSmallPhysicalScreen( ) ? 0.50f : 0.30f, 0.0f ) );
                            // The confirmation panel is twice as wide as it is tall. The message's
                            // wording comes from the two lock flags: avatar only gives "avatar",
                            // border only gives "border", and both give "avatar and border". The
                            // not-enough-gems message uses the same nested conditional.
                            dialogPanel.getWidth( ).setProvider( new FactorDimensionProvider( 3, 2.0f, 0.0f ) );
                            confirmDialog.addComponent( dialogPanel );

                            try
                                {
                                // ADD MESSAGE LABEL
                                dialogPanel.addElement( uiContext.getTheme( ).createLabel( "label-purchase-option", "Pay " + finalCost + " " + Faction.FACTION_NAMES[faction] + " gems to unlock this " + ( finalAvatarLocked ? finalBorderLocked ? "avatar and border" : "avatar" : "border" ) + "?", true, uiContext.isSmallPhysicalScreen( ) ? 2.0f : 1.0f ) );

                                // CREATE ROOT PANEL THAT SHOULD SNAP TO BODY
                                final UIFlowLayout dialogButtonLayout = new UIFlowLayout( 0, 3, 3 );
                                final UIPanel buttonPanel = new UIPanel( dialogButtonLayout );
                                buttonPanel.getX( ).setProvider( new FactorDimensionProvider( dialogPanel, 0, 1.0f, 0.0f ) );
                                buttonPanel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( dialogPanel, 1, 1.0f, 0.0f ), new FactorDimensionProvider( graphicsContext.getEngine( ), 3, uiContext.getTheme( ).getBorderPanelOffset( ), 0.0f ) } ) );
                                buttonPanel.getWidth( ).setProvider( new FactorDimensionProvider( dialogPanel, 2, 1.0f, 0.0f ) );
                                panel.addComponent( buttonPanel );

                                // ADD ACCEPT BUTTON
                                buttonPanel.addComponent( uiContext.getTheme( ).createMenuButton( "confirm", "Purchase", new Runnable( )
                                    {
                                    // Shows a loader and starts one processUnlockItem call per
                                    // locked item. The Batch count is 2 when both items are locked
                                    // and 1 otherwise, matching the number of calls that report
                                    // success. Its runnable plays the unlock sound, refreshes
                                    // accountItems, removes the confirmation, the loader and the
                                    // selection dialog, and applies the pair just as the free path
                                    // does.
                                    @Override
                                    public void run( )
                                        {
                                        try
                                            {
                                            // SHOW LOADER
                                            final UIDialog loader = uiContext.getTheme( ).createLoaderDialog( );

                                            // WAIT FOR ALL UNLOCKS TO COMPLETE
                                            final Batch unlockBatch = new Batch( new Runnable( )
                                                {
                                                @Override
                                                public void run( )
                                                    {
                                                    // PLAY SOUND
                                                    try
                                                        {
                                                        services.getAudioService( ).playSound( "effect_unlock_item" );
                                                        }
                                                    catch ( final Exception e )
                                                        {
                                                        // IGNORE
                                                        }

                                                    // RELOAD ACCOUNT ITEMS
                                                    accountItems.setValue( services.getAccountService( ).getAccountItems( ) );

                                                    // REMOVE PURCHASE DIALOG
                                                    confirmDialog.remove( );

                                                    // REMOVE LOADER
                                                    loader.remove( );

                                                    // UPDATE AVATAR
                                                    MatchPreparationScreenState.this.avatarButton.setRestSprite( avatarSprite );
                                                    MatchPreparationScreenState.this.avatarButton.setHoverSprite( avatarSprite );

                                                    // UPDATE BORDER
                                                    MatchPreparationScreenState.this.avatarBorderElement.setSprite( borderSprite );

                                                    // SET AVATAR
                                                    factionState.setAvatar( avatarId );
                                                    factionState.setAvatarBorder( borderId );

                                                    // REMOVE DIALOG
                                                    dialog.remove( );
                                                    }
                                                }, ( finalAvatarLocked && finalBorderLocked ) ? 2 : 1 );

                                            // CHECK IF AVATAR IS LOCKED
                                            if ( finalAvatarLocked )
                                                {
                                                // UNLOCK AVATAR
                                                services.getAccountService( ).processUnlockItem( Avatar.class.getName( ), avatarId, faction, new Callback<Void>( )
                                                    {
                                                    @Override
                                                    public void onSuccess( final Void ignore )
                                                        {
                                                        // COMPLETE BATCH OPERATION
                                                        unlockBatch.onSuccess( );
                                                        }

                                                    // An unlock failure refreshes the cached account
                                                    // items, removes the loader and the confirmation
                                                    // dialog, and reports the error. The selection
                                                    // dialog is not removed on this path.
                                                    @Override
                                                    public void onFailure( final Exception exception )
                                                        {
                                                        // RELOAD ACCOUNT ITEMS
                                                        accountItems.setValue( services.getAccountService( ).getAccountItems( ) );

                                                        // REMOVE LOADER
                                                        loader.remove( );

                                                        // REMOVE DIALOG
                                                        confirmDialog.remove( );

                                                        // DISPLAY ERROR
                                                        uiContext.onError( exception );
                                                        }
                                                    } );
                                                }

                                            // CHECK IF BORDER IS LOCKED
                                            if ( finalBorderLocked )
                                                {
                                                // UNLOCK BORDER
                                                services.getAccountService( ).processUnlockItem( AvatarBorder.class.getName( ), borderId, faction, new Callback<Void>( )
                                                    {
                                                    @Override
                                                    public void onSuccess( final Void ignore )
                                                        {
                                                        // COMPLETE BATCH OPERATION
                                                        unlockBatch.onSuccess( );
                                                        }

                                                    // The border failure handler performs the same steps
                                                    // as the avatar's. When both unlocks run, each
                                                    // callback acts on its own result.
                                                    @Override
                                                    public void onFailure( final Exception exception )
                                                        {
                                                        // RELOAD ACCOUNT ITEMS
                                                        accountItems.setValue( services.getAccountService( ).getAccountItems( ) );

                                                        // REMOVE LOADER
                                                        loader.remove( );

                                                        // REMOVE DIALOG
                                                        confirmDialog.remove( );

                                                        // DISPLAY ERROR
                                                        uiContext.onError( exception );
                                                        }
                                                    } );
                                                }
                                            }
                                        catch ( final Exception e )
                                            {
                                            uiContext.onError( e );
                                            }
                                        }
                                    } ) );

                                // ADD CANCEL BUTTON
                                buttonPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 0.02f, 0.0f ) ) );
                                // Cancel closes both the confirmation dialog and the selection
                                // dialog, so nothing is applied or bought.
                                buttonPanel.addComponent( uiContext.getTheme( ).createMenuButton( "cancel", "Cancel", new Runnable( )
                                    {
                                    @Override
                                    public void run( )
                                        {
                                        try
                                            {
                                            // HIDE DIALOG
                                            confirmDialog.remove( );
                                            dialog.remove( );
                                            }
                                        catch ( final Exception e )
                                            {
                                            uiContext.onError( e );
                                            }
                                        }
                                    } ) );
                                }
                            catch ( final Exception e )
                                {
                                uiContext.onError( e );
                                }
                            }
                        }
                    }
                } );
            this.avatarSelectionButton.setCursorType( 1 );
            // The centre button copies the main avatar button's position and size, so the
            // carousel's centre lies exactly over the avatar on the screen beneath.
            this.avatarSelectionButton.getX( ).setProvider( new FactorDimensionProvider( this.avatarButton, 0, 1.0f, 0.0f ) );
            this.avatarSelectionButton.getY( ).setProvider( new FactorDimensionProvider( this.avatarButton, 1, 1.0f, 0.0f ) );
            this.avatarSelectionButton.getWidth( ).setProvider( new FactorDimensionProvider( this.avatarButton, 2, 1.0f, 0.0f ) );
            this.avatarSelectionButton.getHeight( ).setProvider( new FactorDimensionProvider( this.avatarButton, 3, 1.0f, 0.0f ) );
            panel.addComponent( this.avatarSelectionButton );

            // CREATE BORDER
            final DimensionProvider s = new FactorDimensionProvider( this.avatarSelectionButton, 3, 0.08f, 0.0f );
            final Element border2 = new Element( this.avatarSelectionButton, s );
            border2.setSprite( borderSprite );
            panel.addElement( border2 );

            // CREATE UNLOCK COST
            final TextElement costLabel;
            // The gem icon and total cost appear under the centre item only when a locked item has
            // a cost. The icon is centred on the border's X and offset from its Y by minus its own
            // height, and the cost label is centred on the icon in both directions.
            if ( costToUnlock > 0 )
                {
                // CREATE ICON ELEMENT
                final Element gemsICon = new Element( gemsIcon );
                gemsICon.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( border2, 0, 1.0f, 0.0f ), new FactorDimensionProvider( border2, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                gemsICon.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( border2, 1, 1.0f, 0.0f ), new FactorDimensionProvider( 3, -1.0f, 0.0f ) } ) );
                gemsICon.getHeight( ).setProvider( new FactorDimensionProvider( border2, 3, uiContext.isSmallPhysicalScreen( ) ? 0.50f : 0.30f, 0.0f ) );
                gemsICon.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                panel.addElement( gemsICon );

                // CREATE COST LABEL
                costLabel = uiContext.getTheme( ).createLabel( "cost-total", String.valueOf( costToUnlock ), false, uiContext.isSmallPhysicalScreen( ) ? 1.7f : 1.0f );
                costLabel.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( gemsICon, 0, 1.0f, 0.0f ), new FactorDimensionProvider( gemsICon, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                costLabel.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( gemsICon, 1, 1.0f, 0.0f ), new FactorDimensionProvider( costLabel, 3, -0.5f, 0.0f ) } ) );
                panel.addElement( costLabel );
                }

            // CREATE THE NEIGHBOURING OPTIONS ON EITHER SIDE
            int colums = -this.avatarColumnFactor;
            // Neighbours run from -avatarColumnFactor to +avatarColumnFactor, skipping 0, which is
            // the centre button. With a factor of 3 the loop visits -3, -2, -1, 1, 2 and 3, giving
            // six neighbours, and left and right end up as the buttons at -3 and +3.
            UIButton left = null;
            UIButton right = null;
            while ( colums < this.avatarColumnFactor + 1 )
                {
                // SKIP THE CENTRE COLUMN
                if ( colums == 0 )
                    {
                    // GO AROUND
                    colums++;
                    continue;
                    }

                // CALCULATE INDEX
                int index = currentIndex + colums;
                // Wraps the neighbour index once in each direction. Example with 10 entries: at
                // currentIndex 1, column -3 gives -2, which wraps to 8; at currentIndex 8, column
                // 3 gives 11, which wraps to 1.
                if ( index < 0 ) index += this.selectingBorder ? borders.size( ) : avatars.size( );
                if ( index >= ( this.selectingBorder ? borders.size( ) : avatars.size( ) ) ) index -= this.selectingBorder ? borders.size( ) : avatars.size( );

                // LOAD AVATAR AND BORDER
                final String selectedId;
                final Sprite selectedSprite;
                final Sprite selectedBorderSprite;
                int costToUnlockInner = 0;

                // CHECK IF SELECTING BORDER
                if ( this.selectingBorder )
                    {
                    // GET BORDER
                    final AvatarBorder avatarBorder = borders.get( index );

                    // SET ID AND SPRITES
                    selectedId = avatarBorder.getId( );
                    // In border mode every neighbour shows the current avatar with a different
                    // border. In avatar mode each neighbour shows a different avatar with the
                    // current border. Only the property being browsed varies.
                    selectedSprite = avatarSprite;
                    selectedBorderSprite = graphicsContext.getTextureCache( ).get( "resources/images/avatar_borders/" + avatarBorder.getFile( ) );

                    // SET COST
                    costToUnlockInner = avatarBorder.getCostToUnlock( );
                    }
                else
                    {
                    // GET AVATAR
                    final Avatar indexedAvatar = avatars.get( index );

                    // SET ID AND SPRITES
                    selectedId = indexedAvatar.getId( );
                    selectedSprite = graphicsContext.getTextureCache( ).get( "resources/images/avatars/" + indexedAvatar.getFile( ) );
                    selectedBorderSprite = borderSprite;

                    // SET COST
                    costToUnlockInner = indexedAvatar.getCostToUnlock( );
                    }

                // CREATE BUTTON
                final UIButton button = new UIButton( selectedSprite, selectedSprite, new FactorDimensionProvider( panel, 3, 0.0f, 0.0f ), new Runnable( )
                    {
                    // Clicking a neighbour rebuilds the dialog centred on it: its id replaces the
                    // id of the mode being browsed, and the other id is kept.
                    @Override
                    public void run( )
                        {
                        // REMOVE DIALOG
                        dialog.remove( );

                        try
                            {
                            // DISPLAY NEW AVATAR DIALOG
                            MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, MatchPreparationScreenState.this.selectingBorder ? avatarId : selectedId, MatchPreparationScreenState.this.selectingBorder ? selectedId : borderId );
                            }
                        catch ( final Exception e )
                            {
                            uiContext.onError( e );
                            }
                        }
                    } );
                // Neighbour X: the selection button's centre, plus or minus 0.35 of its width
                // depending on side, minus half the neighbour's own width, plus colums × 1.2 of
                // the neighbour's own width. Example: centre 800, selection width 200, neighbour
                // width 100 and column 2 give 800 + 70 - 50 + 240 = 1060; column -2 gives 800 - 70
                // - 50 - 240 = 440.
                button.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 0, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 2, 0.5f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 2, colums > 0 ? 0.35f : -0.35f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ), new FactorDimensionProvider( 2, colums * 1.2f, 0.0f ) } ) );
                button.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 3, 0.5f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
                button.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                button.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 0.15f, 0.0f ) );
                button.setCursorType( 1 );
                panel.addComponent( button );

                // REMEMBER THE OUTERMOST BUTTONS
                if ( colums == -this.avatarColumnFactor ) left = button;
                // left and right hold the outermost neighbours, and the page arrow buttons are
                // placed relative to them.
                if ( colums == this.avatarColumnFactor ) right = button;

                // CREATE BORDER
                final DimensionProvider s10 = new FactorDimensionProvider( button, 3, 0.08f, 0.0f );
                final Element border3 = new Element( button, s10 );
                border3.setSprite( selectedBorderSprite );
                panel.addElement( border3 );

                // CHECK IF NOT UNLOCKED
                if ( ( this.selectingBorder ? !accountItems.getValue( ).isItemUnlocked( AvatarBorder.class.getName( ), selectedId ) : !accountItems.getValue( ).isItemUnlocked( Avatar.class.getName( ), selectedId ) ) && costToUnlockInner > 0 )
                    {
                    // CREATE ICON ELEMENT
                    final Element gemsICon = new Element( gemsIcon );
                    // A neighbour shows its own gem cost only when its item is not unlocked for
                    // the account and has a positive cost. Unlike the centre, the check looks at a
                    // single item, not at the pair.
                    gemsICon.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( border3, 0, 1.0f, 0.0f ), new FactorDimensionProvider( border3, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                    gemsICon.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( border3, 1, 1.0f, 0.0f ), new FactorDimensionProvider( 3, -1.0f, 0.0f ) } ) );
                    gemsICon.getHeight( ).setProvider( new FactorDimensionProvider( border3, 3, uiContext.isSmallPhysicalScreen( ) ? 0.65f : 0.40f, 0.0f ) );
                    gemsICon.getWidth( ).setProvider( new FactorDimensionProvider( 3, 1.0f, 0.0f ) );
                    panel.addElement( gemsICon );

                    // CREATE COST LABEL
                    final TextElement label2 = uiContext.getTheme( ).createLabel( "cost-" + colums, String.valueOf( costToUnlockInner ), false, uiContext.isSmallPhysicalScreen( ) ? 1.6f : 1.0f );
                    // The label name includes the column number, so each neighbour's cost label
                    // gets its own name, such as cost--3 or cost-2.
                    label2.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( gemsICon, 0, 1.0f, 0.0f ), new FactorDimensionProvider( gemsICon, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
                    label2.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( gemsICon, 1, 1.0f, 0.0f ), new FactorDimensionProvider( label2, 3, -0.5f, 0.0f ) } ) );
                    panel.addElement( label2 );
                    }

                // MOVE NEXT COLUMN
                colums++;
                }

            // CREATE LEFT BUTTON
            final UIButton leftButton = new UIButton( graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[currentAccount.getPlayFaction( )].toLowerCase( ) + "/page_left_rest.tba" ), graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[currentAccount.getPlayFaction( )].toLowerCase( ) + "/page_left_hover.tba" ), new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 0.02f, 0.0f ), new Runnable( )
                {
                // Steps one entry back with a single wrap. Example with 10 entries: index 0 gives
                // -1, which wraps to 9.
                @Override
                public void run( )
                    {
                    // CALCULATE NEXT AVATAR
                    int nextIndex = currentIndex - 1;
                    if ( nextIndex < 0 ) nextIndex += MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );

                    // REMOVE DIALOG
                    dialog.remove( );

                    try
                        {
                        // DISPLAY NEW AVATAR DIALOG
                        MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, MatchPreparationScreenState.this.selectingBorder ? avatarId : avatars.get( nextIndex ).getId( ), MatchPreparationScreenState.this.selectingBorder ? borders.get( nextIndex ).getId( ) : borderId );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }
                    }
                } );
            leftButton.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, uiContext.isSmallPhysicalScreen( ) ? 0.1f : 0.05f, 0.0f ) );
            leftButton.setCursorType( 1 );
            leftButton.getWidth( ).setProvider( new FactorDimensionProvider( 3, 0.823f, 0.0f ) );
            // The arrow is as wide as 0.823 of its own height. Its X is the left neighbour's X
            // minus three arrow widths, so its right edge stands two widths clear of that
            // neighbour, the same gap the right arrow leaves.
            leftButton.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( left, 0, 1.0f, 0.0f ), new FactorDimensionProvider( 2, -3.0f, 0.0f ) } ) );
            leftButton.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 3, 0.5f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
            panel.addComponent( leftButton );

            // CREATE RIGHT BUTTON
            final UIButton rightButton = new UIButton( graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[currentAccount.getPlayFaction( )].toLowerCase( ) + "/page_right_rest.tba" ), graphicsContext.getTextureCache( ).get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[currentAccount.getPlayFaction( )].toLowerCase( ) + "/page_right_hover.tba" ), new FactorDimensionProvider( graphicsContext.getEngine( ), 3, 0.02f, 0.0f ), new Runnable( )
                {
                // Steps one entry forward with a single wrap. Example with 10 entries: index 9
                // gives 10, which wraps to 0.
                @Override
                public void run( )
                    {
                    // CALCULATE NEXT AVATAR
                    int nextIndex = currentIndex + 1;
                    if ( nextIndex >= ( MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( ) ) ) nextIndex -= MatchPreparationScreenState.this.selectingBorder ? borders.size( ) : avatars.size( );

                    // REMOVE DIALOG
                    dialog.remove( );

                    try
                        {
                        // DISPLAY NEW AVATAR DIALOG
                        MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, MatchPreparationScreenState.this.selectingBorder ? avatarId : avatars.get( nextIndex ).getId( ), MatchPreparationScreenState.this.selectingBorder ? borders.get( nextIndex ).getId( ) : borderId );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }
                    }
                } );
            rightButton.getHeight( ).setProvider( new FactorDimensionProvider( graphicsContext.getEngine( ), 3, uiContext.isSmallPhysicalScreen( ) ? 0.1f : 0.05f, 0.0f ) );
            rightButton.setCursorType( 1 );
            rightButton.getWidth( ).setProvider( new FactorDimensionProvider( 3, 0.823f, 0.0f ) );
            // The right arrow starts at the right neighbour's right edge plus two arrow widths.
            rightButton.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( right, 0, 1.0f, 0.0f ), new FactorDimensionProvider( right, 2, 1.0f, 0.0f ), new FactorDimensionProvider( 2, 2f, 0.0f ) } ) );
            rightButton.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 3, 0.5f, 0.0f ), new FactorDimensionProvider( 3, -0.5f, 0.0f ) } ) );
            panel.addComponent( rightButton );

            // CREATE TOGGLE BUTTON
            final UIButton toggleButton = uiContext.getTheme( ).createButton( uiContext.getTheme( ).getToggleButtonStyle( ), "toggle-button", this.selectingBorder ? "Borders" : "Avatars", new Runnable( )
                {
                // Flips selectingBorder and rebuilds the dialog with the same avatar and border.
                // The centre keeps the same pair, the carousel switches to the other list, and
                // currentIndex is looked up again in that list.
                @Override
                public void run( )
                    {
                    // PLAY SOUND
                    try
                        {
                        services.getAudioService( ).playSound( "effect_filter" );
                        }
                    catch ( final Exception e )
                        {
                        // IGNORE
                        }

                    // TOGGLE SELECTION
                    MatchPreparationScreenState.this.selectingBorder = !MatchPreparationScreenState.this.selectingBorder;

                    // RELOAD DIALOGUE
                    try
                        {
                        dialog.remove( );
                        MatchPreparationScreenState.this.renderAvatarDialog( services, uiContext, graphicsContext, avatarId, borderId );
                        }
                    catch ( final Exception e )
                        {
                        uiContext.onError( e );
                        }
                    }
                } );
            toggleButton.getX( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 0, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 2, 0.5f, 0.0f ), new FactorDimensionProvider( 2, -0.5f, 0.0f ) } ) );
            // The toggle is centred under the selection button: its Y is the button's Y plus the
            // button's height plus the toggle's own height.
            toggleButton.getY( ).setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.avatarSelectionButton, 1, 1.0f, 0.0f ), new FactorDimensionProvider( this.avatarSelectionButton, 3, 1.0f, 0.0f ), new FactorDimensionProvider( 3, 1.0f, 0.0f ) } ) );
            panel.addComponent( toggleButton );

            // RECALCULATE DIMENSIONS
            graphicsContext.getEngine( ).recalculateDimensions( );
            }

        /**
         * Undoes what initialise and renderUI added to the engine, in order. The frame events go
         * first, so the bounce handler stops moving the book. Then the book entity is removed, if
         * renderUI created it, and finally the layer created in initialise. The null check covers
         * disposal before both loads finished and renderUI ran.
         */
        @Override
        public void dispose( )
            {
            // CLEAR ENGINE EVENTS
            this.removeEvents( );

            // REMOVE ENTITY
            if ( this.bookEntity != null ) this.engine.getPerspective( ).getUniverse( ).removeEntity( this.spriteLayer, this.bookEntity );

            // REMOVE SPRITE LAYER
            this.engine.getPerspective( ).getUniverse( ).removeLayer( this.spriteLayer );
            }

        /**
         * Removes all relevant {@link FrameEngineEvent FrameEngineEvent}
         */
        private void removeEvents( )
            {
            // REMOVE ALL EVENTS
            for ( final FrameEngineEvent event : this.engineEvents )
                {
                // REMOVE EVENT
                this.engine.removeEngineEvent( event );

                // CALL EXPIRY
                event.onExpiry( );
                }
            }
        }
    }
