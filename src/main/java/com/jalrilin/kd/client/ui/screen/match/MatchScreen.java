package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.FilteredTextureProvider;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.texture.TextureSource;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shared assets and text styles are loaded once in setup, and per-match data lives in
 * MatchScreenState.
 */
public class MatchScreen extends Screen
{
    private static final int           LOG_EVENTS_PER_PAGE                  = 4;

    private static final long          RESOURCE_COLLECT_TIME                = 500;
    private static final long          UNIT_ATTACK_TIME                     = 200;
    private static final long          UNIT_DECAY_TIME                      = 1000;
    private static final float         UNIT_DECAY_DISTANCE                  = 1.25f;
    private static final long          UNIT_MOVE_TIME                       = 200;
    private static final long          UNIT_MOVE_TIME_FAKE                  = 200;
    private static final long          ROTATION_TIME                        = 500;
    private static final long          FLOATING_TEXT_FLOAT_TIME             = 1000;
    private static final float         FLOATING_TEXT_FLOAT_DISTANCE         = 5;
    private static final long          CARD_FOCUS_TIME                      = 250;
    private static final long          CARD_DRAW_TIME                       = 500;
    private static final long          CARD_PLAY_TIME                       = 300;
    private static final long          CARD_PLAY_TIME_FAKE                  = 300;
    private static final long          CARD_PLAY_IDLE_TIME                  = 2000;
    private static final long          CARD_DISCARD_IDLE_TIME               = 500;

    private static final long          HEARTBEAT_TIMEOUT                    = 15000;

    /**
     * The camera distance is expected to stay between these two values, and the minimum must stay
     * below the maximum.
     */
    private static final float         CAMERA_MIN_DISTANCE                  = 20;
    private static final float         CAMERA_MAX_DISTANCE                  = 34;

    static TextStyle                   TIMER_TEXT_STYLE;
    private static final TextStyle     SMALL_FLOATING_TEXT_DAMAGE_STYLE     = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0.05f, 0.5, "Germania One", 0);
    private static final TextStyle     SMALL_FLOATING_TEXT_HEAL_STYLE       = new TextStyle(PhotonUtils.getColorFromRgb(0, 255, 0), new Vector3f(0, 0, 0), 0.05f, 0.5, "Germania One", 0);
    private static final TextStyle     FLOATING_TEXT_DAMAGE_STYLE           = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0.05f, 1, "Germania One", 0);
    private static final TextStyle     FLOATING_TEXT_HEAL_STYLE             = new TextStyle(PhotonUtils.getColorFromRgb(0, 255, 0), new Vector3f(0, 0, 0), 0.05f, 1, "Germania One", 0);
    private static TextStyle           ALIAS_TEXT_STYLE;
    private static TextStyle           ALIAS_TEXT_STYLE_LADDER;
    private static TextStyle           GAME_MESSAGE_STYLE;
    private static TextStyle           OUTCOME_HEADING_STYLE;
    private static TextStyle           OUTCOME_LABEL_STYLE;
    private static TextStyle           LOG_TYPE_STYLE;
    private static TextStyle           LOG_DISCARD_STYLE;
    private static TextStyle           INDICATOR_STYLE;
    private static TextStyle           DECK_COUNT_STYLE;

    /**
     * This is static, so its value is shared by every MatchScreen instance and is not reset with a
     * new state.
     */
    private static float               leftMost                             = 0;

    static class SoundSet
    {
        private List<String> sounds;

        protected SoundSet(String... soundNames)
        {
            // Arrays.asList gives a fixed-size list backed by the varargs array. Calling add or
            // remove on the result throws UnsupportedOperationException.
            this.sounds = Arrays.asList(soundNames);
        }

        protected List<String> getSounds()
        {
            return sounds;
        }
    }

    private List<SoundSet>           combatSounds;
    SoundSet                         castleDamageSounds;

    private MeshModel                pulsatingHexModel;
    private MeshModel                pulsatingTileModelBlue;
    private MeshModel                pulsatingTileModelRed;
    private MeshModel                pulsatingUnitModelGold;
    private MeshModel                pulsatingReadyModelBlue;
    private MeshModel                pulsatingReadyModelRed;
    private List<TextureAnimationEvent> pulsatingAnimations;
    private List<TextureAnimationEvent> webAnimations;

    private boolean                  tipStateDifficult;
    private boolean                  tipStateGems;

    public MatchScreen()
    {
        super("match", true, -0.25f);

        setMenuStationaryOverride(true);
    }

    @Override
    public void setup(final UIContext context, final GraphicsContext graphicsContext, final Callback<Void> callback)
    {
        // These styles are static but built here because their fonts come from the context's
        // string provider. They stay null until setup has run, and each later setup call
        // overwrites them for every instance.
        GAME_MESSAGE_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, context.getStringProvider().getFieldFontName(), 1);
        ALIAS_TEXT_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, context.getStringProvider().getHeadingFontName(), 0);
        ALIAS_TEXT_STYLE_LADDER = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, "Fira Sans Compressed", 0);
        TIMER_TEXT_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0, 1, "Germania One", 0);
        LOG_TYPE_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, context.getStringProvider().getLabelFontName(), 1);
        LOG_DISCARD_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0.05f, 1, context.getStringProvider().getLabelFontName(), 1);
        INDICATOR_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, "Overlock", 1);
        OUTCOME_HEADING_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.05f, 1, context.getStringProvider().getLabelFontName(), 1);
        OUTCOME_LABEL_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0.07f, 1, context.getStringProvider().getLabelFontName(), 1);
        DECK_COUNT_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0, 0, 0), 0, 1, context.getStringProvider().getLabelFontName(), 1);

        // Sound sets and styles are ready before the asynchronous animation loading starts. Only
        // the loading decides when the setup callback fires.
        createCombatSoundSets();
        createAnimations(context, graphicsContext, callback);
    }

    private void createCombatSoundSets()
    {
        castleDamageSounds = new SoundSet("combat_castle_1", "combat_castle_2", "combat_castle_3");

        // Sets are added in a fixed order, so each set keeps the same position in this list on
        // every run.
        combatSounds = new ArrayList<SoundSet>();
        combatSounds.add(new SoundSet("combat_body_1", "combat_body_2", "combat_body_3", "combat_body_4", "combat_body_5"));
        combatSounds.add(new SoundSet("combat_wood_1", "combat_wood_2", "combat_wood_3", "combat_wood_4"));
        combatSounds.add(new SoundSet("combat_stone_1", "combat_stone_2", "combat_stone_3", "combat_stone_4"));
        combatSounds.add(new SoundSet("combat_shield_1", "combat_shield_2", "combat_shield_3", "combat_shield_4", "combat_shield_5"));
        combatSounds.add(new SoundSet("combat_plate_1", "combat_plate_2", "combat_plate_3", "combat_plate_4", "combat_plate_5"));
        combatSounds.add(new SoundSet("combat_chain_1", "combat_chain_2", "combat_chain_3", "combat_chain_4", "combat_chain_5"));
        combatSounds.add(new SoundSet("combat_parry_1", "combat_parry_2", "combat_parry_3", "combat_parry_4"));
        combatSounds.add(new SoundSet("combat_ethereal_1", "combat_ethereal_2", "combat_ethereal_3", "combat_ethereal_4"));
        combatSounds.add(new SoundSet("combat_bow_1", "combat_bow_2", "combat_bow_3", "combat_bow_4"));
        combatSounds.add(new SoundSet("combat_fire_1"));
        combatSounds.add(new SoundSet("combat_earth_1", "combat_earth_2"));
        combatSounds.add(new SoundSet("combat_ice_1", "combat_ice_2"));
        combatSounds.add(new SoundSet("combat_magic_1", "combat_magic_2"));
        combatSounds.add(new SoundSet("combat_nature_1"));
        combatSounds.add(new SoundSet("combat_water_1", "combat_water_2"));
        combatSounds.add(new SoundSet("combat_wind_1", "combat_wind_2"));
    }

    private void createAnimations(final UIContext uiContext, final GraphicsContext graphicsContext, final Callback<Void> callback)
    {
        pulsatingAnimations = new ArrayList<TextureAnimationEvent>();
        webAnimations = new ArrayList<TextureAnimationEvent>();

        // The count of 7 must equal the number of createPulsatingAnimation calls below. With fewer
        // calls the setup callback never runs, and with more it runs before every model exists.
        final Batch batch = new Batch(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onSuccess(null);
            }
        }, 7);

        createPulsatingAnimation(graphicsContext, "pulsating-hex-model-white", "resources/animation_sources/pulsate_white_0.png", 40, 0.0f, 1.0f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                // Events are appended in the order their callbacks run, which is not tied to the
                // order of the calls here. Nothing should rely on an event's position in this
                // list.
                pulsatingAnimations.add(event);
                pulsatingHexModel = new MeshModel("pulsating-hex-model-white", graphicsContext.getMeshCache().get("resources/models/static_models/hex_generic.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                // Failures go to the UI context rather than to the setup callback, and the batch
                // is not advanced. The setup callback is therefore not called when any animation
                // fails.
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-unit-model-blue", "resources/animation_sources/pulsate_blue_0.png", 100, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                pulsatingAnimations.add(event);
                pulsatingTileModelBlue = new MeshModel("pulsating-unit-model-blue", graphicsContext.getMeshCache().get("resources/models/static_models/hex_generic.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-unit-model-red", "resources/animation_sources/pulsate_red_0.png", 100, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                pulsatingAnimations.add(event);
                pulsatingTileModelRed = new MeshModel("pulsating-unit-model-red", graphicsContext.getMeshCache().get("resources/models/static_models/hex_generic.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-ready-model-blue", "resources/animation_sources/pulsate_blue_0.png", 20, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                pulsatingAnimations.add(event);
                pulsatingReadyModelBlue = new MeshModel("pulsating-unit-model-blue", graphicsContext.getMeshCache().get("resources/models/static_models/hex_outline.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-ready-model-red", "resources/animation_sources/pulsate_red_0.png", 20, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                pulsatingAnimations.add(event);
                pulsatingReadyModelRed = new MeshModel("pulsating-unit-model-red", graphicsContext.getMeshCache().get("resources/models/static_models/hex_outline.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-unit-model-gold", "resources/animation_sources/pulsate_gold_0.png", 100, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                pulsatingAnimations.add(event);
                pulsatingUnitModelGold = new MeshModel("pulsating-unit-model-gold", graphicsContext.getMeshCache().get("resources/models/static_models/hex_outline.obj", "resources/models/static_models/no_light.sm"), event, 1.0f);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
        createPulsatingAnimation(graphicsContext, "pulsating-web-0", "resources/animation_sources/web_0.png", 100, 0.3f, 0.6f, new Callback<TextureAnimationEvent>()
        {
            @Override
            public void onSuccess(TextureAnimationEvent event)
            {
                // The web animation only produces an event. Unlike the others, no mesh model is
                // built for it.
                webAnimations.add(event);
                batch.onSuccess();
            }

            @Override
            public void onFailure(Exception e)
            {
                uiContext.onError(e);
            }
        });
    }

    private void createPulsatingAnimation(final GraphicsContext graphicsContext, final String name, final String texturePath, final long interval, final float minAlpha, final float maxAlpha, final Callback<TextureAnimationEvent> callback)
    {
        // Both this array and the batch count are fixed at 20, matching the loop and the texture
        // array below. All four must change together, or the batch never completes or reads slots
        // that were never filled.
        final TextureSource textureSources[] = new TextureSource[20];
        final Batch batch = new Batch(new Runnable()
        {
            @Override
            public void run()
            {
                Texture[] textures = new Texture[20];

                for (int index = 0; index < 20; index++)
                {
                    // Texture names are built from the frame index and the path only, not the
                    // alpha range. Two calls with the same path share the same twenty names, as
                    // the blue and red sources each do here with the same 0.3 to 0.6 range.
                    textures[index] = new Texture("pulsate-animation-" + index + "-" + texturePath, textureSources[index]);
                }

                callback.onSuccess(new TextureAnimation(textures, 0, interval, 0).createEvent());
            }
        }, 20);

        // Each frame's translucency is worked out from its index alone. For the 0.3 to 0.6 range,
        // frame 0 gives 0.3, frame 5 gives 0.45, frame 10 gives 0.6 and frame 19 gives 0.33. The
        // cycle therefore peaks at frame 10 and never quite returns to minAlpha before it wraps.
        for (int i = 0; i < 20; i++)
        {
            // Translucency rises from minAlpha to maxAlpha over the first ten frames and falls back over the rest
            float alpha = (i < 10 ? (float)i : 20 - i) / 10.0f * (maxAlpha - minAlpha) + minAlpha;
            // The index is copied into a final local so that each callback writes into its own
            // slot. Frames may complete in any order and still end up in index order in
            // textureSources.
            final int frame = i;

            graphicsContext.getFilteredTextureProvider().getFilteredTextureSource(texturePath, FilteredTextureProvider.Filter.create().withTranslucency(alpha), new Callback<TextureSource>()
            {
                @Override
                public void onSuccess(TextureSource source)
                {
                    textureSources[frame] = source;
                    batch.onSuccess();
                }

                @Override
                public void onFailure(Exception e)
                {
                    // A failing frame reports straight to the caller and never advances the batch.
                    // The animation callback's onSuccess is then not reached, and onFailure can
                    // run once for each frame that fails.
                    callback.onFailure(e);
                }
            });
        }
    }

    @Override
    public ScreenState createState()
    {
        return new MatchScreenState();
    }

    /**
     * Each event records one log entry. Only the fields its type uses are set; the other ints stay
     * 0 and the other references stay null.
     */
    static class GameLogEvent
    {
        public static final int TYPE_CARD_PLAYED        = 0;
        public static final int TYPE_CARD_DISCARDED     = 1;
        public static final int TYPE_COMBAT             = 2;
        public static final int TYPE_UNIT_DAMAGED       = 3;
        public static final int TYPE_UNIT_HEALED        = 4;
        public static final int TYPE_UNIT_DESTROYED     = 5;
        public static final int TYPE_UNIT_STAT_INCREASE = 6;
        public static final int TYPE_UNIT_TRAIT_GAIN    = 7;
        public static final int TYPE_CASTLE_ATTACKED    = 8;
        public static final int TYPE_CASTLE_DAMAGED     = 9;

        private int     type;
        private int     playerIndex;
        private String  cardId;
        private Unit[]  units;
        private int     castleDamage;
        private int     damageIncrease;
        private int     healthIncrease;
        private int     traitGained;

        private GameLogEvent(int type, int playerIndex, String cardId, Unit[] units, int castleDamage, int damageIncrease, int healthIncrease, int traitGained)
        {
            this.type = type;
            this.playerIndex = playerIndex;
            this.cardId = cardId;
            this.units = units;
            this.castleDamage = castleDamage;
            this.damageIncrease = damageIncrease;
            this.healthIncrease = healthIncrease;
            this.traitGained = traitGained;
        }

        /**
         * Card events carry a card id and no units.
         */
        public static GameLogEvent cardPlayed(int playerIndex, String cardId)
        {
            return new GameLogEvent(TYPE_CARD_PLAYED, playerIndex, cardId, null, 0, 0, 0, 0);
        }

        public static GameLogEvent cardDiscarded(int playerIndex, String cardId)
        {
            return new GameLogEvent(TYPE_CARD_DISCARDED, playerIndex, cardId, null, 0, 0, 0, 0);
        }

        /**
         * The varargs array is stored as given. A call with no units stores an empty array, and an
         * explicit null array leaves units null.
         */
        public static GameLogEvent combat(int playerIndex, Unit... units)
        {
            return new GameLogEvent(TYPE_COMBAT, playerIndex, null, units, 0, 0, 0, 0);
        }

        /**
         * Single-unit events wrap the unit in a one-element array, so getUnits()[0] is always
         * present for these types.
         */
        public static GameLogEvent unitDamage(int playerIndex, Unit unit)
        {
            return new GameLogEvent(TYPE_UNIT_DAMAGED, playerIndex, null, new Unit[] { unit }, 0, 0, 0, 0);
        }

        public static GameLogEvent unitHealed(int playerIndex, Unit unit)
        {
            return new GameLogEvent(TYPE_UNIT_HEALED, playerIndex, null, new Unit[] { unit }, 0, 0, 0, 0);
        }

        public static GameLogEvent unitDestroyed(int playerIndex, Unit unit)
        {
            return new GameLogEvent(TYPE_UNIT_DESTROYED, playerIndex, null, new Unit[] { unit }, 0, 0, 0, 0);
        }

        public static GameLogEvent statIncrease(int playerIndex, Unit unit, int damageIncrease, int healthIncrease)
        {
            return new GameLogEvent(TYPE_UNIT_STAT_INCREASE, playerIndex, null, new Unit[] { unit }, 0, damageIncrease, healthIncrease, 0);
        }

        public static GameLogEvent traitGain(int playerIndex, Unit unit, int traitGained)
        {
            return new GameLogEvent(TYPE_UNIT_TRAIT_GAIN, playerIndex, null, new Unit[] { unit }, 0, 0, 0, traitGained);
        }

        /**
         * This records both the attacking unit and the damage dealt to the castle.
         */
        public static GameLogEvent castleAttacked(int playerIndex, Unit unit, int castleDamage)
        {
            return new GameLogEvent(TYPE_CASTLE_ATTACKED, playerIndex, null, new Unit[] { unit }, castleDamage, 0, 0, 0);
        }

        /**
         * This carries damage only, so getUnits returns null for this type.
         */
        public static GameLogEvent castleDamaged(int playerIndex, int castleDamage)
        {
            return new GameLogEvent(TYPE_CASTLE_DAMAGED, playerIndex, null, null, castleDamage, 0, 0, 0);
        }

        public int getType()
        {
            return type;
        }

        public int getPlayerIndex()
        {
            return playerIndex;
        }

        public String getCardId()
        {
            return cardId;
        }

        /**
         * This returns the stored array itself, so changes made by a caller are seen by the event.
         */
        public Unit[] getUnits()
        {
            return units;
        }

        public int getCastleDamage()
        {
            return castleDamage;
        }

        public int getDamageIncrease()
        {
            return damageIncrease;
        }

        public int getHealthIncrease()
        {
            return healthIncrease;
        }

        public int getTraitGained()
        {
            return traitGained;
        }

        /**
         * This is a snapshot of a unit for the log. Base damage and health are kept apart from
         * their bonuses, and the traits list is stored as passed in.
         */
        public static class Unit
        {
            private Card unitCard;
            private int unitDamage;
            private int unitDamageBonus;
            private int unitHealth;
            private int unitHealthBonus;
            private int damageReceived;
            private List<Integer> unitTraits;

            public Unit(Card unitCard, int unitDamage, int unitDamageBonus, int unitHealth, int unitHealthBonus, int damageReceived, List<Integer> unitTraits)
            {
                this.unitCard = unitCard;
                this.unitDamage = unitDamage;
                this.unitDamageBonus = unitDamageBonus;
                this.unitHealth = unitHealth;
                this.unitHealthBonus = unitHealthBonus;
                this.damageReceived = damageReceived;
                this.unitTraits = unitTraits;
            }

            public Card getUnitCard()
            {
                return unitCard;
            }

            public int getUnitDamage()
            {
                return unitDamage;
            }

            public int getUnitHealth()
            {
                return unitHealth;
            }

            public int getUnitDamageBonus()
            {
                return unitDamageBonus;
            }

            public int getUnitHealthBonus()
            {
                return unitHealthBonus;
            }

            public int getDamageReceived()
            {
                return damageReceived;
            }

            public List<Integer> getUnitTraits()
            {
                return unitTraits;
            }
        }
    }

    /**
     * This is an inner class rather than a static one, so every state reaches the screen's models,
     * animations and sound sets through its enclosing MatchScreen.
     */
    class MatchScreenState extends ScreenState
    {
        private boolean      connected;

        private boolean      cameraRotating;
        private List<CameraAnchor> cameraAchors;
        private Vector3f     cameraView;
        private float        cameraShakeX;
        private float        cameraShakeY;

        long                 actionWaitTime;

        PlayerState          currentPlayer;
        int                  currentPlayerIndex;
        boolean              currentPlayerMovingUnit;
        UnitState            currentPlayerMovingUnitState;
        FrameEngineEvent     currentPlayerMovingUnitAnimationEvent;
        long                 currentPlayerMovingUnitTime;
        boolean              currentPlayerPlayingCard;

        private CampaignChapter campaignChapter;
        CampaignMission      campaignMission;
        private boolean      campaignMissionCompleted;

        private EntityLayer[] cardLayers;

        /**
         * Subclasses give a viewport position as fractions and receive the matching world point
         * each time update is called.
         */
        private abstract class CameraAnchor
        {
            public void update()
            {
                Perspective perspective = graphicsContext.getEngine().getPerspective();
                // The factors are fractions of the current viewport size, read on every update so
                // that the anchor follows a resize. For example, 0.25 and 0.5 on a 1920 by 1080
                // viewport pick screen point (480, 540) before it is projected into the world.
                Vector3f worldPoint = PhotonUtils.getWorldPoint(new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor()), perspective);

                onUpdate(worldPoint);
            }

            public abstract float getXFactor();

            public abstract float getYFactor();

            public abstract void onUpdate(Vector3f point);
        }
    }
}
