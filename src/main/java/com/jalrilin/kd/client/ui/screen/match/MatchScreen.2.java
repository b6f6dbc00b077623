package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PointLight;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.TextElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Screen for a running match; all per-match data lives in the nested state class rather than on
 * the screen itself.
 */
public class MatchScreen extends Screen {

    // State of a running match: board, players, layers, previews, log and turn timer.
    class MatchScreenState extends ScreenState {
        
        /**
         * Pairs a mesh entity with its camera anchor registration so both can be kept and replaced
         * together. Neither argument is checked, and both can be swapped later through the
         * setters, so a holder can outlive the entity it was made with.
         */
        class AnchoredMeshEntity {
        
            private MeshEntity entity;
            private CameraAnchorRegistration registration;
        
            public AnchoredMeshEntity(MeshEntity entity,CameraAnchorRegistration registration) {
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
        
        /**
         * One instance per game log event, grouping the card entities created for that event.
         */
        private class LogEntityInstance {
            
            private GameLogEvent event;
            private List<AnchoredMeshEntity> logCardEntities;
            
            public LogEntityInstance(GameLogEvent event) {
                this.event = event;
                // Starts as an empty list so the getter never returns null, even before any card
                // entity is added.
                this.logCardEntities = new ArrayList<>();
            }

            public GameLogEvent getEvent() {
                return event;
            }

            /**
             * Returns the live list rather than a copy, so callers add or remove entities on this
             * instance directly.
             */
            public List<AnchoredMeshEntity> getLogCardEntities() {
                return logCardEntities;
            }
        }
        
        /**
         * This is the game's own asset Map, not java.util.Map; importing java.util.Map in this
         * file would clash with it.
         */
        Map map;

        int roundCounter;
        int turnCounter;
        int turnPlayerIndex;
        boolean gameActionRunning;
        ActionQueue gameActions;
        boolean gameEnded;
        boolean surrendered;
        Universe universe;
        Universe gameEndUniverse;
        int turnStatsCardsPlayed;
        int turnStatsPowerCardsPlayed;
        int turnStatsArmiesVanquished;
        
        GraphicsContext graphicsContext;
        Random graphicsRandom;
        
        EntityLayer effectsLayerNonBlurred;
        EntityLayer effectsLayerBlurred;

        List<GameLogEvent> events;

        ClientServices services;
        List<MapTileState> tiles;
        PlayerState[] players;
        /**
         * An explicit zero, the same as the field's default. Every other field here starts as
         * null, zero or false and must be assigned before it is used.
         */
        private int logIndex = 0;
        
        // UI
        
        UIContext uiContext;       
        Runnable onMatchDisconnect;
        UIPanel overlayPanel;
        private Runnable removeLogDialog;
        private Runnable removeLogExpansion;
        UIDialog matchLoader;
        MatchMeta matchMeta;
        MatchActions matchActions;
        Element matchLoaderLabel;
        private List<Element> standardUIElements;
        List<UIComponent> standardUIComponents;
        boolean matchStarted;
        private List<Element> previewElements;
        private List<UIComponent> previewButtons;
        private Runnable removePreviewExpansion;

        private int reconnectionAttempts;
        int currentPlayerPlayingCardIndex;
        long currentPlayerPlayingCardTime;
        boolean currentPlayerTurn;
        boolean gameResultReceived;
        boolean turnTimerActive;
        private UIDialog reconnectionLoader;
        private Element reconnectionLoaderLabel;
        
        UIButton redrawOptionButton;
        private Element gameMessageShade;
        private TextElement gameMessageElement;
        private TextElement endTurnButtonText;
        private TimedEngineEvent gameMessageEvent;
        TextElement turnTimerLabel;
        TimedEngineEvent turnTimerEvent;
        private Vector3f lastTouchMoveCameraView;
        long lastHeartbeat;
        private long lastCameraZoom;
        private Vector2f lastTouchDragOrigin;
        private Vector3f defaultCameraView;
        private Vector3f deckLocation;
        private EntityLayer unitLayer;
        private EntityLayer shadeLayer;
        private EntityLayer highlightLayer;
        private UIPanel unitStatePanel;
        private boolean previewShaded;
        private boolean displayingEmoteOptions;
        private LightCluster tileLightCluster;
        private EntityLayer tileLayer;
        private List<MapTileState> selectionTiles;
        private AnchoredMeshEntity currentPlayerPlayingCardAnchor;
        private Element emoteOptionShade;
        private UIPanel emoteOptionPanel;
        private EntityLayer supportLayer;
        private PointLight pointLight;
        private boolean shortAspectRatio;
        private UIPanel traitPanel;
        private boolean expandingPreviewCard;
        private EntityLayer previewLayer;
        private TextureAnimation spriteModelPowerGainAnimation;
        private AnchoredMeshEntity previewUnit;
        private FrameEngineEvent currentPlayerPlayingCardAnimationEvent;
        private AnchoredMeshEntity previewShadeEntity;
        Card lastPlayedCard;
        CardArt lastPlayedCardArt;
        private boolean expandingLogCard;
        private List<LogEntityInstance> logEntityInstances;
        private boolean tipStatePlayedSupportCard;
        private boolean tipStatePlayedArmyCard;
        private boolean tipStatePlayedBeastCard;
        private boolean tipStatePlayedCreeperCard;
        private boolean tipStatePlayedDruidCard;
        private boolean tipStatePlayedDireWolfCard;
        private boolean tipStatePlayedNecromancerCard;
        private boolean tipStatePlayedPyromancerCard;
        private boolean tipStatePlayedWardenCard;
        boolean tipStateWildfireCard;
        private boolean tipStateTriedSupportCard;
        private boolean tipStateTriedLightsGiftCard;
        private boolean tipStateTriedWispSpiritCard;
        private boolean tipStateTriedConsumeCard;
        private EntityLayer floatingTextLayer;
        private EntityLayer focusLayer;
        private EntityLayer previewExpansionLayer;
        private boolean logDisplayed;
        private boolean logExpanded;
        private UIButton endTurnButton;

        /**
         * Private, so states are built only from within MatchScreen, which can still reach a
         * private constructor of its nested class. The constructor sets nothing, so every field
         * except the log list's owner, logIndex, starts at its Java default.
         */
        private MatchScreenState() {}
    }
}
