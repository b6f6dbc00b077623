package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Universe;

import java.util.ArrayList;
import java.util.List;

public class MatchScreen extends Screen
{
	/**
	 * Per-match scene state: the map tiles, the entity universe, one card layer per hand slot, and
	 * a separate focus layer.
	 */
	class MatchScreenState extends ScreenState
	{
		private List<MapTileState> selectionTiles;
		private EntityLayer focusLayer;
		private EntityLayer[] cardLayers;

		Universe universe;
		GraphicsContext graphicsContext;
		List<MapTileState> tiles;
		
		class AnchoredMeshEntity
		{
			private MeshEntity entity;
			private CameraAnchorRegistration registration;
			
			public AnchoredMeshEntity(MeshEntity entity,CameraAnchorRegistration registration)
			{
				this.entity=entity;
				this.registration=registration;
			}
			
			public MeshEntity getEntity()
			{
				return(this.entity);
			}
			
			public void setEntity(MeshEntity entity)
			{
				this.entity=entity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return(this.registration);
			}

			public void setRegistration(CameraAnchorRegistration registration)
			{
				this.registration=registration;
			}
		}
		
		/**
		 * Per-player card state. handCount and deckCount are kept as separate fields from the
		 * entity lists, so each change to a list must update its count too.
		 */
		class PlayerState
		{
			private boolean playingCard;
			private int handCount;
			private int deckCount;
			private float deckZFactor;
			
			private List<AnchoredMeshEntity> deckCardEntities;
			List<HandCardState> handCardEntities;
			private HandCardState focusedHandCard;
			
			private int playerIndex;
			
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
		}
	}
}
