package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.AssetService;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.StaticDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {

    /**
     * Floating numbers use red for damage and green for heals and gains, with size 0.05 and the
     * same font for both.
     */
    private static final TextStyle FLOATING_TEXT_DAMAGE_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 0, 0), new Vector3f(0, 0, 0), 0.05F, 1, "Germania One", 0);
    private static final TextStyle FLOATING_TEXT_HEAL_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(0, 255, 0), new Vector3f(0, 0, 0), 0.05F, 1, "Germania One", 0);
    private static TextStyle LOG_DISCARD_STYLE;
    private static TextStyle LOG_TYPE_STYLE;

    /**
     * Per-match screen state. This includes the log dialog, which replaces the match view with up
     * to four past events at a time.
     */
    class MatchScreenState extends ScreenState {
        ClientServices services;
        UIContext uiContext;
        PlayerState currentPlayer;
        int currentPlayerIndex;
        GraphicsContext graphicsContext;
        Universe universe;
        TextElement turnTimerLabel;
        private List<Element> standardUIElements;
        List<UIComponent> standardUIComponents;
        UIPanel overlayPanel;
        PlayerState[] players;
        CampaignMission campaignMission;
        List<GameLogEvent> events;
        private int logIndex = 0;
        boolean gameEnded;


        // Scene Data
        private Vector3f cameraView;
        private EntityLayer[] cardLayers;
        private EntityLayer focusLayer;
        private List<Element> previewElements;
        private List<UIComponent> previewButtons;
        private List<LogEntityInstance> logEntityInstances;
        private EntityLayer previewLayer;
        private EntityLayer shadeLayer;
        private boolean previewShaded;
        private AnchoredMeshEntity previewShadeEntity;
        private boolean logDisplayed;
        private Runnable removeLogDialog;
        private Element emoteOptionShade;

        /**
         * Pairs a 3D entity with its camera anchor registration so both can be removed together.
         */
        class AnchoredMeshEntity {
            private MeshEntity entity;
            private CameraAnchorRegistration registration;

            public AnchoredMeshEntity(MeshEntity entity, CameraAnchorRegistration registration) {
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
         * A fixed point on the screen, given as fractions of the viewport width and height, that
         * is turned into a world point for 3D entities to follow.
         */
        private abstract class CameraAnchor {

            public abstract float getXFactor();

            public abstract float getYFactor();

            public abstract void onUpdate(Vector3f anchorPoint);

            /**
             * The factors are read on every update. On a 1280 by 720 viewport, factors 0.4 and 0.5
             * give the screen point (512, 360), which is turned into a world point with the
             * current perspective.
             */
            public void update() {
                Perspective perspective = graphicsContext.getEngine().getPerspective();
                onUpdate(PhotonUtils.getWorldPoint(new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor()), perspective));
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
         * One displayed log event together with the 3D entities created for it.
         */
        private class LogEntityInstance {
            private GameLogEvent event;
            private List<AnchoredMeshEntity> logCardEntities;

            public LogEntityInstance(GameLogEvent event) {
                this.event = event;
                this.logCardEntities = new ArrayList<>();
            }

            public GameLogEvent getEvent() {
                return event;
            }

            public List<AnchoredMeshEntity> getLogCardEntities() {
                return logCardEntities;
            }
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

    }
}
