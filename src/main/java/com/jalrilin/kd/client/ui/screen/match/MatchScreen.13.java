package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.asset.tile.PropModel;
import com.jalrilin.kd.asset.tile.PropSet;
import com.jalrilin.kd.asset.tile.TileTexture;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen {

	private static TextStyle INDICATOR_STYLE;

	private static float leftMost = 0f;
	private MeshModel pulsatingTileModelBlue;
	private MeshModel pulsatingTileModelRed;
	private MeshModel pulsatingUnitModelGold;

	class MatchScreenState extends ScreenState {

		CampaignMission campaignMission;
		int currentPlayerIndex;
		boolean gameActionRunning;
		GraphicsContext graphicsContext;
		private boolean logDisplayed;
		private boolean logExpanded;
		UIPanel overlayPanel;
		PlayerState[] players;
		private AnchoredMeshEntity previewUnit;
		ClientServices services;
		private boolean shortAspectRatio;
		private EntityLayer tileLayer;
		private LightCluster tileLightCluster;
		List<MapTileState> tiles;
		UIContext uiContext;
		Universe universe;

		class MapTileState {

			private Map.Hex hex;

			private int tileType;

			private String tileTexture;

			private int owner;

			private UnitState unit;

			private int tileIndex;

			MeshEntity tileEntity;

			private MeshEntity columnEntity;

			private List<MeshEntity> entities;

			private List<PropAttachmentState> props;

			private boolean lit;

			private MeshEntity plateEntity;

			MapTileState(int tileIndex, Map.Hex hex) {
				this.tileIndex = tileIndex;
				this.hex = hex;
				props = new ArrayList<PropAttachmentState>();
				entities = new ArrayList<MeshEntity>();
				lit = false;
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

		}

		/**
		 * This pairs a mesh entity with its camera anchor registration.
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
	}

}
