package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
    class MatchScreenState extends ScreenState
    {
        private boolean                  cameraRotating;
        private float                    cameraShakeX;
        private float                    cameraShakeY;
        private Vector3f                 cameraView;
        private EntityLayer[]            cardLayers;
        PlayerState                      currentPlayer;
        int                              currentPlayerIndex;
        private Vector3f                 defaultCameraView;
        private Element                  emoteOptionShade;
        private UIButton                 endTurnButton;
        private TextElement              endTurnButtonText;
        private boolean                  expandingLogCard;
        private EntityLayer              focusLayer;
        boolean                          gameActionRunning;
        boolean                          gameEnded;
        GraphicsContext                  graphicsContext;
        private long                     lastCameraZoom;
        private Vector2f                 lastTouchDragOrigin;
        private Vector3f                 lastTouchMoveCameraView;
        private boolean                  logDisplayed;
        private List<LogEntityInstance>  logEntityInstances;
        private boolean                  logExpanded;
        UIPanel                          overlayPanel;
        PlayerState[]                    players;
        private EntityLayer              previewExpansionLayer;
        private AnchoredMeshEntity       previewShadeEntity;
        private boolean                  previewShaded;
        private Runnable                 removeLogDialog;
        private Runnable                 removeLogExpansion;
        ClientServices                   services;
        private EntityLayer              shadeLayer;
        List<UIComponent>                standardUIComponents;
        private List<Element>            standardUIElements;
        private UIPanel                  traitPanel;
        TextElement                      turnTimerLabel;
        UIContext                        uiContext;
        private UIPanel                  unitStatePanel;
        Universe                         universe;

        /**
         * This pairs an entity with its camera anchor registration, so both can be removed
         * together.
         */
        class AnchoredMeshEntity
        {
            private MeshEntity                entity;
            private CameraAnchorRegistration  registration;

            public AnchoredMeshEntity(final MeshEntity entity, final CameraAnchorRegistration registration)
            {
                this.entity = entity;
                this.registration = registration;
            }

            public MeshEntity getEntity()
            {
                return this.entity;
            }

            public void setEntity(final MeshEntity entity)
            {
                this.entity = entity;
            }

            public CameraAnchorRegistration getRegistration()
            {
                return this.registration;
            }

            public void setRegistration(final CameraAnchorRegistration registration)
            {
                this.registration = registration;
            }
        }

        /**
         * The factors are fractions of the viewport, from 0 to 1. update() turns them into a world
         * point under the current perspective and passes it to onUpdate.
         */
        private abstract class CameraAnchor
        {
            public void update()
            {
                final Perspective perspective = MatchScreenState.this.graphicsContext.getEngine().getPerspective();

                this.onUpdate(PhotonUtils.getWorldPoint(new Vector2f(perspective.getViewportWidth() * this.getXFactor(),
                                                                     perspective.getViewportHeight() * this.getYFactor()),
                                                        perspective));
            }

            public abstract float getXFactor();

            public abstract float getYFactor();

            public abstract void onUpdate(final Vector3f point);
        }

        /**
         * logCardEntities is indexed by the same cardIndex used for the event's units.
         */
        private class LogEntityInstance
        {
            private GameLogEvent              event;
            private List<AnchoredMeshEntity>  logCardEntities;

            public LogEntityInstance(final GameLogEvent event)
            {
                this.event = event;
                this.logCardEntities = new ArrayList<>();
            }

            public GameLogEvent getEvent()
            {
                return this.event;
            }

            public List<AnchoredMeshEntity> getLogCardEntities()
            {
                return this.logCardEntities;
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
    }
}
