package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.LightCluster;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.particle.ParticleEffectContext;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.TextureAnimationEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
	// Sounds

	private static final int SOUND_DELAY_MILLISECONDS=10;

	private List<SoundSet> combatSounds;
	private MeshModel pulsatingHexModel;
	private List<TextureAnimationEvent> webAnimations;

	static class SoundSet
	{
		private List<String> sounds;

		protected SoundSet(final String... ss)
		{
			sounds=Arrays.asList(ss);
		}

		protected List<String> getSounds()
		{
			return sounds;
		}
	}

	class MatchScreenState extends ScreenState
	{
		EntityLayer effectsLayerBlurred;
		private EntityLayer tileLayer;
		private LightCluster tileLightCluster;
		Random graphicsRandom;
		MatchMeta matchMeta;

		private EntityLayer[] cardLayers;
		private EntityLayer unitLayer;
		ClientServices services;
		int currentPlayerIndex;
		PlayerState[] players;
		Universe universe;
		private boolean shortAspectRatio;

		private Vector3f deckLocation;
		GraphicsContext graphicsContext;
		UIContext uiContext;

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

        class AnchoredMeshEntity
        {
        	private MeshEntity entity;
        	private CameraAnchorRegistration registration;

        	public AnchoredMeshEntity(final MeshEntity entity,final CameraAnchorRegistration registration)
        	{
        		this.entity=entity;
        		this.registration=registration;
        	}

			public MeshEntity getEntity()
			{
				return entity;
			}

			public void setEntity(final MeshEntity entity)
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

        private abstract class CameraAnchor
        {
    		/**
    		 * Converts a fraction of the viewport into a world point, so factors 0.5 and 0.5 give
    		 * the point under the viewport centre.
    		 */
    		public void update()
    		{
    			final Perspective p=graphicsContext.getEngine().getPerspective();

    			onUpdate(PhotonUtils.getWorldPoint(new Vector2f(p.getViewportWidth()*getXFactor(),p.getViewportHeight()*getYFactor()),p));
    		}

    		public abstract float getXFactor();
    		public abstract float getYFactor();

    		public abstract void onUpdate(Vector3f location);
        }

        private abstract class CameraAnchorRegistration
        {
    		public abstract void remove();
    		public abstract void reregister();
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

        private class LogEntityInstance
        {
			private GameLogEvent event;
			private List<AnchoredMeshEntity> logCardEntities;

			public LogEntityInstance(final GameLogEvent event)
			{
				super();

				this.event=event;
				this.logCardEntities=new ArrayList<AnchoredMeshEntity>();
			}

			public GameLogEvent getEvent()
			{
				return event;
			}

			public List<AnchoredMeshEntity> getLogCardEntities()
			{
				return logCardEntities;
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
        }
    }
}
