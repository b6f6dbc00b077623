package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.Utils;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.PowerProperties;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.asset.card.effect.CardEffect;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.asset.tile.PropModel;
import com.jalrilin.kd.asset.tile.PropSet;
import com.jalrilin.kd.asset.tile.TileModel;
import com.jalrilin.kd.asset.tile.TileTexture;
import com.jalrilin.kd.calc.Count;
import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;
import com.jalrilin.kd.client.art.graphics.FilteredTextureProvider;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.art.graphics.TextureCache;
import com.jalrilin.kd.client.service.AssetService;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.photon.DirectionalLight;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.PointLight;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.StaticDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.mesh.MemoryMesh;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.mesh.SurfaceProximity;
import com.jalrilin.photon.particle.ParticleEffectContext;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.texture.TextureSource;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UISlider;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanelTheme;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextProvider;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Matrix4f;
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
        final MatchScreen    screen = MatchScreen.this;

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
         * Handle returned when an anchor is registered. Calling remove() takes the anchor down
         * when its entity goes away.
         */
        private abstract class CameraAnchorRegistration {

            public abstract void remove();

            public abstract void reregister();
        }

        /**
         * Builds the log view for the page starting at the field logIndex. It hides the match UI,
         * disables the card layers, draws up to four events and adds paging and close buttons.
         * removeLogDialog is the only step that reverses this.
         */
        private void displayLogDialog() {
            try {
                // These layout factors are shared with the card anchors. Column n, from 0 to 3, is
                // centred at (n + 1) * 0.2 of the width, giving 0.2, 0.4, 0.6 and 0.8. The
                // anchors' getXFactor and getYFactor repeat 0.2 and 0.5 as their own locals, so a
                // change here must also be made there, or the labels and the 3D cards drift apart.
                // horizontalCenter (0.5) also serves as the vertical centre factor below.
                float stepDimensions = 0.2F;
                float horizontalCenter = 0.5F;
                float firstRow = 0.75F;

                // The camera is moved only when the game has ended: view (100, 0, 100) with an
                // orbit Y of 124 degrees. The cameraView field is overwritten as well.
                // removeLogDialog puts back fixed values rather than the ones in use before: view
                // at the origin, both orbits at 0 and distance 7, a distance this method never
                // sets.
                if (gameEnded) {
                    cameraView.set(100, 0, 100);
                    graphicsContext.getCamera().getView().set(cameraView);
                    graphicsContext.getCamera().getOrbit().setY((float) Math.toRadians(124));
                    graphicsContext.getCamera().update();
                }

                // The turn timer label is taken off the overlay instead of hidden; removeLogDialog
                // adds it back.
                overlayPanel.removeElement(turnTimerLabel);
                // Zero visible bounds hide each standard element while it stays on the panel.
                // removeLogDialog restores the bounds to 0, 1, 0, 1.
                for (Element element : standardUIElements) {
                    element.setVisibleBounds(0, 0, 0, 0); // Hide Everything
                }

                // Components are removed outright rather than hidden. removeLogDialog adds them
                // back through overlayPanel.addComponent.
                for (UIComponent component : standardUIComponents) {
                    component.remove(); // Kill Everything
                }

                // The match's card layers and the focus layer are disabled while the log is open,
                // and removeLogDialog enables them again. The log's own entities go into
                // previewLayer, which is not among the layers disabled here.
                for (EntityLayer layer : cardLayers) {
                    layer.getProperties().setEnabled(false);
                }

                focusLayer.getProperties().setEnabled(false);

                // This is a fresh list on every call. removeLogDialog removes exactly the elements
                // recorded here from overlayPanel, so every element added to the overlay below
                // must also be added to this list, or it stays on screen after the log closes.
                previewElements = new ArrayList<>();

                // removeLogDialog later removes previewShadeEntity from shadeLayer and removes its
                // anchor registration when the log closes.
                addPreviewShade();

                // Both flags are set before the entries are built and are cleared only by
                // removeLogDialog. If an exception stops this method partway, they remain set.
                previewShaded = true;
                logDisplayed = true;

                // logEntityInstances is reused across calls rather than replaced. Clearing it
                // drops the entries of any earlier display, whose registrations and entities a
                // previous close has already removed. Without the clear, they would be removed
                // again on the next close, and the list would keep growing with every page.
                logEntityInstances.clear();

                // Names are resolved once per call, one per player. event.getPlayerIndex() indexes
                // this array, so it must be below players.length.
                String[] playerAliases = new String[players.length];
                for (int playerIndex = 0; playerIndex < players.length; playerIndex++) {
                    // Outside a campaign, the player's own alias is shown. In a campaign, the
                    // index equal to currentPlayerIndex takes the mission's player character and
                    // every other index takes the opponent character. The name comes from the
                    // string key "character_name__" plus the character id.
                    if (campaignMission == null) {
                        playerAliases[playerIndex] = players[playerIndex].getPlayer().getAlias();
                    } else {
                        AssetService assets = services.getAssetService();
                        CampaignCharacter character = assets.get(CampaignCharacter.class, (playerIndex == this.currentPlayerIndex) ? campaignMission.getPlayerCharacterId() : campaignMission.getOpponentCharacterId());
                        playerAliases[playerIndex] = uiContext.getStringProvider().getString("character_name__" + character.getId());
                    }
                }

                // The loop variable logIndex shadows the field of the same name. Inside this loop
                // logIndex is the slot on the page, 0 to 3, and this.logIndex is the first event
                // of the page, so the event shown is events[this.logIndex + logIndex]. After the
                // loop, and inside the paging Runnables, logIndex means the field again. The loop
                // stops after four slots or at the end of the list, whichever comes first; with 10
                // events and this.logIndex 7, only slots 0 to 2 are filled.
                for (int logIndex = 0; (logIndex + this.logIndex) < events.size() && logIndex < 4; logIndex++) {
                    GameLogEvent event = events.get(logIndex + this.logIndex);
                    LogEntityInstance logEntityInstance = new LogEntityInstance(event);
                    logEntityInstances.add(logEntityInstance);

                    // Header (entry number, player name, event type)
                    Element postLabel = uiContext.getTheme().createLabel("log-index-" + logIndex, String.valueOf(this.logIndex + logIndex + 1), true, LOG_TYPE_STYLE);
                    // The entry number is 1-based across the whole log: with this.logIndex 6, slot
                    // 0 shows "7". All three header labels share the column X. The number sits at
                    // firstRow (0.75), the alias at firstRow - 0.03 (0.72) and the type text at
                    // 0.25.
                    postLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                    postLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, firstRow, 0));
                    overlayPanel.addElement(postLabel);
                    previewElements.add(postLabel);

                    // The alias label uses the theme's default style, unlike the number and type
                    // labels.
                    Element logPlayerLabel = uiContext.getTheme().createLabel("log-alias-" + logIndex, playerAliases[event.getPlayerIndex()], true);
                    logPlayerLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                    logPlayerLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, firstRow - 0.03F, 0));
                    overlayPanel.addElement(logPlayerLabel);
                    previewElements.add(logPlayerLabel);

                    // The type text is looked up as "game_log_string__" plus the numeric type, so
                    // each type handled below needs a string under that key.
                    Element logTypeLabel = uiContext.getTheme().createLabel("log-type-" + logIndex, uiContext.getStringProvider().getString("game_log_string__" + event.getType()), true, LOG_TYPE_STYLE);
                    logTypeLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                    logTypeLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.25F, 0));
                    overlayPanel.addElement(logTypeLabel);
                    previewElements.add(logTypeLabel);

                    // A type with no case here gets only the three header labels, with no 3D
                    // entity and no icons.
                    switch (event.getType()) {
                        case 0: {
                            // Center Card Preview
                            Card card = services.getAssetService().get(Card.class, event.getCardId());
                            CardArt cardArt = services.getAssetService().get(CardArt.class, card.getArt());
                            CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());
                            MeshEntity cardEntity = createCardEntity(card, cardArt, cardArtTemplate);
                            // A copy of the loop variable, because the anonymous anchor can
                            // capture only an effectively final local. It fixes the column that
                            // this card follows.
                            int index = logIndex;
                            // onUpdate receives the world point behind the screen point given by
                            // getXFactor and getYFactor, here the column and 0.5. It is re-run
                            // whenever the anchor is updated, so the card follows camera and
                            // viewport changes.
                            CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                @Override
                                public void onUpdate(Vector3f anchorPoint) {
                                    // The placement point is the anchor point moved 0.0001 along
                                    // the normalised projection vector between the camera view and
                                    // the anchor.
                                    Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                    final float CARD_SCALE = 0.4F;
                                    final float OFFSET = 0.0001F;

                                    Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                    Matrix4f cardMatrix = new Matrix4f();
                                    cardMatrix.setIdentity();
                                    cardMatrix.translate(translatedPoint);
                                    cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                    // LWJGL's translate, scale and rotate multiply onto the right
                                    // of the matrix. Vertices are therefore turned first, then
                                    // scaled by CARD_SCALE (0.4), then moved to the point. The yaw
                                    // follows the camera orbit X so the card turns with the
                                    // camera.
                                    cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                    Matrix4f cameraVerticalRotation = new Matrix4f();
                                    cameraVerticalRotation.setIdentity();
                                    // The pitch is π minus the camera orbit Y. With the 124 degree
                                    // orbit set when the game has ended, this gives 56 degrees.
                                    cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                    Matrix4f cameraAxisRotation = new Matrix4f();
                                    // Matrix4f.mul(left, right, dest) stores left × right, so the
                                    // pitch acts on the vertices before the yaw, scale and
                                    // translation held in cardMatrix. Swapping the operands
                                    // changes the result.
                                    Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                    Matrix4f cardFlipMatrix = new Matrix4f();
                                    cardFlipMatrix.setIdentity();
                                    cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                    // The half turn about Y is the innermost step. It turns the
                                    // card round before the pitch and yaw are applied.
                                    Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                    // Both the entity location and its static model matrix are
                                    // updated with the same translated point on every anchor
                                    // update.
                                    cardEntity.getLocation().set(translatedPoint);
                                    cardEntity.setStaticModelMatrix(modelMatrix);
                                }

                                @Override
                                public float getXFactor() {
                                    float stepDimensions = 0.2F;
                                    return (index + 1) * stepDimensions;
                                }

                                @Override
                                public float getYFactor() {
                                    float horizontalCenter = 0.5F;
                                    return horizontalCenter;
                                }
                            });
                            // The entity and its registration are kept together in
                            // logEntityInstance. removeLogDialog then removes both when the log
                            // closes or pages.
                            AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(cardEntity, cameraAnchorRegistration);
                            logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);
                            // Added to previewLayer so it stays visible while the card layers are
                            // off.
                            universe.addEntity(previewLayer, cardEntity);
                            break;
                        }
                        // Same card preview as the case above, with a discard "X" added over the
                        // card.
                        case 1: {
                            // Center Card Preview
                            Card card = services.getAssetService().get(Card.class, event.getCardId());
                            CardArt cardArt = services.getAssetService().get(CardArt.class, card.getArt());
                            CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());
                            MeshEntity cardEntity = createCardEntity(card, cardArt, cardArtTemplate);
                            int index = logIndex;
                            CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                @Override
                                public void onUpdate(Vector3f anchorPoint) {
                                    Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                    final float CARD_SCALE = 0.4F;
                                    final float OFFSET = 0.0001F;

                                    Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                    Matrix4f cardMatrix = new Matrix4f();
                                    cardMatrix.setIdentity();
                                    cardMatrix.translate(translatedPoint);
                                    cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                    cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                    Matrix4f cameraVerticalRotation = new Matrix4f();
                                    cameraVerticalRotation.setIdentity();
                                    cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                    Matrix4f cameraAxisRotation = new Matrix4f();
                                    Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                    Matrix4f cardFlipMatrix = new Matrix4f();
                                    cardFlipMatrix.setIdentity();
                                    cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                    Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                    cardEntity.getLocation().set(translatedPoint);
                                    cardEntity.setStaticModelMatrix(modelMatrix);
                                }

                                @Override
                                public float getXFactor() {
                                    float stepDimensions = 0.2F;
                                    return (index + 1) * stepDimensions;
                                }

                                @Override
                                public float getYFactor() {
                                    float horizontalCenter = 0.5F;
                                    return horizontalCenter;
                                }
                            });
                            AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(cardEntity, cameraAnchorRegistration);
                            logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);
                            universe.addEntity(previewLayer, cardEntity);

                            // Discard Indicator
                            Element discardLabel = uiContext.getTheme().createLabel("log-discard-indicator", "X", true, LOG_DISCARD_STYLE);
                            // The "X" is centred on the card's column at Y 0.5, with height 0.2
                            // and a width equal to its height.
                            discardLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            discardLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            discardLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.2F, 0));
                            discardLabel.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                            overlayPanel.addElement(discardLabel);
                            previewElements.add(discardLabel);
                            break;
                        }
                        // Two units are read, so event.getUnits() must hold at least two entries.
                        // Both are drawn in the same column at half the single-card scale (0.2):
                        // unit 0 at the vertical factor 0.6 and unit 1 at 0.4.
                        case 2: {
                            // Combat between two units
                            final int combatUnits = 2;

                            for (int unitIndex = 0; unitIndex < combatUnits; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                // Troopers are card type 2. Only other types are cast to
                                // ArmyProperties. For troopers, maxUnitHealth is 0 and the damaged
                                // flag passed below is always false, so the null armyProperties is
                                // never read.
                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                // Maximum health is base health plus the health bonus. With base 5
                                // and bonus 2 the maximum is 7, and a current health of 6 marks
                                // the unit as damaged.
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                // The entity below picks its decal by card type, so
                                // getDecalImages() needs an entry at every card type that can
                                // reach the log.
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                // finalUnitIndex copies the loop counter so getYFactor can tell
                                // the two units apart.
                                int finalUnitIndex = unitIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        float verticalGap = 0.1F;
                                        // Unit 0 sits 0.1 above the centre factor and unit 1 sits
                                        // 0.1 below it, giving 0.6 and 0.4.
                                        float verticalOffset = (finalUnitIndex == 0) ? verticalGap : -verticalGap;
                                        return horizontalCenter + verticalOffset;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);

                                // Take Damage
                                if (unit.getDamageReceived() > 0 || unitIndex == 1) {
                                    // Unit 0 gets a label only when it took damage; unit 1 always
                                    // gets one, even "-0". The label's Y factor matches its unit's
                                    // anchor, 0.6 or 0.4, so each number sits on its unit.
                                    Element damageNumberLabel = uiContext.getTheme().createLabel("log-damage-" + unitIndex, "-" + String.valueOf(unit.getDamageReceived()), true, FLOATING_TEXT_DAMAGE_STYLE);
                                    damageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                                    final float verticalGap = 0.1F;
                                    final float verticalOffset = (unitIndex == 0) ? verticalGap : -verticalGap;
                                    damageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter + verticalOffset, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                                    damageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                                    damageNumberLabel.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                                    overlayPanel.addElement(damageNumberLabel);
                                    previewElements.add(damageNumberLabel);
                                }
                            }

                            // Combat icon
                            Texture combatTexture = graphicsContext.getTextureCache().get("resources/images/ui/log_icon_combat.tba");
                            // The combat icon sits at the column centre, 0.5, between the two
                            // units.
                            Element combatIcon = new Element(combatTexture);
                            combatIcon.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            combatIcon.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            combatIcon.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));
                            combatIcon.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                            overlayPanel.addElement(combatIcon);
                            previewElements.add(combatIcon);
                            break;
                        }
                        // One unit drawn at the centre, with the gained trait shown in the heal
                        // style.
                        case 7: {
                            // Trait gained
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        return horizontalCenter;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);
                            }

                            // Gain trait
                            Element traitLabel = uiContext.getTheme().createLabel("log-damage-" + 0, "+ " + uiContext.getStringProvider().getString("card_trait_name__" + event.getTraitGained()), true, FLOATING_TEXT_HEAL_STYLE);
                            // The text is "+ " followed by the name stored under
                            // "card_trait_name__" plus the trait. It sits at Y 0.42, and its width
                            // follows the text.
                            traitLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            final float verticalGap = 0.42F;
                            final float verticalOffset = verticalGap;
                            traitLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, verticalOffset, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            traitLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.03F, 0));
                            traitLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                            overlayPanel.addElement(traitLabel);
                            previewElements.add(traitLabel);
                            break;
                        }
                        // One unit, with the damage it received shown as "-" and the amount at the
                        // unit's centre.
                        case 3: {
                            // Unit damaged
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        return horizontalCenter;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);

                                // Take Damage
                                Element damageNumberLabel = uiContext.getTheme().createLabel("log-damage-" + unitIndex, "-" + String.valueOf(unit.getDamageReceived()), true, FLOATING_TEXT_DAMAGE_STYLE);
                                damageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                                damageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                                damageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                                damageNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                                overlayPanel.addElement(damageNumberLabel);
                                previewElements.add(damageNumberLabel);
                            }
                            break;
                        }
                        // The healed amount is read from getDamageReceived and shown with "+" in
                        // the heal style.
                        case 4: {
                            // Unit healed
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        return horizontalCenter;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);

                                // Healing
                                Element damageNumberLabel = uiContext.getTheme().createLabel("log-heal-" + unitIndex, "+" + String.valueOf(unit.getDamageReceived()), true, FLOATING_TEXT_HEAL_STYLE);
                                damageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                                damageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                                damageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                                damageNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                                overlayPanel.addElement(damageNumberLabel);
                                previewElements.add(damageNumberLabel);
                            }
                            break;
                        }
                        // One unit with an "X" over it. The "X" height is 0.1, half the 0.2 used
                        // for a discarded card, and the unit is drawn at half the card scale.
                        case 5: {
                            // Unit destroyed
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        return horizontalCenter;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);
                                // Discard Indicator
                                Element discardLabel = uiContext.getTheme().createLabel("log-destroyed-" + unitIndex, "X", true, LOG_DISCARD_STYLE);
                                // The "X" is centred on the unit at Y 0.5, and its width follows
                                // the text.
                                discardLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                                discardLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                                discardLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));
                                discardLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                                overlayPanel.addElement(discardLabel);
                                previewElements.add(discardLabel);
                            }
                            break;
                        }
                        // One unit, with a damage number and a health number shown only when the
                        // matching increase is above zero. If both are zero, only the unit
                        // appears.
                        case 6: {
                            // Damage and health increase
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        return horizontalCenter;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);
                            }

                            // Damage
                            if (event.getDamageIncrease() > 0) {
                                Element damageNumberLabel = uiContext.getTheme().createLabel("log-damage-" + 0, "+" + String.valueOf(event.getDamageIncrease()), true, FLOATING_TEXT_HEAL_STYLE);
                                // The damage number adds +0.05 to X and the health number adds
                                // -0.04, so the two sit on opposite sides of the column centre.
                                // Both shift Y by -0.05 and use the own-size factor 0.495 in place
                                // of 0.5.
                                damageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, 0.495F, 0), new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.05F, 0)));
                                damageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0), new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.05F, 0)));
                                damageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.04F, 0));
                                damageNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                                overlayPanel.addElement(damageNumberLabel);
                                previewElements.add(damageNumberLabel);
                            }

                            // Health
                            if (event.getHealthIncrease() > 0) {
                                Element healthNumberLabel = uiContext.getTheme().createLabel("log-health-" + 0, "+" + String.valueOf(event.getHealthIncrease()), true, FLOATING_TEXT_HEAL_STYLE);
                                healthNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, 0.495F, 0), new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.04F, 0)));
                                healthNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter, 0), new FactorDimensionProvider(3, horizontalCenter, 0), new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.05F, 0)));
                                healthNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.04F, 0));
                                healthNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                                overlayPanel.addElement(healthNumberLabel);
                                previewElements.add(healthNumberLabel);
                            }
                            break;
                        }
                        // Only units[0] is read here, so unitIndex is always 0. Its label appears
                        // only when it took damage, and the unit sits at 0.6. The combat icon is
                        // at 0.5, and the castle icon and castle damage are at 0.4.
                        case 8: {
                            // Unit combat with castle damage
                            for (int unitIndex = 0; unitIndex < 1; unitIndex++) {
                                GameLogEvent.Unit unit = event.getUnits()[unitIndex];

                                Card unitCard = unit.getUnitCard();
                                CardArt cardArt = services.getAssetService().get(CardArt.class, unitCard.getArt());
                                CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate());

                                boolean trooper = unitCard.getType() == 2;
                                ArmyProperties armyProperties = null;
                                if (!trooper){
                                    armyProperties = (ArmyProperties) unitCard.castProperties();
                                }
                                int maxUnitHealth = trooper ? 0 : (armyProperties.getStatistics().getHealth() + unit.getUnitHealthBonus());
                                int unitHealth = unit.getUnitHealth();

                                MeshEntity unitEntity = GraphicsUtils.createUnitEntity(
                                cardArt.getName(), // Name
                                graphicsContext.getTextProvider(), // Text Provider
                                graphicsContext.getTextureCache(), // Texture Cache
                                graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + cardArt.getPortraitImageFile()), // Portrait
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[unitCard.getType()]), // Card Decal
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage()), // Damage Icon
                                graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage()), // Health Icon
                                (float) cardArtTemplate.getUnitPortraitWidth(), // Portrait Size Width
                                (float) cardArtTemplate.getUnitPortraitHeight(), // Portrait Size Height
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), // Damage Text Offset X
                                (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY(), // Damage Text Offset Y
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX(), // Damage Icon Offset X
                                (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY(), // Damage Icon Offset Y
                                (float) cardArtTemplate.getUnitDamageWidth(), // Damage Width Size
                                (float) cardArtTemplate.getUnitDamageHeight(), // Damage Height Size
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), // Health Text Offset X
                                (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY(), // Health Text Offset Y
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX(), // Health Icon Offset X
                                (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY(), // Health Icon Offset Y
                                (float) cardArtTemplate.getUnitHealthWidth(), // Health Icon Width Size
                                (float) cardArtTemplate.getUnitHealthHeight(), // Health Icon Height Size
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX(), // Decal Offset X
                                (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY(), // Decal Offset Y
                                (float) cardArtTemplate.getUnitDecalWidth(), // Decal Icon Width Size
                                (float) cardArtTemplate.getUnitDecalHeight(), // Decal Icon Height Size
                                unit.getUnitDamage(), // Damage
                                unitHealth, // Health
                                !trooper && unitHealth < maxUnitHealth, // Health Damaged
                                unit.getUnitDamageBonus(), // Damage Bonus
                                unit.getUnitHealthBonus(), // Health Bonus
                                unit.getUnitTraits() // Traits
                                );
                                universe.addEntity(previewLayer, unitEntity);

                                // Center Card Preview
                                int index = logIndex;
                                // Always 0 in this loop, which places the unit at the vertical
                                // factor 0.6.
                                int finalUnitIndex = unitIndex;
                                CameraAnchorRegistration cameraAnchorRegistration = registerCameraAnchor(new CameraAnchor() {
                                    @Override
                                    public void onUpdate(Vector3f anchorPoint) {
                                        Vector3f translationVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), anchorPoint));
                                        final float CARD_SCALE = 0.2F;
                                        final float OFFSET = 0.0001F;

                                        Vector3f translatedPoint = PhotonUtils.translateInDirection(anchorPoint, translationVector, OFFSET);
                                        Matrix4f cardMatrix = new Matrix4f();
                                        cardMatrix.setIdentity();
                                        cardMatrix.translate(translatedPoint);
                                        cardMatrix.scale(new Vector3f(CARD_SCALE, CARD_SCALE, CARD_SCALE));
                                        cardMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                        Matrix4f cameraVerticalRotation = new Matrix4f();
                                        cameraVerticalRotation.setIdentity();
                                        cameraVerticalRotation.rotate(PhotonUtils.normaliseRadians((-graphicsContext.getCamera().getOrbit().getY()) + (float) Math.PI), PhotonUtils.X_AXIS);

                                        Matrix4f cameraAxisRotation = new Matrix4f();
                                        Matrix4f.mul(cardMatrix, cameraVerticalRotation, cameraAxisRotation);

                                        Matrix4f cardFlipMatrix = new Matrix4f();
                                        cardFlipMatrix.setIdentity();
                                        cardFlipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);
                                        Matrix4f modelMatrix = Matrix4f.mul(cameraAxisRotation, cardFlipMatrix, new Matrix4f());

                                        unitEntity.getLocation().set(translatedPoint);
                                        unitEntity.setStaticModelMatrix(modelMatrix);
                                    }

                                    @Override
                                    public float getXFactor() {
                                        float stepDimensions = 0.2F;
                                        return (index + 1) * stepDimensions;
                                    }

                                    @Override
                                    public float getYFactor() {
                                        float horizontalCenter = 0.5F;
                                        float verticalGap = 0.1F;
                                        float verticalOffset = (finalUnitIndex == 0) ? verticalGap : -verticalGap;
                                        return horizontalCenter + verticalOffset;
                                    }
                                });
                                AnchoredMeshEntity anchoredMeshEntity = new AnchoredMeshEntity(unitEntity, cameraAnchorRegistration);
                                logEntityInstance.getLogCardEntities().add(anchoredMeshEntity);

                                // Take Damage
                                if (unit.getDamageReceived() > 0 || unitIndex == 1) {
                                    Element damageNumberLabel = uiContext.getTheme().createLabel("log-damage-" + unitIndex, "-" + String.valueOf(unit.getDamageReceived()), true, FLOATING_TEXT_DAMAGE_STYLE);
                                    damageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                                    final float verticalGap = 0.1F;
                                    final float verticalOffset = (unitIndex == 0) ? verticalGap : -verticalGap;
                                    damageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, horizontalCenter + verticalOffset, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                                    damageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                                    damageNumberLabel.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                                    overlayPanel.addElement(damageNumberLabel);
                                    previewElements.add(damageNumberLabel);
                                }
                            }

                            // Combat icon
                            Texture combatTexture = graphicsContext.getTextureCache().get("resources/images/ui/log_icon_combat.tba");
                            Element combatIcon = new Element(combatTexture);
                            combatIcon.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            combatIcon.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            combatIcon.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));
                            combatIcon.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                            overlayPanel.addElement(combatIcon);
                            previewElements.add(combatIcon);

                            // Castle damage
                            Texture castleTexture = graphicsContext.getTextureCache().get("resources/images/ui/log_icon_castle.tba");
                            Element castleIcon = new Element(castleTexture);
                            castleIcon.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            castleIcon.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.4F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            castleIcon.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));
                            castleIcon.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                            overlayPanel.addElement(castleIcon);
                            previewElements.add(castleIcon);

                            // The castle damage number shares the castle icon's position, 0.4, and
                            // is always shown, even as "-0".
                            Element castleDamageNumberLabel = uiContext.getTheme().createLabel("log-damage-castle", "-" + String.valueOf(event.getCastleDamage()), true, FLOATING_TEXT_DAMAGE_STYLE);
                            castleDamageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            castleDamageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.4F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            castleDamageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                            castleDamageNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                            overlayPanel.addElement(castleDamageNumberLabel);
                            previewElements.add(castleDamageNumberLabel);
                            break;
                        }
                        // No unit is drawn. The castle icon and the castle damage number share the
                        // same point at 0.5.
                        case 9: {
                            // Castle damage
                            Texture castleTexture = graphicsContext.getTextureCache().get("resources/images/ui/log_icon_castle.tba");
                            Element castleIcon = new Element(castleTexture);
                            castleIcon.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            castleIcon.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            castleIcon.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));
                            castleIcon.getWidth().setProvider(new FactorDimensionProvider(3, 1, 0));
                            overlayPanel.addElement(castleIcon);
                            previewElements.add(castleIcon);

                            Element castleDamageNumberLabel = uiContext.getTheme().createLabel("log-damage-castle", "-" + String.valueOf(event.getCastleDamage()), true, FLOATING_TEXT_DAMAGE_STYLE);
                            castleDamageNumberLabel.getX().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 2, (logIndex + 1) * stepDimensions, 0), new FactorDimensionProvider(2, horizontalCenter, 0)));
                            castleDamageNumberLabel.getY().setProvider(new SumDimensionProvider(true, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0), new FactorDimensionProvider(3, horizontalCenter, 0)));
                            castleDamageNumberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.06F, 0));
                            castleDamageNumberLabel.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
                            overlayPanel.addElement(castleDamageNumberLabel);
                            previewElements.add(castleDamageNumberLabel);
                            break;
                        }
                    }
                }

                // removeLogDialog reads previewButtons, previewElements and logEntityInstances
                // when it runs, not when it is created. These fields must therefore still hold the
                // lists filled by this call when the log is closed or paged. Every button added
                // below goes into this list so the close step can take it off the panel.
                previewButtons = new ArrayList<>();

                // Restores the match view when the log is closed or paged
                removeLogDialog = new Runnable() {
                    @Override
                    public void run() {
                        // Camera values are restored only when the game has ended, and fixed
                        // values are used: view at the origin, orbits 0, distance 7.
                        if (gameEnded) {
                            graphicsContext.getCamera().getView().set(0, 0, 0);
                            graphicsContext.getCamera().getOrbit().setX((float) Math.toRadians(0));
                            graphicsContext.getCamera().getOrbit().setY((float) Math.toRadians(0));
                            graphicsContext.getCamera().setDistanceFromView(7F);
                            graphicsContext.getCamera().update();
                        }

                        // The layers disabled when the log opened are enabled again.
                        focusLayer.getProperties().setEnabled(true);
                        for (EntityLayer layer : cardLayers) {
                            layer.getProperties().setEnabled(true);
                        }

                        // For each log entity, the anchor registration is removed before the
                        // entity is taken out of previewLayer.
                        for (LogEntityInstance logEntityInstance : logEntityInstances) {
                            for (AnchoredMeshEntity anchoredMeshEntity : logEntityInstance.getLogCardEntities()) {
                                anchoredMeshEntity.getRegistration().remove();
                                universe.removeEntity(previewLayer, anchoredMeshEntity.getEntity());
                            }
                        }

                        previewShaded = false;
                        logDisplayed = false;
                        // The shade entity is removed from shadeLayer, and its anchor registration
                        // is removed.
                        universe.removeEntity(shadeLayer, previewShadeEntity.getEntity());
                        previewShadeEntity.getRegistration().remove();

                        overlayPanel.addElement(turnTimerLabel);
                        for (UIComponent component : previewButtons) {
                            overlayPanel.removeComponent(component);
                        }
                        for (Element element : previewElements) {
                            overlayPanel.removeElement(element);
                        }
                        // Restores the bounds cleared when the log opened, making every standard
                        // element visible again.
                        for (Element element : standardUIElements) {
                            element.setVisibleBounds(0, 1, 0, 1);
                        }
                        // This comes after the loop above, so emoteOptionShade stays hidden after
                        // closing even if it is one of the standard elements. The null check
                        // covers screens where it was never created.
                        if (emoteOptionShade != null) {
                            emoteOptionShade.setVisibleBounds(0, 0, 0, 0);
                        }
                        // Components removed with component.remove() when the log opened are added
                        // back through the panel.
                        for (UIComponent component : standardUIComponents) {
                            overlayPanel.addComponent(component);
                        }
                    }
                };

                // Navigation buttons (only 4 events per page)
                int maxLogDisplay = 4;
                // Here logIndex is the field, because the loop variable is out of scope. The left
                // button appears on every start position after the first.
                if (logIndex > 0) {
                    // Page button textures are chosen by the current player's faction name in
                    // lower case. getFaction() must be a valid index into Faction.FACTION_NAMES.
                    Texture pageLeftRestTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/page_left_rest.tba");
                    Texture pageLeftHoverTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/page_left_hover.tba");
                    UIButton pageLeftButton = new UIButton(pageLeftRestTexture, pageLeftHoverTexture, new StaticDimensionProvider(0), new Runnable() {
                        @Override
                        public void run() {
                            // Moves the window one event back. Math.max keeps it from going below
                            // the first event.
                            logIndex = Math.max(0, logIndex - 1);
                            // Order matters here. The current removeLogDialog must run before
                            // displayLogDialog replaces that field and the previewElements,
                            // previewButtons and logEntityInstances it reads. It also puts back
                            // the standard UI and the turn timer, which displayLogDialog then
                            // hides again, so each display starts from the normal match screen.
                            removeLogDialog.run();
                            displayLogDialog();
                        }
                    });
                    pageLeftButton.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.05F, 0),
                    // -0.5 centers the button on the coordinate
                    new FactorDimensionProvider(2, -0.5F, 0)));
                    pageLeftButton.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0),
                    // -0.5 centers the button on the coordinate
                    new FactorDimensionProvider(3, -0.5F, 0)));
                    // Height is 0.1 on small physical screens and 0.05 otherwise. Width is the
                    // own-size factor 0.8235.
                    pageLeftButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.1F : 0.05F, 0));
                    pageLeftButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.8235F, 0));
                    overlayPanel.addComponent(pageLeftButton);
                    previewButtons.add(pageLeftButton);
                }

                // Here logIndex is the field. The button shows only while more events follow the
                // current window. With 4 or fewer events the bound is zero or negative, so it
                // never appears; with 10 events it appears for start positions 0 to 5.
                if (logIndex < events.size() - maxLogDisplay) {
                    Texture pageRightRestTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/page_right_rest.tba");
                    Texture pageRightHoverTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[currentPlayer.getPlayer().getFaction()].toLowerCase() + "/page_right_hover.tba");
                    UIButton pageRightButton = new UIButton(pageRightRestTexture, pageRightHoverTexture, new StaticDimensionProvider(0), new Runnable() {
                        @Override
                        public void run() {
                            // Paging moves the window by one event, not by a page of four. The
                            // upper clamp keeps the last page full: with 10 events the start can
                            // go no further than 6, so the last page shows entries 7 to 10. The
                            // outer Math.max keeps the start at 0 when events.size() -
                            // maxLogDisplay is negative.
                            logIndex = Math.max(0, Math.min(events.size() - maxLogDisplay, logIndex + 1));
                            // Same order as the left button: tear down with the current
                            // removeLogDialog, then rebuild from the updated field.
                            removeLogDialog.run();
                            displayLogDialog();
                        }
                    });
                    pageRightButton.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.95F, 0),
                    // -0.5 centers the button on the coordinate
                    new FactorDimensionProvider(2, -0.5F, 0)));
                    pageRightButton.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5F, 0),
                    // -0.5 centers the button on the coordinate
                    new FactorDimensionProvider(3, -0.5F, 0)));
                    pageRightButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.1F : 0.05F, 0));
                    pageRightButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.8235F, 0));
                    overlayPanel.addComponent(pageRightButton);
                    previewButtons.add(pageRightButton);
                }

                // Close only runs removeLogDialog. It reads the field at click time, which is the
                // instance built by the latest display. The label is the "menu_string__7" string
                // in upper case.
                UIButton closeButton = uiContext.getTheme().createButton(uiContext.getTheme().getMenuButtonStyle(), "ui-button-zoom", uiContext.getStringProvider().getString("menu_string__7").toUpperCase(), new Runnable() {
                    @Override
                    public void run() {
                        removeLogDialog.run();
                    }
                });

                // Centred on half the width by the -0.5 own-size factor, at Y 0.1.
                closeButton.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5F, 0), new FactorDimensionProvider(2, -0.5F, 0)));
                closeButton.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.1F, 0));

                overlayPanel.addComponent(closeButton);
                previewButtons.add(closeButton);

                // Dimensions are recalculated and the anchors placed right away, and dimensions
                // are recalculated once more on the next engine frame.
                graphicsContext.getEngine().recalculateDimensions();
                updateCameraAnchors();
                graphicsContext.getEngine().runNextFrame(new Runnable() {
                    @Override
                    public void run() {
                        graphicsContext.getEngine().recalculateDimensions();
                    }
                });
            } catch (Exception e) {
                // On an exception, the steps already run are not undone, and the error is passed
                // to uiContext.onError.
                uiContext.onError(e);
            }
        }

		private void addPreviewShade()
		{
			MeshEntity shadeEntity = new MeshEntity( new MeshModel( "shade", GraphicsUtils.SHADE_MESH, graphicsContext.getTextureCache().get( "resources/images/ui/dialog_fade.tba" ), 5.0F ), false, false );

			// onUpdate reads this scale on every anchor update, so a later change to the scale
			// takes effect at the next update.
			shadeEntity.getScale().set( 10.0F, 10.0F, 10.0F );

			universe.addEntity( shadeLayer, shadeEntity );

			// The anchor holds the shade at the viewport centre.
			previewShadeEntity = new AnchoredMeshEntity( shadeEntity, registerCameraAnchor( new CameraAnchor()
			{
				@Override
				public float getXFactor()
				{
					return 0.5F;
				}

				@Override
				public float getYFactor()
				{
					return 0.5F;
				}

				@Override
				public void onUpdate( Vector3f point )
				{
					Matrix4f modelMatrix;
					
					//Move slightly ahead along the projection direction
					Vector3f location = PhotonUtils.translateInDirection( point, PhotonUtils.normaliseVector( PhotonUtils.getProjectionVector( graphicsContext.getCamera().getView(), point ) ), 0.001F );
					//Translate
					modelMatrix = new Matrix4f();
					modelMatrix.setIdentity();
					modelMatrix.translate( location );
					//Scale, then rotate about the up axis (horizontal rotation)
					modelMatrix.scale( shadeEntity.getScale() );
					modelMatrix.rotate( PhotonUtils.normaliseRadians( graphicsContext.getCamera().getOrbit().getX() ), PhotonUtils.Y_AXIS );
					//Rotate about the right axis (vertical rotation)
					Matrix4f rotationMatrix = new Matrix4f();
					rotationMatrix.setIdentity();
					// Using -orbitY plus pi tilts the shade opposite to the camera pitch. The flip
					// below then turns it about Y, so its textured side faces the camera.
					rotationMatrix.rotate( PhotonUtils.normaliseRadians( -graphicsContext.getCamera().getOrbit().getY() + ( float ) Math.PI ), PhotonUtils.X_AXIS );
					Matrix4f intermediateMatrix = new Matrix4f();
					Matrix4f.mul( modelMatrix, rotationMatrix, intermediateMatrix );
					//Flip 180 degrees
					Matrix4f flipMatrix = new Matrix4f();
					flipMatrix.setIdentity();
					flipMatrix.rotate( ( ( float ) Math.PI ), PhotonUtils.Y_AXIS );
					modelMatrix = Matrix4f.mul( intermediateMatrix, flipMatrix, new Matrix4f() );

					// The location is stored as well as the static matrix, so the entity's
					// location agrees with the matrix's translation.
					shadeEntity.getLocation().set( location );
					shadeEntity.setStaticModelMatrix( modelMatrix );
				}
			} ) );
		}

		private void addTraitDescriptions( final Card card, List< Integer > traitIds, final Vector3f location )
		{
			try
			{	
				UIPanel traitPanel = this.traitPanel;

				// Only one trait panel is shown at a time; the previous one is removed before it
				// is replaced.
				if( traitPanel != null )
				{
					overlayPanel.removeComponent( traitPanel );
				}

				//Drop duplicate trait ids, keeping their order
				List< Integer > traitIds2 = new ArrayList< Integer >();

				// Example: [3, 1, 3, 2] becomes [3, 1, 2]. List.contains makes this quadratic,
				// which suits short trait lists.
				for( Integer trait : traitIds )
				{
					if( !traitIds2.contains( trait ) )
					{
						traitIds2.add( trait );
					}
				}

				traitPanel = this.traitPanel = uiContext.getTheme().createTraitDescriptionPanel( uiContext, card, traitIds2 );

				// X follows the screen position of the world location, shifted by a factor of
				// 0.26.
				traitPanel.getX().setProvider( new SumDimensionProvider( new DimensionProvider[] { new WorldPointDimensionProvider( graphicsContext.getEngine().getPerspective(), location, 0 ), new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.26F, 0.0F ) } ) );

				overlayPanel.addComponent( traitPanel );

				updateCameraAnchors();

				// Recalculation comes after the panel is added, so that its new providers are
				// evaluated.
				graphicsContext.getEngine().recalculateDimensions();
			}
			catch( Exception e )
			{
				// Failures are reported through the UI context instead of propagating to the
				// caller.
				uiContext.onError( e );
			}
		}

		private void addUnitStateDescriptions( UnitState unitState, boolean support, Vector3f location, int faction )
		{
			try
			{
				UIPanel panel = this.unitStatePanel;

				// Only one unit state panel is shown at a time; the previous one is removed before
				// it is replaced.
				if( panel != null )
				{
					overlayPanel.removeComponent( panel );
				}

				UIFlowLayout layout = new UIFlowLayout( 1, 0, 0 );

				UIPanel result = this.unitStatePanel = new UIPanel( layout );

				Dimension xDimension = result.getX();

				// With a short aspect ratio the panel's X offset is -0.65 instead of -0.8.
				xDimension.setProvider( new SumDimensionProvider( new DimensionProvider[] { new WorldPointDimensionProvider( graphicsContext.getEngine().getPerspective(), location, 0 ), new FactorDimensionProvider( graphicsContext.getEngine(), 3, shortAspectRatio ? -0.65F : -0.8F, 0.0F ) } ) );

				Dimension yDimension = this.unitStatePanel.getY();

				// Y is built from two dimensions of the current trait panel plus a negative third
				// term. Because of this, addTraitDescriptions must have run first so that
				// this.traitPanel holds the panel beside this one.
				yDimension.setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( this.traitPanel, 1, 1.0F, 0.0F ), new FactorDimensionProvider( this.traitPanel, 3, 1.0F, 0.0F ), new FactorDimensionProvider( 3, -1.0F, 0.0F ) } ) );

				overlayPanel.addComponent( this.unitStatePanel );

				float factor = 1.0F;

				// On small physical screens, widths, heights, padding and text all grow by 1.35.
				if( uiContext.isSmallPhysicalScreen() )
				{
					factor = 1.35F;
				}

				FactorDimensionProvider paddingDimensionProvider = new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.02F, 0.0F );

				// Both lists are copied, so changes to the unit state's lists after this call
				// don't alter the text shown. The support flag picks the support variants.
				final List< String > permanentEffectsDescriptions = new ArrayList< String >( support ? unitState.getPermanentEffectDescriptionListSupport() : unitState.getPermanentEffectDescriptionList() );

				final List< String > roundEffectDescriptions = new ArrayList< String >( support ? unitState.getRoundEffectDescriptionListSupport() : unitState.getRoundEffectDescriptionList() );

				if( !permanentEffectsDescriptions.isEmpty() )
				{
					UIFlowLayout layout2 = new UIFlowLayout( 1, 0, 0, paddingDimensionProvider );

					UIBorderedPanelTheme theme = uiContext.getFactionTheme( faction ).getThinBorderedPanelTheme();

					UIBorderedPanel permanentEffectsPanel = new UIBorderedPanel( layout2, theme );

					permanentEffectsPanel.setPaddedByBorder( false );

					permanentEffectsPanel.getWidth().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.4F, 0.0F ) );

					//Height grows with the number of listed effects
					permanentEffectsPanel.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, ( permanentEffectsDescriptions.size() * 0.022F + 0.11F ) * factor, 0.0F ) );

					this.unitStatePanel.addComponent( permanentEffectsPanel );

					permanentEffectsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.005F, 0.0F ) ) );

					permanentEffectsPanel.addElement( uiContext.getTheme().createHeading( "card-header-permanent-effects", "Permanent Effects", false, factor ) );

					permanentEffectsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.02F, 0.0F ) ) );

					permanentEffectsPanel.addElement( uiContext.getTheme().createLabel( "card-label-permanent-effects", Utils.printArray( "\n", permanentEffectsDescriptions ), false, factor ) );
				}

				if( !roundEffectDescriptions.isEmpty() )
				{
					// The spacer goes in only when a permanent panel sits above, so it always
					// separates two panels.
					if( !permanentEffectsDescriptions.isEmpty() )
					{
						this.unitStatePanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.05F, 0.0F ) ) );
					}

					UIFlowLayout layout2 = new UIFlowLayout( 1, 0, 0, paddingDimensionProvider );

					UIBorderedPanelTheme theme = uiContext.getFactionTheme( faction ).getThinBorderedPanelTheme();

					UIBorderedPanel roundEffectsPanel = new UIBorderedPanel( layout2, theme );

					roundEffectsPanel.setPaddedByBorder( false );

					roundEffectsPanel.getWidth().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.4F, 0.0F ) );

					//Height grows with the number of listed effects
					roundEffectsPanel.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, ( roundEffectDescriptions.size() * 0.022F + 0.11F ) * factor, 0.0F ) );

					this.unitStatePanel.addComponent( roundEffectsPanel );

					roundEffectsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.005F, 0.0F ) ) );

					roundEffectsPanel.addElement( uiContext.getTheme().createHeading( "card-header-round-effects", "Effects This Round", false, factor ) );

					roundEffectsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, factor * 0.02F, 0.0F ) ) );

					roundEffectsPanel.addElement( uiContext.getTheme().createLabel( "card-label-round-effects", Utils.printArray( "\n", roundEffectDescriptions ), false, factor ) );
				}
				
				updateCameraAnchors();
				
				graphicsContext.getEngine().recalculateDimensions();
			}
			catch( Exception e )
			{
				uiContext.onError( e );
			}
		}

        private void onLogCardEntitySelected(final int instanceIndex, final int cardIndex) throws Exception
        {
            // Only one log card may expand at a time. A selection during the animation or while
            // expanded is ignored.
            if (this.expandingLogCard || this.logExpanded)
            {
                return;
            }

            final LogEntityInstance instance = this.logEntityInstances.get(instanceIndex);
            GameLogEvent.Unit unit = null;
            final Card card;
            final List<Integer> traits;

            // For types 0 and 1, the card comes from the event's card id. For types 2 to 8, it
            // comes from the unit at cardIndex, which must lie within the event's units array. Any
            // other type leaves the screen unchanged.
            switch (instance.getEvent().getType())
            {
                case 0:
                case 1:
                    card = this.services.getAssetService().get(Card.class, instance.getEvent().getCardId());
                    // Traits come from army properties for card types 0 and 1 and from support
                    // properties for type 2. Any other card type gets an empty list.
                    if ((card.getType() == 0) || (card.getType() == 1))
                    {
                        traits = ((ArmyProperties) card.castProperties()).getTraits().getTraits();
                    }
                    else if (card.getType() == 2)
                    {
                        traits = ((SupportProperties) card.castProperties()).getTraits().getTraits();
                    }
                    else
                    {
                        traits = new ArrayList<>();
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    unit = instance.getEvent().getUnits()[cardIndex];
                    card = unit.getUnitCard();
                    traits = unit.getUnitTraits();
                    break;
                default:
                    return;
            }

            // This flag is shared by the removal runnable and the animation expiry. If the
            // expansion is removed before the 300 ms animation ends, the expiry then skips adding
            // trait descriptions to an entity that is no longer shown.
            final Reference<Boolean> expansionRemoved = Reference.create(false);
            this.expandingLogCard = true;
            this.removeLogDialog.run();

            // This runs before the log card's screen position is read below, so that position is
            // measured with this fixed camera view and orbit.
            if (this.gameEnded)
            {
                this.cameraView.set(100.0F, 0.0F, 100.0F);
                this.graphicsContext.getCamera().getView().set(this.cameraView);
                this.graphicsContext.getCamera().getOrbit().setY((float) Math.toRadians(124.0));
                this.graphicsContext.getCamera().update();
            }

            // Hide the standard match UI while the card is expanded
            this.overlayPanel.removeElement(this.turnTimerLabel);
            for (final Element element : this.standardUIElements)
            {
                // Zero bounds hide the elements. The removal runnable restores them to 0..1.
                element.setVisibleBounds(0.0F, 0.0F, 0.0F, 0.0F);
            }
            for (final UIComponent component : this.standardUIComponents)
            {
                // These components are added back to the overlay panel by the removal runnable.
                component.remove();
            }
            for (final EntityLayer cardLayer : this.cardLayers)
            {
                cardLayer.getProperties().setEnabled(false);
            }
            this.focusLayer.getProperties().setEnabled(false);
            this.addPreviewShade();

            final CardArt art = this.services.getAssetService().get(CardArt.class, card.getArt());
            final MeshEntity expansionEntity = this.createCardEntity(card,
                                                                     art,
                                                                     this.services.getAssetService().get(CardArtTemplate.class, art.getTemplate()),
                                                                     unit == null ? -1 : unit.getUnitDamage(),
                                                                     unit == null ? -1 : unit.getUnitHealth());
            // This is set before the animation starts, so the guard at the top of this method
            // blocks a second selection while the card is still moving.
            this.logExpanded = true;
            this.graphicsContext.getEngine().getPerspective().getUniverse().addEntity(this.previewExpansionLayer, expansionEntity);

            // Screen position of the selected log card, relative to the viewport
            final Vector2f screenPoint = PhotonUtils.getScreenPoint(instance.getLogCardEntities().get(cardIndex).getEntity().getLocation(),
                                                                    this.graphicsContext.getEngine().getPerspective());
            // This converts pixels into fractions of the viewport, which is the form CameraAnchor
            // factors take. For example, (320, 180) on a 1280 x 720 viewport becomes (0.25, 0.25).
            screenPoint.set(screenPoint.getX() / this.graphicsContext.getEngine().getPerspective().getViewportWidth(),
                            screenPoint.getY() / this.graphicsContext.getEngine().getPerspective().getViewportHeight());

            final Reference<Float> anchorXOffset = Reference.create(screenPoint.getX());
            final Reference<Float> anchorYOffset = Reference.create(screenPoint.getY());
            // This tiny offset moves the card along the line between the camera view point and the
            // anchor point.
            final Reference<Float> anchorZOffset = Reference.create(0.0001F);
            // The expanded card starts at the small log-card scale and grows during the animation.
            final Reference<Float> anchorScaleOffset = Reference.create(0.18F);

            // This is the target position as viewport fractions, just left of the centre.
            final Vector2f expansionTarget = new Vector2f(0.48F, 0.5F);
            final Vector2f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(expansionTarget, screenPoint));
            final float distance = PhotonUtils.getDistance(expansionTarget, screenPoint);

            // The registration is kept so the removal runnable can stop the anchor updating the
            // entity.
            final AnchoredMeshEntity anchoredEntity = new AnchoredMeshEntity(expansionEntity, this.registerCameraAnchor(new CameraAnchor()
            {
                @Override
                public void onUpdate(final Vector3f point)
                {
                    final Vector3f location = PhotonUtils.translateInDirection(point,
                                                                               PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(MatchScreenState.this.graphicsContext.getCamera().getView(),
                                                                                                                                           point)),
                                                                               anchorZOffset.getValue());
                    final float scale = anchorScaleOffset.getValue();

                    final Matrix4f translation = new Matrix4f();
                    translation.setIdentity();
                    translation.translate(location);
                    translation.scale(new Vector3f(scale, scale, scale));
                    // The card turns with the camera's horizontal orbit and tilts against the
                    // vertical orbit. It is then flipped half a turn about Y.
                    translation.rotate(PhotonUtils.normaliseRadians(MatchScreenState.this.graphicsContext.getCamera().getOrbit().getX()),
                                       PhotonUtils.Y_AXIS);

                    final Matrix4f tilt = new Matrix4f();
                    tilt.setIdentity();
                    tilt.rotate(PhotonUtils.normaliseRadians(-MatchScreenState.this.graphicsContext.getCamera().getOrbit().getY() + 3.1415927F),
                                PhotonUtils.X_AXIS);

                    final Matrix4f tilted = new Matrix4f();
                    Matrix4f.mul(translation, tilt, tilted);

                    final Matrix4f flip = new Matrix4f();
                    flip.setIdentity();
                    flip.rotate(3.1415927F, PhotonUtils.Y_AXIS);

                    final Matrix4f modelMatrix = Matrix4f.mul(tilted, flip, new Matrix4f());
                    expansionEntity.getLocation().set(location);
                    expansionEntity.setStaticModelMatrix(modelMatrix);
                }

                @Override
                public float getXFactor()
                {
                    return anchorXOffset.getValue();
                }

                @Override
                public float getYFactor()
                {
                    return anchorYOffset.getValue();
                }
            }));

            // Move the card towards the screen centre while growing it
            this.graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300L)
            {
                private float distanceCovered = 0.0F;

                @Override
                public void onFrame(final long elapsed)
                {
                    // Each frame adds its share of the 300 ms to the distance covered and the
                    // scale. When the frames' elapsed times add up to 300, the card has covered
                    // the full distance and the scale has grown by 0.5, for example from 0.18 to
                    // 0.68.
                    final float progress = elapsed / 300.0F;
                    this.distanceCovered = this.distanceCovered + distance * progress;
                    anchorScaleOffset.setValue(anchorScaleOffset.getValue() + progress * 0.5F);
                    final Vector2f position = PhotonUtils.translateInDirection(screenPoint, direction, this.distanceCovered);
                    anchorXOffset.setValue(position.getX());
                    anchorYOffset.setValue(position.getY());
                    MatchScreenState.this.updateCameraAnchors();
                }

                @Override
                public void onExpiry()
                {
                    if (!expansionRemoved.getValue())
                    {
                        MatchScreenState.this.expandingLogCard = false;
                        // Trait descriptions are added only while the preview shade still exists.
                        if (MatchScreenState.this.previewShadeEntity != null)
                        {
                            MatchScreenState.this.updateCameraAnchors();
                            MatchScreenState.this.logExpanded = true;
                            MatchScreenState.this.addTraitDescriptions(card, traits, expansionEntity.getLocation());
                        }
                    }
                }
            });

            // This reverses the expansion: it removes the entity, its anchor, the trait and unit
            // panels and the shade. It then restores the standard UI and reopens the log dialog.
            this.removeLogExpansion = new Runnable()
            {
                @Override
                public void run()
                {
                    expansionRemoved.setValue(true);
                    MatchScreenState.this.expandingLogCard = false;
                    MatchScreenState.this.logExpanded = false;
                    MatchScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse()
                                                         .removeEntity(MatchScreenState.this.previewExpansionLayer, expansionEntity);
                    anchoredEntity.getRegistration().remove();

                    if (MatchScreenState.this.traitPanel != null)
                    {
                        MatchScreenState.this.overlayPanel.removeComponent(MatchScreenState.this.traitPanel);
                        MatchScreenState.this.traitPanel = null;
                    }
                    if (MatchScreenState.this.unitStatePanel != null)
                    {
                        MatchScreenState.this.overlayPanel.removeComponent(MatchScreenState.this.unitStatePanel);
                        MatchScreenState.this.unitStatePanel = null;
                    }

                    MatchScreenState.this.universe.removeEntity(MatchScreenState.this.shadeLayer,
                                                                MatchScreenState.this.previewShadeEntity.getEntity());
                    MatchScreenState.this.previewShadeEntity.getRegistration().remove();

                    // Restore the standard match UI
                    MatchScreenState.this.overlayPanel.addElement(MatchScreenState.this.turnTimerLabel);
                    for (final Element element : MatchScreenState.this.standardUIElements)
                    {
                        element.setVisibleBounds(0.0F, 1.0F, 0.0F, 1.0F);
                    }
                    for (final UIComponent component : MatchScreenState.this.standardUIComponents)
                    {
                        MatchScreenState.this.overlayPanel.addComponent(component);
                    }
                    if (MatchScreenState.this.emoteOptionShade != null)
                    {
                        // Once the standard elements are visible again, the emote option shade
                        // stays hidden.
                        MatchScreenState.this.emoteOptionShade.setVisibleBounds(0.0F, 0.0F, 0.0F, 0.0F);
                    }

                    MatchScreenState.this.displayLogDialog();
                }
            };
        }

        /**
         * The click handler captures enabled. A button reset with false ignores clicks but still
         * shows disabled sprites.
         */
        final void resetEndTurnButton(final String text, final boolean enabled) throws Exception
        {
            this.endTurnButtonText.setText(new Text[]{new Text(text,
                                                               this.uiContext.getTheme().getMenuButtonStyle().getTextStyle(),
                                                               this.uiContext.getTheme().getMenuButtonStyle().isCentered())});

            this.endTurnButton.setOnSelectedLeftMouse(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clicks are also ignored while the preview shade is shown.
                    if (enabled && !MatchScreenState.this.previewShaded)
                    {
                        MatchScreenState.this.removeGameMessage();
                        try
                        {
                            // A failed sound must not stop the turn from ending.
                            MatchScreenState.this.services.getAudioService().playSound("effect_end_turn");
                        }
                        catch (final Exception e)
                        {
                        }
                        try
                        {
                            // The button is disabled at once, so a second click cannot queue
                            // another end-turn action.
                            MatchScreenState.this.resetEndTurnButton(MatchScreenState.this.uiContext.getStringProvider().getString("menu_string__105"),
                                                                     false);
                        }
                        catch (final Exception e)
                        {
                        }
                        MatchScreenState.this.addGameAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The action flag is cleared before the turn ends for the player
                                // at currentPlayerIndex.
                                MatchScreenState.this.gameActionRunning = false;
                                MatchScreenState.this.players[MatchScreenState.this.currentPlayerIndex].endTurn();
                            }
                        });
                    }
                }
            });

            if (enabled)
            {
                this.endTurnButton.setRestSprite(this.uiContext.getTheme().getMenuButtonStyle().getRestSprite());
                this.endTurnButton.setHoverSprite(this.uiContext.getTheme().getMenuButtonStyle().getHoverSprite());
            }
            else
            {
                this.endTurnButton.setRestSprite(this.uiContext.getTheme().getMenuButtonStyle().getDisabledSprite());
                this.endTurnButton.setHoverSprite(this.uiContext.getTheme().getMenuButtonStyle().getDisabledSprite());
            }

            // Text and sprites have changed, so the layout is recalculated.
            this.graphicsContext.getEngine().recalculateDimensions();
        }

        final void renderDecks()
        {
            // The current player's deck renders with -1 and the other player's with 1.
            this.players[0].renderDeck(this.currentPlayerIndex == 0 ? -1.0F : 1.0F);
            this.players[1].renderDeck(this.currentPlayerIndex == 1 ? -1.0F : 1.0F);
        }

        private void rotateCamera(final float factor)
        {
            this.rotateCamera(factor, false);
        }

        /**
         * Rotates the camera orbit by a sixth of a full turn per unit of factor.
         */
        final void rotateCamera(final float factor, final boolean instant)
        {
            // This stays true until the orbit reaches its final angle, either at once or at
            // animation expiry.
            this.cameraRotating = true;
            final float startRotation = this.graphicsContext.getCamera().getOrbit().getX();

            if (instant)
            {
                // One unit of factor is a sixth of a full turn. For example, factor 1 turns the
                // orbit by 2π/6, about 1.047 rad (60 degrees), and factor -2 turns it back by 120
                // degrees.
                this.graphicsContext.getCamera().getOrbit().setX(PhotonUtils.normaliseRadians(startRotation + factor * 6.2831855F * 0.16666667F));
                this.graphicsContext.getCamera().update();
                this.updateCameraAnchors();
                this.cameraRotating = false;
            }
            else
            {
                this.graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(500L)
                {
                    @Override
                    public void onFrame(final long elapsed)
                    {
                        MatchScreenState.this.graphicsContext.getCamera().getOrbit()
                                             .setX(PhotonUtils.normaliseRadians(MatchScreenState.this.graphicsContext.getCamera().getOrbit().getX()
                                                                                + factor * 6.2831855F * 0.16666667F * (elapsed / 500.0F)));
                        MatchScreenState.this.graphicsContext.getCamera().update();
                        MatchScreenState.this.updateCameraAnchors();
                    }

                    @Override
                    public void onExpiry()
                    {
                        // The final angle is set from the start rotation rather than from the
                        // per-frame sum. This way the end position is exact however the frame
                        // times add up.
                        MatchScreenState.this.graphicsContext.getCamera().getOrbit()
                                             .setX(PhotonUtils.normaliseRadians(startRotation + factor * 6.2831855F * 0.16666667F));
                        MatchScreenState.this.graphicsContext.getCamera().update();
                        MatchScreenState.this.updateCameraAnchors();
                        MatchScreenState.this.cameraRotating = false;
                    }
                });
            }
        }

        /**
         * Pans the zoomed-in camera on small screens by dragging across the map.
         */
        private void checkMoveMap(final Vector2f dragOrigin, final Vector2f touchPoint)
        {
            // Panning needs all of these: the game has not ended, the log is not shown, the screen
            // is physically small, and the camera is zoomed in below 33 (34 is the zoom maximum).
            // It also needs more than 200 ms since lastCameraZoom, so a pinch does not also pan.
            if (!this.gameEnded && !this.logDisplayed && this.uiContext.isSmallPhysicalScreen()
                && 34.0F - this.graphicsContext.getCamera().getDistanceFromView() > 1.0F
                && System.currentTimeMillis() - this.lastCameraZoom > 200L)
            {
                // A drag starting on a hand card does not move the map
                final List<HandCardState> handCards = this.currentPlayer.handCardEntities;
                // Hand cards are tested from last to first. Any card under the drag origin ends
                // the method without moving the view.
                for (int index = handCards.size() - 1; index >= 0; index--)
                {
                    final HandCardState state = handCards.get(index);
                    if (this.graphicsContext.getEngine().selectClosestSurface(dragOrigin,
                                                                              GraphicsUtils.CARD_MESH.loadSurfaces(),
                                                                              state.getAnchor().getEntity().getModelMatrix()) != null)
                    {
                        return;
                    }
                }

                // A new drag origin captures the view as it was when the drag began. Every move in
                // the same drag is then measured from that base, so drag distances do not
                // accumulate.
                if (!dragOrigin.equals(this.lastTouchDragOrigin))
                {
                    this.lastTouchMoveCameraView.set(this.cameraView);
                }
                this.lastTouchDragOrigin = dragOrigin;

                // This is a plane through the camera view point, facing along the line between
                // that point and the eye. Both touch rays are intersected with it, so the drag is
                // measured in world units.
                final Vector3f planeNormal = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(this.cameraView,
                                                                                                         this.graphicsContext.getCamera().getEyePosition()))
                                                        .negate(new Vector3f());

                final Vector3f touchWorldPoint = PhotonUtils.getWorldPoint(touchPoint, this.graphicsContext.getEngine().getPerspective());
                final Vector3f touchIntersection = PhotonUtils.getRayPlaneIntersection(touchWorldPoint,
                                                                                       PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(touchWorldPoint,
                                                                                                                                                   this.graphicsContext.getCamera().getEyePosition())),
                                                                                       this.cameraView,
                                                                                       planeNormal);

                final Vector3f originWorldPoint = PhotonUtils.getWorldPoint(dragOrigin, this.graphicsContext.getEngine().getPerspective());
                final Vector3f originIntersection = PhotonUtils.getRayPlaneIntersection(originWorldPoint,
                                                                                        PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(originWorldPoint,
                                                                                                                                                    this.graphicsContext.getCamera().getEyePosition())),
                                                                                        this.cameraView,
                                                                                        planeNormal);

                final Vector3f dragDirection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(touchIntersection, originIntersection));
                final float dragDistance = PhotonUtils.getDistance(touchIntersection, originIntersection);
                // The view moves opposite to the drag, so the map follows the finger.
                this.cameraView.set(PhotonUtils.translateInDirection(this.lastTouchMoveCameraView, dragDirection, -dragDistance));

                // Keep the view within range of the default view
                if (PhotonUtils.getDistance(this.cameraView, this.defaultCameraView) > 6.25F)
                {
                    this.cameraView.set(PhotonUtils.translateInDirection(this.defaultCameraView,
                                                                         PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(this.cameraView,
                                                                                                                                     this.defaultCameraView)),
                                                                         6.25F));
                }

                this.graphicsContext.getCamera().getView().set(this.cameraView);
                this.graphicsContext.getCamera().update();
                this.updateCameraAnchors();
            }
        }

        private void zoomCamera(final float scale)
        {
            // If scale is above 1, the camera moves closer; if below 1, it moves away. For
            // example, scale 1.5 gives -7 and scale 0.5 gives +7. The result is clamped to 20..34.
            final float delta = scale > 1.0F ? (scale - 1.0F) * -14.0F : (1.0F - scale) * 14.0F;
            final float distance = Math.max(20.0F, Math.min(34.0F, this.graphicsContext.getCamera().getDistanceFromView() + delta));

            // Zoomed fully out: snap back to the default view
            if (distance >= 33.0F)
            {
                this.cameraView.set(this.defaultCameraView);
                this.graphicsContext.getCamera().getView().set(this.cameraView);
            }

            this.graphicsContext.getCamera().setDistanceFromView(distance);
            this.graphicsContext.getCamera().update();
            this.updateCameraAnchors();
        }

        private void updateCameraShake()
        {
            // Shake is added only to the camera's view, while cameraView keeps the unshaken
            // position. Repeated calls therefore do not build up the offset.
            this.graphicsContext.getCamera().getView().set(this.cameraView.getX() + this.cameraShakeX,
                                                           this.cameraView.getY() + this.cameraShakeY,
                                                           this.cameraView.getZ());
            this.graphicsContext.getCamera().update();
            this.updateCameraAnchors();
        }

		final void updateCameraAnchors()
		{
			for( CameraAnchor anchor : cameraAchors )
			{
				anchor.update();
			}
		}

		/**
		 * The camera is updated before the first anchor update so the anchor sees the current
		 * view.
		 */
		private CameraAnchorRegistration registerCameraAnchor( final CameraAnchor anchor )
		{
			cameraAchors.add( anchor );

			graphicsContext.getCamera().update();

			anchor.update();

			return new CameraAnchorRegistration()
			{
				@Override
				public void reregister()
				{
					// ArrayList keeps duplicates, so call reregister only after remove or the
					// anchor is updated twice per pass.
					MatchScreenState.this.cameraAchors.add( anchor );

					graphicsContext.getCamera().update();

					anchor.update();
				}

				@Override
				public void remove()
				{
					MatchScreenState.this.cameraAchors.remove( anchor );
				}
			};
		}

		final void createTiles() throws Exception
		{
			int tileIndex = 0;

			tiles = new ArrayList<MapTileState>();

			for( List<Map.Hex> row : map.getHexes() )
			{
				for( Map.Hex hex : row )
				{
					// Indices follow row-major order and equal each tile's position in tiles,
					// which is what tiles.get(mapTileIndex) relies on.
					tiles.add( new MapTileState( hex, tileIndex++ ) );
				}
			}

			// Adjacency is set in a second pass, once every tile is in the list.
			for( MapTileState tile : tiles )
			{
				tile.setAdjacentTiles();
			}
		}

		/**
		 * Returns the nearest tile in row y with a smaller x, or null. E.g. with x values 0, 2, 5
		 * and x = 4 this gives 2.
		 */
		private MapTileState getLeftLeastTile( int x, int y )
		{
			MapTileState match = null;

			for( MapTileState tile : tiles )
			{
				if( tile.getHex().getY() == y && tile.getHex().getX() < x )
				{
					if( match == null || tile.getHex().getX() > match.getHex().getX() )
					{
						match = tile;
					}
				}
			}

			return match;
		}

		/**
		 * Nearest tile in row y with a larger x, or null. With x values 0, 2, 5 and x = 4 this
		 * gives 5.
		 */
		private MapTileState getRightLeastTile( int x, int y )
		{
			MapTileState match = null;

			for( MapTileState tile : tiles )
			{
				if( tile.getHex().getY() == y && tile.getHex().getX() > x )
				{
					if( match == null || tile.getHex().getX() < match.getHex().getX() )
					{
						match = tile;
					}
				}
			}

			return match;
		}

		/**
		 * Types not listed here, such as 0 or 6, count 1 and case 1 counts 0, so the result is the
		 * multiplier or zero. E.g. type 7 with three type-0 units and multiplier 2 gives 6.
		 */
		private int solveCount( int playerIndex, Count count )
		{
			int value = 1;

			switch( count.getType() )
			{
				case 1:
					value = 0;
				break;
				case 2:
					value = 0;

					for( MapTileState tile : tiles )
					{
						if( tile.getTileType() == 1 && tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex )
						{
							if( tile.getUnit().getCard().getType() == 1 )
							{
								value += 1;
							}
						}
					}
				break;
				case 3:
					value = turnStatsPowerCardsPlayed;
				break;
				case 4:
					value = turnStatsArmiesVanquished;
				break;
				case 5:
					// Cases 5 and 9 use the turn player, not the given playerIndex.
					value = players[ turnPlayerIndex ].getGameStatsFriendlyArmiesVanquished();
				break;
				case 7:
					value = 0;

					for( MapTileState tile : tiles )
					{
						if( tile.getUnit() != null && tile.getUnit().getPlayerIndex() == playerIndex )
						{
							if( tile.getUnit().getCard().getType() == 0 )
							{
								value += 1;
							}
						}
					}
				break;
				case 8:
					value = 0;

					for( MapTileState tile : tiles )
					{
						if( tile.isWildfire() )
						{
							value += 1;
						}
					}
				break;
				case 9:
					value = players[ turnPlayerIndex ].getHandCount();
				break;
				case 10:
					value = turnStatsCardsPlayed;
				break;
				case 11:
					value = 0;

					for( MapTileState tile : tiles )
					{
						if( tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex )
						{
							if( tile.getUnit().getCard().getType() == 1 && !tile.getUnit().getTraits().contains( 5 ) )
							{
								value += 1;
							}
						}
					}
				break;
			}

			return value * count.getMultiplier();
		}

		private void addSupportUnit( Card card, int mapTileIndex, int playerIndex ) throws Exception
		{
			// The tile must already hold a unit, because getUnit() is dereferenced directly.
			tiles.get( mapTileIndex ).getUnit().addSupport( card );
		}

		final UnitState addBaseUnit( final Card card, int mapTileIndex, int playerIndex ) throws Exception
		{
			// The card type is used as an index into the template's decal images, so it must be in
			// range.
			final ArmyProperties armyProperties = (ArmyProperties) card.castProperties();
			CardArt unitArt = services.getAssetService().get( CardArt.class, card.getArt() );
			final CardArtTemplate armyCardArtTemplate = services.getAssetService().get( CardArtTemplate.class, unitArt.getTemplate() );

			final UnitState unit = new UnitState( playerIndex, card, unitArt, armyCardArtTemplate );

			tiles.get( mapTileIndex ).setUnit( unit );

			final MeshEntity unitEntity = GraphicsUtils.createUnitEntity( unitArt.getName(),
					graphicsContext.getTextProvider(),
					graphicsContext.getTextureCache(),
					graphicsContext.getTextureCache().get( "resources/images/unit_portraits/" + unitArt.getPortraitImageFile() ),
					graphicsContext.getTextureCache().get( "resources/images/card_art_attachments/" + armyCardArtTemplate.getDecalImages()[ card.getType() ] ),
					graphicsContext.getTextureCache().get( "resources/images/card_art_attachments/" + armyCardArtTemplate.getDamageImage() ),
					graphicsContext.getTextureCache().get( "resources/images/card_art_attachments/" + armyCardArtTemplate.getHealthImage() ),
					(float) armyCardArtTemplate.getUnitPortraitWidth(), (float) armyCardArtTemplate.getUnitPortraitHeight(),
					(float) armyCardArtTemplate.getUnitDamageValueAttachmentPoint().getX(), (float) armyCardArtTemplate.getUnitDamageValueAttachmentPoint().getY(),
					(float) armyCardArtTemplate.getUnitDamageAttachmentPoint().getX(), (float) armyCardArtTemplate.getUnitDamageAttachmentPoint().getY(), (float) armyCardArtTemplate.getUnitDamageWidth(), (float) armyCardArtTemplate.getUnitDamageHeight(),
					(float) armyCardArtTemplate.getUnitHealthValueAttachmentPoint().getX(), (float) armyCardArtTemplate.getUnitHealthValueAttachmentPoint().getY(),
					(float) armyCardArtTemplate.getUnitHealthAttachmentPoint().getX(), (float) armyCardArtTemplate.getUnitHealthAttachmentPoint().getY(), (float) armyCardArtTemplate.getUnitHealthWidth(), (float) armyCardArtTemplate.getUnitHealthHeight(),
					(float) armyCardArtTemplate.getUnitDecalAttachmentPoint().getX(), (float) armyCardArtTemplate.getUnitDecalAttachmentPoint().getY(), (float) armyCardArtTemplate.getUnitDecalWidth(), (float) armyCardArtTemplate.getUnitDecalHeight(),
					armyProperties.getStatistics().getDamage(), armyProperties.getStatistics().getHealth(),
					false,
					0, 0, armyProperties.getTraits().getTraits() );

			// The anchor ignores its world point: both factors are 0 and onUpdate places the
			// entity 0.8 above the unit's display location on each update, so the portrait follows
			// camera and unit movement.
			unit.setUnitEntity( new AnchoredMeshEntity( unitEntity, registerCameraAnchor( new CameraAnchor()
			{
				@Override
				public float getXFactor()
				{
					return 0;
				}

				@Override
				public float getYFactor()
				{
					return 0;
				}

				@Override
				public void onUpdate( Vector3f anchorPoint )
				{
					Vector3f unitEntityLocation = PhotonUtils.translateInDirection( unit.getUnitDisplayLocation(), PhotonUtils.UP_VECTOR, 0.8f );

					// The model matrix is built as translate, scale by 2, then yaw by the camera
					// orbit X. A pitch from the orbit Y offset by PI and a final half turn about Y
					// follow, so the portrait faces the camera.
					Matrix4f translated = new Matrix4f();
					translated.setIdentity();
					translated.translate( unitEntityLocation );
					translated.scale( new Vector3f( 2, 2, 2 ) );
					translated.rotate( PhotonUtils.normaliseRadians( graphicsContext.getCamera().getOrbit().getX() ), PhotonUtils.Y_AXIS );

					Matrix4f cameraRotation = new Matrix4f();
					cameraRotation.setIdentity();
					cameraRotation.rotate( PhotonUtils.normaliseRadians( -graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI ), PhotonUtils.X_AXIS );

					Matrix4f intermediate = new Matrix4f();
					Matrix4f.mul( translated, cameraRotation, intermediate );

					Matrix4f faceCamera = new Matrix4f();
					faceCamera.setIdentity();
					faceCamera.rotate( (float) Math.PI, PhotonUtils.Y_AXIS );
					Matrix4f.mul( intermediate, faceCamera, faceCamera );

					// During registerCameraAnchor the first update runs before setUnitEntity has
					// stored the wrapper, so getUnitEntity() is still null and the local
					// unitEntity must be used.
					MeshEntity entityToMove = unit.getUnitEntity() == null ? unitEntity : unit.getUnitEntity().getEntity();
					entityToMove.getLocation().set( unitEntityLocation );
					entityToMove.setStaticModelMatrix( faceCamera );
				}
			} ) ) );

			universe.addEntity( unitLayer, unitEntity );

			unit.resetPlateEntity();

			return unit;
		}

		private void createFloatingText( TextStyle style, String text, final Vector3f location )
		{
			try
			{
				ArrayList<ArrayList<Text>> lines = new ArrayList<ArrayList<Text>>();
				lines.add( new ArrayList<Text>( Arrays.asList( new Text[] { new Text( text, style, true ) } ) ) );

				// The key is derived from the text, so equal strings share one key.
				String key = "floating-text-" + text;
				final Texture texture = graphicsContext.getTextProvider().getText( key, lines, 200, 200, false, true, true );
				final SpriteEntity floatingTextEntity = new SpriteEntity( new SpriteModel( key, texture, -1.0f ), 1.2f, false, false );
				floatingTextEntity.getLocation().set( location );
				universe.addEntity( floatingTextLayer, floatingTextEntity );

				graphicsContext.getEngine().addEngineEvent( new FrameEngineEvent( 1000L )
				{
					long timeElapsed;

					@Override
					public void onFrame( long time )
					{
						timeElapsed += time;
						// The text rises 5 units per second, e.g. 2.5 units after 500 ms and 5
						// units when the 1000 ms event expires.
						floatingTextEntity.getLocation().set( PhotonUtils.translateInDirection( location, PhotonUtils.UP_VECTOR, ( (float) timeElapsed / 1000.0f ) * 5.0f ) );
					}

					@Override
					public void onExpiry()
					{
						universe.removeEntity( floatingTextLayer, floatingTextEntity );
						try
						{
							graphicsContext.getTextureManager().unloadTexture( texture );
						}
						catch( Exception e )
						{
							// At  least we tried.
						}
					}
				});
			}
			catch( Exception e )
			{
				uiContext.onError( e );
			}
		}

		@Override
		public void dispose()
		{
			// tiles is null if disposal happens before createTiles ran.
			if( tiles != null )
			{
				for( MapTileState tile : tiles )
				{
					if( tile.isWildfire() )
					{
						tile.wildfireParticleEvent.onExpiry();
					}
				}
			}

			// The perspective gets a new empty Universe, which drops every match entity in one
			// step.
			graphicsContext.getEngine().getPerspective().changeUniverse( new Universe() );
			graphicsContext.getEngine().removeAllEvents( true );

			if( graphicsContext.usesTransientCardMemory() )
			{
				try
				{
					graphicsContext.getTransientCardMemoryManager().unloadAll();
				}
				catch( Exception e )
				{
					// At least we tried
				}
			}
			if( services.getAudioService().usesTransientSoundMemory() )
			{
				services.getAudioService().unloadSounds();
			}

			graphicsContext.getTextureCache().unloadThemeTextures();
		}

		private MeshEntity createHexEntity( String hexId, String hexTextureId ) throws Exception
		{
			TileModel tileModel = services.getAssetService().get( TileModel.class, hexId );
			TileTexture tileTexture = services.getAssetService().get( TileTexture.class, hexTextureId );
			return GraphicsUtils.createTileEntity( GraphicsUtils.getTileModel( tileModel.getModelFile(), tileTexture.getTextureFile(), graphicsContext.getMeshCache(), graphicsContext.getTextureCache() ), 1.0f );
		}

		private MeshEntity createColumnEntity( String hexId, String hexTextureId ) throws Exception
		{
			TileModel tileModel = services.getAssetService().get( TileModel.class, hexId );
			TileTexture tileTexture = services.getAssetService().get( TileTexture.class, hexTextureId );
			return GraphicsUtils.createColumnEntity( GraphicsUtils.getColumnModel( tileModel.getColumnModelFile(), tileTexture.getTextureFile(), graphicsContext.getMeshCache(), graphicsContext.getTextureCache() ), 1.0f );
		}

		private MeshEntity createPropEntity( String propModelId, String textureId, float scale ) throws Exception
		{
			PropModel propModel = services.getAssetService().get( PropModel.class, propModelId );
			TileTexture texture = services.getAssetService().get( TileTexture.class, textureId );
			// Override props take their texture path from the model path, e.g. "tree.obj" becomes
			// "tree.tba"; replace changes every ".obj" in the path.
			return GraphicsUtils.createPropEntity( GraphicsUtils.getPropModel( propModel.getModelFile(),
					propModel.isOverrideTexture() ? propModel.getModelFile().replace( ".obj", ".tba" ) : texture.getTextureFile(),
					graphicsContext.getMeshCache(), graphicsContext.getTextureCache() ), 1.0f, scale );
		}

		final FrameEngineEvent animateUnitMove( final int playerIndex, final MapTileState unitTile, final MapTileState destinationTile,
				final Runnable onUnitMoved, final boolean updateMoves, final boolean fakeMove, long timeReduction )
		{
			final UnitState unit = unitTile.getUnit();
			final Vector3f origin = new Vector3f( unit.getMapLocation() );
			Vector3f location = destinationTile.tileEntity.getLocation();
			final float distance = PhotonUtils.getDistance( origin, location );
			final Vector3f direction = PhotonUtils.normaliseVector( PhotonUtils.getProjectionVector( location, origin ) );

			// Base move time of 200ms, shortened by the given reduction but never below 1ms.
			final long unitMoveTime = Math.max( 1L, 200L - (long) ( timeReduction / 200.0 * 200.0 ) );

			// With the 200 ms base, a reduction of 150 gives 50 ms and 300 clamps to 1 ms.
			return graphicsContext.getEngine().addEngineEvent( new FrameEngineEvent( unitMoveTime )
			{
				private float currentDistance;

				@Override
				public void onFrame( long frameTime )
				{
					// Each frame adds its share of the total distance, e.g. distance 2, move time
					// 200 ms, frame 16 ms adds 0.16.
					currentDistance += distance * ( (float) frameTime / unitMoveTime );
					unit.getMapLocation().set( PhotonUtils.translateInDirection( origin, direction, currentDistance ) );
					unit.getUnitDisplayLocation().set( unit.getMapLocation() );
					unit.getSupportDisplayLocation().set( unit.getMapLocation() );
					// The plate snaps to the destination tile from the first frame while the unit
					// itself slides.
					unit.getPlateEntity().getLocation().set( PhotonUtils.translateInDirection( destinationTile.tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 0.12f ) );
					unit.getPlateEntity().recalculateMatrix();
					updateCameraAnchors();
				}

				@Override
				public void onExpiry()
				{
					// A fake move only animates: tile ownership, move counts and onUnitMoved are
					// left untouched.
					if( !fakeMove )
					{
						unitTile.setUnit( null );
						destinationTile.setUnit( unit );
						updateCameraAnchors();

						if( updateMoves )
						{
							// Order matters: the move is charged first, then the terrain rules may
							// zero it. A unit with trait 19 pays nothing to enter type 2 but loses
							// all moves on ending elsewhere. Entering or leaving type 2 without
							// trait 6 or 19 also ends its moves.
							if( destinationTile.getTileType() != 2 || !unit.getTraits().contains( 19 ) )
							{
								unit.setRemainingMoves( unit.getRemainingMoves() - 1 );
							}

							if( ( destinationTile.getTileType() == 2 || unitTile.getTileType() == 2 ) && !unit.getTraits().contains( 6 ) && !unit.getTraits().contains( 19 ) )
							{
								unit.setRemainingMoves( 0 );
							}

							if( destinationTile.getTileType() != 2 && unit.getTraits().contains( 19 ) )
							{
								unit.setRemainingMoves( 0 );
							}
						}

						unit.resetPlateEntity();

						// Keep the moved unit selected for the local player if it can still move.
						if( playerIndex == currentPlayerIndex && unit.getRemainingMoves() > 0 && !currentPlayer.playingCard && currentPlayer.selectedUnit == null && currentPlayer.unitReselect )
						{
							currentPlayer.selectUnit( unit );
						}

						if( onUnitMoved != null )
						{
							onUnitMoved.run();
						}
					}
				}
			});
		}

		final void onGameActionResolved( final boolean targetted, Vector3f location, UnitState unit, final Runnable postAnimationAction ) throws Exception
		{
			CardArt lastPlayedCardArt = this.lastPlayedCardArt;

			if( lastPlayedCardArt != null )
			{
				// Untargetted animations with trigger 4 play on every tile at random delays.
				if( !targetted && lastPlayedCardArt.getAnimationTrigger() == 4 )
				{
					final Batch batch = new Batch( new Runnable()
					{
						@Override
						public void run()
						{
							gameActionRunning = false;

							if( postAnimationAction != null )
							{
								postAnimationAction.run();
							}
						}
					}, tiles.size() );

					for( final MapTileState tile : tiles )
					{
						// Each tile animates after a random delay of 0 to 3999 ms, and the nested
						// call always uses trigger 1.
						graphicsContext.getEngine().addEngineEvent( new TimedEngineEvent( graphicsRandom.nextInt( 4000 ), 1 )
						{
							@Override
							public void onExpiry()
							{
								try
								{
									onGameActionResolved( targetted, tile.tileEntity.getLocation(), null, new Runnable()
									{
										@Override
										public void run()
										{
											// Every tile's event must call batch.onSuccess exactly
											// once, including on error, or the batch sized
											// tiles.size() never completes and gameActionRunning
											// stays set.
											batch.onSuccess();
										}
									}, 1 );
								}
								catch( Exception e )
								{
									uiContext.onError( e );
									batch.onSuccess();
								}
							}

							@Override
							public void onInvocation()
							{
							}
						});
					}

					return;
				}

				onGameActionResolved( targetted, location, unit, new Runnable()
				{
					@Override
					public void run()
					{
						// gameActionRunning is cleared as soon as the animation ends, before any
						// camera shake finishes.
						gameActionRunning = false;

						// This reads the field when the animation ends, not the local copy taken
						// on entry.
						if( MatchScreenState.this.lastPlayedCardArt != null && MatchScreenState.this.lastPlayedCardArt.getCameraShakeFactor() > 0.0 )
						{
							final double shakeFactor = MatchScreenState.this.lastPlayedCardArt.getCameraShakeFactor();
							Engine<?> engine = graphicsContext.getEngine();

							// postAnimationAction runs only on expiry, so the caller waits for the
							// shake to end. Each offset lies within plus or minus the factor, e.g.
							// factor 0.5 gives offsets in (-0.5, 0.5).
							engine.addEngineEvent( new TimedEngineEvent( 100L, 20 )
							{
								@Override
								public void onInvocation()
								{
									cameraShakeX = (float) ( graphicsRandom.nextFloat() * shakeFactor ) * ( graphicsRandom.nextBoolean() ? -1.0f : 1.0f );
									cameraShakeY = (float) ( graphicsRandom.nextFloat() * shakeFactor ) * ( graphicsRandom.nextBoolean() ? -1.0f : 1.0f );
									updateCameraShake();
								}

								@Override
								public void onExpiry()
								{
									// Offsets go back to zero before the follow-up action runs, so
									// the camera is never left displaced.
									cameraShakeX = 0.0f;
									cameraShakeY = 0.0f;
									updateCameraShake();

									if( postAnimationAction != null )
									{
										postAnimationAction.run();
									}
								}
							});
						}
						else
						{
							if( postAnimationAction != null )
							{
								postAnimationAction.run();
							}
						}
					}
				}, this.lastPlayedCardArt.getAnimationTrigger() );
			}
			else
			{
				gameActionRunning = false;

				if( postAnimationAction != null )
				{
					postAnimationAction.run();
				}
			}
		}
		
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

			// The listener sets matchActions when the game starts and plays every match event.
			services.getMatchService().openMatchChannel(new MatchEventListener(this, panel), onMatchDisconnect, connectionRefusedRunnable, matchChannelCallback);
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

		final void playCombatSound(final int setIndex,int repeat)
		{
			try
			{
				// A setIndex outside combatSounds throws here and is reported through
				// uiContext.onError. An empty set plays nothing.
				final List<String> sounds=combatSounds.get(setIndex).getSounds();
					
				if(!sounds.isEmpty())
				{
					services.getAudioService().playSound(sounds.get(graphicsRandom.nextInt(sounds.size())));

					// The first sound plays at once and each repeat is delayed a further
					// SOUND_DELAY_MILLISECONDS, so repeat=3 plays at 0, 10 and 20 ms. A repeat of
					// 1 or less plays the sound once.
					for(int i=0;i<repeat-1;i++)
					{
						graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent((long)(i+1)*SOUND_DELAY_MILLISECONDS,1)
						{
							@Override
							public void onInvocation()
							{/*Nothing*/}

							@Override
							public void onExpiry()
							{
								try
								{
									// This runs later from the engine, outside the outer try.
									// Failures of the delayed plays are dropped silently.
									services.getAudioService().playSound(sounds.get(graphicsRandom.nextInt(sounds.size())));
								}
								catch(Exception e)
								{/*Nothing*/}
							}							
						});
					}
				}
			}
			catch(Exception e)
			{
				uiContext.onError(e);
			}
		}

		@Override
		public void onViewResized()
		{
			// Order matters: the label providers are swapped first, then the anchors are moved,
			// and only then does the engine recompute dimensions from them.
			calculateAspectRatio();
			updateCameraAnchors();
			graphicsContext.getEngine().recalculateDimensions();
		}

		final void calculateAspectRatio()
		{
			// Below 1.75 counts as short, so 1280x800 (1.6) is short and 1600x900 (1.78) is not.
			final float ratio=graphicsContext.getEngine().getWidth().getValue()/graphicsContext.getEngine().getHeight().getValue();

			if(ratio<1.75f)
			{
				shortAspectRatio=true;

				// players can still be null when this runs, so the label layout is skipped then.
				if(players!=null)
				{
					for(final PlayerState p:players)
					{
						if(p.deckCountLabel!=null)
						{
							// On short screens the deck count label is positioned from the avatar
							// element's dimensions. Current and other players get different
							// vertical factors below.
							p.deckCountLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(p.avatarElement,0,1.0f,0.0f),new FactorDimensionProvider(p.avatarElement,2,0.5f,0.0f),new FactorDimensionProvider(2,-0.5f,0.0f)}));
							p.deckCountLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(p.avatarElement,1,1.0f,0.0f),new FactorDimensionProvider(p.avatarElement,3,(p.getPlayerIndex()==currentPlayerIndex)?0.0f:1.0f,0.0f),new FactorDimensionProvider(3,(p.getPlayerIndex()==currentPlayerIndex)?-1.1f:0.1f,0.0f)}));
						}
					}
				}
			}
			else
			{
				shortAspectRatio=false;

				if(players!=null)
				{
					for(final PlayerState p:players)
					{
						if(p.deckCountLabel!=null)
						{
							// On wide screens the label follows the deck's projected world point
							// instead of the avatar.
							p.deckCountLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),deckLocation,0),new FactorDimensionProvider(2,-0.5f,0.0f)}));
							// These factors work out to 0.3 of engine dimension 3 for the current
							// player and 0.67 for the other.
							p.deckCountLabel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,(p.getPlayerIndex()==currentPlayerIndex)?-0.2f+0.5f:0.17f+0.5f,0.0f));
						}
					}
				}
			}
		}

		private class AnchoredSpriteEntity
        {
        	private SpriteEntity entity;
        	private CameraAnchorRegistration registration;

        	public AnchoredSpriteEntity(final SpriteEntity entity,final CameraAnchorRegistration registration)
        	{
        		this.entity=entity;
        		this.registration=registration;
        	}

			public SpriteEntity getEntity()
			{
				return entity;
			}

			public void setEntity(final SpriteEntity entity)
			{
				this.entity=entity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			public void setRegistration(final CameraAnchorRegistration registration)
			{
				this.registration=registration;
			}
        }

        class HandCardState
        {
    		private Card card;
    		private CardArt cardArt;
    		private int handIndex;
    		private AnchoredMeshEntity anchor;
    		private Reference<Float> anchorXOffset;
    		private Reference<Float> anchorYOffset;
    		private Reference<Float> anchorZOffset;
    		private Reference<Float> anchorScaleOffset;
			public HandCardState(final Card card,final CardArt cardArt,final AnchoredMeshEntity anchor,final Reference<Float> anchorXOffset,final Reference<Float> anchorYOffset,final Reference<Float> anchorZOffset,Reference<Float> anchorScaleOffset)
			{
				super();

				this.card=card;
				this.cardArt=cardArt;
				this.handIndex=0;
				this.anchor=anchor;
				this.anchorXOffset=anchorXOffset;
				this.anchorYOffset=anchorYOffset;
				this.anchorZOffset=anchorZOffset;
				this.anchorScaleOffset=anchorScaleOffset;
			}

			public int getHandIndex()
			{
				return handIndex;
			}

			public void setHandIndex(final int handIndex)
			{
				// The entity is removed using the old index before that index changes. handIndex
				// starts at 0, so the first call removes the entity from layer 0.
				universe.removeEntity(cardLayers[this.handIndex],anchor.getEntity());
				this.handIndex=handIndex;
				universe.addEntity(cardLayers[handIndex],anchor.getEntity());
			}

			public Card getCard()
			{
				return card;
			}

			public CardArt getCardArt()
			{
				return cardArt;
			}

			public void setCard(final Card card)
			{
				this.card=card;
			}

			public void setCardArt(final CardArt cardArt)
			{
				this.cardArt=cardArt;
			}

			public AnchoredMeshEntity getAnchor()
			{
				return anchor;
			}

			public void setAnchor(final AnchoredMeshEntity anchor)
			{
				this.anchor=anchor;
			}

			public Reference<Float> getAnchorXOffset()
			{
				return anchorXOffset;
			}

			public Reference<Float> getAnchorYOffset()
			{
				return anchorYOffset;
			}

			public Reference<Float> getAnchorZOffset()
			{
				return anchorZOffset;
			}

			public Reference<Float> getAnchorScaleOffset()
			{
				return anchorScaleOffset;
			}
        }
        
        class MapTileState
        {
    		private Map.Hex hex;
    		private int tileIndex;
    			@SuppressWarnings("unused")
    		private List<PropAttachmentState> props;
    		private List<MeshEntity> entities;
    		private boolean lit;
    		private boolean pulsating;
    		private int owner;
    		MeshEntity tileEntity;
    		private MeshEntity plateEntity;
    		private MeshEntity columnEntity;
    		private String tileTexture;
    		private int tileType;
    		private UnitState unit;
    		private List<MapTileState> adjacentTiles;
    		private MapTileState leftTile;
    		private MapTileState rightTile;
    		private MapTileState upperLeftTile;
    		private MapTileState upperRightTile;
    		private MapTileState lowerLeftTile;
    		private MapTileState lowerRightTile;
    		private boolean wildfire;
    		private FrameEngineEvent wildfireParticleEvent;
    		boolean webbed;
    		private List<SpriteEntity> webSpriteEntities;
    		private boolean villageGlittering;
    		private FrameEngineEvent villageGlitterParticleEvent;
    		private boolean leystoneActivated;
    		private MeshEntity pulsatingEntity;
			public MapTileState(final Map.Hex hex,final int tileIndex) throws Exception
			{
				super();
				
				this.hex=hex;
				this.tileIndex=tileIndex;
				this.tileTexture=hex.getTileTexture();
				this.tileType=hex.getType();

				props=new ArrayList<PropAttachmentState>();
				entities=new ArrayList<MeshEntity>();
				lit=true;
				pulsating=false;
				
				owner=-1;

				// If both starting indices match this tile, player 1 wins, because it is checked
				// second. Every other tile keeps owner -1.
				if(matchMeta.getStartingTileIndices()[0]==tileIndex)
				{
					owner=0;
				}
				
				if(matchMeta.getStartingTileIndices()[1]==tileIndex)
				{
					owner=1;
				}
				
				// players must already be filled in before any tile is built. A starting tile of a
				// faction 3 owner is drawn with the "red" texture.
				if(owner!=-1 && players[owner].getPlayer().getFaction()==3)
				{
					tileTexture="red";
				}

				webSpriteEntities=new ArrayList<SpriteEntity>();

				// Built last so the texture override above is already in place.
				createEntity();
			}

			public void onUnitRemoved()
			{
				// The glitter stops only on a type 7 tile that has no unit left.
				if(tileType==7 && villageGlittering && unit==null)
				{
					villageGlittering=false;

					try
					{
						graphicsContext.getEngine().removeEngineEvent(villageGlitterParticleEvent);

						villageGlitterParticleEvent=null;
					}
					catch(Exception e)
					{
						uiContext.onError(e);
					}
				}
			}

			public void onUnitAdded()
			{
				// Glitter starts only for a unit whose card type is 0. The flag keeps repeated
				// calls from stacking particle events.
				if(tileType==7 && !villageGlittering && unit!=null && unit.getCard().getType()==0)
				{
					villageGlittering=true;

					try
					{
						villageGlitterParticleEvent=graphicsContext.getAnimationProvider().createParticleEffectInstance(services.getAssetService().get(ParticleEffectAnimation.class,"village_glitter")).createParticleEffectEvent(graphicsContext.getEngine(),universe,effectsLayerBlurred,new ParticleEffectContext(tileEntity.getLocation(),graphicsRandom));

						graphicsContext.getEngine().addEngineEvent(villageGlitterParticleEvent);
					}
					catch(Exception e)
					{
						uiContext.onError(e);
					}
				}
			}

			public int getTileType()
			{
				return tileType;
			}

			public void setTileType(final int tileType)
			{
				try
				{
					this.tileType=tileType;

					// Tile entities are rebuilt so they reflect the new type.
					removeEntity();
					createEntity();
				}
				catch(Exception e)
				{
					uiContext.onError(e);
				}
			}

			public void addPulsateHighlight()
			{
				// The flag keeps the highlight from being added twice. It is placed 0.1 above the
				// tile with the tile's rotation and scale.
				if(!pulsating)
				{
					pulsating=true;

					pulsatingEntity=new MeshEntity(pulsatingHexModel,false,false);
					pulsatingEntity.getLocation().set(PhotonUtils.translateInDirection(tileEntity.getLocation(),PhotonUtils.UP_VECTOR,0.1f));
					pulsatingEntity.getRotation().set(tileEntity.getRotation());
					pulsatingEntity.getScale().set(tileEntity.getScale());
					pulsatingEntity.recalculateMatrix();

					universe.addEntity(tileLayer,pulsatingEntity);
				}
			}

			public void removePulsateHighlight()
			{
				if(pulsating)
				{
					pulsating=false;

					universe.removeEntity(tileLayer,pulsatingEntity);

					pulsatingEntity=null;
				}
			}
			
			public MeshEntity getPlateEntity()
			{
				return plateEntity;
			}
			
			public boolean isWildfire()
			{
				return wildfire;
			}

			public void onWildfire()
			{
				// Only type 1 tiles catch wildfire and turn red. Other types are still rebuilt but
				// get no particle event.
				if(tileType==1)
				{
					wildfire=true;
				}

				try
				{
					if(tileType==1)
					{
						tileTexture="red";
					}

					removeEntity();
					createEntity();

					// The null check keeps a second call from adding another particle event.
					if(wildfire && wildfireParticleEvent==null)
					{
						wildfireParticleEvent=graphicsContext.getAnimationProvider().createParticleEffectInstance(services.getAssetService().get(ParticleEffectAnimation.class,"wildfire")).createParticleEffectEvent(graphicsContext.getEngine(),universe,effectsLayerBlurred,new ParticleEffectContext(tileEntity.getLocation(),graphicsRandom));
	
						graphicsContext.getEngine().addEngineEvent(wildfireParticleEvent);
					}
				}
				catch(Exception e)
				{
					uiContext.onError(e);
				}
			}

			public void onWildfireExtinguished()
			{
				wildfire=false;
				
				if(wildfireParticleEvent!=null)
				{
					graphicsContext.getEngine().removeEngineEvent(wildfireParticleEvent);
					// After taking the event off the engine, its expiry hook is run explicitly.
					wildfireParticleEvent.onExpiry();
					wildfireParticleEvent=null;
				}
			}

			public void onWildfireConsumed()
			{
				wildfire=false;

				try
				{
					// A consumed tile becomes type 0 before its entities are rebuilt.
					tileType=0;

					removeEntity();
					createEntity();
					
					if(wildfireParticleEvent!=null)
					{
						graphicsContext.getEngine().removeEngineEvent(wildfireParticleEvent);
						wildfireParticleEvent.onExpiry();
						wildfireParticleEvent=null;
					}
				}
				catch(Exception e)
				{
					uiContext.onError(e);
				}
			}

			public void onWebbed()
			{
				// Repeat calls do nothing until removeWeb clears the flag.
				if(webbed)
				{
					return;
				}

				webbed=true;

				// One web sprite on each of the six sides of the hex
				for(int i=0;i<6;i++)
				{
				    try
				    {
						// An empty webAnimations makes nextInt throw. The loop then stops with
						// webbed already true and fewer than six sprites.
						final int variant=graphicsRandom.nextInt(webAnimations.size());
						
						final SpriteEntity webSpriteEntity=new SpriteEntity(new SpriteModel("tile-web-"+variant,(Sprite)webAnimations.get(variant),-1.0f),0.5f,false,false);
						
						// Side i sits at i*1.0471976 rad (i*60 degrees), 1.3382386 out from the
						// tile centre and 0.5 up.
						webSpriteEntity.getLocation().set(PhotonUtils.translateInDirection(PhotonUtils.translateInDirection(tileEntity.getLocation(),PhotonUtils.getForwardDirection(i*1.0471976F),1.3382386F),PhotonUtils.UP_VECTOR,0.5F));
		
						universe.addEntity(unitLayer,webSpriteEntity);
						
						webSpriteEntities.add(webSpriteEntity);
				    }
				    catch(Exception e)
				    {
				    	e.printStackTrace();
				    	
				    	break;
				    }
				}

				// Removal is queued on the owner's opponent. An unowned tile (-1) or a player 1
				// tile queues on player 0, and a player 0 tile queues on player 1.
				players[(owner==0)?1:0].getRoundEffectRemovals().add(new Runnable()
				{
					@Override
					public void run()
					{
						removeWeb();
					}					
				});
			}

			private void removeWeb()
			{
				// Returns early if already cleared, so a queued removal after a manual one is
				// harmless.
				if(!webbed)
				{
					return;
				}

				webbed=false;

				for(final SpriteEntity webSpriteEntity:webSpriteEntities)
				{
					universe.removeEntity(unitLayer,webSpriteEntity);
				}

				webSpriteEntities.clear();
			}
			
			public void onLeystoneDiscovered()
			{
				// The type is changed before the rebuild. A failure in removeEntity is not caught
				// here.
				this.tileType=11;

				removeEntity();

				try
				{
					createEntity();
				}
				catch(Exception e)
				{
					uiContext.onError(e);
				}
			}

			public void onLeystoneActivated()
			{
				this.leystoneActivated=true;
			}

			public Map.Hex getHex()
			{
				return hex;
			}

			public int getTileIndex()
			{
				return tileIndex;
			}

			private void addAdjacentTile(final MapTileState tile)
			{
				// Neighbours off the map come back null and are skipped, so edge tiles have fewer
				// than six entries.
				if(tile!=null)
				{
					adjacentTiles.add(tile);
				}
			}

			private void setAdjacentTiles()
			{
				adjacentTiles=new ArrayList<MapTileState>();

				final int x=getHex().getX();
				final int y=getHex().getY();
				// Row 0 maps to 11, and any other row maps to 11-|y|, so y=3 and y=-3 both give 8.
				// Its parity picks which x shift the diagonal lookups use.
				final int realY=(hex.getY()!=0)?(11-Math.abs(hex.getY())):11;

				leftTile=getLeftLeastTile(x,y);
				addAdjacentTile(leftTile);

				rightTile=getRightLeastTile(x,y);
				addAdjacentTile(rightTile);

				if(PhotonUtils.isEven(realY))
				{
					// On even rows a negative x shifts by +1 for the left diagonals, and a
					// positive x shifts by -1 for the right ones.
					upperLeftTile=getLeftLeastTile((x<0)?(x+1):x,y-1);

					addAdjacentTile(upperLeftTile);

					upperRightTile=getRightLeastTile((x>0)?(x-1):x,y-1);

					addAdjacentTile(upperRightTile);

					lowerLeftTile=getLeftLeastTile((x<0)?(x+1):x,y+1);

					addAdjacentTile(lowerLeftTile);

					lowerRightTile=getRightLeastTile((x>0)?(x-1):x,y+1);

					addAdjacentTile(lowerRightTile);
				}
				else
				{
					// On odd rows the shifts flip: a positive x goes +1 on the left and a negative
					// x goes -1 on the right.
					upperLeftTile=getLeftLeastTile((x>0)?(x+1):x,y-1);

					addAdjacentTile(upperLeftTile);

					upperRightTile=getRightLeastTile((x<0)?(x-1):x,y-1);

					addAdjacentTile(upperRightTile);

					lowerLeftTile=getLeftLeastTile((x>0)?(x+1):x,y+1);

					addAdjacentTile(lowerLeftTile);

					lowerRightTile=getRightLeastTile((x<0)?(x-1):x,y+1);

					addAdjacentTile(lowerRightTile);
				}
			}

			public List<MapTileState> getAdjacentTiles()
			{
				return adjacentTiles;
			}

			private void removeEntity()
			{
				for(final MeshEntity entity:entities)
				{
					// The light cluster is detached before each entity leaves the tile layer.
					universe.removeLightClusterFromEntity(entity,tileLightCluster);
					universe.removeEntity(tileLayer,entity);
				}
			}

			private class PropAttachmentState {

				private Map.PropAttachment attachment;

				private MeshEntity entity;

				private float initialScale;

				public PropAttachmentState(Map.PropAttachment attachment,
						MeshEntity entity) {
					this.attachment = attachment;
					this.entity = entity;
					// The base scale is captured once so that positionEntity multiplies from it.
					// Repeated calls therefore do not compound the attachment scale.
					initialScale = entity.getScale().getX();
				}

				public Map.PropAttachment getAttachment() {
					return attachment;
				}

				public MeshEntity getEntity() {
					return entity;
				}

				/**
				 * (Re)sets the position, rotation and scale of the prop entity
				 */
				public void positionEntity() {
					entity.getLocation()
							.set(PhotonUtils
									.translateInDirection(
											tileEntity.getLocation(),
											new Vector3f(
													attachment
															.getDirectionFromOriginX(),
													attachment
															.getDirectionFromOriginY(),
													attachment
															.getDirectionFromOriginZ()),
											attachment.getDistanceFromOrigin()));

					entity.getRotation().setY(attachment.getRotation());

					float scale = initialScale * attachment.getScale();

					entity.getScale().set(scale, scale, scale);

					entity.recalculateMatrix();
				}
			}

			/**
			 * Order matters here. The tile must be positioned before the column copies its
			 * location and before props are placed relative to it. rotateEntity copies the tile
			 * rotation into the column, so the column must exist first.
			 */
			private void createEntity() throws Exception {
				tileEntity = createHexEntity(hex.getTileModel(), tileTexture);

				positionEntity();

				// leftMost keeps the smallest tile X seen. It is static, so it is shared by every
				// instance of this screen.
				leftMost = Math.min(leftMost,
						tileEntity.getLocation().getX());

				columnEntity = createColumnEntity(hex.getTileModel(),
						tileTexture);

				columnEntity.getLocation().set(tileEntity.getLocation());

				rotateEntity();

				levelEntity();

				universe.addEntity(tileLayer, tileEntity);

				universe.addEntity(tileLayer, columnEntity);

				universe.addLightClusterToEntity(tileEntity, tileLightCluster);

				universe.addLightClusterToEntity(columnEntity, tileLightCluster);

				entities.add(tileEntity);
				entities.add(columnEntity);

				for (Map.PropAttachment attachment : hex.getProps()) {

					// Each hex attachment is copied into a new PropAttachment, so the state does
					// not hold the map's own instance.
					addPropAttachment(new Map.PropAttachment(
							attachment.getDirectionFromOriginX(),
							attachment.getDirectionFromOriginY(),
							attachment.getDirectionFromOriginZ(), attachment
									.getDistanceFromOrigin(), attachment
									.getRotation(), attachment.getScale(),
							attachment.getModelId(), attachment.getTextureId()));
				}

				PropSet propSet = null;

				// For any tileType other than 6, one prop set is picked at random from those
				// matching the tile type. If none match, the tile gets no prop set. A fresh
				// unseeded Random is used, so the pick can differ on every build.
				if (tileType != 6) {
					Random random = new Random();

					List<PropSet> propSets = new ArrayList<PropSet>();

					for (PropSet props : services.getAssetService().getAll(
							PropSet.class)) {
						if (props.getTileType() == tileType) {
							propSets.add(props);
						}
					}

					if (!propSets.isEmpty()) {
						int propSetIndex = random.nextInt(propSets.size());
						propSet = propSets.get(propSetIndex);
					}
				} else {
					// An unowned tile (owner below 0) falls back to faction index 0. The castle
					// set id is "castle_" followed by the lower-cased faction name, and a null
					// result adds no props.
					int factionIndex = owner >= 0 ? players[owner].getPlayer()
							.getFaction() : 0;
					String castleId = "castle_"
							+ Faction.FACTION_NAMES[factionIndex].toLowerCase();
					propSet = services.getAssetService().get(PropSet.class,
							castleId);
				}

				if (propSet != null) {
					for (PropSet.PropPlacement propPlacement : propSet
							.getProps()) {
						PropModel prop = services.getAssetService().get(
								PropModel.class, propPlacement.getProp());

						// This local shadows the field; this.tileTexture is the texture id string
						// used for the lookup.
						TileTexture tileTexture = services.getAssetService()
								.get(TileTexture.class, this.tileTexture);

						// Props that override the texture load the model's own file with ".obj"
						// replaced by ".tba". The others reuse the tile's texture file.
						MeshEntity entity = GraphicsUtils.createPropEntity(
								GraphicsUtils.getPropModel(
										prop.getModelFile(),
										prop.isOverrideTexture()
												? prop.getModelFile().replace(
														".obj", ".tba")
												: tileTexture
														.getTextureFile(),
										graphicsContext.getMeshCache(),
										graphicsContext.getTextureCache()),
								1.0f, 1.0f);

						entity.getLocation().setY(prop.getYOffset());

						float scale = (entity.getScale().getY())
								* propPlacement.getScale();

						entity.getLocation()
								.set(PhotonUtils
										.translateInDirection(
												tileEntity.getLocation(),
												new Vector3f(
														propPlacement
																.getDirectionFromOriginX(),
														propPlacement
																.getDirectionFromOriginY(),
														propPlacement
																.getDirectionFromOriginZ()),
												propPlacement
														.getDistanceFromOrigin()));

						// The Y offsets are in unscaled model units, so they are multiplied by the
						// final scale. For example, a prop offset of 0.1 and a placement offset of
						// 0.05 at scale 2 raise the prop by 0.3.
						entity.getLocation()
								.setY((entity.getLocation().getY())
										+ ((prop.getYOffset() + propPlacement
												.getYOffset()) * scale));

						// The placement rotation is relative to the tile, so the tile's Y rotation
						// is added before normalising.
						entity.getRotation().setY(
								PhotonUtils.normaliseRadians(propPlacement
										.getRotation()
										+ tileEntity.getRotation().getY()));

						entity.getScale().set(scale, scale, scale);

						entity.recalculateMatrix();

						graphicsContext.getEngine().getPerspective()
								.getUniverse().addEntity(tileLayer, entity);

						universe.addLightClusterToEntity(entity,
								tileLightCluster);

						entities.add(entity);
					}
				}
			}

			/**
			 * Updates the position of the entity.
			 */
			private void positionEntity() {
				// For example, hex (-1, 1) gives x = -2.9304428 and z = 2.5342893. Because the row
				// is odd, x then moves to about -1.4652213.
				float x = 2.9304428f * hex.getX();
				float z = 3.3790524f * (float) hex.getY()
						* 0.75f;

				// Odd rows are shifted half a tile towards the centre
				if (!PhotonUtils.isEven(hex.getY())) {
					if (x < 0.0f) {
						x = x + 1.4484935f + 0.016727982f;
					} else {
						x = x - 1.4484935f - 0.016727982f;
					}
				}

				tileEntity.getLocation().set(x, 0.0f, z);
			}

			/**
			 * Updates the rotation of the entity.
			 */
			private void rotateEntity() {
				// Each rotation step adds 60 degrees, plus a fixed 30 degrees. For example,
				// rotation 2 gives about 2.618 radians, which is 150 degrees.
				tileEntity.getRotation().setY(
						((hex.getRotation() * 1.0471976f)
								+ (float) Math.toRadians(30.0)));
				tileEntity.recalculateMatrix();

				columnEntity.getRotation().set(tileEntity.getRotation());
				columnEntity.recalculateMatrix();
			}

			/**
			 * Applies the hex level to the entities.
			 */
			private void levelEntity() {
				GraphicsUtils.levelTileEntity(tileEntity, hex.getLevel());
				tileEntity.recalculateMatrix();

				GraphicsUtils.levelColumnEntity(columnEntity, hex.getLevel());
				columnEntity.recalculateMatrix();
			}

			/**
			 * The lit flag makes addLight and removeLight safe to call repeatedly; only a change
			 * of state touches the light clusters.
			 */
			public void addLight() {
				if (!lit) {
					lit = true;

					for (MeshEntity entity : entities) {
						universe.addLightClusterToEntity(entity,
								tileLightCluster);
						entity.recalculateLights();
					}
				}
			}

			public void removeLight() {
				if (lit) {
					lit = false;

					for (MeshEntity entity : entities) {
						universe.removeLightClusterFromEntity(entity,
								tileLightCluster);
						entity.recalculateLights();
					}
				}
			}

			private void addPropAttachment(Map.PropAttachment attachment)
					throws Exception {
				MeshEntity entity = createPropEntity(attachment.getModelId(),
						attachment.getTextureId(), 1.0f);

				PropAttachmentState attachmentState = new PropAttachmentState(
						attachment, entity);

				props.add(attachmentState);

				attachmentState.positionEntity();

				graphicsContext.getEngine().getPerspective().getUniverse()
						.addEntity(tileLayer, entity);

				universe.addLightClusterToEntity(entity, tileLightCluster);

				entities.add(entity);
			}

			/**
			 * The unit is told its tile index before onUnitAdded runs. Passing null clears the
			 * tile and calls onUnitRemoved.
			 */
			public void setUnit(UnitState unit) {
				this.unit = unit;

				if (unit != null) {
					unit.setTileIndex(tileIndex);
					onUnitAdded();
				} else {
					onUnitRemoved();
				}
			}

			public UnitState getUnit() {
				return unit;
			}

			public int getOwner() {
				return owner;
			}

			/**
			 * Any previous plate is removed first, so a tile carries at most one owner plate. The
			 * plate is blue when the owner is the current player and red otherwise.
			 */
			public void setOwner(int owner) {
				this.owner = owner;

				if (plateEntity != null) {
					universe.removeEntity(tileLayer, plateEntity);
				}

				plateEntity = new MeshEntity(
						owner == currentPlayerIndex ? pulsatingTileModelBlue
								: pulsatingTileModelRed, false, false);
				plateEntity.getLocation().set(
						PhotonUtils.translateInDirection(
								tileEntity.getLocation(),
								PhotonUtils.UP_VECTOR, 0.12f));
				plateEntity.getRotation().set(tileEntity.getRotation());
				// The plate is shrunk slightly on X and Z and thickened on Y, then raised 0.12
				// above the tile.
				plateEntity.getScale().set(
						tileEntity.getScale().getX() * 0.99f,
						tileEntity.getScale().getY() * 2.0f,
						tileEntity.getScale().getZ() * 0.99f);
				plateEntity.recalculateMatrix();

				universe.addEntity(tileLayer, plateEntity);
			}

			/**
			 * Only tileType 7 gets the gold plate. It is stored in plateEntity, so a later
			 * setOwner removes it.
			 */
			public void addTileAnimations() {
				if (tileType == 7) {
					plateEntity = new MeshEntity(pulsatingUnitModelGold, false,
							false);
					plateEntity.getLocation().set(
							PhotonUtils.translateInDirection(
									tileEntity.getLocation(),
									PhotonUtils.UP_VECTOR, 0.25f));
					plateEntity.getRotation().set(tileEntity.getRotation());
					plateEntity.getScale().set(
							tileEntity.getScale().getX() * 0.98f,
							tileEntity.getScale().getY(),
							tileEntity.getScale().getZ() * 0.98f);
					plateEntity.recalculateMatrix();

					universe.addEntity(tileLayer, plateEntity);
				}
			}
        }

		class PlayerState {

			private Player player;

			private int playerIndex;

			private int gold;

			private int power;

			int castleTileIndex;

			private int castleStructure;

			private int startingCastleStructure;

			private int deckCount;

			private int handCount;

			List<HandCardState> handCardEntities;

			private List<AnchoredMeshEntity> deckCardEntities;

			private List<Runnable> roundEffectRemovals;

			private List<FrameEngineEvent> castleDamageEffects;

			private TextElement goldValueLabel;

			private TextElement powerValueLabel;

			private TextElement castleStructureLabel;

			private TextElement deckCountLabel;

			private TextElement roundCounterLabel;

			private float deckZFactor;

			private HandCardState focusedHandCard;

			private int gameStatsFriendlyArmiesVanquished;

			private boolean unitReselect;

			private boolean playingCard;

			private boolean displayingEmote;

			private String emoteVariant;

			private Element avatarElement;

			private Element avatarBorderElement;

			private UnitState selectedUnit;

			public boolean isDisplayingEmote() {
				return displayingEmote;
			}

			public void setDisplayingEmote(boolean displayingEmote) {
				this.displayingEmote = displayingEmote;
			}

			public List<Runnable> getRoundEffectRemovals() {
				return roundEffectRemovals;
			}

			public PlayerState(int index, Player player, int castleTileIndex) {
				this.playerIndex = index;
				this.player = player;
				this.castleTileIndex = castleTileIndex;
				gold = 0;
				power = 0;
				// Only opponents (index other than 0) take the mission's castle health, and only
				// when it is non-zero. Everyone else starts at 30. The deck starts at 40.
				if (campaignMission != null && index != 0 && campaignMission.getOpponentCastleHealth() != 0) {
					startingCastleStructure = campaignMission.getOpponentCastleHealth();
				} else {
					startingCastleStructure = 30;
				}
				castleStructure = startingCastleStructure;
				deckCount = 40;
				handCount = 0;
				deckCardEntities = new ArrayList<AnchoredMeshEntity>();
				handCardEntities = new ArrayList<HandCardState>();
				roundEffectRemovals = new ArrayList<Runnable>();
				castleDamageEffects = new ArrayList<FrameEngineEvent>();
				displayingEmote = false;
			}

			/**
			 * The label is refreshed straight away with the current gold.
			 */
			public void setGoldValueLabel(TextElement textElement) {
				goldValueLabel = textElement;
				setGold(gold);
			}

			public void setPowerValueLabel(TextElement powerValueLabel) {
				this.powerValueLabel = powerValueLabel;
				setPower(power);
			}

			/**
			 * Attaching the label resets the shown castle structure through resetCastleStructure.
			 */
			public void setCastleStructureLabel(TextElement castleStructureLabel) {
				this.castleStructureLabel = castleStructureLabel;
				resetCastleStructure();
			}

			public String getEmoteVariant() {
				return emoteVariant;
			}

			public void setEmoteVariant(String emoteVariant) {
				this.emoteVariant = emoteVariant;
			}

			public void setAvatarElement(Element avatarElement) {
				this.avatarElement = avatarElement;
			}

			public void setAvatarBorderElement(Element avatarBorderElement) {
				this.avatarBorderElement = avatarBorderElement;
			}

			public void setDeckCountLabel(TextElement deckCountLabel) {
				this.deckCountLabel = deckCountLabel;
			}

			/**
			 * The count is shown only while cards remain, the log is neither displayed nor
			 * expanded, and no unit is previewed. On short aspect ratios the avatar is hidden to
			 * make room.
			 */
			public void showDeckCount() {
				if (deckCount > 0 && !logExpanded && !logDisplayed
						&& previewUnit == null) {
					if (shortAspectRatio) {
						avatarElement.setVisibleBounds(0, 0, 0, 0);
						avatarBorderElement.setVisibleBounds(0, 0, 0, 0);
					}
					deckCountLabel.setVisibleBounds(0, 1, 0, 1);
				}
			}

			/**
			 * This restores the avatar that showDeckCount hid on short aspect ratios.
			 */
			public void hideDeckCount() {
				if (shortAspectRatio) {
					avatarElement.setVisibleBounds(0, 1, 0, 1);
					avatarBorderElement.setVisibleBounds(0, 1, 0, 1);
				}
				deckCountLabel.setVisibleBounds(0, 0, 0, 0);
			}

			/**
			 * This only acts once the deck is empty. The hourglass indicator and round label are
			 * built on the first such round; later rounds only update the text. Any failure goes
			 * to uiContext.onError.
			 */
			public void onRoundUpdate(int round) {
				if (deckCount == 0) {
					try {
						if (roundCounterLabel == null) {
							Element deckIndicator = new Element(graphicsContext
									.getTextureCache().get(
											"resources/images/ui/icon_hourglass.tba"));

							deckIndicator.getX().setProvider(
									new SumDimensionProvider(new DimensionProvider[] {
											new FactorDimensionProvider(
													avatarElement,
													0, 1.0f, 0.0f),
											new FactorDimensionProvider(
													avatarElement,
													2, -0.5f, 0.0f),
											new FactorDimensionProvider(
													2, -0.5f, 0f) }));

							deckIndicator.getY().setProvider(
									new SumDimensionProvider(new DimensionProvider[] {
											new FactorDimensionProvider(
													avatarElement,
													1, 1.0f, 0.0f),
											new FactorDimensionProvider(
													avatarElement,
													3, 0.5f, 0.0f),
											new FactorDimensionProvider(
													3, -0.5f, 0f) }));

							deckIndicator.getWidth().setProvider(
									new FactorDimensionProvider(3,
											1.0f, 0.0f));

							deckIndicator.getHeight().setProvider(
									new FactorDimensionProvider(avatarElement,
											3, 0.35f, 0.0f));

							overlayPanel.addElement(deckIndicator);

							roundCounterLabel = uiContext.getTheme()
									.createLabel("round-counter-" + playerIndex,
											"", true);

							roundCounterLabel.getX().setProvider(
									new SumDimensionProvider(new DimensionProvider[] {
											new FactorDimensionProvider(
													deckIndicator, 0,
													1.0f, 0.0f),
											new FactorDimensionProvider(
													deckIndicator,
													2, 1f, 0f) }));

							roundCounterLabel.getY().setProvider(
									new SumDimensionProvider(new DimensionProvider[] {
											new FactorDimensionProvider(
													deckIndicator, 1,
													1.0f, 0.0f),
											new FactorDimensionProvider(
													deckIndicator,
													3, 0.5f, 0.0f),
											new FactorDimensionProvider(
													3, -0.5f, 0f) }));

							roundCounterLabel
									.getHeight()
									.setProvider(
											new FactorDimensionProvider(
													graphicsContext.getEngine(),
													3,
													0.04f, 0.0f));

							roundCounterLabel
									.getWidth()
									.setProvider(
											new TextWidthCalculator(
													graphicsContext
															.getTextProvider()));

							overlayPanel.addElement(roundCounterLabel);
						}

						// This shows 50 minus the round. For example, round 12 shows "38", and
						// rounds past 50 show negative values.
						roundCounterLabel.setText(new Text[] { new Text(String
								.valueOf(50 - round),
								INDICATOR_STYLE, true) });
					} catch (Exception e) {
						uiContext.onError(e);
					}
				}
			}

			public int getGold() {
				return gold;
			}

			/**
			 * A gain spawns one coin per gold unit. Gold rises by one as each coin lands, and the
			 * Batch clears gameActionRunning after the last of the difference coins. A zero or
			 * negative change sets gold at once and clears the flag immediately. tileIndex must be
			 * a valid index into tiles.
			 */
			public void modifyGold(final int tileIndex, final int newGold) {
				int difference = newGold - gold;

				if (difference > 0) {
					final Vector3f labelPoint = PhotonUtils.getWorldPoint(
							new Vector2f(goldValueLabel.getX().getValue(),
									goldValueLabel.getY().getValue()),
							graphicsContext.getEngine().getPerspective());

					// The target is moved 0.01 from the label's world point along the line towards
					// the camera eye.
					final Vector3f level = PhotonUtils.translateInDirection(
							labelPoint, PhotonUtils.normaliseVector(PhotonUtils
									.getProjectionVector(labelPoint,
											graphicsContext.getCamera()
													.getEyePosition())), 0.01f);

					final Batch batch = new Batch(new Runnable() {
						@Override
						public void run() {
							gameActionRunning = false;
						}
					}, difference);

					for (int i = 0; i < difference; ++i) {
						final Vector3f travelSource = new Vector3f(PhotonUtils
								.translateInDirection(
										tiles.get(tileIndex).tileEntity
												.getLocation(),
										PhotonUtils.UP_VECTOR, 0.2f));

						final Vector3f direction = PhotonUtils
								.normaliseVector(PhotonUtils
										.getProjectionVector(level,
												travelSource));

						final float distance = PhotonUtils.getDistance(
								travelSource, level);

						final SpriteEntity resourceEntity = new SpriteEntity(
								new SpriteModel(
										"resource-coin",
										graphicsContext
												.getTextureCache()
												.get("resources/images/ui/resource_coin.tba"),
										-1.0f), 0.2f, false, false);

						resourceEntity.getLocation().set(travelSource);

						universe.addEntity(tileLayer, resourceEntity);

						// Start each coin's flight with a staggered delay
						try {
							// The delay is i * 100 + 1. For example, a gain of 3 starts coins
							// after 1, 101 and 201.
							graphicsContext
									.getEngine()
									.addEngineEvent(
											new TimedEngineEvent(
													(long) (i * 100.0f) + 1L,
													1) {

												@Override
												public void onInvocation() {
													// Do nothing
												}

												@Override
												public void onExpiry() {
													// Move the coin towards the gold label
													graphicsContext
															.getEngine()
															.addEngineEvent(
																	new FrameEngineEvent(
																			500L) {

																		long totalElapsed;

																		@Override
																		public void onFrame(
																				long elapsedTime) {
																			totalElapsed += elapsedTime;
																			// The fraction totalElapsed / 500 moves the coin
																			// linearly over the 500 event duration.
																			resourceEntity
																					.getLocation()
																					.set(PhotonUtils
																							.translateInDirection(
																									travelSource,
																									direction,
																									distance
																											* (totalElapsed / 500.0f)));
																		}

																		@Override
																		public void onExpiry() {
																			universe.removeEntity(
																					tileLayer,
																					resourceEntity);

																			setGold(gold + 1);
																			batch.onSuccess();
																		}
																	});
												}
											});
						} catch (Exception e) {
							uiContext.onError(e);
						}
					}
				} else {
					setGold(newGold);
					gameActionRunning = false;
				}
			}
			
			public void setGold(int gold)
			{
				// Gold is clamped at zero. If the label update fails, the stored value still
				// stands.
				this.gold = Math.max(0,gold);
				
				try
				{
					this.goldValueLabel.setText(new Text[]{new Text(String.valueOf(this.gold),INDICATOR_STYLE,true)});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			};
			
			public int getPower()
			{	
				return this.power;
			};
			
			/**
			 * Treats power as the new absolute total, not a delta. A gain is animated as one coin
			 * per point, and each coin adds one point when it lands, so the label counts up. Zero
			 * or a loss is applied at once. Either way gameActionRunning is cleared, but for a
			 * gain only after the coins finish.
			 */
			public void modifyPower(final int tileIndex, final int power)
			{	
				final int powerDelta = power-this.power;
				
				if (powerDelta > 0)
				{	
					final Vector3f startLocation = PhotonUtils.getWorldPoint(new Vector2f(this.powerValueLabel.getX().getValue(),this.powerValueLabel.getY().getValue()),MatchScreenState.this.graphicsContext.getEngine().getPerspective());
					final Vector3f endLocation = PhotonUtils.translateInDirection(startLocation,PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(startLocation,MatchScreenState.this.graphicsContext.getCamera().getEyePosition())),0.010f);
					// All coins share this single texture animation event, which starts on a
					// random frame. It is removed only when the batch completes.
					final TextureAnimationEvent textureAnimationEvent = MatchScreenState.this.spriteModelPowerGainAnimation.createEvent(MatchScreenState.this.graphicsRandom.nextInt(MatchScreenState.this.spriteModelPowerGainAnimation.getTextures().length));
					
					MatchScreenState.this.graphicsContext.getEngine().addEngineEvent(textureAnimationEvent);
					
					// The batch is sized to powerDelta and each coin calls onSuccess once. Its
					// runnable removes the shared animation and ends the game action, so every
					// coin must reach onSuccess.
					final Batch coinsBatch = new Batch(new Runnable()
					{	
						@Override
						public void run()
						{
							MatchScreenState.this.graphicsContext.getEngine().removeEngineEvent(textureAnimationEvent);
							
							MatchScreenState.this.gameActionRunning = false;
						};
					},powerDelta);		
					
					for (int n=0;n<powerDelta;n++)
					{
						// Each coin rises 0.20 above the source tile and flies to a point 0.010 in
						// front of the power label, toward the camera.
						final Vector3f initialLocation = new Vector3f(PhotonUtils.translateInDirection(MatchScreenState.this.tiles.get(tileIndex).tileEntity.getLocation(),PhotonUtils.UP_VECTOR,0.20f));
						final Vector3f unitVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(endLocation,initialLocation));
						final float distance = PhotonUtils.getDistance(initialLocation,endLocation);
						
						try
						{
							final SpriteEntity coinEntity = new SpriteEntity(new SpriteModel("resource-power",textureAnimationEvent,-1),0.2f,false,false);
							coinEntity.getLocation().set(initialLocation);
							
							MatchScreenState.this.universe.addEntity(MatchScreenState.this.effectsLayerBlurred,coinEntity);
							
							final Batch batch = coinsBatch;
							
							// Coins start one after another, 100ms apart
							MatchScreenState.this.graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent((long)(n*100.0f)+1,1)
							{	
								@Override
								public void onExpiry()
								{
									MatchScreenState.this.graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(500)
									{			
										long totalElapsed;
															
										@Override
										public void onFrame(long frameTime)
										{	
											this.totalElapsed += frameTime;
											
											// The fraction of the 500ms flight elapsed so far sets
											// how far along the straight path the coin sits.
											coinEntity.getLocation().set(PhotonUtils.translateInDirection(initialLocation,unitVector,distance*(this.totalElapsed/500.0f)));
										};
										
										@Override
										public void onExpiry()
										{	
											MatchScreenState.this.universe.removeEntity(MatchScreenState.this.effectsLayerBlurred,coinEntity);
											
											// This adds one to whatever power is current. The
											// final value matches the target only if nothing else
											// sets power during the animation.
											setPower(PlayerState.this.power+1);
											
											batch.onSuccess();
										};
									});
								};
								
								@Override
								public void onInvocation(){};
							});
							
						}
						catch (Exception e)
						{
							MatchScreenState.this.uiContext.onError(e);
						}
					}
						
					return;
				}
		
				setPower(power);
				MatchScreenState.this.gameActionRunning = false;
			};
			
			private void setPower(int power)
			{
				// Power is clamped at zero. A failed label update is only printed.
				this.power = Math.max(0,power);
		
				try
				{
					this.powerValueLabel.setText(new Text[]{new Text(String.valueOf(this.power),INDICATOR_STYLE,true)});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			};
			
			public void damageCastle(int damage)
			{
				// Structure never goes below zero, but the floating text still shows the full
				// damage requested.
				this.castleStructure = Math.max(0,this.castleStructure-damage);

				this.resetCastleStructure();
				
				MatchScreenState.this.createFloatingText(SMALL_FLOATING_TEXT_DAMAGE_STYLE,String.valueOf(-damage),PhotonUtils.translateInDirection(MatchScreenState.this.tiles.get(this.castleTileIndex).tileEntity.getLocation(),PhotonUtils.UP_VECTOR,0.5f));
			}
			
			public void restoreCastle(int health)
			{
				// There is no upper bound, so structure can rise above its starting value. The
				// damage effect count then works out to zero.
				this.castleStructure += health;

				this.resetCastleStructure();
				
				MatchScreenState.this.createFloatingText(SMALL_FLOATING_TEXT_HEAL_STYLE,"+"+String.valueOf(health),PhotonUtils.translateInDirection(MatchScreenState.this.tiles.get(this.castleTileIndex).tileEntity.getLocation(),PhotonUtils.UP_VECTOR,0.5f));
			};
			
			final void resetCastleStructure()
			{	
				try
				{
					this.castleStructureLabel.setText(new Text[]{new Text(String.valueOf(this.castleStructure),INDICATOR_STYLE,true)});
				}
				catch (Exception e)
				{
					MatchScreenState.this.uiContext.onError(e);
				}
												
				// One damage effect is shown per 3 points of missing structure, rounded up.
				// Example: starting 20, current 13, so 7 missing and ceil(2.33) = 3 effects.
				final int damageEffects = (int) Math.ceil((Math.max(0,this.startingCastleStructure-this.castleStructure)/3.0f));

				if (damageEffects > 0)
				{
					// Remove effects
					while (damageEffects < this.castleDamageEffects.size())
					{
						// Effects are dropped newest first. onExpiry is called by hand because
						// removing the event does not expire it.
						final FrameEngineEvent existingEffect = this.castleDamageEffects.remove(this.castleDamageEffects.size()-1);
						MatchScreenState.this.graphicsContext.getEngine().removeEngineEvent(existingEffect);
						existingEffect.onExpiry();
					}
					
					// Add effects
					while (damageEffects > this.castleDamageEffects.size())
					{
						try
						{
							// The effect lands at a random distance up to about 1.0 from the
							// castle tile. Faction 4 adds a fixed outward offset.
							float rFinal = MatchScreenState.this.graphicsRandom.nextFloat() * 1.003679f;

							if (this.player.getFaction() == 4)
							{
								rFinal += 0.33455965f;
							}
							
							// The direction is a random angle over the full circle, 0 to 2π.
							final Vector3f position = PhotonUtils.translateInDirection(new Vector3f(MatchScreenState.this.tiles.get(this.castleTileIndex).tileEntity.getLocation()),PhotonUtils.getForwardDirection(MatchScreenState.this.graphicsRandom.nextDouble() * 6.2831854820251465),rFinal);
							// The particle effect name comes from the faction name, so the faction
							// value must be a valid index into FACTION_NAMES.
							final FrameEngineEvent castleEffect = MatchScreenState.this.graphicsContext.getEngine().addEngineEvent(MatchScreenState.this.graphicsContext.getAnimationProvider().createParticleEffectInstance("castle_damage_"+Faction.FACTION_NAMES[this.player.getFaction()].toLowerCase()).
									createParticleEffectEvent(MatchScreenState.this.graphicsContext.getEngine(),MatchScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse(),MatchScreenState.this.effectsLayerBlurred,new ParticleEffectContext(position,MatchScreenState.this.graphicsRandom)));
							
							this.castleDamageEffects.add(castleEffect);
						}
						catch (Exception e)
						{
							MatchScreenState.this.uiContext.onError(e);
						}
					}
				}
			};

			public int getDeckCount()
			{	
				return this.deckCount;
			};

			public int getHandCount()
			{	
				return this.handCount;
			};

			public int getGameStatsFriendlyArmiesVanquished()
			{	
				return this.gameStatsFriendlyArmiesVanquished;
			};

			public void setGameStatsFriendlyArmiesVanquished(int gameStatsFriendlyArmiesVanquished)
			{	
				this.gameStatsFriendlyArmiesVanquished = gameStatsFriendlyArmiesVanquished;
			};

			public int getPlayerIndex()
			{	
				return this.playerIndex;
			};

			public Player getPlayer()
			{	
				return this.player;
			};
			
			/**
			 * Returns a card's distance from the centre of the hand, the same on both sides.
			 * Example: 4 cards give 2, 1, 1, 2. Example: 5 cards give 2.5, 1.5, 0.5, 1.5, 2.5,
			 * with the middle card at 0.5.
			 */
			private float getHandCardOffsetFactor(int cardIndex)
			{	
				final float indexOffset = (float)this.handCount/2.0f;
				
				if (PhotonUtils.isEven(this.getHandCount()))
				{
					if (cardIndex < indexOffset)
					{
						return indexOffset - (float) cardIndex;
					}
				}
				else
				{	
					if (cardIndex == indexOffset - 0.5f)
					{
						return 0.5f;
					}
					else if (cardIndex < indexOffset)
					{
						return indexOffset - (float) cardIndex;
					}
				}
				
				return (float) cardIndex - indexOffset + 1.0f;
			};
					
			private boolean checkHandHover(Vector2f mouseLocation)
			{
				// Hover is ignored while a card is being played or any preview is open.
				if (this.playingCard || MatchScreenState.this.previewShaded || MatchScreenState.this.expandingPreviewCard || MatchScreenState.this.previewUnit != null)
				{
					return false;
				}
				
				// Card surface selection detection
				for (int n=this.handCardEntities.size()-1;n>=0;n--)
				{
					final HandCardState cardEntity = this.handCardEntities.get(n);
					final SurfaceProximity intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),cardEntity.getAnchor().getEntity().getModelMatrix());

					if (intersection != null)
					{
						this.focusCard(cardEntity);
						
						return true;
					}
				}

				this.defocusCard();
				
				// Deck selection detection
				for (final PlayerState player:MatchScreenState.this.players)
				{
					if (player.getDeckCount() > 0)
					{
						// Only the first deck card entity is hit-tested, so a deck with a count of
						// zero is skipped.
						final SurfaceProximity intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),player.deckCardEntities.get(0).getEntity().getModelMatrix());
						
						if (intersection != null)
						{
							player.showDeckCount();
							
							return true;
						}
						else
						{
							player.hideDeckCount();
						}
					}
				}
				
				return false;
			};

			private boolean checkSelection(Vector2f mouseLocation, boolean selection)
			{
				// Input is refused while an action animates or a move or card play is in progress.
				if (MatchScreenState.this.gameActionRunning || MatchScreenState.this.currentPlayerMovingUnit || MatchScreenState.this.currentPlayerPlayingCard)
				{
					return false;
				}
				
				// Buttons on a shaded preview get the first chance at the click. A shaded preview
				// then consumes the click by closing. An unshaded preview is closed and the click
				// carries on.
				if (MatchScreenState.this.previewShaded && MatchScreenState.this.previewButtons != null)
				{
					for (final UIComponent button : MatchScreenState.this.previewButtons)
					{
						if (button.containsPoint(mouseLocation))
						{
							button.onSelected(selection);
							
							return true;
						}
					}
				}
				
				if (MatchScreenState.this.previewShaded)
				{
					MatchScreenState.this.removePreview();
					
					return true;
				}
				else
				{
					MatchScreenState.this.removePreview();
				}
				
				if (MatchScreenState.this.currentPlayerTurn && this.selectedUnit != null && !this.playingCard)
				{
					// A non-selection input while a unit is selected cancels the selection and
					// reports it as not handled.
					if (!selection)
					{
						this.selectedUnit = null;
						MatchScreenState.this.selectionTiles = null;
						
						for (final MapTileState tile : MatchScreenState.this.tiles)
						{
							tile.removePulsateHighlight();
						}
						
						return false;
					}
					
					if (selection)
					{
						// Clicking the selected unit's own tile opens its card preview instead of
						// moving it.
						final SurfaceProximity surfaceSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),MatchScreenState.this.tiles.get(this.selectedUnit.getTileIndex()).tileEntity.getModelMatrix());
						
						if (surfaceSelection != null)
						{
							if (!MatchScreenState.this.expandingPreviewCard)
							{
								this.previewUnitCard(MatchScreenState.this.tiles.get(this.selectedUnit.getTileIndex()),false);
							}
							
							return true;
						}
						
						if (this.selectedUnit.getRemainingMoves() > 0 && MatchScreenState.this.selectionTiles != null)
						{
							for (final MapTileState selectionTile : MatchScreenState.this.selectionTiles)
							{				
								final SurfaceProximity selectionSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),selectionTile.tileEntity.getModelMatrix());
								
								if (selectionSelection != null)
								{
									// Entering an occupied tile or a type 6 tile ends the unit's
									// moves for the turn.
									if (selectionTile.getUnit() != null || selectionTile.getTileType() == 6)
									{
										this.selectedUnit.setRemainingMoves(0);
									}
									
									this.moveUnit(this.selectedUnit,selectionTile.getTileIndex());
									
									this.selectedUnit = null;
									MatchScreenState.this.selectionTiles = null;
									
									for (final MapTileState tile : MatchScreenState.this.tiles)
									{
										tile.removePulsateHighlight();
									}
									
									return true;
								}
							}
						}		

						// A click that hits neither the unit nor a target tile drops the selection
						// and falls through to the checks below.
						this.selectedUnit = null;
						MatchScreenState.this.selectionTiles = null;
						
						for (final MapTileState tile : MatchScreenState.this.tiles)
						{
							tile.removePulsateHighlight();
						}
					}
				}
				
				if (MatchScreenState.this.currentPlayerTurn && this.playingCard)
				{	
					// A non-selection input cancels the card being played.
					if (!selection)
					{
						this.removePlayingCard();
						this.defocusCard();
						
						return false;
					}
					
					if (MatchScreenState.this.selectionTiles != null)
					{	
						for (final MapTileState selectionTile : MatchScreenState.this.selectionTiles)
						{			
							final SurfaceProximity selectionSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),selectionTile.tileEntity.getModelMatrix());
							
							if (selectionSelection != null)
							{
								this.playCard(this.focusedHandCard,selectionTile.getTileIndex());
								
								return true;
							}
						}
					}
					
					// A click that misses every valid tile plays an error sound, and a failure to
					// play it is ignored. The card play is then cancelled.
					try
					{
						MatchScreenState.this.services.getAudioService().playSound("effect_error");
					}
					catch (Exception e)
					{
						// Ignored
					}
					
					this.removePlayingCard();
					this.defocusCard();
					
					return false;
				}

				if (this.focusedHandCard != null)
				{
					// Card surface selection detection
					final SurfaceProximity intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),this.focusedHandCard.getAnchor().getEntity().getModelMatrix());

					if (intersection != null)
					{
						// On touch screens the first tap always previews the card, and direct
						// selection happens only with a pointer during the player's own turn.
						if (selection && !MatchScreenState.this.uiContext.isTouchScreen() && MatchScreenState.this.currentPlayerTurn)
						{
							this.selectCard(focusedHandCard);
						}
						else
						{
							MatchScreenState.this.removePreview();
							
							this.previewHandCard(this.focusedHandCard);
						}
	
						return true;
					}
				}
				
				for (final MapTileState tile : MatchScreenState.this.tiles)
				{
					if (tile.getUnit() != null)
					{	
						final SurfaceProximity intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),tile.tileEntity.getModelMatrix());
						
						if (intersection != null)
						{		
							// Non-selection input, or any enemy unit, only previews. The preview
							// is not replaced while a preview card is expanding.
							if (!selection || tile.getUnit().getPlayerIndex() != MatchScreenState.this.currentPlayerIndex)
							{
								if (!MatchScreenState.this.expandingPreviewCard)
								{	
									this.previewUnitCard(tile,false);
								}
							}
							else if (tile.getUnit().getPlayerIndex() == MatchScreenState.this.currentPlayerIndex)
							{
								// Units can be selected only when the local player is also the
								// turn player.
								if (MatchScreenState.this.currentPlayerTurn && MatchScreenState.this.currentPlayerIndex == MatchScreenState.this.turnPlayerIndex)
								{
									if (tile.getUnit().getRemainingMoves() > 0)
									{
										this.selectUnit(tile.getUnit());
									}
									else
									{
										if (!MatchScreenState.this.expandingPreviewCard)
										{	
											this.previewUnitCard(tile,false);
										}
									}
								}
								else
								{
									if (!MatchScreenState.this.expandingPreviewCard)
									{	
										this.previewUnitCard(tile,false);
									}
								}
							}
							
							return true;
						}
					}
				}
				
				return false;
			};

			private void selectUnit(UnitState unit)
			{	
				MatchScreenState.this.removeGameMessage();
				
				final MapTileState tile = MatchScreenState.this.tiles.get(unit.getTileIndex());
				
				// selectionTiles is rebuilt only when moves remain.
				this.selectedUnit = unit;
				
				if (unit.getRemainingMoves() > 0)
				{	
					MatchScreenState.this.selectionTiles = new ArrayList<MapTileState>();
					
					// Skip type 10 tiles unless the unit has trait 6, tiles held by own units and own castle tiles
					for (final MapTileState adjacentTile : tile.getAdjacentTiles())
					{
						// Tiles held by enemy units stay selectable; moving onto one ends the
						// unit's moves in checkSelection.
						if ((adjacentTile.getTileType() != 10 || this.selectedUnit.getTraits().contains(6)) && (adjacentTile.getUnit() == null || adjacentTile.getUnit().getPlayerIndex() != this.playerIndex) && !(adjacentTile.getTileType() == 6 && adjacentTile.getOwner() == this.playerIndex))
						{
							adjacentTile.addPulsateHighlight();
							
							MatchScreenState.this.selectionTiles.add(adjacentTile);
						}
					}
				}
			};
            
            /**
             * Checks the cost, then computes and highlights the tiles this card may target and
             * stores them in selectionTiles.
             */
            private void selectCard(HandCardState cardState) {
                removeGameMessage();
                
                /* Check cost: type 4 cards are paid with power, all others with gold. */
                boolean energyCard = cardState.getCard().getType() == 4;
                
                int resource;
                if (energyCard) {
                    resource = power;
                } else {
                    resource = gold;
                }
                
                // Only a cost strictly above the resource is refused. A cost of 3 with exactly 3
                // gold goes through.
                if (cardState.getCard().getCost() > resource) {
                    try {
                        services.getAudioService().playSound("effect_error");
                    } catch (Exception e) {
                        /* It's ok if this fails */
                    }
                    
                    displayGameMessage(uiContext.getStringProvider().getString(energyCard? "menu_string__116" : "menu_string__117"));
                    return;
                }
                
                // Playing a card and selecting a unit exclude each other, so the unit selection is
                // dropped here.
                playingCard = true;
                selectedUnit = null;
                unitReselect = false;
                
                List<MapTileState> validTiles;
                switch (cardState.getCard().getType()) {
                case 0:

                    validTiles = new ArrayList<MapTileState>();
                    ArmyProperties army = (ArmyProperties) cardState.getCard().castProperties();
                    
                    /* Empty tiles adjacent to owned tiles */
                    for (MapTileState forCitTile : filterTiles(Arrays.asList(15))) {
                        if (forCitTile.getOwner() == playerIndex) {
                            for (MapTileState adjacentTile : forCitTile.getAdjacentTiles()) {
                                // Adjacent tiles of neighbouring owned tiles overlap, and the
                                // contains check keeps each tile in the list once.
                                if (adjacentTile.getUnit() == null && adjacentTile.getTileType() != 10
                                                                   && adjacentTile.getTileType() != 6
                                                                   && !validTiles.contains(adjacentTile)) {
                                    validTiles.add(adjacentTile);
                                }
                            }
                        }
                    }
                    
                    /* Trait-dependent extra tiles */
                    List<MapTileState> waterTiles = filterTiles(Arrays.asList(20));
                    // These tiles from filter 20 are added without checking whether a unit stands
                    // on them.
                    if (army.getTraits().getTraits().contains(19)) {
                        for (MapTileState waterTile : waterTiles) {
                            if (waterTile.getTileType() == 2 && !validTiles.contains(waterTile)) {
                                validTiles.add(waterTile);
                            }
                        }
                    }
                    if (army.getTraits().getTraits().contains(34)) {
                        for (MapTileState waterTile : waterTiles) {
                            if (waterTile.getTileType() == 1 && !validTiles.contains(waterTile)) {
                                validTiles.add(waterTile);
                            }
                        }
                    }
                    
                    break;
                case 1:

                    validTiles = new ArrayList<MapTileState>();
                    army = (ArmyProperties) cardState.getCard().castProperties();
                    List<MapTileState> validTerrainTiles = filterTiles(Arrays.asList(20));
                    
                    // With trait 26, every tile from filter 20 qualifies except type 6. Type 10 is
                    // also excluded unless the army has trait 6. Occupancy is not checked in this
                    // branch.
                    if (army.getTraits().getTraits().contains(26)) {
                        boolean disembarkOnCitadel = army.getTraits().getTraits().contains(6);
                        for (MapTileState landTile : validTerrainTiles) {
                            if ((!disembarkOnCitadel && landTile.getTileType() == 10) || landTile.getTileType() == 6
                                    || validTiles.contains(landTile)) {
                                continue;
                            }
                            validTiles.add(landTile);
                        }
                    } else {
                        if (army.getTraits().getTraits().contains(19)) {
                            for (MapTileState landTile : validTerrainTiles) {
                                if (landTile.getTileType() == 2 && !validTiles.contains(landTile)) {
                                    validTiles.add(landTile);
                                }
                            }
                        }
                        /* Empty tiles adjacent to own units with trait 48 */
                        for (MapTileState citadel : filterTiles(Arrays.asList(12))) {
                            if (citadel.getUnit() != null && citadel.getUnit().getPlayerIndex() == playerIndex) {
                                if (citadel.getUnit().getTraits().contains(48)) {
                                    for (MapTileState adjacent : citadel.getAdjacentTiles()) {
                                        // Trait 6 lets the army land on type 10 tiles. Type 6
                                        // tiles are always excluded.
                                        if (adjacent.getUnit() == null && (army.getTraits().getTraits().contains(6)
                                                                        || adjacent.getTileType() != 10)
                                                                        && adjacent.getTileType() != 6 && !validTiles.contains(adjacent)) {
                                            validTiles.add(adjacent);
                                        }
                                    }
                                }
                            }
                        }
                        /* Empty tiles adjacent to owned tiles */
                        for (MapTileState freeTile : filterTiles(Arrays.asList(15))) {
                            if (freeTile.getOwner() == playerIndex) {
                                for (MapTileState adjacent : freeTile.getAdjacentTiles()) {
                                    if (adjacent.getUnit() == null && (army.getTraits().getTraits().contains(6)
                                                                    || adjacent.getTileType() != 10)
                                                                    && adjacent.getTileType() != 6 && !validTiles.contains(adjacent)) {
                                        validTiles.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                    
                    break;
                case 2:

                    validTiles = new ArrayList<MapTileState>();
                    for (MapTileState validTile : filterTiles(Arrays.asList(3))) {
                        // Every tile from filter 3 is taken to hold a unit, since getUnit() is
                        // dereferenced without a null check. Only units without support qualify.
                        if (validTile.getUnit().getSupport() == null) {
                            validTiles.add(validTile);
                        }
                    }
                    
                    break;
                case 4:
                    
                    PowerProperties power = (PowerProperties) cardState.getCard().castProperties();
                    
                    /* A power without a tile target is played immediately. */
                    if (power.getTargets().isEmpty() || power.getTargets().contains(0)) {
                        // A target index of -1 marks a play with no tile. This path never builds,
                        // highlights or stores a tile list.
                        playCard(cardState, -1);
                        return;
                    }
                    
                    validTiles = filterTiles(power.getTargets());
                    
                    /* Keep only tiles that at least one card effect accepts */
                    for (int tileIdx = 0; tileIdx < validTiles.size(); tileIdx++) {
                        MapTileState tile = validTiles.get(tileIdx);
                        
                        /* Enemy units with trait 5 cannot be targeted */
                        boolean valid = tile.getUnit() == null || tile.getUnit().getPlayerIndex() == playerIndex || !tile.getUnit().getTraits().contains(5);
                        
                        /* ... nor, by fire spells, enemy units with trait 30 */
                        if (tile.getUnit() != null && tile.getUnit().getPlayerIndex() != playerIndex && power.isFireSpell()
                                && tile.getUnit().getTraits().contains(30)) {
                            valid = false;
                        }
                        
                        if (valid) {
                            // The second argument is true when the targets include 1 or 4. Unit
                            // damage is base damage plus bonus. An empty tile gives zero health,
                            // zero damage and an empty trait list.
                            CardEffect.TileContext context = new CardEffect.TileContext(tile.getTileType(),
                                    power.getTargets().contains(1) || power.getTargets().contains(4),
                                    tile.getUnit() != null,
                                    tile.getUnit() == null? 0 : tile.getUnit().getRemainingHealth(),
                                    tile.getUnit() == null? 0 : tile.getUnit().getArmyProperties().getStatistics().getDamage() + tile.getUnit().getDamageBonus(),
                                    tile.getUnit() == null? new ArrayList<Integer>() : tile.getUnit().getTraits(),
                                    tile.getUnit() == null? false : tile.getUnit().getTraits().contains(5),
                                    tile.isWildfire(),
                                    tile.getUnit() == null? false : tile.getUnit().getPlayerIndex() == playerIndex);
                            // A tile that passed the trait checks stays only if at least one of
                            // the card's effects accepts it. A card with no effects rejects every
                            // tile.
                            valid = power.getCardEffects().stream().anyMatch(cardEffect -> cardEffect.isValidTile(context));
                        }
                        if (!valid) {
                            validTiles.remove(tileIdx);
                            tileIdx--;
                        }
                    }
                    
                    break;
                default:
                    // Other card types return here, after playingCard has already been set and the
                    // unit selection cleared, with highlights and selectionTiles unchanged.
                    return;
                }

                if (validTiles.isEmpty()) {
                    // Display suitable error
                    if (!tipStateTriedSupportCard && playerIndex == currentPlayerIndex && cardState.getCard().getType() == 2) {
                        
                        tipStateTriedSupportCard = true;
                        defocusCard();
                        uiContext.getTheme().displayTip("support-no-army", uiContext.getStringProvider().getString("tip_string__24"), new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                displayGameMessage(uiContext.getStringProvider().getString("menu_string__118"));
                            }
                        });
                        
                    } else if (!tipStateTriedConsumeCard && playerIndex == currentPlayerIndex && cardState.getCard().getId().equals("consume")) {
                        
                        tipStateTriedConsumeCard = true;
                        defocusCard();
                        uiContext.getTheme().displayTip("tried-consume", uiContext.getStringProvider().getString("tip_string__25"), new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                displayGameMessage(uiContext.getStringProvider().getString("menu_string__118"));
                            }
                        });
                        
                    } else {
                        
                        displayGameMessage(uiContext.getStringProvider().getString("menu_string__118"));
                    }
                }

                // This loop runs even when the list is empty, so an empty list clears every
                // highlight.
                for (MapTileState tile : tiles) {
                    if (!validTiles.contains(tile)) {
                        tile.removePulsateHighlight();
                    } else {
                        tile.addPulsateHighlight();
                    }
                }

                // Stored even when empty.
                selectionTiles = validTiles;
            }
            
            private void surrender() {
                try {
                    // Set before the server call, so endTurn ignores later requests even if the
                    // call fails.
                    surrendered = true;
                    resetEndTurnButton("WAITING", false);
                    removeTurnTimer();
                    matchActions.surrender();
                } catch (Exception e) {
                    
                    uiContext.onError(e);
                }
            }
            
            private void endTurn() {
                // Only the player whose turn it is can end it, and never after surrendering.
                if (turnPlayerIndex != currentPlayerIndex || surrendered) {
                    return;
                }
                // The redraw button is removed from both the overlay and the standard component
                // list, so neither keeps it.
                if (redrawOptionButton != null) {

                    overlayPanel.removeComponent(redrawOptionButton);
                    standardUIComponents.remove(redrawOptionButton);
                }

                try {
                    defocusCard();
                    for (MapTileState tile : tiles) {
                        tile.removePulsateHighlight();
                    }
                    
                    playingCard = false;
                    selectedUnit = null;
                    selectionTiles = null;
                    
                    removeTurnTimer();
                    matchActions.endTurn();
                } catch (Exception e) {
                    
                    uiContext.onError(e);
                }
            }
            
            private void moveUnit(UnitState unitState, int targetIndex) {

                // Unit moves are ignored while a card is being played.
                if (playingCard) {
                    return;
                }

                try {
                    
                    // With trait 36, moving onto a type 0 unit without trait 5 zeroes this unit's
                    // moves locally before the server call.
                    if (tiles.get(targetIndex).getUnit() != null) {

                        if (unitState.getTraits().contains(36)) {
                            UnitState targetUnit = tiles.get(targetIndex).getUnit();
                            /* Moving onto a type 0 unit without trait 5 uses up all remaining moves */
                            if (targetUnit.getCard().getType() == 0 && !targetUnit.getTraits().contains(5)) {
                                unitState.setRemainingMoves(0);
                                unitState.resetPlateEntity();
                            }
                        }
                    }

                    // Only a move to an empty tile that is not type 6 is animated at once, as a
                    // fake move that does not update moves. The server request below is sent in
                    // every case.
                    if (tiles.get(targetIndex).getUnit() == null) {
                        if (tiles.get(targetIndex).getTileType() != 6) {

                            currentPlayerMovingUnit = true;
                            currentPlayerMovingUnitTime = System.currentTimeMillis();
                            currentPlayerMovingUnitState = unitState;
                            currentPlayerMovingUnitAnimationEvent = animateUnitMove(
                            /* playerIndex */
                                playerIndex,
                            /* unitTile */
                                tiles.get(unitState.getTileIndex()),
                            /* destinationTile */
                                tiles.get(targetIndex),
                            /* onUnitMoved */
                                null,
                            /* updateMoves */
                                false,
                            /* fakeMove */
                                true,
                                0L);
                        }
                    }

                    // Set before the server call, so the unit is reselected once the move
                    // resolves.
                    unitReselect = true;
                    matchActions.moveUnit(unitState.getTileIndex(), targetIndex);
                } catch (Exception e) {
                    
                    uiContext.onError(e);
                }
            }

            private void playCard(HandCardState cardState, int targetIndex) {
                removeGameMessage();

                Card card = cardState.getCard();
                // An operator of 0 means the card has no requirement to check. Both sides are
                // counted for this player before comparing.
                if (card.getRequirement() != null && card.getRequirement().getOperator() != 0) {
                    boolean valid = card.getRequirement().conditionMet(solveCount(playerIndex, card.getRequirement().getLeft()),
                                                                    solveCount(playerIndex, card.getRequirement().getRight()));
                    if (!valid) {
                        
                        // Each tip is shown once per screen state and only for the local player.
                        // On any failed requirement the method returns before highlights are
                        // cleared or the card moves.
                        if (!tipStateTriedLightsGiftCard && playerIndex == currentPlayerIndex && card.getId().equals("lights_gift")) {
                            tipStateTriedLightsGiftCard = true;
                            defocusCard();
                            uiContext.getTheme().displayTip("tried-lights-gift", uiContext.getStringProvider().getString("tip_string__26"), new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    displayGameMessage(uiContext.getStringProvider().getString("menu_string__119"));
                                }
                            });
                            
                        } else if (!tipStateTriedWispSpiritCard && playerIndex == currentPlayerIndex && card.getId().equals("wisp_spirit")) {
                            
                            tipStateTriedWispSpiritCard = true;
                            defocusCard();
                            uiContext.getTheme().displayTip("tried-wisp-spirit", uiContext.getStringProvider().getString("tip_string__27"), new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    displayGameMessage(uiContext.getStringProvider().getString("menu_string__119"));
                                }
                            });
                            
                        } else {

                            displayGameMessage(uiContext.getStringProvider().getString("menu_string__119"));
                        }
                        return;
                    }
                }
                
                for (MapTileState tile : tiles) {
                    tile.removePulsateHighlight();
                }

                try {
                    final Vector2f anchorPoint;
                    anchorPoint = PhotonUtils.getScreenPoint(cardState.getAnchor().getEntity().getLocation(), graphicsContext.getEngine().getPerspective());
                    /* Normalise to viewport fractions */
                    anchorPoint.set(
                        anchorPoint.getX()
                        / graphicsContext.getEngine().getPerspective().getViewportWidth(),
                        anchorPoint.getY()
                        / graphicsContext.getEngine().getPerspective().getViewportHeight());

                    /* And offset for hand card position */
                    cardState.getAnchorXOffset().setValue(anchorPoint.getX());
                    // Raises the start point by 0.065 and subtracts this hand slot's offset
                    // factor.
                    cardState.getAnchorYOffset().setValue(anchorPoint.getY() + 0.065f + getHandCardOffsetFactor(cardState.getHandIndex()) * -1);

                    Reference<Float> scaleOffset = new Reference<Float>(0.3f);
                    final Vector2f pointC = new Vector2f(0.48f, 0.5f);
                    final Vector2f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(pointC, anchorPoint));
                    final float distance = PhotonUtils.getDistance(pointC, anchorPoint);

                    AnchoredMeshEntity playingCardAnchor = new AnchoredMeshEntity(cardState.getAnchor().getEntity(), registerCameraAnchor(new CameraAnchor() {

                        @Override
                        public float getXFactor() {

                            return cardState.getAnchorXOffset().getValue();
                        }

                        @Override
                        public float getYFactor() {

                            return cardState.getAnchorYOffset().getValue();
                        }

                        @Override
                        public void onUpdate(Vector3f updatedWorldPoint) {
                            // Pushes the point along the ray from the camera view position by the
                            // card's Z offset.
                            Vector3f updatedDirection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), updatedWorldPoint));
                            Vector3f anchoredPoint = PhotonUtils.translateInDirection(/* point */
                                updatedWorldPoint, /* direction */
                                updatedDirection, /* units */
                                (Float) cardState.getAnchorZOffset().getValue());
                            
                            float thisScale = (float)scaleOffset.getValue();
                            Matrix4f scaleMatrix = new Matrix4f();
                            scaleMatrix.setIdentity();
                            scaleMatrix.translate(anchoredPoint);
                            scaleMatrix.scale(new Vector3f(thisScale, thisScale, thisScale));
                            // The matrix is built as translate, then scale, then yaw from the
                            // camera orbit X. The orbit Y pitch is applied next, then a half-turn
                            // about Y.
                            scaleMatrix.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                            /* Now recalculate the rotation */
                            Matrix4f orbitMatrix = new Matrix4f();
                            orbitMatrix.setIdentity();
                            orbitMatrix.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI), PhotonUtils.X_AXIS);

                            Matrix4f newMatrix = new Matrix4f();
                            Matrix4f.mul(scaleMatrix, orbitMatrix, newMatrix);

                            Matrix4f rotationMatrix = new Matrix4f();
                            rotationMatrix.setIdentity();
                            rotationMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

                            Matrix4f finalMatrix = Matrix4f.mul(newMatrix, rotationMatrix, new Matrix4f());

                            cardState.getAnchor().getEntity().getLocation().set(anchoredPoint);
                            cardState.getAnchor().getEntity().setStaticModelMatrix(finalMatrix);
                        }
                    }));

                    // The hand anchor's registration is removed before the swap. The old and new
                    // anchors wrap the same MeshEntity, and the old one would otherwise keep
                    // moving it back to its hand position.
                    currentPlayerPlayingCardAnchor = cardState.getAnchor();
                    currentPlayerPlayingCardAnchor.getRegistration().remove();

                    cardState.setAnchor(playingCardAnchor);

                    currentPlayerPlayingCard = true;
                    currentPlayerPlayingCardTime = System.currentTimeMillis();
                    currentPlayerPlayingCardIndex = cardState.getHandIndex();

                    // A 300 ms event that moves the played card towards the middle of the screen
                    // and enlarges it.
                    currentPlayerPlayingCardAnimationEvent = graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300) {

                        /* Move spell card towards middle */
                        float distanceCovered = 0f;

                        @Override
                        public void onFrame(long frameDelay) {

                            // Each frame covers its share of the 300 ms event. Over the full 300
                            // ms the card travels the whole distance between its start point and
                            // (0.48, 0.5). For example, a 16 ms frame with a distance of 0.4 moves
                            // about 0.021.
                            distanceCovered += distance * (frameDelay / 300.0f);

                            // The scale grows by 0.38 over the 300 ms, from 0.3 to about 0.68.
                            scaleOffset.setValue(scaleOffset.getValue() + 0.38f * (frameDelay / 300.0f));
                            cardState.getAnchorScaleOffset().setValue(scaleOffset.getValue());

                            Vector2f newPoint = PhotonUtils.translateInDirection(anchorPoint, direction, distanceCovered);
                            cardState.getAnchorXOffset().setValue(newPoint.getX());
                            cardState.getAnchorYOffset().setValue(newPoint.getY());
                            // Anchor positions are derived from the offsets, so they must be
                            // recomputed after every offset change.
                            updateCameraAnchors();
                        }

                        @Override
                        public void onExpiry() {}
                    });

                    matchActions.playCard(cardState.getHandIndex(), targetIndex);
                } catch (Exception e) {
                    playingCard = false;
                    e.printStackTrace();
                }
            }

            /**
             * Animates a card leaving a player's hand. A discard is held briefly, then turned and
             * slid away. Types 0 to 2 fly to the tile at tileIndex and become units. Other types
             * are held, and type 4 then resolves at the player's starting tile. elapsed is the
             * time in ms already passed, and it shortens the flight and the action wait.
             */
            final void onCardPlayed(int handIndex, String cardId, int tileIndex, boolean discard, boolean wasFakePlayed,
                    long elapsed) {
                try {
                    // handIndex must lie within handCardEntities. Otherwise the exception is
                    // caught below.
                    final HandCardState handState = handCardEntities.get(handIndex);
                    final Card card = services.getAssetService().get(Card.class, cardId);
                    final CardArt cardArt = services.getAssetService().get(CardArt.class, card.getArt());

                    // A discard leaves the last played card and the action wait time unchanged.
                    if(!discard) {
                        lastPlayedCard = card;
                        lastPlayedCardArt = cardArt;

                        // The 2300 ms is the 300 ms flight to the play point plus the 2000 ms hold
                        // that follows a card that was not discarded. When elapsed is under 300,
                        // this is the time left in the flight, plus the hold, plus the art's own
                        // action wait. For example, a wait of 1000 with 100 ms elapsed gives 3200
                        // ms.
                        actionWaitTime = lastPlayedCardArt.getActionWaitTime() + 2300L - elapsed;
                    }
                    // Screen point of the card in the hand
                    final Vector2f screenPoint = PhotonUtils.getScreenPoint(handState.getAnchor().getEntity().getLocation(), graphicsContext.getEngine()
                            .getPerspective());
                    // A fake played card keeps its current depth and scale
                    final float zOffset;
                    final float scaleOffset;
                    if(wasFakePlayed) {
                        // In the fake-played case these values are written back unchanged a few
                        // lines below.
                        zOffset = (Float) handState.getAnchorZOffset().getValue();
                        scaleOffset = (Float) handState.getAnchorScaleOffset().getValue();
                    } else {
                        zOffset = 0f;
                        scaleOffset = 0.3f;
                    }
                    
                    handState.setCard(card);
                    handState.setCardArt(cardArt);

                    // From here on every step works on the handState already taken from
                    // handCardEntities, not on a new lookup by handIndex.
                    removeHandCard(handState.getHandIndex());

                    // Remove the card's hand anchor
                    handState.getAnchor().getRegistration().remove();

                    // Type 4 cards are the ones counted as power cards.
                    if(!discard && card.getType() == 4) {
                        turnStatsPowerCardsPlayed++;
                    }

                    if(!discard) {
                        turnStatsCardsPlayed++;
                    }

                    // Play the card sound
                    if(!discard && cardArt.getPlaySound() != null && !cardArt.getPlaySound().isEmpty()) {
                        services.getAudioService().playSound(cardArt.getPlaySound());
                    }

                    // Turns the pixel position into fractions of the viewport. CameraAnchor.update
                    // multiplies its X and Y factors by the viewport size, so the factors must be
                    // fractions. For example, x = 960 on a 1920 wide viewport becomes 0.5.
                    screenPoint.set(screenPoint.getX()
                            / graphicsContext.getEngine().getPerspective().getViewportWidth(),
                            screenPoint.getY()
                                    / graphicsContext.getEngine().getPerspective().getViewportHeight());

                    // These offsets are the flight's starting point. The anchor reads them back in
                    // getXFactor and getYFactor on every update.
                    handState.getAnchorXOffset().setValue(screenPoint.getX());
                    handState.getAnchorYOffset().setValue(screenPoint.getY());
                    handState.getAnchorZOffset().setValue(zOffset);
                    handState.getAnchorScaleOffset().setValue(scaleOffset);

                    // The play point, in viewport fractions, just left of centre.
                    final Vector2f targetPoint = new Vector2f(0.48f, 0.5f);
                    // The direction and distance are in viewport fractions. For example, from
                    // (0.2, 0.1) to the target the distance is sqrt(0.28² + 0.4²) ≈ 0.49.
                    final Vector2f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(targetPoint, screenPoint));
                    final float distance = PhotonUtils.getDistance(targetPoint, screenPoint);

                    // If not played by the current player then create a new instance of the card entity
                    if(playerIndex != currentPlayerIndex) {
                        // Another player's card gets an entity built from its art and template.
                        // The entity is placed at the hand entity's location so the flight starts
                        // there. It replaces the anchor's entity, so every later step moves this
                        // new entity.
                        final MeshEntity entity = createCardEntity(card, cardArt, services.getAssetService().get(CardArtTemplate.class, cardArt.getTemplate()));
                        entity.getLocation().set(handState.getAnchor().getEntity().getLocation());
                        handState.getAnchor().setEntity(entity);
                    }

                    // Pitch offset of the card in half turns, animated from 1 to 0 when the card is discarded
                    final Reference discardOffset = Reference.create(1f);

                    // Now create a form of mesh entity that will be shown in front of the camera
                    final AnchoredMeshEntity entity = new AnchoredMeshEntity(handState.getAnchor().getEntity(),
                            registerCameraAnchor(new CameraAnchor() {
                                @Override
                                public void onUpdate(Vector3f point) {
                                    // The world point under the anchor's viewport position, moved
                                    // by the Z offset along the normalised vector between that
                                    // point and the camera view. With a Z offset of 0 the card
                                    // sits exactly on that point.
                                    Vector3f anchoredLocation = PhotonUtils.translateInDirection(point,
                                            PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), point)),
                                            (Float) handState.getAnchorZOffset().getValue());

                                    final float scale = (Float) handState.getAnchorScaleOffset().getValue();

                                    // Built as translate, then uniform scale, then yaw to the
                                    // camera orbit X. Pitch and the flip are multiplied on the
                                    // right of this, so reordering these steps changes the final
                                    // pose.
                                    final Matrix4f translation = new Matrix4f();
                                    translation.setIdentity();
                                    translation.translate(anchoredLocation);
                                    translation.scale(new Vector3f(scale, scale, scale));
                                    translation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

                                    final Matrix4f pitch = new Matrix4f();
                                    pitch.setIdentity();
                                    // The pitch follows the negated camera orbit Y, plus
                                    // discardOffset half turns. A value of 1 adds a rotation of pi
                                    // and a value of 0 adds nothing, and the discard animation
                                    // moves it from one to the other.
                                    pitch.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + ((Float) discardOffset.getValue())
                                            * 3.1415927f), PhotonUtils.X_AXIS);

                                    final Matrix4f translationPitch = new Matrix4f();
                                    Matrix4f.mul(translation, pitch, translationPitch);

                                    final Matrix4f flip = new Matrix4f();
                                    flip.setIdentity();
                                    // A half turn around Y, applied last in model space, after yaw
                                    // and pitch.
                                    flip.rotate(3.1415927f, PhotonUtils.Y_AXIS);

                                    final Matrix4f result = Matrix4f.mul(translationPitch, flip, new Matrix4f());
                                    // The location is kept equal to the translation in the static
                                    // matrix. This way, later steps that read the entity location,
                                    // such as the flight to the tile, start from where the card is
                                    // drawn.
                                    handState.getAnchor().getEntity().getLocation().set(anchoredLocation);

                                    handState.getAnchor().getEntity().setStaticModelMatrix(result);
                                }

                                @Override
                                public float getXFactor() {
                                    // Read on every update, so changing the offset values moves
                                    // the card at the next updateCameraAnchors call.
                                    return (Float) handState.getAnchorXOffset().getValue();
                                }

                                @Override
                                public float getYFactor() {
                                    return (Float) handState.getAnchorYOffset().getValue();
                                }
                            }));

                    // A fake played card keeps its current anchor
                    if(!wasFakePlayed) {
                        // For a fake played card the existing anchor stays in handState, so the
                        // later registration and entity removals act on that anchor.
                        handState.setAnchor(entity);
                    }

                    // The discard, tile and type 4 paths each remove the entity from this same
                    // layer.
                    universe.addEntity(focusLayer, handState.getAnchor().getEntity());

                    // Floored at 1, so the per-frame fractions elapsed / cardPlayTime never divide
                    // by zero or by a negative duration when 300 ms or more have already passed.
                    // For example, elapsed 120 gives 180 ms, and elapsed 400 gives 1 ms.
                    final long cardPlayTime = Math.max(1, 300 - elapsed);

                    // Move the card to the play point over time (300ms less the time already elapsed)
                    graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(cardPlayTime) {
                        private float distanceCovered = 0;

                        @Override
                        public void onFrame(long elapsed) {
                            // A fake played card is not moved here. It stays under the current
                            // player's playing animation, and that animation is only stopped when
                            // this event expires.
                            if (!wasFakePlayed) {
                                // Each frame adds its share of the whole distance. Once the frame
                                // times add up to cardPlayTime, the card has covered the full
                                // distance to targetPoint.
                                distanceCovered += distance * ((float) elapsed / cardPlayTime);

                                // Grows in step with the movement. Across the whole flight the
                                // scale rises by 0.38, from 0.3 to 0.68 for a card that was not
                                // fake played.
                                handState.getAnchorScaleOffset().setValue(
                                        (Float) handState.getAnchorScaleOffset().getValue()
                                                + ((float) elapsed / cardPlayTime) * 0.38f);

                                final Vector2f offsetPoint = PhotonUtils.translateInDirection(screenPoint, direction, distanceCovered);

                                handState.getAnchorXOffset().setValue(offsetPoint.getX());
                                handState.getAnchorYOffset().setValue(offsetPoint.getY());

                                updateCameraAnchors();
                            }
                        }

                        @Override
                        public void onExpiry() {
                            // Stop the current player's card playing animation
                            if(wasFakePlayed) {
                                // The fake played card was driven by that animation for the whole
                                // flight time. It is stopped here, now that the hold begins.
                                graphicsContext.getEngine().removeEngineEvent(currentPlayerPlayingCardAnimationEvent);
                            }

                            // Holds the card in place for 500 ms on a discard and 2000 ms
                            // otherwise. onInvocation does nothing, and all follow-up work happens
                            // in onExpiry.
                            graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent((discard) ? 500 : 2000, 1) {

                                @Override
                                public void onInvocation() {
                                }

                                @Override
                                public void onExpiry() {
                                    if(discard) {
                                        final Vector2f offset = new Vector2f((Float) handState.getAnchorXOffset().getValue(), (Float) handState
                                                .getAnchorYOffset().getValue());
                                        final Vector2f discardDirection = new Vector2f(0, -1);

                                        // The length of a step of 1 along discardDirection, with
                                        // offsets in viewport fractions. It is covered over the
                                        // 300 ms slide.
                                        final float distance = PhotonUtils.getDistance(PhotonUtils.translateInDirection(offset, discardDirection, 1), offset);

                                        // Now turn the card and slide it down over time
                                        graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300) {

                                            private float distanceCovered = 0;

                                            private float totalElapsed = 0;

                                            @Override
                                            public void onFrame(long elapsed) {
                                                totalElapsed += elapsed;
                                                distanceCovered += distance * ((float) elapsed / 300f);

                                                // Goes from 1 to 0 over the 300 ms, taking away the
                                                // extra half turn of pitch. For example, at 150 ms
                                                // it is 0.5, a quarter turn. It is not clamped, so a
                                                // frame ending past 300 ms takes it below 0.
                                                discardOffset.setValue(1.0f - (totalElapsed / 300f));

                                                final Vector2f offsetPoint = PhotonUtils.translateInDirection(offset, discardDirection,
                                                        distanceCovered);

                                                handState.getAnchorXOffset().setValue(offsetPoint.getX());
                                                handState.getAnchorYOffset().setValue(offsetPoint.getY());

                                                updateCameraAnchors();
                                            }

                                            @Override
                                            public void onExpiry() {
                                                // The card can now be dereferenced and discarded
                                                handState.getAnchor().getRegistration().remove();
                                                // The anchor registration is removed first, so
                                                // nothing repositions the entity after it leaves the
                                                // focus layer. On the discard path, this is the only
                                                // place gameActionRunning is cleared.
                                                universe.removeEntity(focusLayer, handState.getAnchor().getEntity());
                                                gameActionRunning = false;
                                            }
                                        });
                                        return;
                                    } else if(card.getType() == 0
                                            || card.getType() == 1
                                            || card.getType() == 2) {
                                        // Copied, so the start stays fixed while the entity's own
                                        // location is overwritten every frame.
                                        Vector3f projectionStart = new Vector3f(handState.getAnchor().getEntity().getLocation());
                                        // The target is one unit above the tile entity along
                                        // UP_VECTOR.
                                        Vector3f projectionEnd = PhotonUtils.translateInDirection(tiles.get(tileIndex).tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 1);
                                        Vector3f projection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(projectionEnd, projectionStart));

                                        final float distance = PhotonUtils.getDistance(projectionEnd, projectionStart);

                                        // Now move the card down to the tile over time
                                        handState.getAnchor().getRegistration().remove();

                                        // The anchor registration was just removed, so no camera
                                        // anchor update touches the entity any more. From here on
                                        // its drawn position is rebuilt from its location by
                                        // recalculateMatrix on each frame, not taken from the
                                        // static matrix set while it was anchored.
                                        handState.getAnchor().getEntity().setDynamicModelMatrix();

                                        graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300) {

                                            private float distanceCovered = 0;

                                            @Override
                                            public void onFrame(long elapsed) {
                                                // Linear. After 300 ms of frames the card reaches
                                                // projectionEnd.
                                                distanceCovered += distance * ((float) elapsed / 300f);

                                                handState.getAnchor().getEntity().getLocation().set(PhotonUtils.translateInDirection(projectionStart, projection, distanceCovered));
                                                handState.getAnchor().getEntity().recalculateMatrix();
                                            }

                                            @Override
                                            public void onExpiry() {
                                                playingCard = false;

                                                universe.removeEntity(focusLayer, handState.getAnchor().getEntity());

                                                // Every branch of this finally block ends by
                                                // clearing gameActionRunning. It is cleared either
                                                // directly or in the Runnable of the last tip in its
                                                // chain, so the action stays running while chained
                                                // tips are shown one after another. Because this is
                                                // a finally block, it also runs when adding the unit
                                                // failed.
                                                try {
                                                    // Only types 0, 1 and 2 reach this point, so this
                                                    // test selects type 2. Type 2 adds a support unit,
                                                    // and types 0 and 1 add a base unit.
                                                    if(card.getType() != 0 && card.getType() != 1) {
                                                        addSupportUnit(card, tileIndex, playerIndex);
                                                    } else {
                                                        addBaseUnit(card, tileIndex, playerIndex);
                                                    }
                                                } catch (Exception e) {
                                                    uiContext.onError(e);
                                                } finally {
                                                    // Show the tips for the first cards of each kind played by the current player
                                                    if (!tipStatePlayedArmyCard && card.getType() == 0
                                                            && playerIndex == currentPlayerIndex) {
                                                        tipStatePlayedArmyCard = true;
                                                        uiContext.getTheme().displayTip(
                                                                "played-army-card",
                                                                uiContext.getStringProvider().getString("tip_string__28"),
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // The orc follow-up tip has no flag of its own. It
                                                                        // can only be reached from inside the army tip's
                                                                        // callback, which runs at most once, and it takes
                                                                        // precedence over the wardens tip.
                                                                        if (player.getFaction() == 3) {
                                                                            uiContext.getTheme().displayTip(
                                                                                    "played-army-card-orc",
                                                                                    uiContext.getStringProvider()
                                                                                            .getString("tip_string__29"),
                                                                                    new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            gameActionRunning = false;
                                                                                        }
                                                                                    });

                                                                        } else if (!tipStatePlayedWardenCard
                                                                                && card.getId().equals("elven_wardens")) {
                                                                            // The wardens tip is only checked for the first army
                                                                            // card, the one that shows the army tip. An
                                                                            // elven_wardens card played after that shows no tip.
                                                                            tipStatePlayedWardenCard = true;
                                                                            uiContext.getTheme().displayTip(
                                                                                    "played-wardens",
                                                                                    uiContext.getStringProvider()
                                                                                            .getString("tip_string__30"),
                                                                                    new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            gameActionRunning = false;
                                                                                        }
                                                                                    });

                                                                        } else {
                                                                            gameActionRunning = false;
                                                                        }
                                                                    }
                                                                });

                                                    } else if (card.getType() == 1
                                                            && playerIndex == currentPlayerIndex) {
                                                        // Only the first beast card shows the beast tip,
                                                        // followed by the creeper tips if it is a creeper.
                                                        // The dire wolf tip is only checked on later beast
                                                        // cards.
                                                        if (!tipStatePlayedBeastCard) {
                                                            tipStatePlayedBeastCard = true;

                                                            uiContext.getTheme().displayTip(
                                                                    "played-beast",
                                                                    uiContext.getStringProvider().getString("tip_string__33"),
                                                                    new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            if (!tipStatePlayedCreeperCard
                                                                                    && card.getId().equals(
                                                                                            "creeper")) {
                                                                                tipStatePlayedCreeperCard = true;
                                                                                uiContext.getTheme().displayTip(
                                                                                        "played-creeper-1",
                                                                                        uiContext.getStringProvider()
                                                                                                .getString("tip_string__34"),
                                                                                        new Runnable() {

                                                                                            @Override
                                                                                            public void run() {
                                                                                                uiContext.getTheme()
                                                                                                        .displayTip(
                                                                                                                "played-creeper-2",
                                                                                                                uiContext
                                                                                                                        .getStringProvider()
                                                                                                                        .getString(
                                                                                                                                "tip_string__35"),
                                                                                                                new Runnable() {

                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        gameActionRunning = false;
                                                                                                                    }
                                                                                                                });
                                                                                            }
                                                                                        });

                                                                            } else {
                                                                                gameActionRunning = false;
                                                                            }
                                                                        }
                                                                    });

                                                        } else {
                                                            // On later beast cards the creeper tip is checked
                                                            // before the dire wolf tip. Each shows at most once.
                                                            if (!tipStatePlayedCreeperCard
                                                                    && card.getId().equals(
                                                                            "creeper")) {
                                                                tipStatePlayedCreeperCard = true;

                                                                uiContext.getTheme().displayTip(
                                                                        "played-creeper-1",
                                                                        uiContext.getStringProvider().getString("tip_string__34"),
                                                                        new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                uiContext.getTheme().displayTip(
                                                                                        "played-creeper-2",
                                                                                        uiContext.getStringProvider()
                                                                                                .getString("tip_string__35"),
                                                                                        new Runnable() {

                                                                                            @Override
                                                                                            public void run() {
                                                                                                gameActionRunning = false;
                                                                                            }
                                                                                        });
                                                                            }
                                                                        });

                                                            } else if (!tipStatePlayedDireWolfCard
                                                                    && card.getId().equals("dire_wolf")) {
                                                                tipStatePlayedDireWolfCard = true;

                                                                uiContext.getTheme().displayTip(
                                                                        "played-dire-wolf",
                                                                        uiContext.getStringProvider().getString("tip_string__46"),
                                                                        new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                gameActionRunning = false;
                                                                            }
                                                                        });

                                                            } else {
                                                                gameActionRunning = false;
                                                            }
                                                        }
                                                    } else if (card.getType() == 2
                                                            && playerIndex == currentPlayerIndex) {
                                                        // The first support card shows two support tips in
                                                        // turn. After them, at most one faction tip is
                                                        // shown, chosen by faction and card id.
                                                        if (!tipStatePlayedSupportCard) {
                                                            tipStatePlayedSupportCard = true;

                                                            uiContext.getTheme().displayTip(
                                                                    "played-support-1",
                                                                    uiContext.getStringProvider().getString("tip_string__37"),
                                                                    new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            uiContext.getTheme().displayTip(
                                                                                    "played-support-2",
                                                                                    uiContext.getStringProvider()
                                                                                            .getString("tip_string__38"),
                                                                                    new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            if (!tipStatePlayedPyromancerCard
                                                                                                    && player.getFaction() == 3
                                                                                                    && card.getId().equals(
                                                                                                            "orc_pyromancer")) {
                                                                                                tipStatePlayedPyromancerCard = true;
                                                                                                uiContext
                                                                                                        .getTheme()
                                                                                                        .displayTip(
                                                                                                                "played-pyromancer",
                                                                                                                uiContext
                                                                                                                        .getStringProvider()
                                                                                                                        .getString(
                                                                                                                                "tip_string__39"),
                                                                                                                new Runnable() {

                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        gameActionRunning = false;
                                                                                                                    }
                                                                                                                });

                                                                                            } else if (!tipStatePlayedDruidCard
                                                                                                    && player.getFaction() == 4
                                                                                                    && card.getId().equals(
                                                                                                            "elven_druids")) {
                                                                                                tipStatePlayedDruidCard = true;
                                                                                                uiContext
                                                                                                        .getTheme()
                                                                                                        .displayTip(
                                                                                                                "played-druid",
                                                                                                                uiContext
                                                                                                                        .getStringProvider()
                                                                                                                        .getString(
                                                                                                                                "tip_string__40"),
                                                                                                                new Runnable() {

                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        gameActionRunning = false;
                                                                                                                    }
                                                                                                                });

                                                                                            } else if (!tipStatePlayedNecromancerCard
                                                                                                    && player.getFaction() == 2
                                                                                                    && card.getId().equals(
                                                                                                            "necromancer")) {
                                                                                                tipStatePlayedNecromancerCard = true;
                                                                                                uiContext
                                                                                                        .getTheme()
                                                                                                        .displayTip(
                                                                                                                "played-necromancer",
                                                                                                                uiContext
                                                                                                                        .getStringProvider()
                                                                                                                        .getString(
                                                                                                                                "tip_string__41"),
                                                                                                                new Runnable() {

                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        gameActionRunning = false;
                                                                                                                    }
                                                                                                                });

                                                                                            } else {
                                                                                                gameActionRunning = false;
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    });

                                                        } else {
                                                            // On later support cards only the pyromancer tip is
                                                            // still checked. The druid and necromancer tips can
                                                            // only appear with the first support card.
                                                            if (!tipStatePlayedPyromancerCard
                                                                    && player.getFaction() == 3
                                                                    && card.getId().equals("orc_pyromancer")) {
                                                                tipStatePlayedPyromancerCard = true;
                                                                uiContext.getTheme().displayTip(
                                                                        "played-pyromancer",
                                                                        uiContext.getStringProvider().getString("tip_string__39"),
                                                                        new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                gameActionRunning = false;
                                                                            }
                                                                        });

                                                            } else {
                                                                gameActionRunning = false;
                                                            }
                                                        }
                                                    } else {
                                                        // Reached for another player's card, and for a type
                                                        // 0 card once the army tip has already been shown.
                                                        gameActionRunning = false;
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // Covers the remaining card types that were neither
                                        // discarded nor sent to a tile.
                                        playingCard = false;

                                        // A type 4 card, which was also counted as a power card
                                        // above, leaves the focus layer and its anchor at once. It
                                        // then resolves at the player's starting tile plate,
                                        // raised by 0.1 in Y.
                                        if(card.getType() == 4) {
                                            universe.removeEntity(focusLayer, handState.getAnchor().getEntity());
                                            handState.getAnchor().getRegistration().remove();

                                            try {
                                                // startingTileIndices is indexed by playerIndex. An
                                                // out-of-range index throws here and is reported
                                                // through uiContext.
                                                MapTileState startingTile = tiles.get(matchMeta
                                                        .getStartingTileIndices()[playerIndex]);
                                                onGameActionResolved(false,
                                                        new Vector3f(startingTile.getPlateEntity().getLocation().getX(),
                                                                startingTile.getPlateEntity().getLocation().getY() + 0.1f,
                                                                startingTile.getPlateEntity().getLocation().getZ()), null, null);
                                            } catch (Exception e) {
                                                uiContext.onError(e);
                                            }
                                        }

                                        if (cardArt.getFlashIntensity() > 0) {
                                            final Vector3f origin = new Vector3f(0, 10, 0);

                                            final PointLight flashLight = new PointLight(100,
                                                    new Vector3f(1, 1, 1),
                                                    new Vector3f(.1f, .1f, .1f), cardArt.getFlashIntensity(), true,
                                                    new Vector3f(origin), 100);

                                            universe.addSoftLight(tileLightCluster, flashLight);

                                            graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(10000) {
                                                float totalElapsed;

                                                @Override
                                                public void onFrame(long elapsed) {
                                                    totalElapsed += elapsed;
                                                    // The position is recomputed from the fixed origin,
                                                    // rising 0.02 units per ms. By the 10000 ms expiry
                                                    // the light is 200 units up, at y = 210.
                                                    flashLight.getLocation().set(
                                                            PhotonUtils.translateInDirection(origin, PhotonUtils.UP_VECTOR, totalElapsed * 0.02f));
                                                }

                                                @Override
                                                public void onExpiry() {
                                                    universe.removeSoftLight(tileLightCluster, flashLight);
                                                    // Recalculated after the removal so that entities
                                                    // stop receiving the flash.
                                                    tileLightCluster.recalculateLightsForAllEntities();
                                                }
                                            });

                                            // Recalculated after the light is added so that the
                                            // flash applies from the first frame.
                                            tileLightCluster.recalculateLightsForAllEntities();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // Applies the new anchor offsets immediately, before the first frame of the
                    // flight.
                    updateCameraAnchors();
                } catch (Exception e) {
                    // A failure skips every later step. Fields changed before it, such as the turn
                    // counters, keep their new values.
                    uiContext.onError(e);
                }
            }
			
			/**
			 * Removes a hand card entity
			 */
			private void removeHandCard(int index)
			{
				// The card's draw layer is picked by its hand index, so cardLayers[index] must be
				// the layer this card was added to. The cards that remain are renumbered below so
				// each index matches its list position again.
				HandCardState handCardEntity=this.handCardEntities.get(index);
				this.handCardEntities.remove(index);
				this.defocusCard();
				MatchScreenState.this.universe.removeEntity(MatchScreenState.this.cardLayers[index],handCardEntity.getAnchor().getEntity());
				for(int i=0;i<this.handCardEntities.size();i++)
				{
					this.handCardEntities.get(i).setHandIndex(i);
				}
				
				// onRedraw loops on handCount, so it must drop once for each removed card.
				this.handCount--;
				
				updateCameraAnchors();
			}
			
			/**
			 * Finds all tiles meeting every one of the given conditions; unknown conditions are ignored
			 */
			private List<MapTileState> filterTiles(List<Integer> conditions)
			{
				List<MapTileState> validTiles=new ArrayList<MapTileState>();
				for(MapTileState tileState : MatchScreenState.this.tiles)
				{
					boolean match=true;
					// Every condition must hold for a tile to match. An empty list lets every tile
					// through, and codes without a case, such as 10 and 11, leave the result
					// unchanged.
					for(int condition:conditions)
					{
						switch(condition)
						{
							case 1:
							{
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==0)) match=false;
							}break;
							
							case 2:
							{
								// This case keeps type 0 units of other players; case 3 keeps this
								// player's own, and case 1 takes either. Cases 4 to 6 follow the
								// same pattern for type 1, and cases 7 to 9 for either type.
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==0 && tileState.getUnit().getPlayerIndex()!=this.playerIndex)) match=false;
							}break;
							
							case 3:
							{
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==0 && tileState.getUnit().getPlayerIndex()==this.playerIndex)) match=false;
							}break;

							case 4:
							{
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==1)) match=false;
							}break;

							case 5:
							{
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==1 && tileState.getUnit().getPlayerIndex()!=this.playerIndex)) match=false;
							}break;

							case 6:
							{
								if(!(tileState.getUnit()!=null && tileState.getUnit().getCard().getType()==1 && tileState.getUnit().getPlayerIndex()==this.playerIndex)) match=false;
							}break;

							case 7:
							{
								if(!(tileState.getUnit()!=null && (tileState.getUnit().getCard().getType()==0 || tileState.getUnit().getCard().getType()==1))) match=false;
							}break;

							case 8:
							{
								if(!(tileState.getUnit()!=null && (tileState.getUnit().getCard().getType()==0 || tileState.getUnit().getCard().getType()==1) && tileState.getUnit().getPlayerIndex()!=this.playerIndex)) match=false;
							}break;

							case 9:
							{
								if(!(tileState.getUnit()!=null && (tileState.getUnit().getCard().getType()==0 || tileState.getUnit().getCard().getType()==1) && tileState.getUnit().getPlayerIndex()==this.playerIndex)) match=false;
							}break;
							
							case 12:
							{
								if(tileState.getTileType()!=1) match=false;
							}break;
							
							case 13:
							{
								if(tileState.getTileType()!=2) match=false;
							}break;
							
							case 14:
							{
								if(tileState.getTileType()!=0) match=false;
							}break;
							
							case 15:
							{
								if(tileState.getTileType()!=6) match=false;
							}break;
							
							case 16:
							{
								if(tileState.getTileType()!=7) match=false;
							}break;
							
							case 17:
							{
								if(tileState.getTileType()!=8) match=false;
							}break;
							
							case 18:
							{
								if(tileState.getTileType()!=9) match=false;
							}break;
							
							case 19:
							{
								// Only type 6 tiles whose owner is not this player match.
								if(!(tileState.getTileType()==6 && tileState.getOwner()!=this.playerIndex)) match=false;
							}break;

							case 20:
							{
								// The tile must be empty and its type must be neither 6 nor 10;
								// case 23 is the same but allows type 10.
								if(!(tileState.getUnit()==null && tileState.getTileType()!=6 && tileState.getTileType()!=10)) match=false;
							}break;

							case 21:
							{
								if(!tileState.isWildfire()) match=false;
							}break;
							
							case 22:
							{
								//Burning tiles and tiles next to a burning tile; this overrides earlier results
								match=tileState.isWildfire();
								// Neighbours are checked only when the tile itself is not burning.
								// A condition listed after 22 can still reject the tile.
								if(!match)
								{
									for(MapTileState tileState2:tileState.getAdjacentTiles())
									{
										if(tileState2.isWildfire())
										{
											match=true;
											break;
										}
									}
								}
							}break;
							
							case 23:
							{
								if(!(tileState.getUnit()==null && tileState.getTileType()!=6)) match=false;
							}break;
						}
					}
					
					if(match)
					{
						validTiles.add(tileState);
					}
				}
				return(validTiles);
			}

			/**
			 * Ends playing a card and clears the tile highlights
			 */
			private void removePlayingCard()
			{
				this.playingCard=false;
				selectionTiles=null;
				for (MapTileState mapTileState : MatchScreenState.this.tiles)
				{
					// Every tile is cleared, not just the selected ones, because selectionTiles
					// has already been reset.
					mapTileState.removePulsateHighlight();
				}
			}
			
			/**
			 * Pops out of focus the focused card in the scene
			 */
			private void defocusCard()
			{
				if(this.focusedHandCard!=null)
				{
					// Zeroed offsets put the card back at its plain anchor position before it
					// leaves the focus layer.
					this.focusedHandCard.getAnchorXOffset().setValue(0f);
					this.focusedHandCard.getAnchorYOffset().setValue(0f);
					this.focusedHandCard.getAnchorZOffset().setValue(0f);
					this.focusedHandCard.getAnchorScaleOffset().setValue(0f);
					
					//Remove it from the focus layer, then reinsert it into its correct position in its hand layer
					MatchScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(focusLayer,this.focusedHandCard.getAnchor().getEntity());
					MatchScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().addEntity(cardLayers[focusedHandCard.getHandIndex()],this.focusedHandCard.getAnchor().getEntity());
					this.focusedHandCard=null;
					
					// Losing focus also cancels a card being played, which clears the tile
					// highlights.
					if(this.playingCard)
					{
						removePlayingCard();
					}
					
					updateCameraAnchors();
				}
			}

			/**
			 * Clears the hand and rebuilds a full deck
			 */
			public void onRedraw()
			{
				// Index 0 is always removed. Each call lowers handCount, so the loop ends once the
				// hand is empty, as long as handCount matches the list size.
				while(handCount>0)
				{
					removeHandCard(0);
				}
				
				while(!deckCardEntities.isEmpty())
				{
					// Cards are taken from the end so the list does not shift. Each card's camera
					// anchor registration is removed before its entity leaves cardLayers[0].
					AnchoredMeshEntity entity=deckCardEntities.get(deckCardEntities.size()-1);
					deckCardEntities.remove(deckCardEntities.size()-1);
					entity.getRegistration().remove();
					graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(cardLayers[0],entity.getEntity());
				}
				
				// The deck is refilled to 40 cards and redrawn with the stored depth factor.
				this.deckCount=40;
				renderDeck(this.deckZFactor);
				
				updateCameraAnchors();
			}

			/**
			 * Shows the given hand card as an enlarged preview that expands from its
			 * hand position towards the screen centre, with a shade behind it, trait
			 * descriptions and a discard button.
			 */
			private MeshEntity previewHandCard(HandCardState cardState) {

				// Clears any game message and focused card before the hand card is hidden, so
				// neither stays on screen under the preview.
				removeGameMessage();

				defocusCard();

				// Disable the hand card's layer while it is previewed.
				cardLayers[cardState.getHandIndex()].getProperties().setEnabled(false);

				// Tells the animation's expiry whether the expansion was already removed, since
				// both run later on the engine.
				final Reference<Boolean> expansionRemoved = Reference.create(false);

				// The hand index is read again when this runs, not captured now.
				removePreviewExpansion = new Runnable() {

					@Override
					public void run() {

						// Enable the hand card's layer again.
						cardLayers[cardState.getHandIndex()].getProperties().setEnabled(true);

						expansionRemoved.setValue(true);

						expandingPreviewCard = false;
					}
				};

				// Stays true until the animation expires or the expansion is removed, whichever
				// comes first.
				expandingPreviewCard = true;

				defocusCard();

				// A failed sound is ignored so it cannot stop the preview.
				try {

					services.getAudioService().playSound("effect_expand_card");

				} catch (Exception e) {

					// Do nothing
				}

				try {

					// Hide the turn timer label.
					overlayPanel.removeElement(turnTimerLabel);

					// Fresh lists per preview; the delayed event records the tip and discard
					// button here so they can be taken down with the preview.
					previewButtons = new ArrayList<UIComponent>();

					previewElements = new ArrayList<Element>();

					// The hand card location is the start point of the expansion.
					final Vector3f location = cardState.getAnchor().getEntity().getLocation();

					final Card card = cardState.getCard();

					CardArt art = services.getAssetService().get(CardArt.class, card.getArt());

					CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class,
							art.getTemplate());

					// Create the card mesh entity.
					final MeshEntity entity = MatchScreen.MatchScreenState.this.createCardEntity(card, art, template);

					// Collect the traits of the card.
					List<Integer> traits = new ArrayList<Integer>();

					// Type 2 holds SupportProperties and types 0 and 1 hold ArmyProperties; any
					// other type leaves the trait list empty.
					if (card.getType() == 2) {

						traits.addAll(((SupportProperties) card.castProperties()).getTraits().getTraits());

					} else if (card.getType() == 0 || card.getType() == 1) {

						traits.addAll(((ArmyProperties) card.castProperties()).getTraits().getTraits());
					}

					// Add the trait descriptions, tip and buttons 300ms after the
					// preview animation starts.
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300L) {

						@Override
						public void onExpiry() {

							// Only if the preview was not removed in the meantime.
							if (previewShadeEntity != null) {

								addTraitDescriptions(card, traits, entity.getLocation());

								// On touch screens, show a tip on how to play
								// cards (if tips are enabled).
								if (uiContext.isTouchScreen() && uiContext.getSettings().areTipsEnabled()) {

									try {

										TextElement swipeTip = uiContext.getTheme().createLabel(
												"ui-swipe-tooltip",
												"Tip: Swipe cards up from your hand to play them",
												true, 1.5f);

										swipeTip.getX().setProvider(
												new FactorDimensionProvider(graphicsContext.getEngine(), 3,
														0.05f, 0.0f));

										swipeTip.getY().setProvider(
												new FactorDimensionProvider(graphicsContext.getEngine(),
														3, 0.05f,
														0.0f));

										overlayPanel.addElement(swipeTip);

										previewElements.add(swipeTip);

									} catch (Exception e) { /* Do nothing */ }
								}

								try {

									// Add a discard button.
									UIButton discardButton = uiContext.getFactionTheme(card.getFaction())
											.createButton(uiContext.getFactionTheme(card.getFaction()).getToggleButtonStyle(),
													"ui-button-discard",
													uiContext.getStringProvider()
															.getString("menu_string__143"),
													new Runnable() {

														@Override
														public void run() {

															try {

																// Discards by the card's hand slot, then closes the
																// preview; a failure goes to the error handler and
																// leaves the preview open.
																matchActions.discardCard(cardState.getHandIndex());

																removePreview();

															} catch (Exception e) {

																uiContext.onError(e);
															}
														}
													});

									// The 0.48 factor matches the x of previewScreenPoint.
									discardButton.getX().setProvider(
											new SumDimensionProvider(
													new DimensionProvider[] {
															new FactorDimensionProvider(graphicsContext.getEngine(),
																	2, 0.48f, 0.0f),
															new FactorDimensionProvider(2, -0.5f,
																	0.0f) }));

									discardButton.getY()
											.setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),
													3,
													0.015f, 0.0f));

									overlayPanel.addComponent(discardButton);

									previewButtons.add(discardButton);

								} catch (Exception e) {

									uiContext.onError(e);
								}

								// Recalculate dimensions on the next frame.
								graphicsContext.getEngine().runNextFrame(new Runnable() {

									@Override
									public void run() {

										graphicsContext.getEngine().recalculateDimensions();
									}
								});
							}
						}

						@Override
						public void onFrame(long delta) {

							// Do nothing
						}
					});

					/* Creating the shade behind the preview card. */

					MemoryMesh fadeMesh = GraphicsUtils.SHADE_MESH;

					// Get the shade texture.
					Texture shadeTexture = graphicsContext.getTextureCache().get("resources/images/ui/dialog_fade.tba");

					// Create a mesh model for the shade.
					MeshModel shadeModel = new MeshModel("shade", fadeMesh, shadeTexture, 5.0f);

					// Create the shade entity.
					final MeshEntity shadeEntity = new MeshEntity(shadeModel, false, false);

					// Scale 10 in every axis, which the anchor also applies through
					// shadeEntity.getScale().
					shadeEntity.getScale().set(10.0f, 10.0f, 10.0f);

					// Anchor the shade to the centre of the screen.
					previewShadeEntity = new AnchoredMeshEntity(shadeEntity,
							MatchScreen.MatchScreenState.this.registerCameraAnchor(
									new MatchScreen.MatchScreenState.CameraAnchor() {

										@Override
										public float getXFactor() {

											return 0.5f;
										}

										@Override
										public float getYFactor() {

											return 0.5f;
										}

										@Override
										public void onUpdate(Vector3f anchoredWorldPoint) {

											// Get the direction from the camera view
											// through the anchored world point.
											Vector3f direction = PhotonUtils.normaliseVector(
													PhotonUtils.getProjectionVector(
															graphicsContext.getCamera().getView(),
															anchoredWorldPoint));

											// Move the point slightly along that direction.
											Vector3f translatedWorldPoint = PhotonUtils
													.translateInDirection(anchoredWorldPoint, direction, 0.001f);

											// Build the model matrix facing the camera.
											Matrix4f anchorMatrix = new Matrix4f();

											anchorMatrix.setIdentity();

											// Order matters: the matrix is post-multiplied, so
											// vertices are first turned π about Y, then tilted
											// about X, then yawed by the orbit, scaled and
											// translated.
											anchorMatrix.translate(translatedWorldPoint);

											anchorMatrix.scale(shadeEntity.getScale());

											anchorMatrix.rotate(
													PhotonUtils.normaliseRadians(
															graphicsContext.getCamera().getOrbit().getX()),
													PhotonUtils.Y_AXIS);

											Matrix4f anchorXOrientation = new Matrix4f();

											anchorXOrientation.setIdentity();

											anchorXOrientation.rotate(
													PhotonUtils.normaliseRadians(
															-graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI),
													PhotonUtils.X_AXIS);

											Matrix4f anchorXTransform = new Matrix4f();

											Matrix4f.mul(anchorMatrix, anchorXOrientation, anchorXTransform);

											Matrix4f invertTransform = new Matrix4f();

											invertTransform.setIdentity();

											invertTransform.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

											// anchorMatrix can be the destination because neither
											// operand is anchorMatrix.
											Matrix4f.mul(anchorXTransform, invertTransform, anchorMatrix);

											shadeEntity.getLocation().set(translatedWorldPoint);

											// Set the shade model matrix.
											shadeEntity.setStaticModelMatrix(anchorMatrix);
										}
									}));

					// Get the screen location of the hand card (the start position
					// of the preview animation).
					Vector2f startScreenPoint = PhotonUtils.getScreenPoint(location, graphicsContext.getEngine().getPerspective());

					// The screen position (as viewport factors) the preview expands to.
					Vector2f previewScreenPoint = new Vector2f(0.48f, 0.5f);

					// Convert the start point to viewport factors.
					startScreenPoint.set(
							startScreenPoint.getX() / graphicsContext.getEngine().getPerspective().getViewportWidth(),
							startScreenPoint.getY() / graphicsContext.getEngine().getPerspective().getViewportHeight());

					final Reference<Float> anchorXOffset = Reference.create(startScreenPoint.getX());

					final Reference<Float> anchorYOffset = Reference.create(startScreenPoint.getY());

					final Reference<Float> anchorZOffset = Reference.create(0.0001f);

					// The card starts small at scale 0.18 and grows during the animation.
					final Reference<Float> anchorScaleOffset = Reference.create(0.18f);

					// Get the direction and distance between the start point and
					// the preview point.
					Vector2f expansionDirection = PhotonUtils.normaliseVector(
							PhotonUtils.getProjectionVector(previewScreenPoint, startScreenPoint));

					// In viewport factors, e.g. from (0.5, 0.9) to (0.48, 0.5) is about 0.4005.
					float expansionDistance = PhotonUtils.getDistance(previewScreenPoint, startScreenPoint);

					// Register the camera anchor of the preview card.
					final AnchoredMeshEntity anchoredEntity = new AnchoredMeshEntity(entity,
							registerCameraAnchor(new CameraAnchor() {

								@Override
								public float getXFactor() {

									return anchorXOffset.getValue();
								}

								@Override
								public float getYFactor() {

									return anchorYOffset.getValue();
								}

								@Override
								public void onUpdate(Vector3f anchoredWorldPoint) {

									// Get the direction from the camera view through the
									// anchored world point.
									Vector3f direction = PhotonUtils
											.normaliseVector(
													PhotonUtils.getProjectionVector(
															graphicsContext.getCamera()
																	.getView(),
															anchoredWorldPoint));

									// Move the point along that direction by the current
									// depth offset.
									Vector3f translatedWorldPoint = PhotonUtils.translateInDirection(
											anchoredWorldPoint,
											direction,
											anchorZOffset.getValue());

									// Get the current scale of the model.
									float scale = anchorScaleOffset.getValue();

									// Create a model matrix for the model.
									Matrix4f anchorMatrix = new Matrix4f();

									anchorMatrix.setIdentity();

									anchorMatrix.translate(translatedWorldPoint);

									// Uniform scale taken from anchorScaleOffset, which the
									// animation changes each frame.
									anchorMatrix.scale(new Vector3f(scale, scale, scale));

									anchorMatrix.rotate(
											PhotonUtils.normaliseRadians(
													graphicsContext.getCamera().getOrbit().getX()),
											PhotonUtils.Y_AXIS);

									Matrix4f anchorXOrientation = new Matrix4f();

									anchorXOrientation.setIdentity();

									anchorXOrientation.rotate(
											PhotonUtils.normaliseRadians(
													-graphicsContext.getCamera().getOrbit().getY() + (float) Math.PI),
											PhotonUtils.X_AXIS);

									Matrix4f anchorXTransform = new Matrix4f();

									Matrix4f.mul(anchorMatrix, anchorXOrientation, anchorXTransform);

									Matrix4f invertTransform = new Matrix4f();

									invertTransform.setIdentity();

									invertTransform.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

									// anchorMatrix is reused as the output; its earlier value is
									// already folded into anchorXTransform.
									Matrix4f.mul(anchorXTransform, invertTransform, anchorMatrix);

									entity.getLocation().set(translatedWorldPoint);

									// Set the model matrix
									entity.setStaticModelMatrix(anchorMatrix);
								}
							}));

					// Add the model entity to the universe (so it can be
					// rendered).
					universe.addEntity(previewLayer, entity);

					previewUnit = anchoredEntity;

					// Add the preview animation.
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300L) {

						private float distanceCovered = 0.0f;

						@Override
						public void onFrame(long delta) {

							// Each frame covers delta/300 of the full distance, so after 300ms of
							// frames the card reaches previewScreenPoint; a 16ms frame moves
							// 0.4005 * 16 / 300, about 0.0214.
							distanceCovered += (expansionDistance * (delta / 300.0f));

							// Scale grows by 0.5 over 300ms, from 0.18 to about 0.68; a 16ms frame
							// adds about 0.027.
							anchorScaleOffset.setValue(anchorScaleOffset.getValue() + ((delta / 300.0f) * 0.5f));

							Vector2f nextPoint = PhotonUtils.translateInDirection(
									startScreenPoint,
									expansionDirection,
									distanceCovered);

							anchorXOffset.setValue(nextPoint.getX());

							anchorYOffset.setValue(nextPoint.getY());

							// Re-runs the anchors so the new offsets and scale reach the model
							// matrix this frame.
							updateCameraAnchors();
						}

						@Override
						public void onExpiry() {

							// If the expansion was removed and another preview has already set the
							// flag, clearing it here would wrongly end that newer expansion.
							if (!expansionRemoved.getValue()) {

								expandingPreviewCard = false;
							}

							// If the preview was not removed in the meantime, show
							// the shade and hide the standard UI.
							if (previewShadeEntity != null) {

								// Add the shade entity to the universe.
								graphicsContext.getEngine().getPerspective()
										.getUniverse().addEntity(shadeLayer, previewShadeEntity.getEntity());

								// Update the camera anchors.
								updateCameraAnchors();

								defocusCard();

								// Hides the focus and every hand card layer while the shade is
								// shown.
								previewShaded = true;
								focusLayer.getProperties().setEnabled(false);
								for (EntityLayer layer : cardLayers) {
									layer.getProperties().setEnabled(false);
								}

								for (Element element : standardUIElements) {
									// Zero bounds hide the standard elements without removing
									// them, while the standard components are removed outright.
									element.setVisibleBounds(0, 0, 0, 0);
								}

								for (UIComponent component : standardUIComponents) {
									component.remove();
								}
							}
						}
					});

					// Position the anchored entities.
					updateCameraAnchors();

					return entity;

				} catch (Exception error) {

					uiContext.onError(error);
				}

				// Reached only after an error has been reported, so callers must handle a null
				// result.
				return null;
			}

			/**
			 * Lifts a hand card into the focus layer and animates it upward and larger over 250
			 * ms.
			 */
			private void focusCard(final HandCardState pCard)
			{
				// Focusing the already focused card does nothing, so its rise animation is not
				// restarted.
				if(focusedHandCard != null && focusedHandCard.equals(pCard))
				{
					return;
				}

				// Only one hand card is focused at a time.
				defocusCard();

				// The current player's focused card rises further than the opponent's. For an
				// offset factor of 1, it rises 0.085 against 0.045.
				final float yDistance = 0.065f + (playerIndex == currentPlayerIndex ? 0.02f : -0.02f) * getHandCardOffsetFactor(pCard.getHandIndex());

				focusedHandCard = pCard;
				focusedHandCard.getAnchorXOffset().setValue(0f);
				focusedHandCard.getAnchorZOffset().setValue(-0.01f);
				final Reference<Float> yVariant = Reference.create(0f);
				final Reference<Float> scaleVariant = Reference.create(0f);

				// Removing before adding keeps the entity in one layer. Its card layer is found by
				// its hand index.
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(cardLayers[focusedHandCard.getHandIndex()], focusedHandCard.getAnchor().getEntity());
				graphicsContext.getEngine().getPerspective().getUniverse().addEntity(focusLayer, focusedHandCard.getAnchor().getEntity());

				graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(250)
				{

					@Override
					public void onExpiry()
					{

					}

					@Override
					public void onFrame(final long pElapsed)
					{
						// This focus event could have been canceled before the card stopped moving
						if(focusedHandCard != null && focusedHandCard.equals(pCard))
						{
							// Each frame adds its share of the 250 ms. Frames totalling 250 ms
							// move the card by yDistance and grow its scale by 0.1.
							yVariant.setValue(yVariant.getValue() + (yDistance * ((float)pElapsed / 250)));
							scaleVariant.setValue(scaleVariant.getValue() + (0.1f * ((float)pElapsed / 250)));

							focusedHandCard.getAnchorYOffset().setValue(yVariant.getValue());
							focusedHandCard.getAnchorScaleOffset().setValue(scaleVariant.getValue());

							updateCameraAnchors();
						}
					}

				});

				updateCameraAnchors();
			}

			/**
			 * Shows an enlarged card for the unit on pTile, either the army card or the support
			 * card. Returns the card entity, or null on error.
			 */
			private MeshEntity previewUnitCard(final MapTileState pTile, final boolean pSupport)
			{
				removeGameMessage();

				// Each preview gets its own flag, so an expiry left over from an earlier preview
				// cannot clear expandingPreviewCard after a newer preview has set it again.
				final Reference<Boolean> expansionRemoved = Reference.create(false);

				removePreviewExpansion = new Runnable()
				{

					@Override
					public void run()
					{
						expansionRemoved.setValue(true);

						expandingPreviewCard = false;
					}

				};

				expandingPreviewCard = true;

				defocusCard();

				// A sound failure is ignored so that the preview still opens.
				try
				{
					services.getAudioService().playSound("effect_expand_card");
				}
				catch(final Exception ignored)
				{

				}

				try
				{
					overlayPanel.removeElement(turnTimerLabel);

					previewButtons = new ArrayList<UIComponent>();
					previewElements = new ArrayList<Element>();

					final Vector3f location = pTile.getUnit().getUnitEntity().getEntity().getLocation();
					final Card card = pSupport ? pTile.getUnit().getSupport() : pTile.getUnit().getCard();
					final CardArt art = services.getAssetService().get(CardArt.class, card.getArt());
					final CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());

					// Bonus damage is added before the factor is applied, and the cast truncates.
					// Base 4, bonus 1 and factor 1.5 give 7.5, which is shown as 7.
					final int damage = pSupport ? (int)((pTile.getUnit().getSupportProperties().getStatistics().getDamage() + pTile.getUnit().getSupportDamageBonus()) * pTile.getUnit().getDamageDealtFactor()) : (int)((pTile.getUnit().getArmyProperties().getStatistics().getDamage() + pTile.getUnit().getDamageBonus()) * pTile.getUnit().getDamageDealtFactor());
					// Copied here because the expiry callback reads it 300 ms later.
					final List<Integer> traits = pSupport ? new ArrayList<Integer>(pTile.getUnit().getSupportProperties().getTraits().getTraits()) : new ArrayList<Integer>(pTile.getUnit().getTraits());

					// Support cards are drawn with 0 health.
					final MeshEntity entity = createCardEntity(card, art, template, damage, pSupport ? 0 : pTile.getUnit().getRemainingHealth());

					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300)
					{

						@Override
						public void onExpiry()
						{
							// Descriptions are only added while a shade entity is set. A null
							// shade at expiry skips them.
							if(previewShadeEntity != null)
							{
								addTraitDescriptions(card, traits, entity.getLocation());
								addUnitStateDescriptions(pTile.getUnit(), pSupport, entity.getLocation(), (pSupport ? pTile.getUnit().getSupport() : pTile.getUnit().getCard()).getFaction());
							}
						}

						@Override
						public void onFrame(final long pElapsed)
						{

						}

					});

					final MeshEntity shadeEntity = new MeshEntity(new MeshModel("shade", GraphicsUtils.SHADE_MESH,
							graphicsContext.getTextureCache().get(("resources/images/ui/dialog_fade.tba")), 5f), false,
							false);
					shadeEntity.getScale().set(10f, 10f, 10f);
					previewShadeEntity = new AnchoredMeshEntity(shadeEntity, registerCameraAnchor(new CameraAnchor()
					{

						@Override
						public void onUpdate(final Vector3f pPoint)
						{
							final Vector3f offsetPoint = PhotonUtils.translateInDirection(pPoint,
									PhotonUtils.normaliseVector(
											PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), pPoint)), 0.001f);

							final Matrix4f translation = new Matrix4f();
							translation.setIdentity();
							translation.translate(offsetPoint);
							translation.scale(shadeEntity.getScale());
							// Yaw follows the camera orbit X, and the rotation below pitches by
							// the orbit Y plus a half-turn, so the mesh tracks the camera.
							translation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

							final Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							rotation.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + (float)Math.PI), PhotonUtils.X_AXIS);

							Matrix4f modelMatrix = new Matrix4f();

							Matrix4f.mul(translation, rotation, modelMatrix);
							// The translation matrix has already been consumed by the multiply, so
							// it is reused for the final half-turn about Y. Without that half-turn
							// the mesh faces the opposite way.
							translation.setIdentity();
							translation.rotate((float)Math.PI, PhotonUtils.Y_AXIS);

							modelMatrix = Matrix4f.mul(modelMatrix, translation, new Matrix4f());

							shadeEntity.getLocation().set(offsetPoint);
							shadeEntity.setStaticModelMatrix(modelMatrix);
						}

						@Override
						public float getXFactor()
						{
							return 0.5f;
						}

						@Override
						public float getYFactor()
						{
							return 0.5f;
						}

					}));

					final Vector2f screenPoint = PhotonUtils.getScreenPoint(location, graphicsContext.getEngine().getPerspective());
					// Converts pixels to fractions of the viewport. CameraAnchor.update multiplies
					// getXFactor and getYFactor by the viewport size again.
					screenPoint.set(screenPoint.getX() / graphicsContext.getEngine().getPerspective().getViewportWidth(), screenPoint.getY() / graphicsContext.getEngine()
							.getPerspective().getViewportHeight());
					final Reference<Float> anchorXOffset = Reference.create(screenPoint.getX());
					final Reference<Float> anchorYOffset = Reference.create(screenPoint.getY());
					final Reference<Float> anchorZOffset = Reference.create(0.0001f);
					final Reference<Float> anchorScaleOffset = Reference.create(0.18f);

					// The card slides toward this point for 300 ms and ends there, since
					// distanceCovered adds up to distance. Its scale grows from 0.18 by 0.5, to
					// about 0.68.
					final Vector2f center = new Vector2f(0.48f, 0.5f);
					final Vector2f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(center, screenPoint));

					final float distance = PhotonUtils.getDistance(center, screenPoint);

					// The offsets are References because the expansion event mutates them each
					// frame while this anchor reads them.
					final AnchoredMeshEntity anchoredUnit = new AnchoredMeshEntity(entity, registerCameraAnchor(new CameraAnchor()
					{

						@Override
						public void onUpdate(final Vector3f pPoint)
						{
							// The card sits 0.0001 along the view vector and the shade sits 0.001,
							// which keeps them at different depths.
							final Vector3f offsetPoint = PhotonUtils.translateInDirection(pPoint,
									PhotonUtils.normaliseVector(
											PhotonUtils.getProjectionVector(graphicsContext.getCamera().getView(), pPoint)), anchorZOffset.getValue());

							final float scale = anchorScaleOffset.getValue();

							final Matrix4f translation = new Matrix4f();
							translation.setIdentity();
							translation.translate(offsetPoint);
							translation.scale(new Vector3f(scale, scale, scale));
							translation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()), PhotonUtils.Y_AXIS);

							final Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							rotation.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + (float)Math.PI), PhotonUtils.X_AXIS);

							Matrix4f modelMatrix = new Matrix4f();

							Matrix4f.mul(translation, rotation, modelMatrix);
							translation.setIdentity();
							translation.rotate((float)Math.PI, PhotonUtils.Y_AXIS);

							modelMatrix = Matrix4f.mul(modelMatrix, translation, new Matrix4f());

							entity.getLocation().set(offsetPoint);
							entity.setStaticModelMatrix(modelMatrix);
						}

						@Override
						public float getXFactor()
						{
							return anchorXOffset.getValue();
						}

						@Override
						public float getYFactor()
						{
							return anchorYOffset.getValue();
						}

					}));
					universe.addEntity(previewLayer, entity);

					previewUnit = anchoredUnit;

					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300)
					{

						private float distanceCovered = 0f;

						@Override
						public void onExpiry()
						{
							// Skipped when removePreviewExpansion already ran for this preview, so
							// a newer preview's expanding state is kept.
							if(!expansionRemoved.getValue())
							{
								expandingPreviewCard = false;
							}

							// Once the expansion finishes, the hand layers, focus layer and
							// standard UI are hidden behind the shade.
							if(previewShadeEntity != null)
							{
								graphicsContext.getEngine().getPerspective().getUniverse().addEntity(shadeLayer, previewShadeEntity.getEntity());

								updateCameraAnchors();

								defocusCard();

								previewShaded = true;

								focusLayer.getProperties().setEnabled(false);

								for(final EntityLayer cardLayer : cardLayers)
								{
									cardLayer.getProperties().setEnabled(false);
								}

								for(final Element element : standardUIElements)
								{
									element.setVisibleBounds(0f, 0f, 0f, 0f);
								}

								for(final UIComponent component : standardUIComponents)
								{
									component.remove();
								}
							}
						}

						@Override
						public void onFrame(final long pElapsed)
						{
							distanceCovered += distance * ((float)pElapsed / 300);
							anchorScaleOffset.setValue(anchorScaleOffset.getValue() + (0.5f * ((float)pElapsed / 300)));

							final Vector2f movedPoint = PhotonUtils.translateInDirection(screenPoint, direction, distanceCovered);

							anchorXOffset.setValue(movedPoint.getX());
							anchorYOffset.setValue(movedPoint.getY());

							updateCameraAnchors();
						}

					});

					// Offers a switch between army and support views whenever the unit has both.
					if(pSupport || (card.getType() == 0 && pTile.getUnit().getSupport() != null))
					{
						final UIButton button = uiContext.getFactionTheme(card.getFaction()).createButton(
								uiContext.getFactionTheme(card.getFaction()).getToggleButtonStyle(), "ui-button-switch",
								pSupport ? "View Army" : "View Support", new Runnable()
								{

									@Override
									public void run()
									{
										removePreview();

										// The new preview is built on the next engine frame, after
										// removePreview has returned, rather than inside this
										// callback.
										graphicsContext.getEngine().runNextFrame(new Runnable()
										{

											@Override
											public void run()
											{
												previewUnitCard(pTile, !pSupport);
											}

										});
									}

								});
						// The 0.48 factor matches the x of the preview's target centre.
						button.getX()
								.setProvider(new SumDimensionProvider(new DimensionProvider[] { new FactorDimensionProvider(graphicsContext.getEngine(),
										2, 0.48f, 0f),
										new FactorDimensionProvider(2, -0.5f, 0f) }));
						button.getY().setProvider(
								new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.015f, 0f));
						overlayPanel.addComponent(button);

						previewButtons.add(button);
					}

					updateCameraAnchors();

					return entity;
				}
				catch(final Exception pException)
				{
					uiContext.onError(pException);
				}

				return null;
			}

			final void drawCard(final String cardID) {
				defocusCard();

				// Stays true for the whole 500 ms slide. It is cleared only on an empty deck or in
				// onExpiry.
				gameActionRunning = true;
				final boolean self = playerIndex == currentPlayerIndex;

				// An empty deck draws nothing, but the focused card has already been defocused.
				if (deckCount == 0) {
					gameActionRunning = false;
				} else {
					deckCount--;

					// When the last card is drawn, a round update is triggered and the count label
					// is hidden by zero bounds, not by text.
					if (deckCount == 0) {
						onRoundUpdate(roundCounter);
						deckCountLabel.setVisibleBounds(0.0f, 0.0f, 0.0f, 0.0f);
					} else {
						// A failure to set the label or play the sound is ignored so the draw
						// still completes.
						try {
							deckCountLabel.setText(new Text[] { new Text(deckCount + " cards", DECK_COUNT_STYLE, true) });
						} catch (Exception exception) {
						}
					}

					try {
						services.getAudioService().playSound("effect_draw_card");
					} catch (Exception exception) {
					}

					// The top deck card is taken from the end of the list. Its anchor and entity
					// are removed before the same AnchoredMeshEntity is reused as the hand card.
					final AnchoredMeshEntity anchor = deckCardEntities.get(deckCardEntities.size() - 1);
					deckCardEntities.remove(deckCardEntities.size() - 1);
					anchor.getRegistration().remove();
					graphicsContext.getEngine().getPerspective().getUniverse()
							.removeEntity(cardLayers[0], anchor.getEntity());

					Card card = null;
					CardArt art = null;
					// Only the drawing player's card is built face up. The opponent's card keeps
					// its card-back entity. If loading fails, the error is reported and the
					// card-back entity stays.
					if (self) {
						try {
							card = services.getAssetService().get(Card.class, cardID);
							art = services.getAssetService().get(CardArt.class, card.getArt());
							CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class,
									art.getTemplate());
							anchor.setEntity(createCardEntity(card, art, template));
						} catch (Exception exception) {
							uiContext.onError(exception);
						}
					}

					final Reference scaleFactor = Reference.create(0.25f);
					final Reference xFactor = Reference.create(0.8f);
					// The current player's cards sit at y 0.15 and the other player's at 0.85.
					// This matches the deck's 0.5 + 0.35 * zFactor when zFactor is -1 or 1.
					final Reference yFactor = Reference.create(0.5f
							+ (0.35f * (currentPlayerIndex == playerIndex ? -1.0f : 1.0f)));
					// Own cards start half a turn past the hand flip and gain PI over the 500 ms.
					// Together with the extra PI in the flip matrix, they end at the same flip the
					// hand anchor uses, so the card turns over while it slides.
					final Reference rotationFactor = Reference.create(self ? (float) Math.PI : 0.0f);
					// The starting x replaces the 0.8 default with the left edge of the gold label
					// as a fraction of engine width. This matches the deck's x on a non-short
					// aspect ratio.
					xFactor.setValue((goldValueLabel.getX().getValue() - goldValueLabel.getWidth().getValue() * 0.5f)
							/ graphicsContext.getEngine().getWidth().getValue());

					final Reference xOffset = Reference.create(0.0f);
					final Reference yOffset = Reference.create(0.0f);
					final Reference zOffset = Reference.create(0.0f);
					final Reference scaleOffset = Reference.create(0.0f);

					final HandCardState handCardState = new HandCardState(card, art, anchor, xOffset, yOffset, zOffset,
							scaleOffset);

					/*
					 * The drawn card starts at the deck and slides into its place in the hand
					 */
					handCardEntities.add(handCardState);
					handCardState.setHandIndex(handCardEntities.size() - 1);
					handCount++;

					final CameraAnchor cameraAnchor = new CameraAnchor() {

						@Override
						public void onUpdate(Vector3f projectionPoint) {
							Vector3f horizontalPoint = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(
									graphicsContext.getCamera().getView(), projectionPoint));
							Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint, horizontalPoint,
									-0.005f);

							float cardScale = (Float) scaleFactor.getValue();
							Matrix4f staticMatrix = new Matrix4f();
							staticMatrix.setIdentity();
							staticMatrix.translate(adjustedPoint);
							staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
							staticMatrix.rotate(
									PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
									PhotonUtils.Y_AXIS);

							Matrix4f rotationYMatrix = new Matrix4f();
							rotationYMatrix.setIdentity();
							rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
									- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

							Matrix4f transformationMatrix = new Matrix4f();
							Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

							Matrix4f flipMatrix = new Matrix4f();
							flipMatrix.setIdentity();
							flipMatrix.rotate(PhotonUtils.normaliseRadians((Float) rotationFactor.getValue() + (float) Math.PI),
									PhotonUtils.Y_AXIS);

							Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());

							anchor.getEntity().getLocation().set(adjustedPoint);
							anchor.getEntity().setStaticModelMatrix(finalMatrix);
							anchor.getEntity().recalculateMatrix();
						}

						@Override
						public float getYFactor() {
							return (Float) yFactor.getValue();
						}

						@Override
						public float getXFactor() {
							return (Float) xFactor.getValue();
						}
					};

					final CameraAnchor unpivotCameraAnchor = cameraAnchor;
					final CameraAnchorRegistration registration = registerCameraAnchor(unpivotCameraAnchor);

					// Distance from the start x to the final hand x, fixed once when the slide
					// begins. The hand term reduces to 0.1 + 0.04 * handIndex + xOffset, so index
					// 2 lands at 0.18. Each frame removes distance * elapsed / 500, so the slide
					// covers the full distance once 500 ms have elapsed.
					final float distance = (Float) xFactor.getValue()
							- ((0.1f + (0.04f * getHandCount()))
									- (0.04f * (getHandCount() - handCardState
											.getHandIndex())) + (Float) xOffset.getValue());
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(500L) {

						@Override
						public void onFrame(long elapsed) {
							xFactor.setValue((Float) xFactor.getValue()
									- (distance * ((float) elapsed / 500.0f)));
							if (self) {
								rotationFactor.setValue((Float) rotationFactor.getValue()
										+ ((float) Math.PI * ((float) elapsed / 500.0f)));
							}
							unpivotCameraAnchor.update();
						}

						@Override
						public void onExpiry() {
							// The sliding anchor is swapped for a resting anchor that recomputes
							// x, y and fan from the live hand count each update. Hand changes
							// during the slide are corrected here.
							registration.remove();
							rotationFactor.setValue(0.0f);

							// On a small physical screen, the current player's hand is scaled by
							// 1.3 and raised by 0.03 in y.
							final boolean enlarge = uiContext.isSmallPhysicalScreen()
									&& playerIndex == currentPlayerIndex;
							CameraAnchor newCameraAnchor = new CameraAnchor() {

								@Override
								public void onUpdate(Vector3f projectionPoint) {
									int handIndex = handCardState.getHandIndex();
									Vector3f horizontalPoint = PhotonUtils
											.normaliseVector(PhotonUtils.getProjectionVector(graphicsContext.getCamera()
													.getView(), projectionPoint));
									// Earlier hand indices are pushed further along the view
									// direction. With 4 cards, index 0 gets 0.008 and index 3 gets
									// 0.002, plus zOffset.
									float zTranslate = (Float) zOffset.getValue() + ((getHandCount() - handIndex) * 0.002f);
									Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint,
											horizontalPoint, zTranslate);

									float cardScale = (Float) scaleFactor.getValue() + (Float) scaleOffset.getValue();
									if (enlarge) {
										cardScale = cardScale * 1.3f;
									}

									int handCount = getHandCount();
									float half = (float) handCount / 2.0f;

									float offsetIndex = 0;
									// The focused card keeps offsetIndex 0, so it is not fanned.
									// Even counts give no zero slot: with 4 cards and half 2,
									// indices 0 to 3 give -2, -1, 1, 2.
									if (focusedHandCard == null || !focusedHandCard.equals(handCardState)) {
										if (PhotonUtils.isEven(handCount)) {
											if (handCardState.getHandIndex() < half) {
												offsetIndex = (half - (float) handCardState.getHandIndex()) * -1.0f;
											} else {
												offsetIndex = handCardState.getHandIndex() - half;
											}
										} else {
											if (handCardState.getHandIndex() == half - 0.5f) {
												offsetIndex = 0.0f;
											} else if (handCardState.getHandIndex() < half) {
												offsetIndex = (half - (float) handCardState.getHandIndex()) * -1.0f;
											} else {
												offsetIndex = handCardState.getHandIndex() - half;
											}
										}
									}

									// The opponent's hand is mirrored, so its fan tilts the other
									// way.
									if (playerIndex != currentPlayerIndex) {
										offsetIndex = offsetIndex * -1.0f;
									}

									Matrix4f staticMatrix = new Matrix4f();
									staticMatrix.setIdentity();
									staticMatrix.translate(adjustedPoint);
									staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
									staticMatrix.rotate(
											PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
											PhotonUtils.Y_AXIS);

									Matrix4f rotationYMatrix = new Matrix4f();
									rotationYMatrix.setIdentity();
									rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
											- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

									Matrix4f transformationMatrix = new Matrix4f();
									Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

									Matrix4f flipMatrix = new Matrix4f();
									flipMatrix.setIdentity();
									flipMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI), PhotonUtils.Y_AXIS);

									// Fan the cards out around the middle of the hand
									Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());
									Matrix4f rotationMatrix = new Matrix4f();
									rotationMatrix.setIdentity();
									// Each unit of offsetIndex tilts the card by 0.02 of a full
									// turn about Z. An offsetIndex of -2 gives 0.08 turn, about
									// 28.8 degrees.
									rotationMatrix.rotate(PhotonUtils.normaliseRadians(offsetIndex * -0.02f
											* 6.2831855f), PhotonUtils.Z_AXIS);
									finalMatrix = Matrix4f.mul(finalMatrix, rotationMatrix, new Matrix4f());

									anchor.getEntity().getLocation().set(adjustedPoint);
									anchor.getEntity().setStaticModelMatrix(finalMatrix);
									anchor.getEntity().recalculateMatrix();
								}

								@Override
								public float getYFactor() {
									float playerMultiplier = playerIndex != currentPlayerIndex ? 0.02f
											: -0.02f;
									float offsetFactor = getHandCardOffsetFactor(handCardState.getHandIndex());
									float value = (Float) yFactor.getValue() + (Float) yOffset.getValue() + (playerMultiplier
											* offsetFactor);
									if (enlarge) {
										value += 0.03f;
									}
									return value;
								}

								@Override
								public float getXFactor() {
									return (0.1f + (0.04f * getHandCount()))
											- (0.04f * (getHandCount() - handCardState
													.getHandIndex())) + (Float) xOffset.getValue();
								}
							};
							CameraAnchorRegistration newRegistration = registerCameraAnchor(newCameraAnchor);
							anchor.setRegistration(newRegistration);

							gameActionRunning = false;

							// Anchors are refreshed on the next frame so the new registration is
							// placed without waiting for the next update.
							graphicsContext.getEngine().runNextFrame(new Runnable() {

								@Override
								public void run() {
									updateCameraAnchors();
								}
							});
						}
					});
				}
			}

			/**
			 * Adds one small card back per card in the deck, textured by the player's faction.
			 * Each card gets its own anchor, and the entity is listed in index order.
			 */
			private void renderDeck(float zFactor) {
				deckZFactor = zFactor;

				for (int i = 0; i < getDeckCount(); i++) {
					final MeshEntity deckCardEntity = GraphicsUtils.createCardBackEntity(graphicsContext
							.getTextureCache().get(
									"resources/images/card_art_backs/card_back_"
											+ Faction.FACTION_NAMES[getPlayer().getFaction()].toLowerCase()
											+ "_small.tba"));
					graphicsContext.getEngine().getPerspective().getUniverse()
							.addEntity(cardLayers[0], deckCardEntity);
					// Add camera anchor for deck
					final float index = i;
					CameraAnchorRegistration registration = registerCameraAnchor(new CameraAnchor() {

						@Override
						public void onUpdate(Vector3f projectionPoint) {
							Vector3f horizontalPoint = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(
									graphicsContext.getCamera().getView(), projectionPoint));
							// The depth offset depends on the live deck count, and drawCard
							// removes the highest index. The top card therefore always sits at (1
							// * 0.002) + 0.003 = 0.005. Lower cards step back 0.002 each.
							Vector3f adjustedPoint = PhotonUtils.translateInDirection(projectionPoint, horizontalPoint,
									((getDeckCount() - index) * 0.002f) + 0.003f);

							// Deck cards are drawn at 0.2 scale on a short aspect ratio, otherwise
							// 0.25.
							float cardScale = !shortAspectRatio ? 0.25f
									: 0.2f;
							Matrix4f staticMatrix = new Matrix4f();
							staticMatrix.setIdentity();
							staticMatrix.translate(adjustedPoint);
							staticMatrix.scale(new Vector3f(cardScale, cardScale, cardScale));
							staticMatrix.rotate(
									PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),
									PhotonUtils.Y_AXIS);

							Matrix4f rotationYMatrix = new Matrix4f();
							rotationYMatrix.setIdentity();
							rotationYMatrix.rotate(PhotonUtils.normaliseRadians((float) Math.PI
									- graphicsContext.getCamera().getOrbit().getY()), PhotonUtils.X_AXIS);

							Matrix4f transformationMatrix = new Matrix4f();
							Matrix4f.mul(staticMatrix, rotationYMatrix, transformationMatrix);

							Matrix4f flipMatrix = new Matrix4f();
							flipMatrix.setIdentity();
							flipMatrix.rotate((float) Math.PI, PhotonUtils.Y_AXIS);

							Matrix4f finalMatrix = Matrix4f.mul(transformationMatrix, flipMatrix, new Matrix4f());

							deckLocation.set(adjustedPoint);
							deckCardEntity.getLocation().set(adjustedPoint);
							deckCardEntity.setStaticModelMatrix(finalMatrix);
						}

						@Override
						public float getYFactor() {
							return 0.5f + (0.35f * zFactor);
						}

						@Override
						public float getXFactor() {
							// On a short aspect ratio, the deck is centred on the avatar.
							// Otherwise it sits at the left edge of the gold label.
							if (shortAspectRatio) {
								return (avatarElement.getX().getValue() + (avatarElement.getWidth().getValue() * 0.5f))
										/ graphicsContext.getEngine().getWidth().getValue();
							} else {
								return (goldValueLabel.getX().getValue() - goldValueLabel.getWidth().getValue() * 0.5f)
										/ graphicsContext.getEngine().getWidth().getValue();
							}
						}
					});
					deckCardEntities.add(new AnchoredMeshEntity(deckCardEntity, registration));
				}
			}

		}

		class UnitState {

			private class EffectAnimationInstance {

				private AnimationSequenceInstance instance;
				private boolean selfCast;

				public EffectAnimationInstance(AnimationSequenceInstance instance, boolean selfCast) {
					this.instance = instance;
					this.selfCast = selfCast;
				}

				public AnimationSequenceInstance getInstance() {
					return instance;
				}

				public boolean isSelfCast() {
					return selfCast;
				}

			}

			private int playerIndex;

			private Card card;
			private CardArt art;
			private CardArtTemplate template;
			private ArmyProperties armyProperties;

			private double damageDealtFactor;
			private double damageReceivedFactor;
			private int remainingHealth;
			private List<Integer> traits;
			private boolean resurgence;

			private int tileIndex;
			private int remainingMoves;

			private List<EffectAnimationInstance> animationInstances;
			private List<FrameEngineEvent> traitAnimations;

			private Vector3f mapLocation;
			private Vector3f unitDisplayLocation;
			private Vector3f supportDisplayLocation;
			private MeshEntity plateEntity;
			private AnchoredMeshEntity unitEntity;
			private int combatSound;
			private boolean webbed;
			private List<SpriteEntity> webSpriteEntities;

			private Card support;
			private SupportProperties supportProperties;
			private AnchoredMeshEntity supportEntity;
			private int supportCombatSound;
			private int damageBonus;
			private int healthBonus;
			private int supportDamageBonus;

			private List<String> permanentEffectDescriptionList;
			private List<String> roundEffectDescriptionList;

			private List<String> permanentEffectDescriptionListSupport;
			private List<String> roundEffectDescriptionListSupport;

			private boolean destroyed;

			public UnitState(int playerIndex, Card card, CardArt art, CardArtTemplate template) {
				this.playerIndex = playerIndex;
				this.card = card;
				this.art = art;
				this.template = template;
				// The cast throws if the card's properties are not ArmyProperties.
				armyProperties = (ArmyProperties) card.castProperties();
				// Damage factors start at 1.0, which leaves damage unchanged.
				damageDealtFactor = 1.0d;
				damageReceivedFactor = 1.0d;
				remainingHealth = armyProperties.getStatistics().getHealth();
				// The trait list is copied so changes made during the match do not alter the
				// card's properties.
				traits = new ArrayList<Integer>(armyProperties.getTraits().getTraits());
				resurgence = false;
				// -1 is outside every valid tile index.
				tileIndex = -1;
				// Only type 1 cards get moves: 3 with trait 6, otherwise 2. All other types get 0.
				remainingMoves = card.getType() == 1 ? (traits.contains(Integer.valueOf(6)) ? 3 : 2) : 0;
				animationInstances = new ArrayList<EffectAnimationInstance>();
				traitAnimations = new ArrayList<FrameEngineEvent>();
				mapLocation = new Vector3f();
				unitDisplayLocation = new Vector3f();
				supportDisplayLocation = new Vector3f();

				combatSound = art.getCombatSound();
				webSpriteEntities = new ArrayList<SpriteEntity>();

				permanentEffectDescriptionList = new ArrayList<String>();
				roundEffectDescriptionList = new ArrayList<String>();
				permanentEffectDescriptionListSupport = new ArrayList<String>();
				roundEffectDescriptionListSupport = new ArrayList<String>();

				destroyed = false;
			}

			public List<String> getPermanentEffectDescriptionList() {
				return permanentEffectDescriptionList;
			}

			public List<String> getRoundEffectDescriptionList() {
				return roundEffectDescriptionList;
			}

			public List<String> getPermanentEffectDescriptionListSupport() {
				return permanentEffectDescriptionListSupport;
			}

			public List<String> getRoundEffectDescriptionListSupport() {
				return roundEffectDescriptionListSupport;
			}

			/**
			 * The removal callback is queued on the given player's list, and onWebbed passes the
			 * opponent's index. remove(description) drops only the first equal string, so each
			 * callback removes one duplicate.
			 */
			public void addRoundEffectDescription(boolean support, int player, String description) {

				// Add to list of descriptions for display on screen
				(support ? roundEffectDescriptionListSupport : roundEffectDescriptionList).add(description);

				// Add callback for removal of entry
				players[player].getRoundEffectRemovals().add(new Runnable() {

					@Override
					public void run() {
						(support ? roundEffectDescriptionListSupport : roundEffectDescriptionList).remove(description);
					}

				});

			}

			public void resetTraitAnimations() {

				// Clearing first keeps repeated resets from stacking effects. Each occurrence in
				// traits adds one effect, so a trait listed twice shows twice.
				removeTraitAnimations();

				for (int trait : getTraits()) {

					// Traits without a case here get no particle effect.
					switch (trait) {

						case 10:
							addTraitAnimation("lethal_effect");
							break;

						case 9:
							addTraitAnimation("disease_effect");
							break;

						case 12:
							addTraitAnimation("regeneration_effect");
							break;

						case 16:
							addTraitAnimation("vampirism_effect");
							break;

						case 5:
							addTraitAnimation("effect_ward");
							break;

					}

				}

			}

			private void addTraitAnimation(String name) {

				try {

					// Setup new particle effect
					FrameEngineEvent particleEffect = graphicsContext.getAnimationProvider().createParticleEffectInstance(services.getAssetService().get(ParticleEffectAnimation.class, name)).createParticleEffectEvent(graphicsContext.getEngine(), universe, effectsLayerBlurred, new ParticleEffectContext(mapLocation, graphicsRandom));

					// Add to engine
					graphicsContext.getEngine().addEngineEvent(particleEffect);

					// Keep to allow for later removal
					traitAnimations.add(particleEffect);

				} catch (Exception e) {

					// On failure the event is neither added to the engine nor kept in
					// traitAnimations.
					uiContext.onError(e);

				}

			}

			public void removeTraitAnimations() {

				// Remove all trait animations from engine
				for (FrameEngineEvent animation : traitAnimations) {

					graphicsContext.getEngine().removeEngineEvent(animation);
					// Removed from the engine before expiry. The list is cleared afterwards so a
					// later reset does not remove these events twice.
					animation.onExpiry();

				}

				traitAnimations.clear();

			}

			public int getCombatSound() {

				return combatSound;

			}

			public int getSupportCombatSound() {

				return supportCombatSound;

			}

			public void addAnimationInstance(AnimationSequenceInstance instance) {

				// selfCast is fixed when the instance is added: it is true when the owner is the
				// turn player at that moment.
				animationInstances.add(new EffectAnimationInstance(instance, turnPlayerIndex == playerIndex));

			}

			public void removeAnimationInstances() {

				// The index only advances when nothing is removed, because remove(i) shifts the
				// next entry into slot i.
				for (int i = 0; i < animationInstances.size();) {

					// Destroyed units drop every instance. Otherwise an effect is disposed on the
					// turn of the side that cast it: a self-cast effect on the owner's turn, any
					// other effect on the opponent's turn.
					EffectAnimationInstance instance = animationInstances.get(i);

					// Remove if self-cast and on owner's turn OR if not self-cast and on opponent's turn
					if (destroyed || ((instance.isSelfCast() && turnPlayerIndex == playerIndex) || (!instance.isSelfCast() && turnPlayerIndex != playerIndex))) {

						instance.getInstance().dispose();
						animationInstances.remove(i);

					} else {

						i++;

					}

				}

			}

			public int getRemainingMoves() {
				return remainingMoves;
			}

			public void setRemainingMoves(int remainingMoves) {
				this.remainingMoves = remainingMoves;
			}

			public void onWebbed() {

				// The guard keeps a second web from adding another sprite ring and another removal
				// callback.
				if (!webbed) {

					webbed = true;

					// Add sprites for each tile around unit, 60 degrees apart
					for (int i = 0; i < 6; ++i) {

						// Each pass places one web at i * 1.0471976 radians (pi / 3) from the
						// unit's location, so i = 0..5 gives 0, 60, ... 300 degrees, each 1.003679
						// units out. An empty webAnimations makes nextInt(0) throw, which the
						// catch below handles.
						try {

							// Select random web
							int webIndex = graphicsRandom.nextInt(webAnimations.size());

							// Create and setup sprite
							SpriteEntity sprite = new SpriteEntity(new SpriteModel("tile-web-" + webIndex, (Sprite) webAnimations.get(webIndex), -1), 0.5f, false, false);

							// Place web on map
							sprite.getLocation().set(PhotonUtils.translateInDirection(unitEntity.getEntity().getLocation(), PhotonUtils.getForwardDirection(i * 1.0471976f), 1.003679f));

							// Add sprite
							universe.addEntity(unitLayer, sprite);

							webSpriteEntities.add(sprite);

						} catch (Exception e) {

							e.printStackTrace();
							// The first failure stops placing further webs. webbed stays true and
							// the removal callback is still registered, so removeWeb clears
							// whatever sprites were added.
							break;

						}

					}

					// Append to effect description
					addRoundEffectDescription(false, (playerIndex == 0 ? 1 : 0), "Web: Cannot move or attack");

					// Add list of removals
					players[playerIndex == 0 ? 1 : 0].getRoundEffectRemovals().add(new Runnable() {

						@Override
						public void run() {
							// removeWeb checks webbed, so a second run does nothing.
							removeWeb();
						}

					});

				}

			}

			private void removeWeb() {

				if (webbed) {

					webbed = false;

					// Now remove sprites
					for (SpriteEntity sprite : webSpriteEntities) {

						universe.removeEntity(unitLayer, sprite);

					}

					webSpriteEntities.clear();

				}

			}

			public boolean isWebbed() {
				return webbed;
			}

			/**
			 * The vectors are updated in place, so references returned by the getters follow the
			 * move. Any display offset is reset to the tile.
			 */
			private void setTileIndex(int tileIndex) {

				// Set internal tile index
				this.tileIndex = tileIndex;

				// Update current map location
				this.mapLocation.set(tiles.get(tileIndex).tileEntity.getLocation());

				// Reset unit display location
				this.unitDisplayLocation.set(mapLocation);

				// Reset support display location
				this.supportDisplayLocation.set(mapLocation);

			}

			public Vector3f getMapLocation() {

				return mapLocation;

			}

			public Vector3f getUnitDisplayLocation() {

				return unitDisplayLocation;

			}

			public Vector3f getSupportDisplayLocation() {

				return supportDisplayLocation;

			}

			public AnchoredMeshEntity getUnitEntity() {

				return unitEntity;

			}

			/**
			 * Trait effects are rebuilt at mapLocation, so the tile should already be set.
			 */
			public void setUnitEntity(AnchoredMeshEntity unitEntity) {

				this.unitEntity = unitEntity;

				// Update traits
				resetTraitAnimations();

			}

			public AnchoredMeshEntity getSupportEntity() {

				return supportEntity;

			}

			public int getTileIndex() {
				return tileIndex;
			}

			public int getPlayerIndex() {
				return playerIndex;
			}

			public void setPlayerIndex(int playerIndex) {
				this.playerIndex = playerIndex;
			}

			/**
			 * With a null support only the field changes. Traits, the support entity and
			 * animations are left as they were.
			 */
			public void addSupport(Card support) {

				// Set support
				this.support = support;

				// Add support traits
				if (support != null) {

					// Set support properties
					supportProperties = (SupportProperties) support.castProperties();

					// Add support traits, except traits 3 and 10
					for (Integer trait : supportProperties.getTraits().getTraits()) {

						// Support traits 3 and 10 never reach the unit's trait list.
						switch (trait) {

							case 3:
							case 10:
								break;

							default:
								this.traits.add(trait);
								break;

						}

					}

					// Reset support entity
					resetSupportEntity();

					// Update traits
					resetTraitAnimations();

				}

			}

			public Card getCard() {
				return card;
			}

			public Card getSupport() {
				return support;
			}

			public MeshEntity getPlateEntity() {
				return plateEntity;
			}

			public void resetPlateEntity() {

				// Remove existing plate entity
				if (plateEntity != null) {

					// The old plate is removed first so repeated resets do not stack plates on the
					// tile.
					universe.removeEntity(tileLayer, plateEntity);

				}

				// Get map tile state
				MapTileState tileState = tiles.get(tileIndex);

				// Choose plate model which indicates whether unit can move
				boolean isReady = turnPlayerIndex == playerIndex && getRemainingMoves() > 0;
				// Colour depends on the viewing player (currentPlayerIndex), while readiness
				// depends on the turn player. A ready plate sits 0.3 up at 0.98/1/0.98 of the tile
				// scale, an idle one 0.12 up at 0.75/2/0.75.
				boolean isRed = getPlayerIndex() != currentPlayerIndex;
				MeshModel plateModel = isReady ? (isRed ? pulsatingReadyModelRed : pulsatingReadyModelBlue) : (isRed ? pulsatingTileModelRed : pulsatingTileModelBlue);

				// Create mesh entity
				plateEntity = new MeshEntity(plateModel, false, false);

				// Update location
				plateEntity.getLocation().set(PhotonUtils.translateInDirection(tileState.tileEntity.getLocation(), PhotonUtils.UP_VECTOR, isReady ? 0.3f : 0.12f));

				// Update rotation
				plateEntity.getRotation().set(tileState.tileEntity.getRotation());

				// Update scaling
				plateEntity.getScale().set(tileState.tileEntity.getScale().getX() * (isReady ? 0.98f : 0.75f), tileState.tileEntity.getScale().getY() * (isReady ? 1f : 2), tileState.tileEntity.getScale().getZ() * (isReady ? 0.98f : 0.75f));

				// Recalculate model matrix
				plateEntity.recalculateMatrix();

				// Add to universe
				universe.addEntity(tileLayer, plateEntity);

			}

			public ArmyProperties getArmyProperties() {
				return armyProperties;
			}

			public SupportProperties getSupportProperties() {
				return supportProperties;
			}

			public List<Integer> getTraits() {
				return traits;
			}

			public int getRemainingHealth() {
				return remainingHealth;
			}

			public int getDamageBonus() {
				return damageBonus;
			}

			public void setDamageBonus(int damageBonus) {
				this.damageBonus = damageBonus;
			}

			public int getSupportDamageBonus() {
				return supportDamageBonus;
			}

			public void setSupportDamageBonus(int supportDamageBonus) {
				this.supportDamageBonus = supportDamageBonus;
			}

			public int getHealthBonus() {
				return healthBonus;
			}

			public void setHealthBonus(int healthBonus) {
				this.healthBonus = healthBonus;
			}

			public double getDamageDealtFactor() {
				return damageDealtFactor;
			}

			public void setDamageDealtFactor(double damageDealtFactor) {
				this.damageDealtFactor = damageDealtFactor;
			}

			public double getDamageReceivedFactor() {
				return damageReceivedFactor;
			}

			public void setDamageReceivedFactor(double damageReceivedFactor) {
				this.damageReceivedFactor = damageReceivedFactor;
			}

			public void setRemainingHealth(int remainingHealth) {
				this.remainingHealth = remainingHealth;
			}

			public boolean isResurgence() {
				return resurgence;
			}

			public void setResurgence(boolean resurgence) {
				this.resurgence = resurgence;
			}

			public void onUpgrade(Card upgrade) {

				try {

					// Remember whether trait 6 was present before the upgrade
					boolean hadTraitSix = traits.contains(6);

					// Remove traits from existing card
					List<Integer> oldTraits = armyProperties.getTraits().getTraits();
					traits.removeAll(oldTraits);

					// Add new card
					card = upgrade;

					// Add new card traits
					armyProperties = (ArmyProperties) upgrade.castProperties();
					// removeAll drops every copy of the old card's traits, including copies that
					// the support added, so those support traits are added again below.
					traits.addAll(armyProperties.getTraits().getTraits());

					// Add traits from support
					if (supportProperties != null) {

						// Add back the support traits removed above, except traits 3 and 10
						for (Integer trait : supportProperties.getTraits().getTraits()) {

							switch (trait) {

								case 3:
								case 10:
									break;

								default:
									if (oldTraits.contains(trait)) {
										this.traits.add(trait);
									}
									break;

							}

						}

					}

					// Load art and template
					art = services.getAssetService().get(CardArt.class, card.getArt());
					// The template is named by the art, so the art has to load first.
					template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());

					// Reset health
					remainingHealth = armyProperties.getStatistics().getHealth() + healthBonus;

					// Grant one more move if the upgrade adds trait 6
					if (traits.contains(6) && !hadTraitSix) {
						// Only a newly gained trait 6 grants the extra move. An upgrade from a
						// card that already had it leaves remainingMoves unchanged.
						remainingMoves++;
					}

					// Redraw unit entity
					resetUnitEntity();

					// Reset traits
					resetTraitAnimations();

				} catch (Exception e) {

					// Call error handler
					uiContext.onError(e);

				}

			}

			/**
			 * Healing caps at base health plus healthBonus, e.g. 3 + 10 with base 5 and bonus 1
			 * gives 6. The floating text shows the requested amount, not the amount gained.
			 */
			public void onHeal(int amount) {

				// Heal unit
				remainingHealth = Math.min(remainingHealth + amount, armyProperties.getStatistics().getHealth() + healthBonus);

				// Redraw unit entity
				resetUnitEntity();

				// Create floating number
				createFloatingText(SMALL_FLOATING_TEXT_HEAL_STYLE, "+" + String.valueOf(amount), PhotonUtils.translateInDirection(tiles.get(tileIndex).tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 0.5f));

			}

			/**
			 * Applied damage is truncated after scaling, e.g. 5 * 0.5 = 2.5 gives 2. The floating
			 * text shows the unscaled -5. Health is not clamped at zero here.
			 */
			public void onDamage(int damage) {

				// Damage unit
				remainingHealth -= (int) ((double) damage * damageReceivedFactor);

				// Redraw unit entity
				resetUnitEntity();

				// Create floating number
				createFloatingText(SMALL_FLOATING_TEXT_DAMAGE_STYLE, String.valueOf(-damage), PhotonUtils.translateInDirection(tiles.get(tileIndex).tileEntity.getLocation(), PhotonUtils.UP_VECTOR, 0.5f));

			}

			/**
			 * Shown damage is ceil((base + damageBonus) * damageDealtFactor), e.g. (3 + 0) * 0.5 =
			 * 1.5 shows 2. The damaged marker is set while health is below base plus healthBonus.
			 */
			final void resetUnitEntity() {

				try {

					// Remove unit from universe
					universe.removeEntity(unitLayer, unitEntity.getEntity());

					// Get card display details
					String title = art.getName();

					// Create mesh entity
					MeshEntity entity = GraphicsUtils.createUnitEntity(title, graphicsContext.getTextProvider(), graphicsContext.getTextureCache(), graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + art.getPortraitImageFile()), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDecalImages()[card.getType()]), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDamageImage()), graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getHealthImage()), (float) template.getUnitPortraitWidth(), (float) template.getUnitPortraitHeight(), (float) template.getUnitDamageValueAttachmentPoint().getX(), (float) template.getUnitDamageValueAttachmentPoint().getY(), (float) template.getUnitDamageAttachmentPoint().getX(), (float) template.getUnitDamageAttachmentPoint().getY(), (float) template.getUnitDamageWidth(), (float) template.getUnitDamageHeight(), (float) template.getUnitHealthValueAttachmentPoint().getX(), (float) template.getUnitHealthValueAttachmentPoint().getY(), (float) template.getUnitHealthAttachmentPoint().getX(), (float) template.getUnitHealthAttachmentPoint().getY(), (float) template.getUnitHealthWidth(), (float) template.getUnitHealthHeight(), (float) template.getUnitDecalAttachmentPoint().getX(), (float) template.getUnitDecalAttachmentPoint().getY(), (float) template.getUnitDecalWidth(), (float) template.getUnitDecalHeight(), (int) Math.ceil((armyProperties.getStatistics().getDamage() + damageBonus) * damageDealtFactor), getRemainingHealth(), getRemainingHealth() < armyProperties.getStatistics().getHealth() + healthBonus, damageBonus, healthBonus, traits);

					// Update unit entity
					unitEntity.setEntity(entity);

					// Add updated entity to engine
					universe.addEntity(unitLayer, entity);

					// Recalculate anchors
					updateCameraAnchors();

				} catch (Exception e) {

					// Call error handler
					uiContext.onError(e);

				}

			}

			/**
			 * Tears down any existing support entity and its anchor registration, then builds a
			 * new one only when a support card is set. Any exception is handed to
			 * uiContext.onError and not rethrown, so a failure after the teardown leaves no
			 * support entity shown.
			 */
			final void resetSupportEntity()
			{
				try
				{
					if (supportEntity != null)
					{
						/* Remove the entity */
						universe.removeEntity(supportLayer,supportEntity.getEntity());

						/* Remove the anchor */
						supportEntity.getRegistration().remove();
					}

					/* If we have a support */
					if (support == null)
					{
						return;
					}

					/* Get the art */
					CardArt supportArt = services.getAssetService().get(CardArt.class,support.getArt());
					CardArtTemplate cardArtTemplate = services.getAssetService().get(CardArtTemplate.class,supportArt.getTemplate());

					supportCombatSound = supportArt.getCombatSound();

					/* Get the art name */
					String artName = supportArt.getName();

					/* Get the other art properties */
					TextProvider textProvider = graphicsContext.getTextProvider();
					TextureCache textureCache = graphicsContext.getTextureCache();
					Texture portraitImage = graphicsContext.getTextureCache().get("resources/images/unit_portraits/" + supportArt.getPortraitImageFile());
					Texture decalImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDecalImages()[card.getType()]);
					Texture damageImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getDamageImage());
					Texture healthImage = graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + cardArtTemplate.getHealthImage());
					// Template values are cast to float for the entity builder. The displayed
					// support damage is (base damage + supportDamageBonus) * damageDealtFactor,
					// truncated by the int cast: (3 + 1) * 1.5 shows 6, (3 + 1) * 0.9 shows 3.
					float portraitWidth = (float) cardArtTemplate.getUnitPortraitWidth();
					float portraitHeight = (float) cardArtTemplate.getUnitPortraitHeight();
					float upperDamageValueAnchorX = (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getX();
					float upperDamageValueAnchorY = (float) cardArtTemplate.getUnitDamageValueAttachmentPoint().getY();
					float upperDamageAnchorX = (float) cardArtTemplate.getUnitDamageAttachmentPoint().getX();
					float upperDamageAnchorY = (float) cardArtTemplate.getUnitDamageAttachmentPoint().getY();
					float upperDamageWidth = (float) cardArtTemplate.getUnitDamageWidth();
					float upperDamageHeight = (float) cardArtTemplate.getUnitDamageHeight();
					float upperHealthValueAnchorX = (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getX();
					float upperHealthValueAnchorY = (float) cardArtTemplate.getUnitHealthValueAttachmentPoint().getY();
					float upperHealthAnchorX = (float) cardArtTemplate.getUnitHealthAttachmentPoint().getX();
					float upperHealthAnchorY = (float) cardArtTemplate.getUnitHealthAttachmentPoint().getY();
					float upperHealthWidth = (float) cardArtTemplate.getUnitHealthWidth();
					float upperHealthHeight = (float) cardArtTemplate.getUnitHealthHeight();
					float decalAnchorX = (float) cardArtTemplate.getUnitDecalAttachmentPoint().getX();
					float decalAnchorY = (float) cardArtTemplate.getUnitDecalAttachmentPoint().getY();
					float decalWidth = (float) cardArtTemplate.getUnitDecalWidth();
					float decalHeight = (float) cardArtTemplate.getUnitDecalHeight();

					/* Create the entity */
					MeshEntity entity = GraphicsUtils.createUnitEntity(artName,textProvider,textureCache,portraitImage,decalImage,damageImage,healthImage,portraitWidth,portraitHeight,upperDamageValueAnchorX,upperDamageValueAnchorY,upperDamageAnchorX,upperDamageAnchorY,upperDamageWidth,upperDamageHeight,upperHealthValueAnchorX,upperHealthValueAnchorY,upperHealthAnchorX,upperHealthAnchorY,upperHealthWidth,upperHealthHeight,decalAnchorX,decalAnchorY,decalWidth,decalHeight,(int) ((supportProperties.getStatistics().getDamage() + supportDamageBonus) * damageDealtFactor),0,false,supportDamageBonus,0,new ArrayList<>());

					/* Register the anchor */
					supportEntity = new AnchoredMeshEntity(entity,registerCameraAnchor(new CameraAnchor()
					{
						@Override
						public void onUpdate(Vector3f point)
						{
							/* Compute the location */
							Vector3f location = PhotonUtils.translateInDirection(getSupportDisplayLocation(),PhotonUtils.UP_VECTOR,0.8f);
							// Moves the support location 0.002 along the normalised projection
							// vector between it and the camera eye.
							location = PhotonUtils.translateInDirection(location,PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(location,graphicsContext.getCamera().getEyePosition())),0.002f);
							// The animation point sits 1.2 above the display location (the entity
							// sits at 0.8) and reuses the eye direction of the already offset
							// location.
							Vector3f animationLocation = PhotonUtils.translateInDirection(PhotonUtils.translateInDirection(getSupportDisplayLocation(),PhotonUtils.UP_VECTOR,1.2f),PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(location,graphicsContext.getCamera().getEyePosition())),0.002f);

							/* Compute the rotation */
							Matrix4f rotation = new Matrix4f();
							rotation.setIdentity();
							// These matrix calls post-multiply, so vertices take the last-applied
							// transform first. Here that means yaw by the camera orbit X, then
							// uniform scale 2, then translation to location.
							rotation.translate(location);
							rotation.scale(new Vector3f(2,2,2));
							rotation.rotate(PhotonUtils.normaliseRadians(graphicsContext.getCamera().getOrbit().getX()),PhotonUtils.Y_AXIS);

							Matrix4f animationRotationMatrix = new Matrix4f();
							animationRotationMatrix.setIdentity();
							// Pitch follows the negated camera orbit Y plus pi, about the X axis.
							animationRotationMatrix.rotate(PhotonUtils.normaliseRadians(-graphicsContext.getCamera().getOrbit().getY() + 3.1415927f),PhotonUtils.X_AXIS);

							/* Tilt it with the camera pitch */
							Matrix4f.mul(rotation,animationRotationMatrix,rotation);

							/* Center the entity */
							Matrix4f center = new Matrix4f();
							center.setIdentity();
							// Combined with the earlier translate(location), this half-turn about
							// Y and translation by -location turn the yaw, pitch and scale about
							// location rather than the origin.
							center.rotate(3.1415927f,PhotonUtils.Y_AXIS);
							center.translate(location.negate(new Vector3f()));

							/* Apply the centering transformation */
							Matrix4f.mul(rotation,center,rotation);

							/* Create the transformation */
							Matrix4f moveToPosition = new Matrix4f();
							moveToPosition.setIdentity();
							moveToPosition.translate(animationLocation);

							/* Apply the transformation */
							rotation = Matrix4f.mul(rotation,moveToPosition,new Matrix4f());

							/* Update the matrix */
							entity.getLocation().set(animationLocation);
							entity.setStaticModelMatrix(rotation);
						}

						@Override
						public float getXFactor()
						{
							// onUpdate ignores the anchored point and places the entity from
							// getSupportDisplayLocation. These factors only pick viewport (0, 0)
							// for the unused world point.
							return 0;
						}

						@Override
						public float getYFactor()
						{
							return 0;
						}
					}));

					/* Add it to the universe */
					universe.addEntity(supportLayer,entity);
				}

				catch (Exception exception)
				{
					uiContext.onError(exception);
				}
			}

			/**
			 * Game state (destroyed flag, web, army counts, tile, plate) changes at once. The unit
			 * and support entities stay visible while sinking and are removed only on expiry. The
			 * event lasts 1 ms when instantaneous, otherwise 1000 ms.
			 */
			public void onDestroy(boolean instantaneous)
			{
				/* Mark as destroyed */
				destroyed = true;

				/* Remove the web */
				removeWeb();

				/* Count the vanquished army */
				if (card.getType() == 0)
				{
					/* Increment armies vanquished */
					turnStatsArmiesVanquished++;
					// Type 0 cards count toward both the turn counter and the owning player's game
					// stat.
					players[playerIndex].setGameStatsFriendlyArmiesVanquished(players[playerIndex].getGameStatsFriendlyArmiesVanquished() + 1);
				}

				/* Clear the tile */
				tiles.get(tileIndex).setUnit(null);

				/* Remove the tile plate */
				universe.removeEntity(tileLayer,plateEntity);

				/* Note the current location */
				Vector3f start = new Vector3f(mapLocation);

				/* Start an animation */
				graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(instantaneous ? 1L : 1000L)
				{
					long timeElapsed;

					@Override
					public void onFrame(long elapsedTime)
					{
						/* Sink into the ground */
						timeElapsed += elapsedTime;

						/* Update the map location */
						mapLocation.set(PhotonUtils.translateInDirection(start,PhotonUtils.UP_VECTOR.negate(new Vector3f()),(timeElapsed / 1000.0f) * 1.25f));

						/* Update the displays */
						getUnitDisplayLocation().set(getMapLocation());
						// Display locations follow the sinking map location, so the anchor update
						// below moves the attached entities with it.
						getSupportDisplayLocation().set(getMapLocation());

						/* Update anchors */
						MatchScreenState.this.updateCameraAnchors();
					}

					@Override
					public void onExpiry()
					{
						/* Remove the unit entity */
						unitEntity.getRegistration().remove();
						universe.removeEntity(unitLayer,unitEntity.getEntity());

						/* If it exists */
						if (supportEntity != null)
						{
							/* Remove the support entity */
							supportEntity.getRegistration().remove();
							universe.removeEntity(supportLayer,supportEntity.getEntity());
						}

						/* Remove animations */
						removeAnimationInstances();
						removeTraitAnimations();
					}
				});
			}
		}
    }
	// Sounds

	private static final int SOUND_DELAY_MILLISECONDS=10;
}
