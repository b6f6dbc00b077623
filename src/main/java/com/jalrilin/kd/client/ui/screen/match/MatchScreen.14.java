package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.particle.ParticleEffectContext;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
	private static TextStyle INDICATOR_STYLE;
	private static final TextStyle SMALL_FLOATING_TEXT_DAMAGE_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255,0,0),new Vector3f(0,0,0),0.05f,0.5,"Germania One",0);
	private static final TextStyle SMALL_FLOATING_TEXT_HEAL_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(0,255,0),new Vector3f(0,0,0),0.05f,0.5,"Germania One",0);

	// Screen state internal class
	class MatchScreenState extends ScreenState
	{	
		EntityLayer effectsLayerBlurred;
		UIContext uiContext;
		Universe universe;
		GraphicsContext graphicsContext;
		Random graphicsRandom;
		ClientServices services;
		boolean currentPlayerTurn;
		boolean currentPlayerMovingUnit;
		boolean currentPlayerPlayingCard;
		boolean gameActionRunning;
		private boolean previewShaded;
		private boolean expandingPreviewCard;
		int currentPlayerIndex;
		int turnPlayerIndex;
		private List<UIComponent> previewButtons;
		PlayerState[] players;
		List<MapTileState> tiles;
		private List<MapTileState> selectionTiles;
		private AnchoredMeshEntity previewUnit;
		private TextureAnimation spriteModelPowerGainAnimation;
		
		class PlayerState
		{	
			private Player player;
			private int playerIndex;
			private int handCount;
			private int deckCount;
			private List<AnchoredMeshEntity> deckCardEntities;
			List<HandCardState> handCardEntities;
			private HandCardState focusedHandCard;
			private UnitState selectedUnit;
			private int power;
			private int castleStructure, startingCastleStructure;
			int castleTileIndex;
			private List<FrameEngineEvent> castleDamageEffects;
			private boolean playingCard;
			private int gameStatsFriendlyArmiesVanquished;
			private int gold;
			private TextElement powerValueLabel;
			private TextElement castleStructureLabel;
			private TextElement goldValueLabel;
			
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
					final Vector3f intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),cardEntity.getAnchor().getEntity().getModelMatrix());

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
						final Vector3f intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),player.deckCardEntities.get(0).getEntity().getModelMatrix());
						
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
						final Vector3f surfaceSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),MatchScreenState.this.tiles.get(this.selectedUnit.getTileIndex()).tileEntity.getModelMatrix());
						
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
								final Vector3f selectionSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),selectionTile.tileEntity.getModelMatrix());
								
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
							final Vector3f selectionSelection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),selectionTile.tileEntity.getModelMatrix());
							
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
					final Vector3f intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.CARD_MESH.loadSurfaces(),this.focusedHandCard.getAnchor().getEntity().getModelMatrix());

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
						final Vector3f intersection = MatchScreenState.this.graphicsContext.getEngine().selectClosestSurface(mouseLocation,GraphicsUtils.getTileSurfaces(),tile.tileEntity.getModelMatrix());
						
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
		};
	};
};
