package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.PowerProperties;
import com.jalrilin.kd.asset.card.effect.CardEffect;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {
    
    /**
     * currentPlayerIndex is the local player and turnPlayerIndex is the player whose turn it is.
     * Tips and turn ending compare the two.
     */
    class MatchScreenState extends ScreenState {

        int currentPlayerIndex;
        int turnPlayerIndex;

        List<MapTileState> tiles;

        GraphicsContext graphicsContext;
        UIContext uiContext;
        ClientServices services;
        MatchActions matchActions;

        UIPanel overlayPanel;
        UIButton redrawOptionButton;

        boolean currentPlayerMovingUnit;
        long currentPlayerMovingUnitTime;
        FrameEngineEvent currentPlayerMovingUnitAnimationEvent;
        UnitState currentPlayerMovingUnitState;

        boolean currentPlayerPlayingCard;
        private FrameEngineEvent currentPlayerPlayingCardAnimationEvent;
        private AnchoredMeshEntity currentPlayerPlayingCardAnchor;
        long currentPlayerPlayingCardTime;
        int currentPlayerPlayingCardIndex;

        private List<MapTileState> selectionTiles;

        List<UIComponent> standardUIComponents;
        
        boolean surrendered;

        private boolean tipStateTriedConsumeCard;
        private boolean tipStateTriedSupportCard;
        private boolean tipStateTriedWispSpiritCard;
        private boolean tipStateTriedLightsGiftCard;
        
        /**
         * A screen-space anchor given as fractions of the viewport. It is turned into a world
         * point on each update.
         */
        private abstract class CameraAnchor {
            
            public abstract float getXFactor();
            
            public abstract float getYFactor();
            
            public abstract void onUpdate(Vector3f point);
            
            public void update() {
                Perspective perspective = graphicsContext.getEngine().getPerspective();
                // For example, an X factor of 0.5 on a 1280-wide viewport gives x = 640.
                Vector2f screenPoint = new Vector2f(perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor());
                Vector3f worldPoint = PhotonUtils.getWorldPoint(screenPoint, perspective);
                onUpdate(worldPoint);
            }
        }
        
        /**
         * remove() stops an anchor from being updated, and reregister() resumes it.
         */
        private abstract class CameraAnchorRegistration {
            
            public abstract void remove();
            
            public abstract void reregister();
        }
        
        /**
         * Card and unit actions for one player index. Checks against currentPlayerIndex limit tips
         * to the local player.
         */
        class PlayerState {
            
            private int gold;
            private int power;
            
            private int playerIndex;
            
            private UnitState selectedUnit;
            private boolean unitReselect;
            
            private boolean playingCard;
            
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
        }

        /**
         * Pairs a mesh with the camera anchor registration that positions it, so the registration
         * can be removed when the mesh is re-anchored.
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

    }
}
