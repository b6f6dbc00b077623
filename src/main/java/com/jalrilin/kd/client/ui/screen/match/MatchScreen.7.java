package com.jalrilin.kd.client.ui.screen.match;
import com.jalrilin.infinity.Utils;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanelTheme;
import com.jalrilin.photon.ui.layout.UIFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MatchScreen extends Screen
{
	class MatchScreenState extends ScreenState
	{
		UIPanel overlayPanel;
		GraphicsContext graphicsContext;
		UIContext uiContext;
		Universe universe;

		private AnchoredMeshEntity previewShadeEntity;

		private EntityLayer shadeLayer;

		private UIPanel unitStatePanel, traitPanel;

		private boolean shortAspectRatio;

		/**
		 * Keeps a shade entity together with the registration returned when its camera anchor was
		 * registered.
		 */
		class AnchoredMeshEntity
		{
			public AnchoredMeshEntity( MeshEntity entity, CameraAnchorRegistration registration )
			{
				this.entity = entity;

				this.registration = registration;
			}

			public MeshEntity getEntity()
			{
				return entity;
			}

			public void setEntity( MeshEntity previewShadeEntity )
			{
				this.entity = previewShadeEntity;
			}

			public CameraAnchorRegistration getRegistration()
			{
				return registration;
			}

			public void setRegistration( CameraAnchorRegistration registration )
			{
				this.registration = registration;
			}

			private MeshEntity entity;

			private CameraAnchorRegistration registration;
		};

		private abstract class CameraAnchor
		{
			/* Camera anchors update their positions in the world based on proportional reference positions on
			 * the screen. Derived anchors only supply the X and Y factors (in the range 0 - 1) and implement onUpdate.
			 */

			public void update()
			{
				Perspective perspective = graphicsContext.getEngine().getPerspective();

				// Factors become viewport pixels before projection. For example, 0.5 and 0.5 on a
				// 1280x720 viewport give (640, 360), the screen centre.
				onUpdate( PhotonUtils.getWorldPoint( new Vector2f( perspective.getViewportWidth() * getXFactor(), perspective.getViewportHeight() * getYFactor() ), perspective ) );
			}

			public abstract float getXFactor();

			public abstract float getYFactor();

			public abstract void onUpdate( Vector3f point );
		};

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
	}
}
