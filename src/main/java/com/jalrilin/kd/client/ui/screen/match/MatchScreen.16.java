package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.PointLight;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Screen which displays and provides interaction with an ongoing match.
 * 
 */
public class MatchScreen extends Screen {

    /**
     * State of the match screen, shared by the nested classes and by the engine event callbacks
     * created in them.
     */
    class MatchScreenState extends ScreenState {

        /**
         * Data used to determine how and what to display.
         */
        MatchMeta matchMeta;

        /**
         * UI context used for display and input.
         */
        UIContext uiContext;

        /**
         * Collection of services allowing fetching of resources etc.
         */
        ClientServices services;

        /**
         * Graphics context used to render the match to screen.
         */
        GraphicsContext graphicsContext;

        /**
         * The main Photon universe.
         */
        Universe universe;

        /**
         * States of the map tiles.
         */
        List<MapTileState> tiles;

        /**
         * Counters of the cards played this turn.
         */
        int turnStatsPowerCardsPlayed;
        /**
         * Raised once per card in onCardPlayed, with discards skipped. Type 4 cards also raise
         * turnStatsPowerCardsPlayed.
         */
        int turnStatsCardsPlayed;

        /**
         * The light cluster that card flash lights are added to and recalculated on.
         */
        private LightCluster tileLightCluster;

        /**
         * Flag set while a game action is running.
         */
        boolean gameActionRunning;

        /**
         * The card that was last played and the wait time of its action.
         */
        Card lastPlayedCard;
        CardArt lastPlayedCardArt;
        /**
         * In ms, and set only for cards that were not discarded.
         */
        long actionWaitTime;

        /**
         * Compared with PlayerState.playerIndex to tell the current player's cards from the
         * others, both for new entities and for tips.
         */
        int currentPlayerIndex;

        /**
         * The layer that holds cards while they are shown in front of the camera.
         */
        private EntityLayer focusLayer;
        
        /**
         * Removed when the flight of a fake played card ends.
         */
        private FrameEngineEvent currentPlayerPlayingCardAnimationEvent;
        
        /**
         * Each flag is set just before its tip is first shown, so each tip appears at most once
         * per screen state.
         */
        private boolean tipStatePlayedArmyCard;
        private boolean tipStatePlayedWardenCard;
        private boolean tipStatePlayedBeastCard;
        private boolean tipStatePlayedCreeperCard;
        private boolean tipStatePlayedDireWolfCard;
        private boolean tipStatePlayedSupportCard;
        private boolean tipStatePlayedPyromancerCard;
        private boolean tipStatePlayedDruidCard;
        private boolean tipStatePlayedNecromancerCard;

        /**
         * Represents an entity anchored to a camera anchor and the registration of that anchor, needed in order for
         * it to be removed at the correct time.
         */
        class AnchoredMeshEntity {
            private MeshEntity entity;
            private CameraAnchorRegistration registration;

            public AnchoredMeshEntity(MeshEntity entity,
                    CameraAnchorRegistration registration) {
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
         * Base class for anchoring a {@link MeshEntity} to a point of the camera viewport.
         */
        private abstract class CameraAnchor {

            /**
             * Passes the world point of the anchor's viewport position to {@link #onUpdate(Vector3f)}.
             */
            public void update() {
                Perspective perspective = graphicsContext.getEngine().getPerspective();
                // The factors are fractions of the viewport size. For example, (0.5, 0.5)
                // unprojects the viewport centre.
                onUpdate(PhotonUtils.getWorldPoint(
                        new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor()),
                        perspective));
            }

            /**
             * Returns the factor applied in the X axis to work out the placement of the anchor in
             * the viewport.
             * 
             * @return The factor applied in the X axis to work out the placement of the anchor in
             * the viewport.
             */
            public abstract float getXFactor();

            /**
             * Returns the factor applied in the Y axis to work out the placement of the anchor in
             * the viewport.
             * 
             * @return The factor applied in the Y axis to work out the placement of the anchor in
             * the viewport.
             */
            public abstract float getYFactor();

            /**
             * Called on each update to update the anchor.
             * 
             * @param point Current position of the anchor.
             */
            public abstract void onUpdate(Vector3f point);
        }

        /**
         * State of one player of the match.
         */
        class PlayerState {
            /**
             * Cleared once a card lands on its tile, or after the hold for other types that were
             * not discarded.
             */
            private boolean playingCard;
            private int playerIndex;
            private Player player;
            /**
             * Indexed by handIndex in onCardPlayed.
             */
            List<HandCardState> handCardEntities;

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
        }

    }

}
