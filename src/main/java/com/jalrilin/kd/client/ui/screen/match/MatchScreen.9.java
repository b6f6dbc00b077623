package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.asset.tile.PropModel;
import com.jalrilin.kd.asset.tile.TileModel;
import com.jalrilin.kd.asset.tile.TileTexture;
import com.jalrilin.kd.calc.Count;
import com.jalrilin.kd.client.Batch;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
	class MatchScreenState extends ScreenState
	{
		private abstract class CameraAnchor
		{
			public abstract float getXFactor();
			public abstract float getYFactor();
			public abstract void onUpdate( Vector3f anchorPoint );

			public void update()
			{
				// The factors scale the viewport size, so 0 and 0 pick the viewport origin and the
				// world point under it is passed to onUpdate.
				Perspective perspective = MatchScreenState.this.graphicsContext.getEngine().getPerspective();
				Vector3f worldPoint = PhotonUtils.getWorldPoint( new Vector2f( perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor() ), perspective );
				onUpdate( worldPoint );
			}
		}

		private abstract class CameraAnchorRegistration
		{
			public abstract void reregister();
			public abstract void remove();
		}

		/**
		 * Pairs an entity with its anchor registration so the anchor can be removed or re-added
		 * with the entity.
		 */
		class AnchoredMeshEntity
		{
			private MeshEntity entity;
			private CameraAnchorRegistration registration;

			public AnchoredMeshEntity( MeshEntity entity, CameraAnchorRegistration registration )
			{
				this.entity = entity;
				this.registration = registration;
			}

			public MeshEntity getEntity()
			{
				return entity;
			}

			public void setEntity( MeshEntity entity )
			{
				this.entity = entity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			public void setRegistration( CameraAnchorRegistration registration )
			{
				this.registration = registration;
			}
		}

		List<MapTileState> tiles;
		Map map;
		PlayerState[] players;

		ClientServices services;
		GraphicsContext graphicsContext;
		Universe universe;
		private EntityLayer unitLayer;
		private EntityLayer floatingTextLayer;
		private List<CameraAnchor> cameraAchors;

		UIContext uiContext;

		int currentPlayerIndex;
		int turnPlayerIndex;

		PlayerState currentPlayer;

		boolean gameActionRunning;
		Random graphicsRandom;

		CardArt lastPlayedCardArt;

		private float cameraShakeX;
		private float cameraShakeY;

		int turnStatsCardsPlayed;
		int turnStatsPowerCardsPlayed;
		int turnStatsArmiesVanquished;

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
				List<List<Text>> lines = new ArrayList<List<Text>>();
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
	}
}
