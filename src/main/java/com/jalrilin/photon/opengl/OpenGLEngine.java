/*
 * Renders a universe through platform drawing calls that concrete subclasses supply, drawing each
 * frame into an off-screen main target and copying it to the screen at frame end. OpenGLEngine
 * drives a frame: view preparation sets viewport and scissor, onRenderPerspective walks the
 * enabled layers drawing meshes, sprites and overlay elements with optional blur and bloom passes,
 * and onFrameEnd presents the result. OpenGLApi owns the render targets, and its OpenGLVariant,
 * rebuilt by onRecreateVariant, owns shaders and buffers, with OpenGL33Variant drawing instanced
 * batches fed by uniform blocks. Cached camera, viewport, ambient and depth state skips redundant
 * uploads, and meshes are packed into one shared vertex buffer at a growing offset.
 */
package com.jalrilin.photon.opengl;

import com.jalrilin.photon.DirectionalLight;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EngineListener;
import com.jalrilin.photon.EngineSettings;
import com.jalrilin.photon.Entities;
import com.jalrilin.photon.Entity;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.EntityLayers;
import com.jalrilin.photon.EntitySet;
import com.jalrilin.photon.MeshAttachment;
import com.jalrilin.photon.MeshAttachmentSet;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.Perspective;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.PointLight;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.View;
import com.jalrilin.photon.camera.Camera;
import com.jalrilin.photon.mesh.Mesh;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * The base engine implementation for OpenGL based Photon engines
 */
public abstract class OpenGLEngine extends Engine<OpenGLSettings>
{
    
    /**
     * The mapping offset at which mesh models start after setup. The current offset can be reset to this in order to
     * flush old models until they are needed again.
     */
    protected long modelMappingStart;
    
    /**
     * The current mapping offset, so that many meshes can be mapped at once using large buffers.
     */
    protected long modelMappingOffset;
    
    /**
     * Models mapped since the post-setup mark, so resetModelMapping can mark them unmapped.
     */
    private List < MeshModel > mappedModels = new ArrayList < MeshModel >();
    
    /**
     * The maximum vertices the user wishes to map at once.
     */
    protected int maximumMappedMeshVertices;
    
    protected int currentVertexData;
    
    /**
     * Set to true at the end of onInitialisation even when setup reported an error, and checked by
     * onResize so a resize arriving before initialisation never touches the not-yet-created api.
     */
    private boolean initialised;
    
    /**
     * Created by onCreateApi during onInitialisation and null before that, so every rendering
     * method here assumes initialisation has already run.
     */
    protected OpenGLApi<?, ?, ?, ?, ?, ?> api;
    
    /**
     * Offset added to every logical texture unit in useTexture; for example, if the platform's
     * first index were 10, logical unit 1 would be activated as 11.
     */
    protected int initialTextureIndex;
    
    /**
     * Number of texture units reported by the platform, used to size textureBindReferences.
     */
    protected int textureLimit;
    
    /**
     * One placeholder Texture per texture unit, each created with an empty name and null data
     * during onInitialisation.
     */
    protected Texture[] textureBindReferences;
    
    /**
     * Universe of the previous onRenderPerspective call; hard light uniforms are re-uploaded
     * whenever the current universe differs from it, and changeSettings sets it to null to force
     * that upload.
     */
    private Universe lastPassUniverse;
    
    /**
     * Camera of the previous pass; null forces the next pass to rewrite the perspective uniforms,
     * and changeSettings clears it for that reason.
     */
    private Camera lastPassCamera;
    
    /**
     * Ambient colour last written to the ambient uniform block, compared component by component
     * per layer so onUpdateAmbientUniforms only runs when the colour or the layer's mesh
     * translucency changes.
     */
    private Vector3f lastPassAmbientColor;
    
    /**
     * Viewport width, height and minimum draw distance last sent to the viewport uniforms; any
     * difference triggers the full perspective-and-viewport update, and the -1 starting value
     * differs from any real size.
     */
    private float lastUpdatedViewportWidth;
    
    private float lastUpdatedViewportHeight;
    
    private float lastUpdatedMinimumDrawDistance;
    
    /**
     * Tracks whether scissoring is currently on so main-view preparation and frame end only issue
     * onDisableScissor when a child view actually enabled it.
     */
    private boolean scissorEnabled;
    
    /**
     * Pixel rectangle of the view being drawn, already scaled by the resolution factor for child
     * views; OpenGLApi's copy methods read these fields so effect copies stay inside the current
     * view.
     */
    private int currentViewX;
    
    private int currentViewY;
    
    private int currentViewWidth;
    
    private int currentViewHeight;
    
    /**
     * True while a child view is drawn; blur and bloom then widen the viewport and drop the
     * scissor for full-target copies and restore both afterwards.
     */
    private boolean renderingChildView;
    
    /**
     * Translucency of the layer whose ambient uniforms were written last; onUpdateAmbientUniforms
     * reads this field, so it must be assigned before that call.
     */
    private float currentMeshTranslucency;
    
    /**
     * Ratio of main render size to screen size, capped at 1; recomputed by the OpenGLApi
     * constructor and its onResize, and used to scale child views and elements when variable
     * resolution is on.
     */
    private float currentResolutionFactor;
    
    /**
     * Cached depth test and depth write switches; state changes are only issued when a layer's
     * setting differs, so these must always mirror what was last sent to the platform.
     */
    private boolean depthTestEnabled;
    
    private boolean depthWritingEnabled;
    
    /**
     * Settings that fix light counts and bloom definitions; the shader sources and uniform block
     * layouts are generated from them, so replacing them needs changeSettings to rebuild the
     * variant.
     */
    protected OpenGLSettings glSettings;
    
    /**
     * When true, the main render target may be smaller than the screen and an extra present target
     * is used to scale it back up.
     */
    private boolean variableRenderResolutionFactorEnabled;
    
    /**
     * Turned on by setWireframeThickness with a positive thickness; a second wireframe pass is
     * drawn only when the platform has also called initiateWireframeSupport.
     */
    protected boolean wireframeEnabled;
    
    /**
     * Set only through initiateWireframeSupport, so wireframe passes stay off on platforms that
     * never call it.
     */
    private boolean wireframeSupported;
    
    /**
     * How many bytes per float
     */
    protected int floatSize;
    
    protected static final float AMBIENT_DISABLED = 0.0f;
    
    protected static final float AMBIENT_ENABLED = 1.0f;
    
    /**
     * Stores configuration and seeds every cache with values that force a full state upload on the
     * first pass; no platform calls happen until onInitialisation.
     */
    public OpenGLEngine( EngineListener engineListener , Universe universe , Camera camera , OpenGLSettings glSettings , int maximumMappedMeshVertices , boolean variableRenderResolutionFactorEnabled )
    {
        super( engineListener , universe , camera );
        
        this.glSettings = glSettings;
        this.variableRenderResolutionFactorEnabled = variableRenderResolutionFactorEnabled;
        // The factor starts at 1, meaning full resolution, until the OpenGLApi constructor
        // computes the real value.
        this.currentResolutionFactor = 1;
        this.maximumMappedMeshVertices = maximumMappedMeshVertices;
        wireframeEnabled = false;
        
        modelMappingStart = 0;
        modelMappingOffset = 0;
        floatSize = 4;
        
        scissorEnabled = false;
        // Sentinel ambient colour so the first layer compares unequal unless the universe's
        // ambient light is exactly (-1,-1,-1), forcing the first ambient upload.
        lastPassAmbientColor = new Vector3f( -1 , -1 , -1 );
        lastUpdatedViewportWidth = -1;
        lastUpdatedViewportHeight = -1;
        lastUpdatedMinimumDrawDistance = -1;
        
        initialised = false;
        // Starting from the engine's own universe means the first pass uploads hard lights only if
        // that universe reports hardLightsWereUpdated.
        lastPassUniverse = universe;
        
        // Both depth switches are assumed on at start; the OpenGLApi constructor enables depth
        // testing on every frame buffer it creates, which keeps this assumption consistent.
        depthTestEnabled = true;
        depthWritingEnabled = true;
        currentMeshTranslucency = 0;
    }
    
    /**
     * Use this to enable wireframe rendering, it must be called by the child object because it knows whether the
     * platform it is running on supports wireframe rendering.
     */
    public void initiateWireframeSupport( )
    {
        // Only flips the flag; wireframe passes also need setWireframeThickness with a positive
        // value before they are drawn.
        wireframeSupported = true;
    }
    
    /**
     * Creates the platform api, its texture unit table and the first variant, marks the end of
     * setup-time mesh mappings and enables back-face culling; any failure is passed to onError but
     * initialisation still completes.
     */
    @Override
    protected void onInitialisation( )
    {
        super.onInitialisation();
        
        // Initialise OpenGL
        try
        {
            // The variant reserves its mesh vertex buffer as maximumMappedMeshVertices times the
            // per-vertex size, so zero or a negative value is rejected before any platform object
            // is created.
            if ( maximumMappedMeshVertices <= 0 )
            {
                throw new Exception( "Maximum mapped vertices must be at least 1." );
            }
            
            // Building the api constructs every render target from the perspective's viewport
            // size, so the perspective must already be available here.
            api = onCreateApi();
            
            initialTextureIndex = api.onGetFirstTextureIndex();
            textureLimit = api.onGetTextureLimit();
            textureBindReferences = new Texture[textureLimit];
            
            // Filling every slot with a placeholder Texture means no entry of the table is ever
            // null.
            for ( int index = 0; index < textureLimit; index++ )
            {
                textureBindReferences[index] = new Texture( "" , null );
            }
            
            // The first call finds no previous variant and just creates one, compiling all shaders
            // and creating the vertex arrays and uniform buffers.
            api.onRecreateVariant();
            api.getVariant().onSetup();
            
            // Anything mapped during setup lies below this mark; resetModelMapping rewinds the
            // offset only to here, so setup-time meshes are never overwritten.
            modelMappingStart = modelMappingOffset;
            mappedModels.clear();
            
            // Back face culling
            api.onEnableFaceCulling();
            api.onCullBackFace();
        }
        catch ( Exception exception )
        {
            // Errors go to the engine's error handler, and execution continues so the completion
            // callback below still runs.
            onError( exception );
        }
        
        initialised = true;
        
        // Tell the user what they got
        try
        {
            // Restriction details are only informational, so a failure to obtain them, including
            // an api that was never created, is ignored.
            onDebug( api.getVariant().onGetRestrictionInformation() );
        }
        catch ( Exception exception )
        {
        }

        // Check again for errors
        checkErrors();
        
        // Callback
        super.onInitialisationComplete();
        
    }
    
    @Override
    protected void onResize( )
    {
        super.onResize();
        
        // Before initialisation there are no render targets to rebuild, so only the base class
        // handles the resize.
        if ( initialised )
        {
            try
            {
                // Rebuilds every render target attachment at the new perspective size; failures go
                // to onError rather than propagating.
                api.onResize();
            }
            catch ( Exception exception )
            {
                onError( exception );
            }
        }
    }
    
    @Override
    protected boolean onFrameStart( ) throws Exception
    {
        // Always lets the frame proceed; platforms needing per-frame checks override this.
        return true;
    }
    
    /**
     * Resets to whole-target rendering for the main view: records the view rectangle as the full
     * main target, sets the viewport to it, turns scissoring off if a child view left it on, and
     * clears colour and depth.
     */
    @Override
    protected void onMainViewRenderPreparation( ) throws Exception
    {
        renderingChildView = false;
        currentViewX = 0;
        currentViewY = 0;
        // The main target's size, not the screen's, is used, so with a resolution factor of 0.5 on
        // a 1920 by 1080 screen the view becomes 960 by 540.
        currentViewWidth = api.getCurrentRenderTargetWidth();
        currentViewHeight = api.getCurrentRenderTargetHeight();
        
        // Use the whole render target
        api.onSetViewport( 0 , 0 , api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() );
        
        // Disable scissor as we default to drawing across the whole screen
        if ( scissorEnabled )
        {
            scissorEnabled = false;
            api.onDisableScissor();
        }
        
        // Clear everything
        api.onClearColorAndDepth();
    }
    
    @Override
    protected void onChildViewRenderPreparation( View view ) throws Exception
    {
        // Marks the child view so blur and bloom know to widen and restore the viewport around
        // their full-target copies.
        renderingChildView = true;
        
        // Casting truncates the view's float coordinates, so an x of 10.7 becomes 10.
        currentViewX = (int) view.getX().getValue();
        currentViewY = (int) view.getY().getValue();
        currentViewWidth = (int) view.getWidth().getValue();
        currentViewHeight = (int) view.getHeight().getValue();
        
        // Scale bounds according to view coordinates
        if ( variableRenderResolutionFactorEnabled )
        {
            currentViewX *= currentResolutionFactor;
            currentViewY *= currentResolutionFactor;
            currentViewWidth *= currentResolutionFactor;
            currentViewHeight *= currentResolutionFactor;
        }
        
        // Scissor and viewport are set to the same rectangle so the clear below only affects this
        // view's area.
        api.onEnableScissor( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
        api.onSetViewport( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
        
        // Recording the scissor lets the next main-view preparation or frame end turn it off.
        scissorEnabled = true;
        
        // Clear everything
        api.onClearColorAndDepth();
    }
    
    /**
     * Draws one perspective into the bound target: refreshes camera, viewport and light uniforms
     * when they changed, draws the background, then per enabled non-empty layer sets ambient and
     * depth state, draws meshes, optional wireframe and sprites, applies blur then bloom, and
     * finally draws overlay elements and records the camera and universe for the next comparison.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected void onRenderPerspective( Perspective perspective , boolean cameraUpdateForced , EntityLayers layers , List < Element > elements , boolean includeElements ) throws Exception
    {
        // Perspective changed?
        if ( cameraUpdateForced || lastPassCamera == null || !lastPassCamera.equals( perspective.getCamera() ) )
        {
            // Full update required?
            if ( lastUpdatedViewportWidth != currentViewWidth || lastUpdatedViewportHeight != currentViewHeight || lastUpdatedMinimumDrawDistance != perspective.getCamera().getMinimumDrawDistance() )
            {
                // Update relevant uniforms
                api.getVariant().onUpdatePerspectiveUniforms( perspective );
                
                // Update view
                api.getVariant().onUpdateViewportUniforms( currentViewWidth , currentViewHeight , perspective.getCamera().getMinimumDrawDistance() );
                
                // Retain this info
                lastUpdatedViewportWidth = currentViewWidth;
                // Recording the uploaded values lets later passes over the same view and draw
                // distance skip the viewport upload.
                lastUpdatedViewportHeight = currentViewHeight;
                lastUpdatedMinimumDrawDistance = perspective.getCamera().getMinimumDrawDistance();
            }
            else
            {
                // Same size and draw distance, so only the view matrices and eye position need
                // rewriting.
                api.getVariant().onUpdatePerspectiveUniforms( perspective );
            }
        }
        
        // Light-set changed?
        if ( perspective.getUniverse().hardLightsWereUpdated() || !perspective.getUniverse().equals( lastPassUniverse ) )
        {
            api.getVariant().onUpdateHardLightUniforms( getHardDirectionalLights( perspective.getUniverse() ) , getHardPointLights( perspective.getUniverse() ) );
        }
        
        // Draw the background
        if ( perspective.includesBackground() && perspective.getUniverse().hasBackground() )
        {
            // The background is drawn with the element vertex array and element shader bound,
            // before any layer.
            api.getVariant().onBindElementVertexData();
            api.getVariant().getElementShader().onUse();
            drawBackground( perspective.getUniverse().getBackground() , perspective.getViewportWidth() , perspective.getViewportHeight() , perspective.getUniverse().getBackgroundSize() );
        }
        
        // Loop through layers
        int layerCount = getLayers( layers ).size();
        for ( int layerIndex = 0 ; layerIndex < layerCount ; ++layerIndex )
        {
            // Cache as a variable for later repeated access...
            EntityLayer layer = getLayers( layers ).get( layerIndex );
            
            // Only if layer is enabled
            if ( !layer.getProperties().isEnabled() )
            {
                continue;
            }
            
            // Cache as a variable for later repeated access...
            Entities entities = getEntities( layer );
            
            // Don't bother with anything if there are no meshes or sprites!
            if ( entities.getMeshEntities().isEmpty() && entities.getMeshAttachments().isEmpty() && entities.getSpriteEntities().isEmpty() )
            {
                continue;
            }
            
            // Update ambient lighting
            if ( currentMeshTranslucency != layer.getProperties().getMeshTranslucency() || lastPassAmbientColor.getX() != perspective.getUniverse().getAmbientLight().getX() || lastPassAmbientColor.getY() != perspective.getUniverse().getAmbientLight().getY() || lastPassAmbientColor.getZ() != perspective
                .getUniverse().getAmbientLight().getZ() )
            {
                // The translucency field is updated first because onUpdateAmbientUniforms reads it
                // when filling the block.
                currentMeshTranslucency = layer.getProperties().getMeshTranslucency();
                api.getVariant().onUpdateAmbientUniforms( perspective.getUniverse() );
                lastPassAmbientColor.set( perspective.getUniverse().getAmbientLight() );
            }
            
            // Blur?
            boolean blurEnabled = layer.getProperties().getBlurRadius() > 0;
            
            // Bloom?
            boolean bloomEnabled = layer.getProperties().getBloomEffectIndex() >= 0;
            
            // Blur or bloom?
            if ( blurEnabled || bloomEnabled )
            {
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // When copying across to per-view render targets we need to remove the scissor and use the entire
                    // screen viewport
                    api.onSetViewport( 0 , 0 , api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() );
                    api.onDisableScissor();
                }
                
                // Prepare for distortion rendering
                api.prepareForDistortionRendering();
                
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // Restore the view's viewport and scissor
                    api.onSetViewport( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                    api.onEnableScissor( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                }
            }
            
            // Depth testing enabled?
            if ( layer.getProperties().isDepthTestEnabled() )
            {
                // Enable if disabled
                if ( !depthTestEnabled )
                {
                    api.onEnableDepthTesting();
                    depthTestEnabled = true;
                }
            }
            else
            {
                // Disable if enabled
                if ( depthTestEnabled )
                {
                    api.onDisableDepthTesting();
                    depthTestEnabled = false;
                }
            }
            
            // Depth writing enabled?
            if ( layer.getProperties().isDepthWritingEnabled() )
            {
                // Enable if disabled
                if ( !depthWritingEnabled )
                {
                    api.onEnableDepthWriting();
                    depthWritingEnabled = true;
                }
            }
            else
            {
                // Disable if enabled
                if ( depthWritingEnabled )
                {
                    api.onDisableDepthWriting();
                    depthWritingEnabled = false;
                }
            }
            
            // Use mesh shader on mesh data
            if ( !entities.getMeshEntities().isEmpty() || !entities.getMeshAttachments().isEmpty() )
            {
                api.getVariant().onBindMeshVertexData();
                api.getVariant().getMeshModelShader( layer.getProperties().isFragmentCullingEnabled() ).onUse();
                
                // Draw the mesh entities
                drawMeshEntities( getEntities( layer ).getMeshEntities() , false );
                drawMeshAttachments( getEntities( layer ).getMeshAttachments() , false );
                
                // Wireframe time
                if ( wireframeEnabled && wireframeSupported )
                {
                    api.getVariant().getMeshWireframeShader().onUse();
                    api.onActivateWireframe();
                    drawMeshEntities( entities.getMeshEntities() , true );
                    drawMeshAttachments( entities.getMeshAttachments() , true );
                    api.onDeactivateWireframe();
                }
            }
            
            // Use sprite shader on sprite data
            if ( !entities.getSpriteEntities().isEmpty() )
            {
                api.getVariant().onBindSpriteVertexData();
                api.getVariant().getSpriteShader( layer.getProperties().isFragmentCullingEnabled() ).onUse();
                
                // Draw the sprite entities
                drawSpriteEntities( perspective.getViewportHeight() , entities.getSpriteEntities() );
            }
            
            // Blur?
            if ( blurEnabled )
            {
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // Update viewport uniforms
                    api.getVariant()
                        .onUpdateViewportUniforms( api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() , perspective.getCamera().getMinimumDrawDistance() );
                    
                    // When copying across to per-view render targets we need to remove the scissor and use the entire
                    // screen viewport
                    api.onSetViewport( 0 , 0 , api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() );
                    api.onDisableScissor();
                }
                
                // Copy render colour to distortion target A
                api.onCopyDistortionRenderColorToDistortionA();
                
                // Bind element vertex data
                api.getVariant().onBindElementVertexData();
                
                // Prepare for distortion effect pass A
                api.prepareForDistortionEffectPassA();
                
                // Use blur shader
                api.getVariant().getBlurShader().onUse();
                // A step of (1, 0) makes the shader offset samples along x and divide the radius
                // by the viewport width.
                api.getVariant()
                    .onUpdateBlurDataUniforms( 1.0f , 0.0f , Math.min( api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() ) , layer.getProperties().getBlurRadius() , layer.getProperties().getBlurIntensity() , layer
                        .getProperties().getBlurDecayFactor() );
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Prepare for distortion effect pass B
                api.prepareForDistortionEffectPassB();
                
                // Use blur shader
                api.getVariant().getBlurShader().onUse();
                // A step of (0, 1) makes the shader offset samples along y and divide the radius
                // by the viewport height.
                api.getVariant()
                    .onUpdateBlurDataUniforms( 0.0f , 1.0f , Math.min( api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() ) , layer.getProperties().getBlurRadius() , layer.getProperties().getBlurIntensity() , layer
                        .getProperties().getBlurDecayFactor() );
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Draw the blurred result from distortion target A
                api.getRenderElement().setSprite( api.getDistortionTargetATexture() );
                
                // Prepare for main rendering
                api.prepareForMainRendering();
                
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // When drawing from per-view render target copies we need to put the scissor back
                    api.onEnableScissor( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                }
                
                // Use element shader
                api.getVariant().getElementShader().onUse();
                
                // Disable depth writing
                api.onDisableDepthWriting();
                
                // Draw render element
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Enable depth writing again if the layer uses it
                if ( depthWritingEnabled )
                {
                    api.onEnableDepthWriting();
                }
                
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // Put viewport uniforms back
                    api.getVariant()
                        .onUpdateViewportUniforms( currentViewWidth , currentViewHeight , perspective.getCamera().getMinimumDrawDistance() );
                    
                    // Put viewport back
                    api.onSetViewport( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                }
            }
            
            // Bloom?
            if ( bloomEnabled )
            {
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // Update viewport uniforms
                    api.getVariant()
                        .onUpdateViewportUniforms( api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() , perspective.getCamera().getMinimumDrawDistance() );
                    
                    // When copying across to per-view render targets we need to remove the scissor and use the entire
                    // screen viewport
                    api.onSetViewport( 0 , 0 , api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() );
                    api.onDisableScissor();
                }
                
                // Copy render colour to distortion target A
                if ( !blurEnabled )
                {
                    api.onCopyDistortionRenderColorToDistortionA();
                }
                
                // Bind element vertex data
                api.getVariant().onBindElementVertexData();
                
                // Prepare for distortion effect pass A
                api.prepareForDistortionEffectPassA();
                
                // Use bloom (horizontal) shader
                api.getVariant().getBloomShaderRenderState( layer.getProperties().getBloomEffectIndex() ).getShader( true ).onUse();
                
                // Update intensity
                api.getVariant().getBloomShaderRenderState( layer.getProperties().getBloomEffectIndex() ).updateIntensityUniform( true , layer.getProperties().getBloomIntensity() );
                
                // Draw
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Prepare for distortion effect pass B
                api.prepareForDistortionEffectPassB();
                
                // Use bloom (vertical) shader
                api.getVariant().getBloomShaderRenderState( layer.getProperties().getBloomEffectIndex() ).getShader( false ).onUse();
                
                // Update intensity
                api.getVariant().getBloomShaderRenderState( layer.getProperties().getBloomEffectIndex() ).updateIntensityUniform( false , layer.getProperties().getBloomIntensity() );
                
                // Draw
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // When drawing from per-view render target copies we need to put the scissor back
                    api.onEnableScissor( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                }
                
                // Copy main render colour to distortion render target B
                api.onCopyMainRenderColorToDistortionB();
                
                // Prepare for distortion effect blend
                api.prepareForDistortionEffectBlend();
                
                // Use distortion processing target A as a texture
                useTexture( api.getDistortionTargetATexture() , 1 );
                
                // Use blend shader
                api.getVariant().getBlendShader().onUse();
                
                // Update exposure
                api.getVariant().onUpdateBlendUniform( layer.getProperties().getBloomBlendExposure() );
                
                // Disable depth writing and depth testing
                api.onDisableDepthWriting();
                api.onDisableDepthTesting();
                
                // Draw
                api.getVariant().onDrawElement( api.getRenderElement() );
                
                // Enable depth writing and depth testing again if the layer uses them
                if ( depthTestEnabled )
                {
                    api.onEnableDepthTesting();
                }
                if ( depthWritingEnabled )
                {
                    api.onEnableDepthWriting();
                }
                
                // Rendering to child view?
                if ( renderingChildView )
                {
                    // Put viewport uniforms back
                    api.getVariant()
                        .onUpdateViewportUniforms( currentViewWidth , currentViewHeight , perspective.getCamera().getMinimumDrawDistance() );
                    
                    // Put viewport back
                    api.onSetViewport( currentViewX , currentViewY , currentViewWidth , currentViewHeight );
                }
            }
        }
        
        // Make sure depth writing is enabled
        if ( !depthWritingEnabled )
        {
            api.onEnableDepthWriting();
            depthWritingEnabled = true;
        }
        
        // Use element shader on element data
        api.getVariant().onBindElementVertexData();
        api.getVariant().getElementShader().onUse();
        
        // Draw elements?
        if ( includeElements && !elements.isEmpty() )
        {
            api.getVariant().onDrawElements( elements );
        }
        
        // Remember this pass
        lastPassCamera = perspective.getCamera();
        lastPassUniverse = perspective.getUniverse();
    }
    
    /**
     * Restores full-target viewport and no scissor, copies the main target to the screen, possibly
     * through the present target, and rebinds the main target ready for the next frame.
     */
    @Override
    protected void onFrameEnd( ) throws Exception
    {
        // Reset the viewport and scissor state
        api.onSetViewport( 0 , 0 , api.getCurrentRenderTargetWidth() , api.getCurrentRenderTargetHeight() );
        if ( scissorEnabled )
        {
            scissorEnabled = false;
            api.onDisableScissor();
        }
        
        // Copy anything currently being rendered to the screen
        api.onCopyRenderColourToScreen();
        
        // Reset to main rendering
        api.prepareForMainRendering();
    }
    
    /*
     * Binds the specified texture to the specified texture unit ready for use in rendering.
     */
    private void useTexture( Texture texture , int textureUnit ) throws Exception
    {
        if ( texture.isLoaded() )
        {
            // Bind the texture for use with the enabled shader output
            api.onActivateTexture( textureUnit + initialTextureIndex );
            api.onBindTexture( texture.getReference() );
        }
        else
        {
            // Texture not yet loaded, load it now
            api.onActivateTexture( textureUnit + initialTextureIndex );
            loadTexture( texture );
            api.onBindTexture( texture.getReference() );
        }
    }
    
    /**
     * Walks each model's entity set, maps its mesh into the shared vertex buffer when it has no
     * mapping yet, binds the model sprite's current texture to unit 0 and lets the variant issue
     * instanced draws.
     */
    private void drawMeshEntities( final HashMap < MeshModel , EntitySet < MeshEntity , MeshModel > > meshEntities , boolean wireframe ) throws Exception
    {
        // Loop over all models
        for ( Map.Entry < MeshModel , EntitySet < MeshEntity , MeshModel > > entry : meshEntities.entrySet() )
        {
            // Alias for code readability
            EntitySet < MeshEntity , MeshModel > set = entry.getValue();
            
            // Do we need to map this model?
            if ( getModelVertexMappingIndex( set.getModel().getMesh().getMapping() ) == -1 )
            {
                mapMesh( set.getModel() );
            }
            
            // Use the relevant texture
            useTexture( set.getModel().getSprite().getCurrentTexture() , 0 );
            
            // Draw the entities in this set
            api.getVariant().onDrawMeshEntities( set , wireframe );
        }
    }
    
    /**
     * Same per-model flow as mesh entities, for attachments, which carry their own model matrices.
     */
    private void drawMeshAttachments( final HashMap < MeshModel , MeshAttachmentSet > attachments , boolean wireframe ) throws Exception
    {
        // Loop over all models
        for ( Map.Entry < MeshModel , MeshAttachmentSet > entry : attachments.entrySet() )
        {
            // Alias for code readability
            MeshAttachmentSet set = entry.getValue();
            
            // Do we need to map this model?
            if ( getModelVertexMappingIndex( set.getModel().getMesh().getMapping() ) == -1 )
            {
                mapMesh( set.getModel() );
            }
            
            // Use the relevant texture
            useTexture( set.getModel().getSprite().getCurrentTexture() , 0 );
            
            // Draw the attachments in this set
            api.getVariant().onDrawMeshAttachments( set , wireframe );
        }
    }
    
    /**
     * Thin wrapper passing the viewport height and the layer's sprites to the variant.
     */
    private void drawSpriteEntities( float viewportHeight , final List < SpriteEntity > spriteEntities ) throws Exception
    {
        api.getVariant().onDrawSpriteEntities( viewportHeight , spriteEntities );
    }
    
    /**
     * Draws the background without writing depth so layers drawn afterwards are never hidden by
     * it.
     */
    private void drawBackground( Sprite backgroundSprite , float viewportWidth , float viewportHeight , Vector2f scroll ) throws Exception
    {
        // Disable depth writing for backgrounds
        api.onDisableDepthWriting();
        
        // Draw the background sprite
        api.getVariant().onDrawBackground( backgroundSprite , viewportWidth , viewportHeight , scroll );
        
        // Enable again
        api.onEnableDepthWriting();
    }
    
    /**
     * Delegates loading to the texture manager with the current settings; overridable by
     * platforms.
     */
    protected void loadTexture( final Texture texture ) throws Exception
    {
        textureManager.loadTexture( texture , glSettings );
    }
    
    /**
     * Rejects a mapping that would pass the vertex buffer's reserved size; for example, with a
     * limit of 3000, 2400 vertices already mapped and 300 new triangles, 2400 plus 900 is 3300 and
     * throws.
     */
    private void validateModelMapping( String modelId , long totalElements ) throws Exception
    {
        if ( totalElements > maximumMappedMeshVertices )
        {
            throw new Exception( "Failed to map model '" + modelId + "'. In order to map this model the total elements buffered needs to be at least " + totalElements + ", but maximumMappedMeshVertices has been set to " + maximumMappedMeshVertices
                + ". Try increasing maximumMappedVertices when you create this engine, or reduce the amount of vertices contained in this and/or other models." );
        }
    }
    
    /**
     * Appends a mesh's triangles to the shared vertex buffer at the current offset and records
     * where they start and how many vertices they span, so draws can address the model by index
     * and length.
     */
    private void mapMesh( final MeshModel model ) throws Exception
    {
        // Get all the triangles for the model
        ArrayList < Surface > surfaces = model.getMesh().loadSurfaces();
        int totalSurfaces = surfaces.size();
        
        // A mesh with no surfaces is an error, since it would get a zero-length mapping.
        if ( totalSurfaces == 0 )
        {
            throw new Exception( "Failed to map mesh for model '" + model.getId() + "' because its mesh provided no surfaces." );
        }
        
        // Not yet mapped, buffer the data and index it accordingly
        long vertexCount = ( totalSurfaces * 3 ); // Each triangle has three vertices
        
        long newTotalMapped = modelMappingOffset + vertexCount;
        
        // Sanity check
        validateModelMapping( model.getId() , newTotalMapped );
        
        // Buffer mesh data and index it
        api.getVariant().onMapMesh( model.getMesh() , surfaces );
        
        // Set mapping indices
        setModelVertexMappingIndex( model.getMesh().getMapping() , (int) modelMappingOffset );
        setModelVertexMappingLength( model.getMesh().getMapping() , (int) vertexCount );
        
        // Register that we've loaded this stuff
        modelMappingOffset = newTotalMapped;
        mappedModels.add( model );
    }
    
    /**
     * Needs the api and variant, so it only works after initialisation.
     */
    @SuppressWarnings( "unchecked" )
    public void setWireframeColor( float red , float green , float blue , float alpha )
    {
        api.getVariant().onUpdateWireframeColor( red , green , blue , alpha );
    }
    
    /**
     * Zero or negative thickness switches wireframe off but still sends 1.0 to the variant; for
     * example 0 sends 1.0 and disables, while 2.5 sends 2.5 and enables.
     */
    public void setWireframeThickness( float thickness )
    {
        api.getVariant().onUpdateWireframeThickness( thickness <= 0.0f ? 1.0f : thickness );
        wireframeEnabled = thickness > 0.0f;
    }
    
    /**
     * Returns 1 here; subclasses may return a smaller value, which the api caps at 1 and uses to
     * shrink the main render target.
     */
    public double getRenderResolutionFactor( int originalWidth , int originalHeight )
    {
        return 1;
    }
    
    protected abstract OpenGLApi<?, ?, ?, ?, ?, ?> onCreateApi( ) throws Exception;
    
    @Override
    protected abstract void onDebug( String message );
    
    /**
     * Swaps settings and forces everything to be rebuilt: cached camera, universe, viewport and
     * ambient values are reset so the next pass re-uploads, all textures are unloaded and the
     * variant is recreated with shaders generated from the new light counts.
     */
    public void changeSettings( OpenGLSettings glSettings ) throws Exception
    {
        this.glSettings = glSettings;
        
        lastPassCamera = null;
        lastPassUniverse = null;
        // Resetting only the width is enough, since any one of width, height or draw distance
        // differing triggers the viewport update.
        lastUpdatedViewportWidth = -1;
        lastPassAmbientColor = new Vector3f( -1 , -1 , -1 );
        
        textureManager.unloadAllTextures();
        api.onRecreateVariant();
    }
    
    public OpenGLSettings getSettings( )
    {
        return glSettings;
    }
    
    /**
     * Rewinds the mapping offset to the post-setup mark and marks every mesh mapped since then as
     * unmapped, so the next draw remaps them from the start of the free area.
     */
    public void resetModelMapping( )
    {
        modelMappingOffset = modelMappingStart;
        for ( MeshModel model : mappedModels )
        {
            setModelVertexMappingIndex( model.getMesh().getMapping() , -1 );
        }
        mappedModels.clear();
    }
    
    /**
     * Builds GLSL statements that accumulate diffuseLightColor and specularLightColor over every
     * configured hard and soft light, reading per-instance soft lights from softLightArray when
     * soft is true; the host shader must declare normal, vertexPosition, eyeVector, textureShine,
     * miscData and the light uniforms.
     */
    protected String getSharedLightingSource( boolean soft , int instances )
    {
        // Begin with or without soft lights support?
        String lightingSource = soft ? "SoftLights softLightSet = softLightArray[instanceID];\n" : "";
        
        // Prepare shared variables
        lightingSource += "vec3 tempColor;\n";
        lightingSource += "vec3 direction;\n";
        lightingSource += "vec3 location;\n";
        lightingSource += "float dist;\n";
        lightingSource += "float intensity;\n";
        lightingSource += "float intensityFactor;\n";
        lightingSource += "float dotNormalHalfVector;\n";
        lightingSource += "vec4 specular;\n";
        lightingSource += "vec4 attenuation;\n";
        lightingSource += "float attenuationDenominator;\n";
        lightingSource += "float totalShine;\n";
        lightingSource += "float dotNormalLight;\n";
        
        // Soft light names are read through the softLightSet struct when soft is on.
        String softDirectionalPrefix = soft ? "softLightSet." : "";
        String softPointPrefix = soft ? "softLightSet." : "";
        
        // Each hard directional light adds Lambert diffuse and half-vector specular, combined with
        // earlier lights by component-wise max rather than addition; lights of (0.4, 0.2, 0) and
        // (0.1, 0.6, 0) give (0.4, 0.6, 0).
        for ( int index = 0 ; index < glSettings.getMaximumHardDirectionalLights() ; ++index )
        {
            lightingSource += "direction = -dHardLightDirection" + index + ".xyz;\n";
            lightingSource += "dotNormalLight = dot(normal, direction);\n";
            lightingSource += "intensity = max(dotNormalLight, c_zero);\n";
            lightingSource += "tempColor = dHardLightDiffuse" + index + ".xyz*intensity;\n";
            lightingSource += "diffuseLightColor = max(tempColor, diffuseLightColor);\n";
            lightingSource += "dotNormalHalfVector = max(dot(normal, normalize(eyeVector-direction)), c_zero);\n";
            lightingSource += "specular = dHardLightSpecular" + index + ";\n";
            // The exponent multiplies the surface shine by the light's specular w, which the
            // uniform upload fills with the light's shine value.
            lightingSource += "tempColor = specular.xyz*pow(dotNormalHalfVector, textureShine*specular.w);\n";
            lightingSource += "specularLightColor = max(tempColor, specularLightColor);\n";
        }
        
        // Each point light divides its diffuse and specular by constant plus linear times distance
        // plus quadratic times distance squared; with 1, 0.1, 0.01 at distance 10 the denominator
        // is 1 plus 1 plus 1, which is 3.
        for ( int index = 0 ; index < glSettings.getMaximumHardPointLights() ; ++index )
        {
            lightingSource += "location = pHardLightLocation" + index + ".xyz;\n";
            lightingSource += "direction = normalize(location.xyz-vertexPosition);\n";
            lightingSource += "dist = distance(location.xyz, vertexPosition);\n";
            lightingSource += "dotNormalLight = dot(normal, direction);\n";
            lightingSource += "intensity = max(dotNormalLight, c_zero);\n";
            lightingSource += "attenuation = pHardLightAttenuation" + index + ";\n";
            lightingSource += "attenuationDenominator = attenuation.x+attenuation.y*dist+attenuation.z*dist*dist;\n";
            lightingSource += "diffuseLightColor = max((pHardLightDiffuse" + index + ".xyz*intensity)/attenuationDenominator, diffuseLightColor);";
            // sign of a non-negative intensity gives 1 when the surface faces the light and 0
            // otherwise, so specular is dropped on unlit faces.
            lightingSource += "intensityFactor = max(c_zero, sign(intensity));\n";
            lightingSource += "specular = pHardLightSpecular" + index + ";\n";
            // The half vector is formed from the light direction and miscData.xyz, the eye
            // position stored in the view block.
            lightingSource += "specularLightColor = max((specular.xyz*pow(max(c_zero, dot(normalize(direction+miscData.xyz), normal)), textureShine*specular.w)*intensityFactor)/attenuationDenominator, specularLightColor);\n";
        }
        
        // Soft directional lights use the same diffuse and specular terms as hard ones, read from
        // this instance's soft light struct.
        for ( int index = 0 ; index < glSettings.getMaximumSoftDirectionalLights() ; ++index )
        {
            lightingSource += "direction = -" + softDirectionalPrefix + "dSoftLightDirection" + index + ".xyz;\n";
            lightingSource += "dotNormalLight = dot(normal, direction);\n";
            lightingSource += "intensity = max(dotNormalLight, c_zero);\n";
            lightingSource += "tempColor = " + softDirectionalPrefix + "dSoftLightDiffuse" + index + ".xyz*intensity;\n";
            lightingSource += "diffuseLightColor = max(tempColor, diffuseLightColor);\n";
            lightingSource += "dotNormalHalfVector = max(dot(normal, normalize(eyeVector-direction)), c_zero);\n";
            lightingSource += "specular = " + softDirectionalPrefix + "dSoftLightSpecular" + index + ";\n";
            lightingSource += "tempColor = specular.xyz*pow(dotNormalHalfVector, textureShine*specular.w);\n";
            lightingSource += "specularLightColor = max(tempColor, specularLightColor);\n";
        }
        
        // Soft point lights repeat the hard point light terms, read from this instance's soft
        // light struct.
        for ( int index = 0 ; index < glSettings.getMaximumSoftPointLights() ; ++index )
        {
            lightingSource += "location = " + softPointPrefix + "pSoftLightLocation" + index + ".xyz;\n";
            lightingSource += "direction = normalize(location.xyz-vertexPosition);\n";
            lightingSource += "dist = distance(location.xyz, vertexPosition);\n";
            lightingSource += "dotNormalLight = dot(normal, direction);\n";
            lightingSource += "intensity = max(dotNormalLight, c_zero);\n";
            lightingSource += "attenuation = " + softPointPrefix + "pSoftLightAttenuation" + index + ";\n";
            lightingSource += "attenuationDenominator = attenuation.x+attenuation.y*dist+attenuation.z*dist*dist;\n";
            lightingSource += "diffuseLightColor = max((" + softPointPrefix + "pSoftLightDiffuse" + index + ".xyz*intensity)/attenuationDenominator, diffuseLightColor);";
            lightingSource += "intensityFactor = max(c_zero, sign(intensity));\n";
            lightingSource += "specular = " + softPointPrefix + "pSoftLightSpecular" + index + ";\n";
            lightingSource += "specularLightColor = max((specular.xyz*pow(max(c_zero, dot(normalize(direction+miscData.xyz), normal)), textureShine*specular.w)*intensityFactor)/attenuationDenominator, specularLightColor);\n";
        }
        
        return lightingSource;
    }
    
    /**
     * A local buffer that values are written into before being handed to OpenGL
     */
    public abstract class AbstractBuffer
    {
        protected AbstractBuffer( )
        {
        }
        
        /**
         * Starts a new fill, so values written before it are not part of the next upload.
         */
        protected abstract void onBufferingStarted( );
        
        protected abstract void onBufferFloat( float value );
        
        protected abstract void onBufferVector( Vector3f vector3f );
        
        protected abstract void onBufferVector( Vector4f vector4f );
        
        protected abstract void onBufferMatrix( Matrix4f matrix4f );
        
        /**
         * Disabled lights replace each group of four floats with one call, so each call must fill
         * the space of one vec4 to keep the uniform block layout aligned.
         */
        protected abstract void onBufferEmptyVector( );
        
        protected abstract void onBufferingFinished( );
    }
    
    /**
     * A class used to represent the OpenGL API. The generic types are the native types used by the implementing
     * platform for local buffers, GL buffers, programs, uniforms, frame buffers and render buffers.
     */
    public abstract class OpenGLApi< LocalBuffer extends AbstractBuffer , GLBuffer , Program , Uniform , FrameBuffer , RenderBuffer >
    {
        /**
         * Pairs a linked program with use and delete helpers; subclasses create the program in
         * their constructors.
         */
        protected abstract class Shader
        {
            protected Program program;
            
            public Program getProgram( )
            {
                return program;
            }
            
            public void onUse( )
            {
                OpenGLApi.this.onUseProgram( program );
            }
            
            public void onDispose( )
            {
                OpenGLApi.this.onDeleteProgram( program );
            }
        }
        
        /**
         * Owns the shaders, vertex arrays and buffers for one way of drawing, and receives all
         * draw and uniform calls from the engine; it is recreated whenever settings change.
         */
        public abstract class OpenGLVariant
        {
            protected LocalBuffer reusableVectorBuffer;
            protected LocalBuffer elementInstanceBuffer;
            protected GLBuffer elementInstanceVbo;
            
            protected OpenGLVariant( ) throws Exception
            {
                // Four slots hold one vec4, reused for small vector uniforms such as the wireframe
                // colour and blur parameters.
                reusableVectorBuffer = OpenGLApi.this.onCreateLocalBuffer( 4 );
            }
            
            /**
             * Deletes every program this base class can reach plus the variant's buffers;
             * subclasses with extra programs extend it.
             */
            protected void onDispose( ) throws Exception
            {
                getMeshModelShader( true ).onDispose();
                getMeshModelShader( false ).onDispose();
                getMeshWireframeShader().onDispose();
                getSpriteShader( false ).onDispose();
                getSpriteShader( true ).onDispose();
                getElementShader().onDispose();
                getBlurShader().onDispose();
                getBlendShader().onDispose();
                onDeleteVbos();
            }
            
            protected abstract String onGetRestrictionInformation( ) throws Exception;
            
            protected abstract void onMapMesh( Mesh mesh , ArrayList < Surface > surfaces ) throws Exception;
            
            protected abstract void onEnableVertexAttribute( int attributeLocation ) throws Exception;
            
            protected abstract void onVertexAttributePointer( int attributeLocation , int size , int instanceStride , int instanceOffset ) throws Exception;
            
            protected void bufferVertexLocation( LocalBuffer buffer , Vertex vertex ) throws Exception
            {
                buffer.onBufferVector( vertex.getLocation() );
            }
            
            protected void bufferVertexNormal( LocalBuffer buffer , Vertex vertex ) throws Exception
            {
                buffer.onBufferVector( vertex.getNormal() );
            }
            
            /**
             * Writes four floats per vertex: u passed through the platform's X coordinate hook, v,
             * the surface's shine, and a zero pad, matching a four-component UV attribute whose
             * third value is read as shine.
             */
            protected void bufferUv( LocalBuffer buffer , Vertex vertex , float shine ) throws Exception
            {
                buffer.onBufferFloat( OpenGLApi.this.getTextureCoordinateX( vertex.getUv().getX() ) );
                buffer.onBufferFloat( vertex.getUv().getY() );
                buffer.onBufferFloat( shine );
                buffer.onBufferFloat( 0 ); // Padding
            }
            
            protected abstract void onBindElementVertexData( ) throws Exception;
            
            protected abstract void onBindSpriteVertexData( ) throws Exception;
            
            protected abstract void onBindMeshVertexData( ) throws Exception;
            
            protected abstract void onReserveVbo( int sizeInBytes );
            
            protected abstract void onUnbindVbo( );
            
            protected abstract void onDeleteVbos( );
            
            protected abstract OpenGLVariantBloomShaderRenderState getBloomShaderRenderState( int index ) throws Exception;
            
            protected abstract Shader getMeshModelShader( boolean forFragmentCulling ) throws Exception;
            
            protected abstract Shader getMeshWireframeShader( ) throws Exception;
            
            protected abstract Shader getSpriteShader( boolean forFragmentCulling ) throws Exception;
            
            protected abstract Shader getElementShader( ) throws Exception;
            
            protected abstract Shader getBlurShader( ) throws Exception;
            
            protected abstract Shader getBlendShader( ) throws Exception;
            
            protected abstract void onSetup( ) throws Exception;
            
            protected abstract void onUpdateWireframeColor( float r , float g , float b , float a );
            
            protected abstract void onUpdateWireframeThickness( float thickness );
            
            protected abstract void onUpdatePerspectiveUniforms( Perspective perspective );
            
            protected abstract void onUpdateViewportUniforms( float width , float height , float minimumDrawDistance );
            
            protected abstract void onUpdateAmbientUniforms( Universe universe );
            
            protected abstract void onUpdateBlurDataUniforms( float horizontalStep , float verticalStep , float viewportDimension , float blurRadius , float blurIntensity , float blurDecayFactor );
            
            protected abstract void onUpdateBlendUniform( float exposure );
            
            protected abstract void onUpdateHardLightUniforms( ArrayList < DirectionalLight > uniDirectionalLights , ArrayList < PointLight > uniPointLights );
            
            protected abstract void onDrawMeshEntities( EntitySet < MeshEntity , MeshModel > set , boolean wireframe ) throws Exception;
            
            protected abstract void onDrawMeshAttachments( MeshAttachmentSet set , boolean wireframe ) throws Exception;
            
            protected abstract void onDrawSpriteEntities( float viewportHeight , List < SpriteEntity > spriteEntities ) throws Exception;
            
            protected abstract void onDrawBackground( Sprite backgroundSprite , float viewportWidth , float viewportHeight , Vector2f scroll ) throws Exception;
            
            protected abstract void onDrawElements( List < Element > elements ) throws Exception;
            
            protected abstract void onDrawElement( Element element ) throws Exception;
            
            protected abstract GLBuffer onCreateGLBuffer( );
            
            protected abstract void onDeleteVbo( GLBuffer vbo );
            
            protected abstract LocalBuffer getElementInstanceBuffer( );
            
            protected abstract void onBufferVbo( LocalBuffer localBuffer );
            
            protected abstract void onBindVbo( GLBuffer vbo );
            
            /**
             * Supplies, per bloom effect, a horizontal and a vertical shader and writes their
             * intensity uniforms.
             */
            protected abstract class OpenGLVariantBloomShaderRenderState
            {
                protected abstract Shader getShader( boolean horizontal );
                
                protected abstract void updateIntensityUniform( boolean horizontal , float intensity );
            }
        }
        
        /**
         * A render target poses as a Texture so it can be bound with useTexture or used as an
         * element's sprite; it reports itself as loaded, so it never goes through loadTexture.
         */
        protected class RenderTarget extends Texture
        {
            private RenderBuffer colorBuffer;
            private FrameBuffer frameBuffer;
            private RenderBuffer depthBuffer;
            private TextureReference texture;
            private int width;
            private int height;
            
            /**
             * Private so only the api creates targets; the Texture base is given null name and
             * data since the target supplies its own reference.
             */
            private RenderTarget( int width , int height )
            {
                super( null , null );
                this.width = width;
                this.height = height;
            }
            
            /**
             * Returns the colour texture, which only targets created with a colour texture have;
             * targets using a colour render buffer return null.
             */
            @Override
            public TextureReference getReference( )
            {
                return texture;
            }
            
            public int getWidth( )
            {
                return width;
            }
            
            public void setWidth( int width )
            {
                this.width = width;
            }
            
            public int getHeight( )
            {
                return height;
            }
            
            public void setHeight( int height )
            {
                this.height = height;
            }
            
            @Override
            public boolean isLoaded( )
            {
                return true;
            }
        }
        
        protected OpenGLVariant variant;
        
        private RenderTarget screenRenderTarget;
        private RenderTarget mainRenderTarget;
        private RenderTarget distortionRenderTarget;
        private RenderTarget presentRenderTarget;
        private RenderTarget distortionProcessingTargetA;
        private RenderTarget distortionProcessingTargetB;
        
        /**
         * Full-screen quad whose sprite is switched between render targets so effect passes and
         * compositing can draw one target into another.
         */
        private Element renderElement;
        
        /**
         * Builds every render target at the perspective's viewport size, scaled by the resolution
         * factor when enabled, and leaves the main target bound; the screen target wraps the
         * platform back buffer.
         */
        protected OpenGLApi( ) throws Exception
        {
            // Prepare screen-related render target
            int targetWidth = (int) getPerspective().getViewportWidth();
            int targetHeight = (int) getPerspective().getViewportHeight();
            screenRenderTarget = new RenderTarget( targetWidth , targetHeight );
            screenRenderTarget.frameBuffer = onGetBackBuffer();
            
            // Create main render buffers and frame buffer
            if ( variableRenderResolutionFactorEnabled )
            {
                currentResolutionFactor = Math.min( 1.0f , (float) getRenderResolutionFactor( targetWidth , targetHeight ) );
                if ( currentResolutionFactor < 1 )
                {
                    targetWidth = (int) ( (double) targetWidth * currentResolutionFactor );
                    targetHeight = (int) ( (double) targetHeight * currentResolutionFactor );
                }
            }
            mainRenderTarget = new RenderTarget( targetWidth , targetHeight );
            mainRenderTarget.frameBuffer = onCreateFrameBuffer();
            // Attachments are created while the target's frame buffer is bound, so they attach to
            // that target.
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
            mainRenderTarget.colorBuffer = onCreateFrameBufferColorBuffer( mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , true );
            mainRenderTarget.depthBuffer = onCreateFrameBufferDepthBuffer( mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , true );
            onEnableDepthTesting();
            
            // Create distortion render texture and frame buffer (sharing the depth buffer of mainRenderTarget)
            distortionRenderTarget = new RenderTarget( targetWidth , targetHeight );
            distortionRenderTarget.frameBuffer = onCreateFrameBuffer();
            onBindFrameBuffer( distortionRenderTarget.frameBuffer );
            distortionRenderTarget.texture = onCreateFrameBufferColorTexture( distortionRenderTarget.getWidth() , distortionRenderTarget.getHeight() , true );
            onAttachFrameBufferDepthBuffer( mainRenderTarget.depthBuffer );
            onEnableDepthTesting();
            
            // Create present render-target/buffer if rendering at non-native resolutions
            if ( variableRenderResolutionFactorEnabled )
            {
                presentRenderTarget = new RenderTarget( targetWidth , targetHeight );
                presentRenderTarget.frameBuffer = onCreateFrameBuffer();
                onBindFrameBuffer( presentRenderTarget.frameBuffer );
                presentRenderTarget.colorBuffer = onCreateFrameBufferColorBuffer( presentRenderTarget.getWidth() , presentRenderTarget.getHeight() , false );
                onEnableDepthTesting();
            }
            
            // Create distortion processing render target A
            distortionProcessingTargetA = new RenderTarget( targetWidth , targetHeight );
            distortionProcessingTargetA.frameBuffer = onCreateFrameBuffer();
            onBindFrameBuffer( distortionProcessingTargetA.frameBuffer );
            distortionProcessingTargetA.texture = onCreateFrameBufferColorTexture( distortionProcessingTargetA.getWidth() , distortionProcessingTargetA.getHeight() , false );
            onEnableDepthTesting();
            
            // Create distortion processing render target B
            distortionProcessingTargetB = new RenderTarget( targetWidth , targetHeight );
            distortionProcessingTargetB.frameBuffer = onCreateFrameBuffer();
            onBindFrameBuffer( distortionProcessingTargetB.frameBuffer );
            distortionProcessingTargetB.texture = onCreateFrameBufferColorTexture( distortionProcessingTargetB.getWidth() , distortionProcessingTargetB.getHeight() , false );
            onEnableDepthTesting();
            
            // Restore main render state
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
            
            // Prepare render element for effects and rendering to-and-from render targets
            renderElement = new Element( 0 , 0 , screenRenderTarget.getWidth() , screenRenderTarget.getHeight() );
        }
        
        protected OpenGLVariant getVariant( )
        {
            return variant;
        }
        
        /**
         * The current render target is always the main target, whatever frame buffer is bound at
         * the moment.
         */
        protected int getCurrentRenderTargetWidth( )
        {
            return mainRenderTarget.getWidth();
        }
        
        protected int getCurrentRenderTargetHeight( )
        {
            return mainRenderTarget.getHeight();
        }
        
        protected Element getRenderElement( )
        {
            return renderElement;
        }
        
        /**
         * Copies only the current view's rectangle, so child views do not disturb each other's
         * areas in target A.
         */
        protected void onCopyDistortionRenderColorToDistortionA( )
        {
            onCopyFrameBufferColour( distortionRenderTarget.frameBuffer , currentViewX , currentViewY , currentViewWidth , currentViewHeight , distortionProcessingTargetA.frameBuffer , currentViewX , currentViewY , currentViewWidth , currentViewHeight );
        }
        
        /**
         * Snapshot of the current view of the main target, read by the blend pass as the scene
         * image.
         */
        protected void onCopyMainRenderColorToDistortionB( )
        {
            onCopyFrameBufferColour( mainRenderTarget.frameBuffer , currentViewX , currentViewY , currentViewWidth , currentViewHeight , distortionProcessingTargetB.frameBuffer , currentViewX , currentViewY , currentViewWidth , currentViewHeight );
        }
        
        /**
         * With a factor other than 1 the main image is copied into the present target and then to
         * the screen; otherwise it goes straight to the back buffer.
         */
        protected void onCopyRenderColourToScreen( ) throws Exception
        {
            // Finally copy anything that we have in the render target to the actual screen/canvas backbuffer
            if ( variableRenderResolutionFactorEnabled && currentResolutionFactor != 1 )
            {
                onCopyFrameBufferColour( mainRenderTarget.frameBuffer , 0 , 0 , mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , presentRenderTarget.frameBuffer , 0 , 0 , presentRenderTarget.getWidth() , presentRenderTarget.getHeight() );
                onCopyFrameBufferColour( presentRenderTarget.frameBuffer , 0 , 0 , presentRenderTarget.getWidth() , presentRenderTarget.getHeight() , screenRenderTarget.frameBuffer , 0 , 0 , screenRenderTarget.getWidth() , screenRenderTarget.getHeight() );
            }
            else
            {
                onCopyFrameBufferColour( mainRenderTarget.frameBuffer , 0 , 0 , mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , screenRenderTarget.frameBuffer , 0 , 0 , screenRenderTarget.getWidth() , screenRenderTarget.getHeight() );
            }
        }
        
        /**
         * Prepare for main scene rendering
         */
        protected void prepareForMainRendering( )
        {
            // Render to the main render target
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
        }
        
        /**
         * Clears colour only, keeping the depth shared with the main target.
         */
        protected void prepareForDistortionRendering( ) throws Exception
        {
            // Render to our off-screen frame buffer
            onBindFrameBuffer( distortionRenderTarget.frameBuffer );
            
            // Make sure it's all fresh
            onClearCurrentBufferColor();
        }
        
        /**
         * Ping-pong invariant: pass A samples A and renders into B, and pass B samples B and
         * renders into A, so neither pass reads the target it writes.
         */
        protected void prepareForDistortionEffectPassA( ) throws Exception
        {
            // Update sprite for distortion render rendering
            renderElement.setSprite( distortionProcessingTargetA );
            
            // Render to our off-screen frame buffer
            onBindFrameBuffer( distortionProcessingTargetB.frameBuffer );
            
            // Make sure it's all fresh
            onClearCurrentBufferColor();
            onClearCurrentBufferDepth();
        }
        
        protected void prepareForDistortionEffectPassB( ) throws Exception
        {
            // Update sprite for distortion render rendering
            renderElement.setSprite( distortionProcessingTargetB );
            
            // Render to our off-screen frame buffer
            onBindFrameBuffer( distortionProcessingTargetA.frameBuffer );
            
            // Make sure it's all fresh
            onClearCurrentBufferColor();
            onClearCurrentBufferDepth();
        }
        
        /**
         * The blend reads the scene snapshot in B as its element sprite and rebuilds the main
         * target's colour.
         */
        protected void prepareForDistortionEffectBlend( ) throws Exception
        {
            // Update sprite for distortion render rendering
            renderElement.setSprite( distortionProcessingTargetB );
            
            // Render to the main render target
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
            
            // Make sure it's all fresh
            onClearCurrentBufferColor();
        }
        
        protected Texture getDistortionTargetATexture( )
        {
            return distortionProcessingTargetA;
        }
        
        /**
         * Frame buffers are kept while their attachments are deleted and recreated at the new
         * size; every target is resized in the same way as in construction.
         */
        protected void onResize( ) throws Exception
        {
            // Clean up old render buffers and textures
            onDeleteRenderBuffer( mainRenderTarget.colorBuffer );
            onDeleteRenderBuffer( mainRenderTarget.depthBuffer );
            onDeleteTexture( distortionRenderTarget.texture );
            onDeleteTexture( distortionProcessingTargetA.texture );
            onDeleteTexture( distortionProcessingTargetB.texture );
            
            // Set new resolutions for everything
            int targetWidth = (int) getPerspective().getViewportWidth();
            int targetHeight = (int) getPerspective().getViewportHeight();
            screenRenderTarget.setWidth( targetWidth );
            screenRenderTarget.setHeight( targetHeight );
            
            // Determine new main render target dimensions
            if ( variableRenderResolutionFactorEnabled )
            {
                currentResolutionFactor = Math.min( 1.0f , (float) getRenderResolutionFactor( targetWidth , targetHeight ) );
                if ( currentResolutionFactor < 1 )
                {
                    targetWidth = (int) ( (double) targetWidth * currentResolutionFactor );
                    targetHeight = (int) ( (double) targetHeight * currentResolutionFactor );
                }
            }
            
            // Assign new datas post deletion to main render buffers and main frame buffer
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
            mainRenderTarget.setWidth( targetWidth );
            mainRenderTarget.setHeight( targetHeight );
            mainRenderTarget.colorBuffer = onCreateFrameBufferColorBuffer( mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , true );
            mainRenderTarget.depthBuffer = onCreateFrameBufferDepthBuffer( mainRenderTarget.getWidth() , mainRenderTarget.getHeight() , true );
            onEnableDepthTesting();
            
            // Assign new datas post deletion to distortion render buffers and frame buffer
            onBindFrameBuffer( distortionRenderTarget.frameBuffer );
            distortionRenderTarget.setWidth( targetWidth );
            distortionRenderTarget.setHeight( targetHeight );
            distortionRenderTarget.texture = onCreateFrameBufferColorTexture( distortionRenderTarget.getWidth() , distortionRenderTarget.getHeight() , true );
            onAttachFrameBufferDepthBuffer( mainRenderTarget.depthBuffer );
            onEnableDepthTesting();
            
            // Assign new datas post deletion to present render target if rendering at non-native resolutions
            if ( variableRenderResolutionFactorEnabled )
            {
                // The present colour buffer is only deleted when variable resolution created it.
                onDeleteRenderBuffer( presentRenderTarget.colorBuffer );
                onBindFrameBuffer( presentRenderTarget.frameBuffer );
                presentRenderTarget.setWidth( targetWidth );
                presentRenderTarget.setHeight( targetHeight );
                presentRenderTarget.colorBuffer = onCreateFrameBufferColorBuffer( presentRenderTarget.getWidth() , presentRenderTarget.getHeight() , false );
                onEnableDepthTesting();
            }
            
            // Assign new datas post deletion to distortion processing render target A
            onBindFrameBuffer( distortionProcessingTargetA.frameBuffer );
            distortionProcessingTargetA.setWidth( targetWidth );
            distortionProcessingTargetA.setHeight( targetHeight );
            distortionProcessingTargetA.texture = onCreateFrameBufferColorTexture( distortionProcessingTargetA.getWidth() , distortionProcessingTargetA.getHeight() , false );
            onEnableDepthTesting();
            
            // Assign new datas post deletion to distortion processing render target B
            onBindFrameBuffer( distortionProcessingTargetB.frameBuffer );
            distortionProcessingTargetB.setWidth( targetWidth );
            distortionProcessingTargetB.setHeight( targetHeight );
            distortionProcessingTargetB.texture = onCreateFrameBufferColorTexture( distortionProcessingTargetB.getWidth() , distortionProcessingTargetB.getHeight() , false );
            onEnableDepthTesting();
            
            // Assign new render element size
            renderElement.getWidth().setValue( screenRenderTarget.getWidth() );
            renderElement.getHeight().setValue( screenRenderTarget.getHeight() );
            
            // Restore main render state
            onBindFrameBuffer( mainRenderTarget.frameBuffer );
        }
        
        /**
         * Re-creates the variant using the {@link #onCreateVariant()} function, disposing of the previous one. This
         * results in the recompiling and relinking of shaders.
         * 
         * @throws Exception
         */
        protected void onRecreateVariant( ) throws Exception
        {
            if ( variant != null )
            {
                variant.onDispose();
            }
            
            variant = onCreateVariant();
        }
        
        // -----------------------------------------------------------------------------------------
        // ABSTRACT FUNCTIONS
        // -----------------------------------------------------------------------------------------
        
        protected abstract LocalBuffer onCreateLocalBuffer( int capacity );
        
        protected abstract OpenGLVariant onCreateVariant( ) throws Exception;
        
        protected abstract int onGetFirstTextureIndex( ) throws Exception;
        
        protected abstract int onGetTextureLimit( ) throws Exception;
        
        protected abstract FrameBuffer onGetBackBuffer( ) throws Exception;
        
        protected abstract void onSetViewport( int x , int y , int width , int height ) throws Exception;
        
        protected abstract void onEnableDepthTesting( ) throws Exception;
        
        protected abstract void onDisableDepthTesting( ) throws Exception;
        
        protected abstract void onEnableDepthWriting( ) throws Exception;
        
        protected abstract void onDisableDepthWriting( ) throws Exception;
        
        protected abstract void onEnableFaceCulling( ) throws Exception;
        
        protected abstract void onDisableFaceCulling( ) throws Exception;
        
        protected abstract void onCullBackFace( ) throws Exception;
        
        protected abstract void onCullFrontFace( ) throws Exception;
        
        protected abstract void onClearColor( ) throws Exception;
        
        protected abstract void onClearAlpha( ) throws Exception;
        
        protected abstract void onClearColorAndDepth( ) throws Exception;
        
        protected abstract void onClearCurrentBufferColor( ) throws Exception;
        
        protected abstract void onClearCurrentBufferDepth( ) throws Exception;
        
        protected abstract void onDrawArrays( int startIndex , int length ) throws Exception;
        
        protected abstract void onActivateTexture( int textureIndex ) throws Exception;
        
        protected abstract void onBindTexture( TextureReference reference ) throws Exception;
        
        protected abstract void onDeleteTexture( TextureReference reference );
        
        protected abstract String onCreateShaderHeader( );
        
        protected abstract Program onCreateProgram( String vertexSource , String fragmentSource );
        
        protected abstract void onBindAttributeLocation( Program program , int location , String locationName );
        
        protected abstract void onLinkProgram( Program program );
        
        protected abstract void onUseProgram( Program program );
        
        protected abstract void onDeleteProgram( Program program );
        
        protected abstract void onActivateWireframe( );
        
        protected abstract void onDeactivateWireframe( );
        
        protected abstract void onDrawQuad( ) throws Exception;
        
        protected abstract Uniform onGetUniformLocation( Program program , String locationName );
        
        protected abstract void onSetUniformValue( Uniform location , float glFloat );
        
        protected abstract void onSetUniformValue( Uniform location , int glInt );
        
        protected abstract void onSetUniformVectorValue( Uniform location , LocalBuffer buffer );
        
        protected abstract void onSetUniformMatrixValue( Uniform location , LocalBuffer buffer );
        
        protected abstract void onEnableScissor( int x , int y , int width , int height ) throws Exception;
        
        protected abstract void onDisableScissor( ) throws Exception;
        
        protected abstract RenderBuffer onCreateFrameBufferColorBuffer( int width , int height , boolean multisampled );
        
        protected abstract RenderBuffer onCreateFrameBufferDepthBuffer( int width , int height , boolean multisampled );
        
        protected abstract TextureReference onCreateFrameBufferColorTexture( int width , int height , boolean multisampled );
        
        protected abstract FrameBuffer onCreateFrameBuffer( ) throws Exception;
        
        protected abstract void onAttachFrameBufferDepthBuffer( RenderBuffer buffer );
        
        protected abstract void onCopyFrameBufferColour( FrameBuffer readBuffer , int srcStartX , int srcStartY , int srcEndX , int srcEndY , FrameBuffer drawBuffer , int dstStartX , int dstStartY , int dstEndX , int dstEndY );
        
        protected abstract void onCopyFrameBufferDepth( FrameBuffer readBuffer , int srcStartX , int srcStartY , int srcEndX , int srcEndY , FrameBuffer drawBuffer , int dstStartX , int dstStartY , int dstEndX , int dstEndY );
        
        protected abstract void onBindFrameBuffer( FrameBuffer buffer );
        
        protected abstract void onDeleteRenderBuffer( RenderBuffer buffer );
        
        // -----------------------------------------------------------------------------------------
        // VIRTUAL FUNCTIONS
        // -----------------------------------------------------------------------------------------
        
        protected float getTextureCoordinateX( float textureCoordinateX )
        {
            return textureCoordinateX;
        }
        
        /**
         * Draws with instancing and uniform blocks: per-draw batch sizes are derived from uniform
         * limits, meshes come from one shared vertex buffer addressed by mapping index, and
         * camera, viewport, ambient and light data live in uniform buffers at fixed binding points
         * 0 to 4.
         */
        public abstract class OpenGL33Variant< VAO > extends OpenGLApi< LocalBuffer , GLBuffer , Program , Uniform , FrameBuffer , RenderBuffer >.OpenGLVariant
        {
            protected class OpenGL33VariantBloomEffectRenderState extends OpenGLApi< LocalBuffer , GLBuffer , Program , Uniform , FrameBuffer , RenderBuffer >.OpenGLVariant.OpenGLVariantBloomShaderRenderState
            {
                private BloomShader horizontalShader;
                private BloomShader verticalShader;
                
                /**
                 * Both directions are compiled from the same radius and range, so they share one
                 * weight table.
                 */
                public OpenGL33VariantBloomEffectRenderState( EngineSettings.BloomEffectDefinition bloomEffectDefinition )
                {
                    horizontalShader = new BloomShader( bloomEffectDefinition.getRadius() , bloomEffectDefinition.getRange() , true );
                    verticalShader = new BloomShader( bloomEffectDefinition.getRadius() , bloomEffectDefinition.getRange() , false );
                }
                
                public BloomShader getHorizontalShader( )
                {
                    return horizontalShader;
                }
                
                public BloomShader getVerticalShader( )
                {
                    return verticalShader;
                }
                
                /**
                 * Deletes both direction programs; onDispose of the variant calls this for every
                 * bloom state.
                 */
                public void dispose( )
                {
                    OpenGLApi.this.onDeleteProgram( horizontalShader.getProgram() );
                    OpenGLApi.this.onDeleteProgram( verticalShader.getProgram() );
                }
                
                @Override
                protected Shader getShader( boolean horizontal )
                {
                    return horizontal ? horizontalShader : verticalShader;
                }
                
                @Override
                protected void updateIntensityUniform( boolean horizontal , float intensity )
                {
                    OpenGLApi.this.onSetUniformValue( horizontal ? horizontalShader.getIntensityUniform() : verticalShader.getIntensityUniform() , intensity );
                }
                
            }
            
            /**
             * Mesh program with per-instance model matrices and per-instance soft lights; the
             * fragment culling variant discards fully transparent texels.
             */
            protected class MeshShader extends Shader
            {
                protected MeshShader( boolean enableFragmentCulling )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource( enableFragmentCulling ) );
                    // Attribute locations are bound before linking, since binding after a link has
                    // no effect until the next link.
                    OpenGLApi.this.onBindAttributeLocation( program , meshPositionAttribute , "inPosition" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshNormalAttribute , "inNormal" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshUvAttribute , "inUv" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshModelMatrixAttribute , "inModelMatrix" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGL33Variant.this.onCheckShader( program );
                    
                    // The sampler is pinned to unit 0, matching the unit useTexture binds mesh
                    // textures to.
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "tex" ) , 0 );
                }
                
                protected String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // ENTITY_COUNT sizes softLightArray, so one draw can light at most
                    // meshEntitiesPerDraw instances.
                    vertexSource += "#define ENTITY_COUNT " + meshEntitiesPerDraw + "\n";
                    vertexSource += "const float c_zero = 0.0;\n";
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_n_half = -0.5;\n";
                    
                    // ViewBlock layout must match onUpdatePerspectiveUniforms: view matrix,
                    // view-projection matrix, then eye position with one pad float.
                    vertexSource += "layout (std140) uniform ViewBlock{\n";
                    vertexSource += "\thighp mat4 viewMatrix;\n";
                    vertexSource += "\thighp mat4 viewProjectionMatrix;\n";
                    vertexSource += "\thighp vec4 miscData;\n";
                    vertexSource += "};\n";
                    
                    // The member order must match onUpdateHardLightUniforms: per directional light
                    // diffuse, specular, direction; per point light diffuse, specular, location,
                    // attenuation.
                    vertexSource += "layout (std140) uniform HardLightBlock{\n";
                    for ( int index = 0 ; index < glSettings.getMaximumHardDirectionalLights() ; ++index )
                    {
                        vertexSource += "highp vec4 dHardLightDiffuse" + index + ";\n";
                        vertexSource += "highp vec4 dHardLightSpecular" + index + ";\n";
                        vertexSource += "highp vec4 dHardLightDirection" + index + ";\n";
                    }
                    for ( int index = 0 ; index < glSettings.getMaximumHardPointLights() ; ++index )
                    {
                        vertexSource += "highp vec4 pHardLightDiffuse" + index + ";\n";
                        vertexSource += "highp vec4 pHardLightSpecular" + index + ";\n";
                        vertexSource += "highp vec4 pHardLightLocation" + index + ";\n";
                        vertexSource += "highp vec4 pHardLightAttenuation" + index + ";\n";
                    }
                    vertexSource += "};\n";
                    
                    // Struct member order must match what updateSoftLighting writes per entity.
                    vertexSource += "struct SoftLights{\n";
                    for ( int index = 0 ; index < glSettings.getMaximumSoftDirectionalLights() ; ++index )
                    {
                        vertexSource += "\thighp vec4 dSoftLightDiffuse" + index + ";\n";
                        vertexSource += "\thighp vec4 dSoftLightSpecular" + index + ";\n";
                        vertexSource += "\thighp vec4 dSoftLightDirection" + index + ";\n";
                    }
                    for ( int index = 0 ; index < glSettings.getMaximumSoftPointLights() ; ++index )
                    {
                        vertexSource += "\thighp vec4 pSoftLightDiffuse" + index + ";\n";
                        vertexSource += "\thighp vec4 pSoftLightSpecular" + index + ";\n";
                        vertexSource += "\thighp vec4 pSoftLightLocation" + index + ";\n";
                        vertexSource += "\thighp vec4 pSoftLightAttenuation" + index + ";\n";
                    }
                    vertexSource += "};\n";
                    
                    vertexSource += "layout (std140) uniform SoftLightBlock{\n";
                    vertexSource += "\tSoftLights softLightArray[ENTITY_COUNT];\n";
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec3 inPosition;\n"; // Model space vertex position
                    vertexSource += "in vec3 inNormal;\n"; // Model space vertex normal
                    vertexSource += "in vec4 inUv;\n"; // Texture coordinates and shine
                    vertexSource += "in mat4 inModelMatrix;\n"; // Model matrix
                    vertexSource += "out vec4 passVarA;\n"; // Texture UV coordinates, light factor and ambient offset
                    vertexSource += "out vec3 passVarB;\n"; // Diffuse light colour
                    vertexSource += "out vec3 passVarC;\n"; // Specular light colour
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    
                    // The instance index selects this entity's soft lights, matching the order
                    // matrices were buffered.
                    vertexSource += "\tint instanceID = gl_InstanceID;\n";
                    vertexSource += "\tvec4 tempVertexPosition = inModelMatrix * vec4(inPosition, c_one);\n";
                    vertexSource += "\tvec3 vertexPosition = tempVertexPosition.xyz;\n";
                    // Normals are transformed by the inverse transpose so non-uniform scaling
                    // keeps them perpendicular to surfaces.
                    vertexSource += "\tmat4 normalMatrix = transpose(inverse(inModelMatrix));\n";
                    vertexSource += "\tvec3 normal = normalize(mat3(normalMatrix)*inNormal);\n";
                    
                    vertexSource += "\tgl_Position = viewProjectionMatrix * tempVertexPosition;\n";
                    
                    vertexSource += "\tfloat textureShine = inUv.z;\n";
                    vertexSource += "\tvec3 eyeVector = miscData.xyz-vertexPosition;\n";
                    vertexSource += "\tvec3 specularLightColor = vec3(c_zero);\n";
                    vertexSource += "\tvec3 diffuseLightColor = vec3(c_zero);\n";
                    
                    vertexSource += "\n" + OpenGLEngine.this.getSharedLightingSource( true , meshEntitiesPerDraw );
                    
                    // Shine selects the lighting mode: a positive shine gives ambient, diffuse and
                    // specular; 0 gives diffuse only because lightFactor is 0; -1 gives
                    // lightFactor -1 and ambientOffset 1, so diffuse and specular are zeroed and
                    // the texel shows at full brightness.
                    vertexSource += "\tfloat lightFactor = sign(textureShine);\n";
                    vertexSource += "\tfloat ambientOffset = step(textureShine, c_n_half);\n";
                    vertexSource += "\tpassVarA = vec4(inUv.xy, lightFactor, ambientOffset);\n";
                    vertexSource += "\tpassVarB = diffuseLightColor*step(c_zero, textureShine);\n";
                    vertexSource += "\tpassVarC = specularLightColor*max(c_zero, lightFactor);\n";
                    
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                protected String getFragmentSource( boolean forFragmentCulling )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_alpha_threshold = 0.0001;\n";
                    fragmentSource += "uniform sampler2D tex;\n";
                    
                    fragmentSource += "\nlayout (std140) uniform AmbientBlock{\n";
                    fragmentSource += "\tvec4 ambientData;\n"; // Colour and translucency
                    fragmentSource += "};\n";
                    
                    // Inputs from the vertex shader
                    fragmentSource += "\nin vec4 passVarA;\n";
                    fragmentSource += "in vec3 passVarB;\n";
                    fragmentSource += "in vec3 passVarC;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "void main(void)\n";
                    fragmentSource += "{\n";
                    
                    // Perform texture lookup
                    fragmentSource += "\tvec4 texel = texture(tex, passVarA.xy);\n";
                    
                    // Discard fully transparent texels when fragment culling
                    fragmentSource += forFragmentCulling ? "\tif(texel.a<=c_zero)\n\t{\n\t\tdiscard;\n\t}\n" : "";
                    
                    // Combine ambient, diffuse and specular lighting
                    fragmentSource += "\tvec3 ambientColor = ((ambientData.xyz*max(c_zero, passVarA.z))+passVarA.w)*texel.xyz;\n";
                    fragmentSource += "\tvec3 diffuseColor = passVarB*texel.xyz;\n";
                    fragmentSource += "\toutColor = vec4(max(diffuseColor+passVarC, ambientColor), texel.a*ambientData.a);\n";
                    
                    fragmentSource += "}";
                                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * Camera-facing quad program: each instance places the shared quad at its location,
             * scaled by its size, and applies its own shine and translucency.
             */
            protected class SpriteShader extends Shader
            {
                protected SpriteShader( boolean enableFragmentCulling )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource( enableFragmentCulling ) );
                    OpenGLApi.this.onBindAttributeLocation( program , spritePositionAttribute , "inPosition" );
                    OpenGLApi.this.onBindAttributeLocation( program , spriteNormalAttribute , "inNormal" );
                    OpenGLApi.this.onBindAttributeLocation( program , spriteUvAttribute , "inUv" );
                    OpenGLApi.this.onBindAttributeLocation( program , spriteLocationAttribute , "inLocation" );
                    OpenGLApi.this.onBindAttributeLocation( program , spriteInstanceAttribute , "inInstance" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGL33Variant.this.onCheckShader( program );
                    
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "tex" ) , 0 );
                }
                
                protected String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "#define ENTITY_COUNT " + spriteEntitiesPerDraw + "\n";
                    vertexSource += "const float c_zero = 0.0;\n";
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_n_half = -0.5;\n";
                    
                    vertexSource += "layout (std140) uniform ViewBlock{\n";
                    vertexSource += "\thighp mat4 viewMatrix;\n";
                    vertexSource += "\thighp mat4 viewProjectionMatrix;\n";
                    vertexSource += "\thighp vec4 miscData;\n";
                    vertexSource += "};\n";
                    
                    vertexSource += "layout (std140) uniform HardLightBlock{\n";
                    for ( int index = 0 ; index < glSettings.getMaximumHardDirectionalLights() ; ++index )
                    {
                        vertexSource += "vec4 dHardLightDiffuse" + index + ";\n";
                        vertexSource += "vec4 dHardLightSpecular" + index + ";\n";
                        vertexSource += "vec4 dHardLightDirection" + index + ";\n";
                    }
                    for ( int index = 0 ; index < glSettings.getMaximumHardPointLights() ; ++index )
                    {
                        vertexSource += "vec4 pHardLightDiffuse" + index + ";\n";
                        vertexSource += "vec4 pHardLightSpecular" + index + ";\n";
                        vertexSource += "vec4 pHardLightLocation" + index + ";\n";
                        vertexSource += "vec4 pHardLightAttenuation" + index + ";\n";
                    }
                    vertexSource += "};\n";
                    
                    vertexSource += "struct SoftLights{\n";
                    for ( int index = 0 ; index < glSettings.getMaximumSoftDirectionalLights() ; ++index )
                    {
                        vertexSource += "\tvec4 dSoftLightDiffuse" + index + ";\n";
                        vertexSource += "\tvec4 dSoftLightSpecular" + index + ";\n";
                        vertexSource += "\tvec4 dSoftLightDirection" + index + ";\n";
                    }
                    for ( int index = 0 ; index < glSettings.getMaximumSoftPointLights() ; ++index )
                    {
                        vertexSource += "\tvec4 pSoftLightDiffuse" + index + ";\n";
                        vertexSource += "\tvec4 pSoftLightSpecular" + index + ";\n";
                        vertexSource += "\tvec4 pSoftLightLocation" + index + ";\n";
                        vertexSource += "  vec4 pSoftLightAttenuation" + index + ";\n";
                    }
                    vertexSource += "};\n";
                    
                    vertexSource += "layout (std140) uniform SoftLightBlock{\n";
                    vertexSource += "\tSoftLights softLightArray[ENTITY_COUNT];\n";
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec3 inPosition;\n"; // Model space position
                    vertexSource += "in vec3 inNormal;\n"; // Model space normal
                    vertexSource += "in vec2 inUv;\n"; // Texture sampling coordinates
                    vertexSource += "in vec3 inLocation;\n"; // Sprite world location
                    vertexSource += "in vec3 inInstance;\n"; // Instance attributes: shine, size and translucency
                    vertexSource += "out vec3 passVarA;\n"; // Light factor, ambient offset and translucency
                    vertexSource += "out vec3 passVarB;\n"; // Diffuse light colour
                    vertexSource += "out vec3 passVarC;\n"; // Specular light colour
                    vertexSource += "out vec2 passVarD;\n"; // Texture sampling coordinates
                    vertexSource += "flat out int instanceID;\n";
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    
                    vertexSource += "\tinstanceID = gl_InstanceID;\n";
                    
                    // The first two rows of the view matrix give the camera's right and up
                    // directions in world space.
                    vertexSource += "\tvec3 cameraRightWorld = vec3(viewMatrix[0][0], viewMatrix[1][0], viewMatrix[2][0]);\n";
                    vertexSource += "\tvec3 cameraUpWorld = vec3(viewMatrix[0][1], viewMatrix[1][1], viewMatrix[2][1]);\n";
                    
                    // Corners at plus or minus 1 are scaled by size; a size of 2 puts the (1, 1)
                    // corner at location plus twice right plus twice up.
                    vertexSource += "\tvec3 translatedPosition = inLocation+(cameraRightWorld*inPosition.x*inInstance.y)+(cameraUpWorld*inPosition.y*inInstance.y);\n";
                    
                    vertexSource += "\tgl_Position = viewProjectionMatrix*vec4(translatedPosition, c_one);\n";
                    
                    vertexSource += "\tvec3 vertexPosition = inLocation;\n";
                    vertexSource += "\tfloat textureShine = inInstance.x;\n";
                    vertexSource += "\tvec3 eyeVector = miscData.xyz-vertexPosition;\n";
                    // The normal points at the eye, so sprites are lit as if facing the camera.
                    vertexSource += "\tvec3 normal = eyeVector;\n";
                    vertexSource += "\tvec3 specularLightColor = vec3(c_zero);\n";
                    vertexSource += "\tvec3 diffuseLightColor = vec3(c_zero);\n";
                    
                    vertexSource += "\n" + OpenGLEngine.this.getSharedLightingSource( true , spriteEntitiesPerDraw );
                    
                    vertexSource += "\tfloat lightFactor = sign(textureShine);\n";
                    vertexSource += "\tfloat ambientOffset = step(textureShine, c_n_half);\n";
                    // Translucency travels with the lighting factors so the fragment shader can
                    // apply it per instance.
                    vertexSource += "\tpassVarA = vec3(lightFactor, ambientOffset, inInstance.z);\n";
                    vertexSource += "\tpassVarB = diffuseLightColor*step(c_zero, textureShine);\n";
                    vertexSource += "\tpassVarC = specularLightColor*max(c_zero, lightFactor);\n";
                    
                    vertexSource += "\tpassVarD = inUv;\n";
                    
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                protected String getFragmentSource( boolean forFragmentCulling )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    fragmentSource += "#define ENTITY_COUNT " + spriteEntitiesPerDraw + "\n";
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_one = 1.0;\n";
                    fragmentSource += "uniform sampler2D tex;\n";
                    
                    fragmentSource += "\nlayout (std140) uniform AmbientBlock\n{\n";
                    fragmentSource += "\tvec4 ambientData;\n"; // Colour and translucency
                    fragmentSource += "};\n";
                    
                    // Inputs from the vertex shader
                    fragmentSource += "\nin vec3 passVarA;\n";
                    fragmentSource += "in vec3 passVarB;\n";
                    fragmentSource += "in vec3 passVarC;\n";
                    fragmentSource += "in vec2 passVarD;\n";
                    fragmentSource += "flat in int instanceID;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "void main(void)\n";
                    fragmentSource += "{\n";
                    
                    // Perform texture lookup
                    fragmentSource += "\tvec4 texel = texture(tex, vec2(passVarD.x, passVarD.y));\n";
                    
                    // Discard fully transparent texels when fragment culling
                    fragmentSource += forFragmentCulling ? "\tif(texel.a<=c_zero)\n\t{\n\t\tdiscard;\n\t}\n" : "";
                    
                    // Combine ambient, diffuse and specular lighting
                    fragmentSource += "\tvec3 ambientColor = ((ambientData.xyz*max(c_zero, passVarA.x))+passVarA.y)*texel.xyz;\n";
                    fragmentSource += "\tvec3 diffuseColor = passVarB*texel.xyz;\n";
                    // Alpha uses the per-sprite translucency, unlike meshes, which use the layer
                    // value.
                    fragmentSource += "\toutColor = vec4(max(diffuseColor+passVarC, ambientColor), texel.a*passVarA.z);\n";
                    
                    fragmentSource += "}";
                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * Draws mesh geometry in a single uniform colour for the wireframe pass, reusing the
             * mesh attribute layout.
             */
            protected class WireframeShader extends Shader
            {
                private Uniform wireframeColorUniform;
                
                protected WireframeShader( )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource() );
                    OpenGLApi.this.onBindAttributeLocation( program , meshPositionAttribute , "inPosition" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshNormalAttribute , "inNormal" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshUvAttribute , "inUv" );
                    OpenGLApi.this.onBindAttributeLocation( program , meshModelMatrixAttribute , "inModelMatrix" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    // Only the colour uniform is looked up; onUpdateWireframeColor writes it.
                    wireframeColorUniform = OpenGLApi.this.onGetUniformLocation( program , "wireframeColor" );
                }
                
                protected Uniform getWireframeColorUniform( )
                {
                    return wireframeColorUniform;
                }
                
                protected String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "#define ENTITY_COUNT " + meshEntitiesPerDraw + "\n";
                    vertexSource += "const float c_zero = 0.0;\n";
                    vertexSource += "const float c_one = 1.0;\n";
                    
                    vertexSource += "layout (std140) uniform ViewBlock{\n";
                    vertexSource += "\thighp mat4 viewMatrix;\n";
                    vertexSource += "\thighp mat4 viewProjectionMatrix;\n";
                    vertexSource += "\thighp vec4 miscData;\n";
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec3 inPosition;\n"; // Model space vertex position
                    vertexSource += "in vec3 inNormal;\n"; // Model space vertex normal
                    vertexSource += "in vec4 inUv;\n"; // Texture coordinates and shine
                    vertexSource += "in mat4 inModelMatrix;\n"; // Model matrix
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    
                    vertexSource += "\tvec4 tempVertexPosition = inModelMatrix * vec4(inPosition, c_one);\n";
                    vertexSource += "\tvec3 vertexPosition = tempVertexPosition.xyz;\n";
                    vertexSource += "\tmat4 normalMatrix = transpose(inverse(inModelMatrix));\n";
                    vertexSource += "\tvec3 normal = normalize(mat3(normalMatrix)*inNormal);\n";
                    
                    vertexSource += "\tgl_Position = viewProjectionMatrix * tempVertexPosition;\n";
                    
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                protected String getFragmentSource( )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "uniform vec4 wireframeColor;\n";
                    
                    fragmentSource += "\nout vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "void main(void)\n";
                    fragmentSource += "{\n";
                    
                    fragmentSource += "\toutColor = wireframeColor;\n";
                    
                    fragmentSource += "}";
                                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * Draws screen-space quads in pixels, with flipping, visible angle masking and visible
             * UV bounds.
             */
            protected class ElementShader extends Shader
            {
                protected ElementShader( )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource() );
                    OpenGLApi.this.onBindAttributeLocation( program , elementInstanceAttribute , "inInstance" );
                    OpenGLApi.this.onBindAttributeLocation( program , elementBoundsAttribute , "inBounds" );
                    OpenGLApi.this.onBindAttributeLocation( program , elementTransformAttribute , "inTransform" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "tex" ) , 0 );
                }
                
                private String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_two = 2.0;\n";
                    vertexSource += "const float c_six = 6.0;\n";
                    vertexSource += "const float c_zero = 0.0;\n";
                    vertexSource += "const int c_six_int = 6;\n";
                    // Six UVs, one per quad vertex, in the order bufferElement writes corners.
                    vertexSource += "const vec2 uvs[] = vec2[](";
                    vertexSource += " vec2(0.0, 1.0), vec2(1.0, 1.0), vec2(1.0, 0.0),";
                    vertexSource += " vec2(1.0, 0.0), vec2(0.0, 0.0), vec2(0.0, 1.0)";
                    vertexSource += " );\n";
                    
                    vertexSource += "layout (std140) uniform ViewportBlock\n";
                    vertexSource += "{\n";
                    vertexSource += "\thighp vec4 viewData;\n"; // Width, height, minimum draw distance
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec4 inInstance;\n"; // X / Y location, visible start and end angle
                    vertexSource += "in vec4 inBounds;\n"; // Visible UV bounds (start / end width, start / end height)
                    vertexSource += "in vec3 inTransform;\n"; // X flip, Y flip and translucency
                    vertexSource += "out vec4 passVarA;\n";
                    vertexSource += "out vec4 passVarB;\n";
                    vertexSource += "out float passVarC;\n";
                    vertexSource += "flat out int instanceID;\n";
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    // Six vertices make each quad; vertex 8 is in quad 1 and uses UV entry 2.
                    vertexSource += "\tinstanceID = int(floor(float(gl_VertexID)/c_six));\n";
                    vertexSource += "\tvec2 uv = uvs[gl_VertexID-(instanceID*c_six_int)];\n";
                    // UV coordinates and visible angle range
                    vertexSource += "\tpassVarA = vec4((inTransform.x-(" + ( isTextureCoordinateXReversed() ? "c_one-" : "" ) + "uv.x))*((-c_one*step(c_one, c_one-inTransform.x))+inTransform.x), ((inTransform.y-uv.y)*((-c_one*step(c_one, c_one-inTransform.y))+inTransform.y)), inInstance.z, inInstance.w);\n";
                    vertexSource += "\tpassVarB = vec4(inBounds);\n"; // Bounds in UV coordinates
                    vertexSource += "\tpassVarC = inTransform.z;"; // Original translucency
                    // Pixels become clip space as 2 times position over size minus 1; x 200 in an
                    // 800 wide view gives -0.5.
                    vertexSource += "\tgl_Position = vec4(c_two*inInstance.x/viewData.x-c_one, c_two*inInstance.y/viewData.y-c_one, c_zero, c_one);\n";
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                /**
                 * Keeps texels whose angle about the quad centre lies in the visible range and
                 * whose UV lies inside the visible bounds, then scales alpha by that mask and the
                 * translucency.
                 */
                private String getFragmentSource( )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision highp float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_half = 0.5;\n";
                    fragmentSource += "const float c_one = 1.0;\n";
                    fragmentSource += "const float radians_full = radians(360.0);\n";
                    fragmentSource += "const float radians_sub = radians(360.0)*0.25;\n";
                    fragmentSource += "uniform sampler2D tex;\n"; // Texture unit 0
                    
                    // Inputs from the vertex shader
                    fragmentSource += "in vec4 passVarA;\n";
                    fragmentSource += "in vec4 passVarB;\n";
                    fragmentSource += "in float passVarC;\n";
                    fragmentSource += "flat in int instanceID;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "\nvoid main(void)\n";
                    fragmentSource += "{\n";
                    
                    // Mask by visible angle range using step multiplications
                    fragmentSource += "\toutColor = texture(tex, passVarA.xy);\n";
                    // Angles are measured from the top of the centre; a texel at (0.5, 1) gives 0,
                    // and one at (1, 0.5) gives minus a quarter turn, which wraps to three
                    // quarters of a turn.
                    fragmentSource += "\tfloat angle = atan(passVarA.y-c_half, passVarA.x-c_half)-radians_sub;\n";
                    fragmentSource += "\tfloat angleFactor = c_one-step(c_zero, angle);\n";
                    fragmentSource += "\tangle = angle+(radians_full*angleFactor);\n"; // Make it so angle is never
                                                                                      // negative
                    fragmentSource += "\tfloat alphaFactor = step(passVarA.z, angle);\n"; // Start angle
                    fragmentSource += "\talphaFactor = alphaFactor*step(angle, passVarA.w);\n"; // End angle
                    
                    // Mask by visible UV bounds
                    if ( isTextureCoordinateXReversed() )
                    {
                        fragmentSource += "\talphaFactor = alphaFactor*step(passVarB.x, passVarA.x);\n"; // Start X
                        fragmentSource += "\talphaFactor = alphaFactor*step(passVarA.x, passVarB.y);\n"; // End X
                        fragmentSource += "\talphaFactor = alphaFactor*step(passVarB.z, c_one-passVarA.y);\n"; // Start Y
                        fragmentSource += "\talphaFactor = alphaFactor*step(c_one-passVarA.y, passVarB.w);\n"; // End Y
                    }
                    else
                    {
                        fragmentSource += "\talphaFactor = alphaFactor*step(passVarB.x, c_one-passVarA.x);\n"; // Start X
                        fragmentSource += "\talphaFactor = alphaFactor*step(c_one-passVarA.x, passVarB.y);\n"; // End X
                        fragmentSource += "\talphaFactor = alphaFactor*step(passVarB.z, c_one-passVarA.y);\n"; // Start Y
                        fragmentSource += "\talphaFactor = alphaFactor*step(c_one-passVarA.y, passVarB.w);\n"; // End Y
                    }
                    
                    // Texture alpha times the translucency times the angle and crop alpha factor
                    fragmentSource += "\toutColor = vec4(outColor.xyz, outColor.w*passVarC*alphaFactor);\n";
                    
                    fragmentSource += "}";
                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * Nine-tap separable blur; the data uniform carries step direction, dimension and
             * radius, and the blur uniform carries intensity and decay.
             */
            protected class BlurShader extends Shader
            {
                private Uniform dataUniform;
                private Uniform blurUniform;
                
                protected BlurShader( )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource() );
                    OpenGLApi.this.onBindAttributeLocation( program , elementInstanceAttribute , "inInstance" );
                    OpenGLApi.this.onBindAttributeLocation( program , elementBoundsAttribute , "inBounds" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "tex" ) , 0 );
                    dataUniform = OpenGLApi.this.onGetUniformLocation( program , "data" );
                    blurUniform = OpenGLApi.this.onGetUniformLocation( program , "blur" );
                }
                
                public Uniform getDataUniform( )
                {
                    return dataUniform;
                }
                
                public Uniform getBlurUniform( )
                {
                    return blurUniform;
                }
                
                private String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_two = 2.0;\n";
                    vertexSource += "const float c_three = 3.0;\n";
                    vertexSource += "const float c_four = 4.0;\n";
                    vertexSource += "const float c_r_one = 0.3891891892;\n";
                    vertexSource += "const float c_r_two = 0.2432432432;\n";
                    vertexSource += "const float c_r_three = 0.1081081082;\n";
                    vertexSource += "const float c_r_four = 0.0324324324;\n";
                    vertexSource += "const int c_six_int = 6;\n";
                    vertexSource += "const vec2 uvs[] = vec2[](";
                    vertexSource += " vec2(1.0, 1.0), vec2(0.0, 1.0), vec2(0.0, 0.0),";
                    vertexSource += " vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0)";
                    vertexSource += " );\n";
                    
                    vertexSource += "uniform vec4 blur;\n";
                    vertexSource += "uniform vec4 data;\n";
                    
                    vertexSource += "layout (std140) uniform ViewportBlock\n";
                    vertexSource += "{\n";
                    vertexSource += "\thighp vec4 viewData;\n"; // Width, height, draw distance
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec4 inInstance;\n"; // X / Y location, visible start and end angle
                    vertexSource += "in vec4 inBounds;\n"; // Visible UV bounds
                    vertexSource += "out vec4 blurRadiusValues;\n"; // Blur sample weights
                    vertexSource += "out vec4 tcA;\n";
                    vertexSource += "out vec4 tcB;\n";
                    vertexSource += "out vec4 tcC;\n";
                    vertexSource += "out vec4 tcD;\n";
                    vertexSource += "out vec2 tc;\n";
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    vertexSource += "\tfloat hstep = data.x;\n";
                    vertexSource += "\tfloat vstep = data.y;\n";
                    // The step selects the dimension: (1, 0) with an 800 wide view gives 800, so a
                    // blur radius of 4 becomes 0.005 UV per tap.
                    vertexSource += "\tfloat resolution = viewData.x*hstep+viewData.y*vstep;\n";
                    vertexSource += "\tfloat radius = data.w/resolution;\n";
                    // Intensity scales every side weight, and farther taps are divided by 1 plus
                    // decay to the power 1, 2 and 3; decay 2 gives divisors 3, 5 and 9.
                    vertexSource += "\tblurRadiusValues = vec4(c_r_one*blur.x, c_r_two*(blur.x/(c_one+(blur.y))), c_r_three*(blur.x/(c_one+(blur.y*blur.y))), c_r_four*(blur.x/(c_one+(blur.y*blur.y*blur.y))));\n";
                    vertexSource += "\ttc = uvs[gl_VertexID];\n";
                    // Eight offsets at one to four radius steps on each side of the centre.
                    vertexSource += "\ttcA = vec4(tc.x-c_four*radius*hstep, tc.y-c_four*radius*vstep, tc.x-c_three*radius*hstep, tc.y-c_three*radius*vstep);\n";
                    vertexSource += "\ttcB = vec4(tc.x-c_two*radius*hstep, tc.y-c_two*radius*vstep, tc.x-c_one*radius*hstep, tc.y-c_one*radius*vstep);\n";
                    vertexSource += "\ttcC = vec4(tc.x+c_one*radius*hstep, tc.y+c_one*radius*vstep, tc.x+c_two*radius*hstep, tc.y+c_two*radius*vstep);\n";
                    vertexSource += "\ttcD = vec4(tc.x+c_three*radius*hstep, tc.y+c_three*radius*vstep, tc.x+c_four*radius*hstep, tc.y+c_four*radius*vstep);\n";
                    
                    vertexSource += "\tgl_Position = vec4(c_two*inInstance.x/viewData.x-c_one, c_two*inInstance.y/viewData.y-c_one, -viewData.z, c_one);\n";
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                private String getFragmentSource( )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_one = 1.0;\n";
                    fragmentSource += "uniform sampler2D tex;\n";
                    
                    // Inputs from the vertex shader
                    fragmentSource += "in vec4 blurRadiusValues;\n";
                    fragmentSource += "in vec4 tcA;\n";
                    fragmentSource += "in vec4 tcB;\n";
                    fragmentSource += "in vec4 tcC;\n";
                    fragmentSource += "in vec4 tcD;\n";
                    fragmentSource += "in vec2 tc;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "\nvoid main(void)\n";
                    fragmentSource += "{\n";
                    
                    // Weighted sum of the samples
                    fragmentSource += "\tvec4 sum = vec4(c_zero);\n";
                    fragmentSource += "\tsum += texture(tex, tcA.xy)*blurRadiusValues.w;\n";
                    fragmentSource += "\tsum += texture(tex, tcA.zw)*blurRadiusValues.z;\n";
                    fragmentSource += "\tsum += texture(tex, tcB.xy)*blurRadiusValues.y;\n";
                    fragmentSource += "\tsum += texture(tex, tcB.zw)*blurRadiusValues.x;\n";
                    // The centre sample is added with weight 1, unscaled by intensity.
                    fragmentSource += "\tsum += texture(tex, tc);\n";
                    fragmentSource += "\tsum += texture(tex, tcC.xy)*blurRadiusValues.x;\n";
                    fragmentSource += "\tsum += texture(tex, tcC.zw)*blurRadiusValues.y;\n";
                    fragmentSource += "\tsum += texture(tex, tcD.xy)*blurRadiusValues.z;\n";
                    fragmentSource += "\tsum += texture(tex, tcD.zw)*blurRadiusValues.w;\n";
                    fragmentSource += "\toutColor = sum;\n";
                    
                    fragmentSource += "}";
                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * One-direction Gaussian pass whose weights and tap count come from the effect's
             * radius and range.
             */
            protected class BloomShader extends Shader
            {
                private Uniform intensityUniform;
                
                protected BloomShader( int radius , double scale , boolean horizontal )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource( horizontal ) , getFragmentSource( horizontal , radius , scale ) );
                    OpenGLApi.this.onBindAttributeLocation( program , elementInstanceAttribute , "inInstance" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "tex" ) , 0 );
                    intensityUniform = OpenGLApi.this.onGetUniformLocation( program , "intensity" );
                }
                
                public Uniform getIntensityUniform( )
                {
                    return intensityUniform;
                }
                
                private String getVertexSource( boolean horizontal )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_two = 2.0;\n";
                    vertexSource += "const vec2 uvs[] = vec2[](";
                    vertexSource += " vec2(1.0, 1.0), vec2(0.0, 1.0), vec2(0.0, 0.0),";
                    vertexSource += " vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0)";
                    vertexSource += " );\n";
                    
                    vertexSource += "layout (std140) uniform ViewportBlock\n";
                    vertexSource += "{\n";
                    vertexSource += "\thighp vec4 viewData;\n"; // Width, height, draw distance
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec4 inInstance;\n";
                    vertexSource += "out vec3 passData;\n";
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    // Carries UV and the view dimension along the pass direction, width for
                    // horizontal and height for vertical.
                    vertexSource += "\tpassData = vec3(uvs[gl_VertexID], " + ( horizontal ? "viewData.x" : "viewData.y" ) + ");\n";
                    vertexSource += "\tgl_Position = vec4(c_two*inInstance.x/viewData.x-c_one, c_two*inInstance.y/viewData.y-c_one, -viewData.z, c_one);\n";
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                private String getFragmentSource( boolean horizontal , int radius , double scale )
                {
                    // Entry 0 is the centre weight, and each later entry is used at equal distance
                    // on both sides.
                    double[] gaussianWeights = PhotonUtils.generateGaussianWeights( radius , scale );
                    
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_one = 1.0;\n";
                    
                    for ( int index = 0 ; index < gaussianWeights.length ; ++index )
                    {
                        fragmentSource += "const float w_" + index + " = " + gaussianWeights[index] + ";\n";
                    }
                    
                    fragmentSource += "uniform sampler2D tex;\n";
                    fragmentSource += "uniform float intensity;\n";
                    
                    // Inputs from the vertex shader
                    fragmentSource += "in vec3 passData;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "\nvoid main(void)\n";
                    fragmentSource += "{\n";
                    
                    // One texel step; in a 1000 wide view it is 0.001.
                    fragmentSource += "\tfloat offset = c_one/passData.z;\n";
                    fragmentSource += "\tvec2 uv = passData.xy;\n";
                    fragmentSource += "\tvec3 sum = texture(tex, uv).rgb*w_0;\n";
                    
                    if ( horizontal )
                    {
                        for ( int index = 1 ; index < gaussianWeights.length ; ++index )
                        {
                            fragmentSource += "sum += texture(tex, vec2(uv.x+offset*" + index + ".0, uv.y)).rgb*w_" + index + ";\n";
                            fragmentSource += "sum += texture(tex, vec2(uv.x-offset*" + index + ".0, uv.y)).rgb*w_" + index + ";\n";
                        }
                    }
                    else
                    {
                        for ( int index = 1 ; index < gaussianWeights.length ; ++index )
                        {
                            fragmentSource += "sum += texture(tex, vec2(uv.x, uv.y+offset*" + index + ".0)).rgb*w_" + index + ";\n";
                            fragmentSource += "sum += texture(tex, vec2(uv.x, uv.y-offset*" + index + ".0)).rgb*w_" + index + ";\n";
                        }
                    }
                    
                    // The weighted sum is scaled by intensity and written opaque.
                    fragmentSource += "\toutColor = vec4(sum*intensity, c_one);\n";
                    
                    fragmentSource += "}";
                    
                    return fragmentSource;
                }
                
            }
            
            /**
             * Adds the bloom texture on unit 1 to the scene snapshot on unit 0 and tone maps by
             * exposure.
             */
            protected class BlendShader extends Shader
            {
                private Uniform exposureUniform;
                
                protected BlendShader( )
                {
                    this.program = OpenGLApi.this.onCreateProgram( getVertexSource() , getFragmentSource() );
                    OpenGLApi.this.onBindAttributeLocation( program , elementInstanceAttribute , "inInstance" );
                    
                    OpenGLApi.this.onLinkProgram( program );
                    OpenGLApi.this.onUseProgram( program );
                    
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "scene" ) , 0 );
                    OpenGLApi.this.onSetUniformValue( OpenGLApi.this.onGetUniformLocation( program , "bloom" ) , 1 );
                    exposureUniform = OpenGLApi.this.onGetUniformLocation( program , "exposure" );
                }
                
                public Uniform getExposureUniform( )
                {
                    return exposureUniform;
                }
                
                private String getVertexSource( )
                {
                    String vertexSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    vertexSource += "const float c_one = 1.0;\n";
                    vertexSource += "const float c_two = 2.0;\n";
                    vertexSource += "const vec2 uvs[] = vec2[](";
                    vertexSource += " vec2(1.0, 1.0), vec2(0.0, 1.0), vec2(0.0, 0.0),";
                    vertexSource += " vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0)";
                    vertexSource += " );\n";
                    
                    vertexSource += "layout (std140) uniform ViewportBlock\n";
                    vertexSource += "{\n";
                    vertexSource += "\thighp vec4 viewData;\n"; // Width, height, draw distance
                    vertexSource += "};\n";
                    
                    vertexSource += "in vec4 inInstance;\n";
                    vertexSource += "out vec2 uv;\n";
                    
                    vertexSource += "\nvoid main(void)\n";
                    vertexSource += "{\n";
                    vertexSource += "\tuv = uvs[gl_VertexID];\n";
                    vertexSource += "\tgl_Position = vec4(c_two*inInstance.x/viewData.x-c_one, c_two*inInstance.y/viewData.y-c_one, -viewData.z, c_one);\n";
                    vertexSource += "}";
                    
                    return vertexSource;
                }
                
                private String getFragmentSource( )
                {
                    String fragmentSource = OpenGLApi.this.onCreateShaderHeader();
                    
                    // Prepare shader API
                    fragmentSource += "precision mediump float;\n";
                    fragmentSource += "const float c_zero = 0.0;\n";
                    fragmentSource += "const float c_one = 1.0;\n";
                    fragmentSource += "uniform sampler2D scene;\n";
                    fragmentSource += "uniform sampler2D bloom;\n";
                    fragmentSource += "uniform float exposure;\n";
                    
                    // Inputs from the vertex shader
                    fragmentSource += "in vec2 uv;\n";
                    fragmentSource += "out vec4 outColor;\n";
                    
                    // Prepare shader body
                    fragmentSource += "\nvoid main(void)\n";
                    fragmentSource += "{\n";
                    
                    // Add bloom to the scene and apply exposure tone mapping
                    fragmentSource += "\tvec3 hdrColor = texture(scene, uv).rgb;\n";
                    fragmentSource += "\tvec3 bloomColor = texture(bloom, uv).rgb;\n";
                    fragmentSource += "\thdrColor += bloomColor;\n";
                    // Tone mapping: a scene of 1.0 plus bloom 0.5 at exposure 2 gives 1 minus e to
                    // the -3, about 0.95.
                    fragmentSource += "\tvec3 result = vec3(c_one)-exp(-hdrColor*exposure);\n";
                    fragmentSource += "\toutColor = vec4(result, c_one);\n";
                    
                    fragmentSource += "}";
                    
                    System.out.println( "BLOOM FS:\n\n" + fragmentSource + "\n" );
                    
                    return fragmentSource;
                }
                
            }
            
            private WireframeShader meshWireframeShader;
            private MeshShader meshModelShaderNoFragmentCulling;
            private MeshShader meshModelShaderFragmentCulling;
            private SpriteShader spriteShaderNoFragmentCulling;
            private SpriteShader spriteShaderFragmentCulling;
            private ElementShader elementShader;
            private BlurShader blurShader;
            /**
             * One state per bloom definition in settings, in the same order, so a layer's bloom
             * index selects by position.
             */
            private List < OpenGL33VariantBloomEffectRenderState > bloomEffectRenderStates;
            private BlendShader blendShader;
            
            /**
             * Largest mesh batch per draw, fixed when the variant is built from light counts and
             * platform limits.
             */
            private int meshEntitiesPerDraw;
            
            private int meshPositionAttribute;
            private int meshNormalAttribute;
            private int meshUvAttribute;
            private int meshModelMatrixAttribute;
            private int meshPositionAttributeSize;
            private int meshNormalAttributeSize;
            private int meshUvAttributeSize;
            private int meshTotalAttributeSize;
            private VAO meshModelVao;
            private GLBuffer meshModelVbo;
            private GLBuffer meshModelMatrixVbo;
            private LocalBuffer meshModelMatrixBuffer;
            
            /**
             * Reused grouping of sprites by texture, cleared at the start of every sprite draw.
             */
            private HashMap < Texture , List < SpriteEntity > > spriteEntityMap;
            private int spriteEntitiesPerDraw;
            
            private int spritePositionAttribute;
            private int spriteNormalAttribute;
            private int spriteUvAttribute;
            private int spriteLocationAttribute;
            private int spriteInstanceAttribute;
            private int spritePositionAttributeSize;
            private int spriteNormalAttributeSize;
            private int spriteUvAttributeSize;
            private int spriteTotalAttributeSize;
            private VAO spriteVao;
            private GLBuffer spriteQuadVbo;
            private GLBuffer spriteInstanceVbo;
            private LocalBuffer spriteBuffer;
            
            private int elementsPerDraw;
            
            private int elementInstanceAttribute;
            private int elementBoundsAttribute;
            private int elementTransformAttribute;
            private VAO elementVao;
            private GLBuffer elementInstanceVbo;
            private LocalBuffer elementInstanceBuffer;
            
            /**
             * Uniform block sizes in bytes, queried from the linked programs.
             */
            private int ambientUniformBlockSize;
            private int viewUniformBlockSize;
            private int viewportUniformBlockSize;
            private int hardLightUniformBlockSize;
            private int softLightUniformBlockSize;
            private LocalBuffer ambientUniformBlockBuffer;
            private LocalBuffer viewUniformBlockBuffer;
            private LocalBuffer viewportUniformBlockBuffer;
            private LocalBuffer hardLightUniformBlockBuffer;
            private LocalBuffer softLightUniformBlockBuffer;
            private GLBuffer ambientUniformBlockUbo;
            private GLBuffer viewUniformBlockUbo;
            private GLBuffer viewportUniformBlockUbo;
            private GLBuffer hardLightUniformBlockUbo;
            private GLBuffer softLightUniformBlockUbo;
            
            protected abstract int onGetMaximumVertexUniformComponents( );
            
            protected abstract int onGetMaximumFragmentUniformComponents( );
            
            /**
             * Return 0 if number of mesh entities per-draw not restricted
             */
            protected abstract int onGetMaxConcurrentMeshEntities( );
            
            /**
             * Return 0 if number of sprite entities per-draw not restricted
             */
            protected abstract int onGetMaxConcurrentSpriteEntities( );
            
            @Override
            protected void onDrawBackground( Sprite backgroundSprite , float viewportWidth , float viewportHeight , Vector2f scroll ) throws Exception
            {
                
            }
            
            /**
             * Sets up the vertex arrays, shaders and uniform blocks. Throws an exception if the hardware cannot draw at
             * least one entity per draw call with the configured number of soft lights.
             * 
             * @throws Exception
             */
            protected OpenGL33Variant( ) throws Exception
            {
                // Work out how many soft lighted entities we can do per draw
                meshEntitiesPerDraw = calculateMeshEntitiesPerDraw();
                onDebug( "Mesh entities per draw: " + meshEntitiesPerDraw );
                if ( meshEntitiesPerDraw < 1 )
                {
                    throw new Exception( "Your hardware cannot support this many soft lights per entity. Reduce the number of soft lights per entity." );
                }
                
                // 3D Mesh model rendering
                meshPositionAttribute = 0;
                meshNormalAttribute = 1;
                meshUvAttribute = 2;
                meshModelMatrixAttribute = 3;
                meshPositionAttributeSize = floatSize * 3;
                meshNormalAttributeSize = floatSize * 3;
                meshUvAttributeSize = floatSize * 4;
                meshTotalAttributeSize = meshPositionAttributeSize + meshNormalAttributeSize + meshUvAttributeSize;
                meshModelVao = onCreateVao();
                onBindVao( meshModelVao );
                meshModelVbo = onCreateGLBuffer(); // Create vertex buffer object for this VAO
                onBindVbo( meshModelVbo );
                // Space for every mappable vertex is reserved up front; mapMesh then fills ranges
                // of it.
                onReserveVbo( meshTotalAttributeSize * maximumMappedMeshVertices ); // Reserve buffer object space
                onEnableVertexAttribute( meshPositionAttribute );
                // Offsets 0, 12 and 24 bytes place position, normal and UV within each 40-byte
                // vertex.
                onVertexAttributePointer( meshPositionAttribute , 3 , floatSize * 10 , 0 );
                onEnableVertexAttribute( meshNormalAttribute );
                onVertexAttributePointer( meshNormalAttribute , 3 , floatSize * 10 , floatSize * 3 );
                onEnableVertexAttribute( meshUvAttribute );
                onVertexAttributePointer( meshUvAttribute , 4 , floatSize * 10 , floatSize * 6 );
                onUnbindVbo();
                
                // 3D Mesh model matrix (four locations)
                meshModelMatrixVbo = onCreateGLBuffer(); // Create vertex buffer object for this VAO
                onBindVbo( meshModelMatrixVbo );
                int modelMatrixOne = meshModelMatrixAttribute;
                int modelMatrixTwo = meshModelMatrixAttribute + 1;
                int modelMatrixThree = meshModelMatrixAttribute + 2;
                int modelMatrixFour = meshModelMatrixAttribute + 3;
                onEnableVertexAttribute( modelMatrixOne );
                onEnableVertexAttribute( modelMatrixTwo );
                onEnableVertexAttribute( modelMatrixThree );
                onEnableVertexAttribute( modelMatrixFour );
                onVertexAttributePointer( modelMatrixOne , 4 , floatSize * 16 , 0 );
                onVertexAttributePointer( modelMatrixTwo , 4 , floatSize * 16 , floatSize * 4 );
                onVertexAttributePointer( modelMatrixThree , 4 , floatSize * 16 , floatSize * 8 );
                onVertexAttributePointer( modelMatrixFour , 4 , floatSize * 16 , floatSize * 12 );
                onSetAttributeDivisor( modelMatrixOne , 1 );
                onSetAttributeDivisor( modelMatrixTwo , 1 );
                onSetAttributeDivisor( modelMatrixThree , 1 );
                onSetAttributeDivisor( modelMatrixFour , 1 );
                
                // Mesh shaders
                meshModelShaderNoFragmentCulling = new MeshShader( false );
                meshModelShaderFragmentCulling = new MeshShader( true );
                meshWireframeShader = new WireframeShader();
                
                // Sprites (impostors)
                spriteEntityMap = new HashMap < Texture , List < SpriteEntity > >();
                
                // Sprite batches are sized separately because their shader uses fewer fixed
                // uniforms.
                spriteEntitiesPerDraw = calculateSpriteEntitiesPerDraw();
                onDebug( "Sprite entities per draw: " + spriteEntitiesPerDraw );
                if ( spriteEntitiesPerDraw < 1 )
                {
                    throw new Exception( "Your hardware cannot support this many soft lights per entity. Reduce the number of soft lights per entity." );
                }
                
                // Position 3, normal 3 and UV 2 floats give an 8-float, 32-byte vertex.
                spritePositionAttribute = 0;
                spriteNormalAttribute = 1;
                spriteUvAttribute = 2;
                spriteLocationAttribute = 3;
                spriteInstanceAttribute = 4;
                spritePositionAttributeSize = floatSize * 3;
                spriteNormalAttributeSize = floatSize * 3;
                spriteUvAttributeSize = floatSize * 2;
                spriteTotalAttributeSize = spritePositionAttributeSize + spriteNormalAttributeSize + spriteUvAttributeSize;
                spriteVao = onCreateVao();
                onBindVao( spriteVao );
                spriteQuadVbo = onCreateGLBuffer(); // Create vertex buffer object for this VAO
                onBindVbo( spriteQuadVbo );
                onEnableVertexAttribute( spritePositionAttribute );
                onVertexAttributePointer( spritePositionAttribute , 3 , floatSize * 8 , 0 );
                onEnableVertexAttribute( spriteNormalAttribute );
                onVertexAttributePointer( spriteNormalAttribute , 3 , floatSize * 8 , floatSize * 3 );
                onEnableVertexAttribute( spriteUvAttribute );
                onVertexAttributePointer( spriteUvAttribute , 2 , floatSize * 8 , floatSize * 6 );
                
                // Buffer the sprite quad (two triangles)
                LocalBuffer tempBuffer = onCreateLocalBuffer( spriteTotalAttributeSize * 6 );
                // Every corner shares one normal facing +z.
                Vector3f temporaryGazaVector = new Vector3f( 0.0f , 0.0f , 1.0f );
                // Two triangles, (1,1), (-1,1), (-1,-1) and (-1,-1), (1,-1), (1,1), with u
                // mirrored against x.
                Vertex[] vertices = new Vertex[] { new Vertex( new Vector3f( 1.0f , 1.0f , 0 ) , temporaryGazaVector , new Vector2f( 0.0f , 1.0f ) ), new Vertex( new Vector3f( -1.0f , 1.0f , 0 ) , temporaryGazaVector , new Vector2f( 1.0f ,
                    1.0f ) ), new Vertex( new Vector3f( -1.0f , -1.0f , 0 ) , temporaryGazaVector , new Vector2f( 1.0f , 0.0f ) ), new Vertex( new Vector3f( -1.0f , -1.0f , 0 ) , temporaryGazaVector , new Vector2f( 1.0f , 0.0f ) ), new Vertex(
                    new Vector3f( 1.0f , -1.0f , 0 ) , temporaryGazaVector , new Vector2f( 0.0f , 0.0f ) ), new Vertex( new Vector3f( 1.0f , 1.0f , 0 ) , temporaryGazaVector , new Vector2f( 0.0f , 1.0f ) ) };
                // Quad vertices carry only two UV floats, unlike mesh vertices, which also carry
                // shine and padding.
                for ( Vertex vertex : vertices )
                {
                    bufferVertexLocation( tempBuffer , vertex );
                    bufferVertexNormal( tempBuffer , vertex );
                    tempBuffer.onBufferFloat( OpenGLApi.this.getTextureCoordinateX( vertex.getUv().getX() ) );
                    tempBuffer.onBufferFloat( vertex.getUv().getY() );
                }
                tempBuffer.onBufferingFinished();
                onBufferVbo( tempBuffer );
                onUnbindVbo();
                
                // Per-instance sprite attributes
                spriteInstanceVbo = onCreateGLBuffer();
                onBindVbo( spriteInstanceVbo );
                onEnableVertexAttribute( spriteLocationAttribute );
                onVertexAttributePointer( spriteLocationAttribute , 3 , floatSize * 6 , 0 );
                onSetAttributeDivisor( spriteLocationAttribute , 1 );
                onEnableVertexAttribute( spriteInstanceAttribute );
                onVertexAttributePointer( spriteInstanceAttribute , 3 , floatSize * 6 , floatSize * 3 );
                onSetAttributeDivisor( spriteInstanceAttribute , 1 );
                onUnbindVbo();
                
                // Sprite shaders
                spriteShaderNoFragmentCulling = new SpriteShader( false );
                spriteShaderFragmentCulling = new SpriteShader( true );
                
                // Element
                elementsPerDraw = calculateElementsPerDraw();
                
                // Each element vertex holds 11 floats with no divisor, so all six vertices of a
                // quad carry the full element data.
                elementInstanceAttribute = 0;
                elementBoundsAttribute = 1;
                elementTransformAttribute = 2;
                elementVao = onCreateVao();
                onBindVao( elementVao );
                elementInstanceVbo = onCreateGLBuffer();
                onBindVbo( elementInstanceVbo );
                onEnableVertexAttribute( elementInstanceAttribute );
                onVertexAttributePointer( elementInstanceAttribute , 4 , floatSize * 11 , 0 );
                onEnableVertexAttribute( elementBoundsAttribute );
                onVertexAttributePointer( elementBoundsAttribute , 4 , floatSize * 11 , floatSize * 4 );
                onEnableVertexAttribute( elementTransformAttribute );
                onVertexAttributePointer( elementTransformAttribute , 3 , floatSize * 11 , floatSize * 8 );
                onUnbindVbo();
                
                // Element shader
                elementShader = new ElementShader();
                blurShader = new BlurShader();
                bloomEffectRenderStates = new ArrayList < OpenGL33VariantBloomEffectRenderState >();
                for ( EngineSettings.BloomEffectDefinition bloomEffectDefinition : glSettings.getBloomEffectDefinitions() )
                {
                    bloomEffectRenderStates.add( new OpenGL33VariantBloomEffectRenderState( bloomEffectDefinition ) );
                }
                blendShader = new BlendShader();
                
                // Initialise buffers
                meshModelMatrixBuffer = onCreateLocalBuffer( meshEntitiesPerDraw * 16 );
                spriteBuffer = onCreateLocalBuffer( spriteEntitiesPerDraw * 6 );
                elementInstanceBuffer = onCreateLocalBuffer( elementsPerDraw * 66 );
                
                // UBO buffers
                ambientUniformBlockSize = onGetUniformBlockSize( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "AmbientBlock" ) );
                viewUniformBlockSize = onGetUniformBlockSize( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "ViewBlock" ) );
                viewportUniformBlockSize = onGetUniformBlockSize( elementShader.getProgram() , onGetUniformBlockIndex( elementShader.getProgram() , "ViewportBlock" ) );
                hardLightUniformBlockSize = onGetUniformBlockSize( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "HardLightBlock" ) );
                softLightUniformBlockSize = Math.max( onGetUniformBlockSize( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "SoftLightBlock" ) ) , onGetUniformBlockSize( spriteShaderNoFragmentCulling
                    .getProgram() , onGetUniformBlockIndex( spriteShaderNoFragmentCulling.getProgram() , "SoftLightBlock" ) ) );
                System.out.println( "ambientUniformBlockSize=" + ambientUniformBlockSize );
                System.out.println( "viewUniformBlockSize=" + viewUniformBlockSize );
                System.out.println( "viewportUniformBlockSize=" + viewportUniformBlockSize );
                System.out.println( "hardLightUniformBlockSize=" + hardLightUniformBlockSize );
                System.out.println( "softLightUniformBlockSize=" + softLightUniformBlockSize );
                // Byte sizes divided by 4 give float capacities.
                ambientUniformBlockBuffer = onCreateLocalBuffer( ambientUniformBlockSize / 4 ); // floatSize
                viewUniformBlockBuffer = onCreateLocalBuffer( viewUniformBlockSize / 4 ); // floatSize
                viewportUniformBlockBuffer = onCreateLocalBuffer( viewUniformBlockSize / 4 ); // floatSize
                hardLightUniformBlockBuffer = onCreateLocalBuffer( hardLightUniformBlockSize / 4 ); // floatSize
                softLightUniformBlockBuffer = onCreateLocalBuffer( softLightUniformBlockSize / 4 ); // floatSize
                ambientUniformBlockUbo = onCreateGLBuffer();
                viewUniformBlockUbo = onCreateGLBuffer();
                viewportUniformBlockUbo = onCreateGLBuffer();
                hardLightUniformBlockUbo = onCreateGLBuffer();
                softLightUniformBlockUbo = onCreateGLBuffer();
                // Fixed binding points: 0 ambient, 1 view, 2 viewport, 3 hard lights, 4 soft
                // lights; every program using a block is tied to its point.
                onBindUniformBufferRange( 0 , ambientUniformBlockUbo , 0 , ambientUniformBlockSize );
                onUniformBlockBinding( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "AmbientBlock" ) , 0 );
                onUniformBlockBinding( meshModelShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderFragmentCulling.getProgram() , "AmbientBlock" ) , 0 );
                onUniformBlockBinding( spriteShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderNoFragmentCulling.getProgram() , "AmbientBlock" ) , 0 );
                onUniformBlockBinding( spriteShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderFragmentCulling.getProgram() , "AmbientBlock" ) , 0 );
                onBindUniformBufferRange( 1 , viewUniformBlockUbo , 0 , viewUniformBlockSize );
                onUniformBlockBinding( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "ViewBlock" ) , 1 );
                onUniformBlockBinding( meshModelShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderFragmentCulling.getProgram() , "ViewBlock" ) , 1 );
                onUniformBlockBinding( meshWireframeShader.getProgram() , onGetUniformBlockIndex( meshWireframeShader.getProgram() , "ViewBlock" ) , 1 );
                onUniformBlockBinding( spriteShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderNoFragmentCulling.getProgram() , "ViewBlock" ) , 1 );
                onUniformBlockBinding( spriteShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderFragmentCulling.getProgram() , "ViewBlock" ) , 1 );
                onBindUniformBufferRange( 2 , viewportUniformBlockUbo , 0 , viewportUniformBlockSize );
                onUniformBlockBinding( elementShader.getProgram() , onGetUniformBlockIndex( elementShader.getProgram() , "ViewportBlock" ) , 2 );
                onUniformBlockBinding( blurShader.getProgram() , onGetUniformBlockIndex( blurShader.getProgram() , "ViewportBlock" ) , 2 );
                onUniformBlockBinding( blendShader.getProgram() , onGetUniformBlockIndex( blendShader.getProgram() , "ViewportBlock" ) , 2 );
                for ( OpenGL33VariantBloomEffectRenderState openGL33VariantBloomEffectRenderState : bloomEffectRenderStates )
                {
                    onUniformBlockBinding( openGL33VariantBloomEffectRenderState.getHorizontalShader().getProgram() , onGetUniformBlockIndex( openGL33VariantBloomEffectRenderState.getHorizontalShader().getProgram() , "ViewportBlock" ) , 2 );
                    onUniformBlockBinding( openGL33VariantBloomEffectRenderState.getVerticalShader().getProgram() , onGetUniformBlockIndex( openGL33VariantBloomEffectRenderState.getVerticalShader().getProgram() , "ViewportBlock" ) , 2 );
                }
                onBindUniformBufferRange( 3 , hardLightUniformBlockUbo , 0 , hardLightUniformBlockSize );
                onUniformBlockBinding( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "HardLightBlock" ) , 3 );
                onUniformBlockBinding( meshModelShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderFragmentCulling.getProgram() , "HardLightBlock" ) , 3 );
                onUniformBlockBinding( spriteShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderNoFragmentCulling.getProgram() , "HardLightBlock" ) , 3 );
                onUniformBlockBinding( spriteShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderFragmentCulling.getProgram() , "HardLightBlock" ) , 3 );
                onBindUniformBufferRange( 4 , softLightUniformBlockUbo , 0 , softLightUniformBlockSize );
                onUniformBlockBinding( meshModelShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderNoFragmentCulling.getProgram() , "SoftLightBlock" ) , 4 );
                onUniformBlockBinding( meshModelShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( meshModelShaderFragmentCulling.getProgram() , "SoftLightBlock" ) , 4 );
                onUniformBlockBinding( spriteShaderNoFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderNoFragmentCulling.getProgram() , "SoftLightBlock" ) , 4 );
                onUniformBlockBinding( spriteShaderFragmentCulling.getProgram() , onGetUniformBlockIndex( spriteShaderFragmentCulling.getProgram() , "SoftLightBlock" ) , 4 );
                
                // Flip the render element when texture X coordinates are not reversed
                if ( !isTextureCoordinateXReversed() )
                {
                    renderElement.setFlipX( 1.0f );
                }
            }
            
            protected abstract boolean isTextureCoordinateXReversed( );
            
            protected abstract void onCheckShader( Program program );
            
            protected abstract void onUniformBlockBinding( Program program , int blockIndex , int blockBinding );
            
            protected abstract int onGetUniformBlockSize( Program program , int blockIndex );
            
            protected abstract int onGetUniformBlockIndex( Program program , String uniformBlockName );
            
            protected abstract void onUnBindUbo( );
            
            protected abstract void onBindUniformBufferRange( int index , GLBuffer ubo , int offset , int size );
            
            protected abstract void onDeleteUbo( GLBuffer ubo );
            
            /**
             * Divides the vertex uniform components left after fixed and hard light costs by the
             * soft light cost per entity; with 1024 components, 2 hard lights of each type and 1
             * soft directional plus 2 soft point lights, (1024-40-24-32)/44 gives 21.
             */
            protected int calculateMeshEntitiesPerDraw( ) throws Exception
            {
                int calculatedLimitVertex = (int) Math
                    .floor( ( onGetMaximumVertexUniformComponents() - 40.0 - ( glSettings.getMaximumHardDirectionalLights() * 12.0 ) - ( glSettings.getMaximumHardPointLights() * 16.0 ) ) / ( ( glSettings.getMaximumSoftDirectionalLights() * 12.0 ) + ( glSettings.getMaximumSoftPointLights() * 16.0 ) ) );
                
                // Hard lights are not used in mesh fragment shaders so the fragment limit is not calculated from them
                int calculatedLimitFragment = onGetMaximumFragmentUniformComponents() - 8;
                
                // Sometimes the max allowed on the platform should be a limiting factor
                if ( onGetMaxConcurrentMeshEntities() == 0 )
                {
                    // A platform limit of 0 means unlimited; otherwise it caps the result, so a
                    // limit of 16 with a computed 21 gives 16.
                    return Math.min( calculatedLimitVertex , calculatedLimitFragment );
                }
                return Math.min( Math.min( calculatedLimitVertex , calculatedLimitFragment ) , onGetMaxConcurrentMeshEntities() );
            }
            
            /**
             * Same calculation with a fixed cost of 24; the example above gives (1024-24-56)/44,
             * which is 21.
             */
            protected int calculateSpriteEntitiesPerDraw( ) throws Exception
            {
                int calculatedLimitVertex = (int) Math.floor( ( onGetMaximumVertexUniformComponents() - 24.0 - ( glSettings.getMaximumHardDirectionalLights() * 12.0 ) - ( glSettings.getMaximumHardPointLights() * 16.0 ) ) / ( ( glSettings
                    .getMaximumSoftDirectionalLights() * 12.0 ) + ( glSettings.getMaximumSoftPointLights() * 16.0 ) ) );
                
                // Hard lights are not used in sprite fragment shaders so the fragment limit is not calculated from them
                int calculatedLimitFragment = onGetMaximumFragmentUniformComponents() - 8;
                
                // Sometimes the limit should be the max allowed on the platform
                if ( onGetMaxConcurrentSpriteEntities() == 0 )
                {
                    return Math.min( calculatedLimitVertex , calculatedLimitFragment );
                }
                return Math.min( Math.min( calculatedLimitVertex , calculatedLimitFragment ) , onGetMaxConcurrentSpriteEntities() );
            }
            
            /**
             * One element per draw, which onDrawElements batches by.
             */
            protected int calculateElementsPerDraw( ) throws Exception
            {
                return 1;
            }
            
            /**
             * Writes each triangle's three vertices into the mapped range of the mesh buffer,
             * assigning shine per triangle from the mesh's shine map.
             */
            @Override
            protected void onMapMesh( Mesh mesh , ArrayList < Surface > surfaces ) throws Exception
            {
                ArrayList < Vector2f > shinePoints = mesh.loadShineMap();
                int totalSurfaces = surfaces.size();
                
                // Bind the mesh model vbo and map the range this mesh occupies
                onBindVbo( meshModelVbo );
                // Byte offset is 40 times the vertex offset; at 300 vertices mapped, a
                // 100-triangle mesh writes 12000 bytes starting at byte 12000.
                LocalBuffer tempBuffer = onMapBufferRange( meshTotalAttributeSize * modelMappingOffset , meshTotalAttributeSize * totalSurfaces * 3 ); // Times 3 because each triangle has three vertices
                
                // Shine points give the triangle index (X) from which a shine value (Y) applies
                int nextShineTriangle = -1;
                int shinePointIndex = -1;
                if ( shinePoints.size() > 0 )
                {
                    shinePointIndex = 0;
                }
                if ( shinePointIndex == 0 )
                {
                    nextShineTriangle = (int) shinePoints.get( 0 ).getX();
                }
                float currentShine = 0;
                
                // Loop over all triangles
                for ( int triangleIndex = 0 ; triangleIndex < totalSurfaces ; ++triangleIndex )
                {
                    // Do we need to update the shine? See if the next shine point is up yet or not
                    if ( triangleIndex == nextShineTriangle )
                    {
                        currentShine = shinePoints.get( shinePointIndex ).getY();
                        // After the last point, nextShineTriangle stays behind the loop index, so
                        // the shine holds to the end.
                        if ( shinePoints.size() > ( shinePointIndex + 1 ) )
                        {
                            ++shinePointIndex;
                            nextShineTriangle = (int) shinePoints.get( shinePointIndex ).getX();
                        }
                    }
                    
                    // Buffer specific triangle data
                    Surface triangle = surfaces.get( triangleIndex );
                    
                    bufferVertexLocation( tempBuffer , triangle.getVertexA() );
                    bufferVertexNormal( tempBuffer , triangle.getVertexA() );
                    bufferUv( tempBuffer , triangle.getVertexA() , currentShine );
                    bufferVertexLocation( tempBuffer , triangle.getVertexB() );
                    bufferVertexNormal( tempBuffer , triangle.getVertexB() );
                    bufferUv( tempBuffer , triangle.getVertexB() , currentShine );
                    bufferVertexLocation( tempBuffer , triangle.getVertexC() );
                    bufferVertexNormal( tempBuffer , triangle.getVertexC() );
                    bufferUv( tempBuffer , triangle.getVertexC() , currentShine );
                }
                
                // Finishing the buffer before unmapping completes the write to the range.
                tempBuffer.onBufferingFinished();
                
                // Unmap the buffer range
                onBufferRangeMappingFinished();
            }
            
            protected abstract LocalBuffer onMapBufferRange( long offset , int length );
            
            protected abstract void onBufferRangeMappingFinished( );
            
            protected abstract void onSetAttributeDivisor( int attributeLocation , int instancesPerVertex );
            
            @Override
            protected OpenGLVariantBloomShaderRenderState getBloomShaderRenderState( int index ) throws Exception
            {
                // The index comes from layer properties; one outside the bloom definitions throws
                // from the list lookup.
                return bloomEffectRenderStates.get( index );
            }
            
            @Override
            protected LocalBuffer getElementInstanceBuffer( )
            {
                return elementInstanceBuffer;
            }
            
            @Override
            protected Shader getMeshModelShader( boolean forFragmentCulling ) throws Exception
            {
                return forFragmentCulling ? meshModelShaderFragmentCulling : meshModelShaderNoFragmentCulling;
            }
            
            @Override
            protected Shader getSpriteShader( boolean forFragmentCulling ) throws Exception
            {
                return forFragmentCulling ? spriteShaderFragmentCulling : spriteShaderNoFragmentCulling;
            }
            
            @Override
            protected Shader getMeshWireframeShader( ) throws Exception
            {
                return meshWireframeShader;
            }
            
            @Override
            protected void onBindElementVertexData( ) throws Exception
            {
                // Enable the element vertex array
                onBindVao( elementVao );
            }
            
            @Override
            protected void onBindSpriteVertexData( )
            {
                // Enable the sprite vertex array
                onBindVao( spriteVao );
            }
            
            @Override
            protected void onBindMeshVertexData( ) throws Exception
            {
                // Enable the mesh model vertex array
                onBindVao( meshModelVao );
            }
            
            protected abstract VAO onCreateVao( );
            
            protected abstract void onBindVao( VAO vao );
            
            protected abstract void onDeleteVao( VAO vao );
            
            protected abstract void onDrawArraysInstancedTriangles( int startIndex , int verticesPerInstance , int instances );
            
            @Override
            protected Shader getElementShader( ) throws Exception
            {
                return elementShader;
            }
            
            @Override
            protected Shader getBlurShader( ) throws Exception
            {
                return blurShader;
            }
            
            @Override
            protected Shader getBlendShader( ) throws Exception
            {
                return blendShader;
            }
            
            @Override
            protected void onDispose( ) throws Exception
            {
                // The base disposes the shared shaders and buffers, and the bloom programs are
                // released afterwards.
                super.onDispose();
                for ( OpenGL33VariantBloomEffectRenderState bloomEffectRenderState : bloomEffectRenderStates )
                {
                    bloomEffectRenderState.dispose();
                }
            }
            
            @Override
            protected void onDeleteVbos( )
            {
                onDeleteVao( meshModelVao );
                onDeleteVbo( meshModelVbo );
                onDeleteVbo( meshModelMatrixVbo );
                onDeleteVao( spriteVao );
                onDeleteVbo( spriteQuadVbo );
                onDeleteVbo( spriteInstanceVbo );
                onDeleteVao( elementVao );
                onDeleteVbo( elementInstanceVbo );
                onDeleteUbo( ambientUniformBlockUbo );
                onDeleteUbo( viewUniformBlockUbo );
                onDeleteUbo( viewportUniformBlockUbo );
                onDeleteUbo( hardLightUniformBlockUbo );
                onDeleteUbo( softLightUniformBlockUbo );
            }
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdateWireframeColor( float r , float g , float b , float a )
            {
                // The wireframe program is put in use first so its colour uniform is written.
                meshWireframeShader.onUse();
                reusableVectorBuffer.onBufferingStarted();
                reusableVectorBuffer.onBufferFloat( r );
                reusableVectorBuffer.onBufferFloat( g );
                reusableVectorBuffer.onBufferFloat( b );
                reusableVectorBuffer.onBufferFloat( a );
                reusableVectorBuffer.onBufferingFinished();
                onSetUniformVectorValue( meshWireframeShader.getWireframeColorUniform() , reusableVectorBuffer );
            }
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdatePerspectiveUniforms( Perspective perspective )
            {
                // Buffer and bind viewUniformBlock
                onBindUbo( viewUniformBlockUbo );
                viewUniformBlockBuffer.onBufferingStarted();
                viewUniformBlockBuffer.onBufferMatrix( perspective.getCamera().getViewMatrix() );
                viewUniformBlockBuffer.onBufferMatrix( perspective.getCamera().getViewProjectionMatrix() );
                viewUniformBlockBuffer.onBufferVector( perspective.getCamera().getEyePosition() );
                viewUniformBlockBuffer.onBufferFloat( 0 ); // 4 byte padding
                viewUniformBlockBuffer.onBufferingFinished();
                onBufferUbo( viewUniformBlockBuffer );
            }
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdateViewportUniforms( float width , float height , float minimumDrawDistance )
            {
                // Buffer and bind viewportUniformBlock
                onBindUbo( viewportUniformBlockUbo );
                // Four floats fill viewData: width, height, minimum draw distance and a pad.
                viewportUniformBlockBuffer.onBufferingStarted();
                viewportUniformBlockBuffer.onBufferFloat( width );
                viewportUniformBlockBuffer.onBufferFloat( height );
                viewportUniformBlockBuffer.onBufferFloat( minimumDrawDistance );
                viewportUniformBlockBuffer.onBufferFloat( 0 ); // 4 byte padding
                viewportUniformBlockBuffer.onBufferingFinished();
                onBufferUbo( viewportUniformBlockBuffer );
            }
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdateAmbientUniforms( Universe universe )
            {
                // Colour then layer translucency fill ambientData.
                onBindUbo( ambientUniformBlockUbo );
                ambientUniformBlockBuffer.onBufferingStarted();
                ambientUniformBlockBuffer.onBufferVector( universe.getAmbientLight() ); // 12 byte color
                ambientUniformBlockBuffer.onBufferFloat( currentMeshTranslucency ); // 4 byte translucency
                ambientUniformBlockBuffer.onBufferingFinished();
                onBufferUbo( ambientUniformBlockBuffer );
            }
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdateBlurDataUniforms( float horizontalStep , float verticalStep , float viewportDimension , float blurRadius , float blurIntensity , float blurDecayFactor )
            {
                // Step directions, viewport dimension and radius
                reusableVectorBuffer.onBufferingStarted();
                reusableVectorBuffer.onBufferFloat( horizontalStep );
                reusableVectorBuffer.onBufferFloat( verticalStep );
                reusableVectorBuffer.onBufferFloat( viewportDimension );
                reusableVectorBuffer.onBufferFloat( blurRadius );
                reusableVectorBuffer.onBufferingFinished();
                onSetUniformVectorValue( blurShader.getDataUniform() , reusableVectorBuffer );
                
                // Intensity and decay factor
                reusableVectorBuffer.onBufferingStarted();
                reusableVectorBuffer.onBufferFloat( blurIntensity );
                reusableVectorBuffer.onBufferFloat( blurDecayFactor );
                reusableVectorBuffer.onBufferFloat( 0 );
                reusableVectorBuffer.onBufferFloat( 0 );
                reusableVectorBuffer.onBufferingFinished();
                onSetUniformVectorValue( blurShader.getBlurUniform() , reusableVectorBuffer );
            }
            
            @Override
            protected void onUpdateBlendUniform( float exposure )
            {
                onSetUniformValue( blendShader.getExposureUniform() , exposure );
            }
            
            protected abstract void onBufferUbo( LocalBuffer localBuffer );
            
            protected abstract void onBindUbo( GLBuffer ubo );
            
            @SuppressWarnings( "unchecked" )
            @Override
            protected void onUpdateHardLightUniforms( ArrayList < DirectionalLight > uniDirectionalLights , ArrayList < PointLight > uniPointLights )
            {
                // Each slot is always written, using empty vectors for missing or disabled lights,
                // so the block layout stays fixed; w components carry 1, shine, a pad or radius,
                // and attenuation ends with 1.
                hardLightUniformBlockBuffer.onBufferingStarted();
                onBindUbo( hardLightUniformBlockUbo );
                
                // Set relevant uniforms
                for ( int index = 0 ; index < glSettings.getMaximumHardDirectionalLights() ; ++index )
                {
                    if ( index < uniDirectionalLights.size() )
                    {
                        DirectionalLight light = uniDirectionalLights.get( index );
                        if ( light.isEnabled() )
                        {
                            hardLightUniformBlockBuffer.onBufferVector( light.getDiffuseColor() );
                            hardLightUniformBlockBuffer.onBufferFloat( 1.0f );
                            hardLightUniformBlockBuffer.onBufferVector( light.getSpecularColor() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getShine() );
                            hardLightUniformBlockBuffer.onBufferVector( light.getDirection() );
                            hardLightUniformBlockBuffer.onBufferFloat( 0 ); // Padding
                        }
                        else
                        {
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                    else
                    {
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                    }
                }
                
                for ( int index = 0 ; index < glSettings.getMaximumHardPointLights() ; ++index )
                {
                    if ( index < uniPointLights.size() )
                    {
                        PointLight light = uniPointLights.get( index );
                        if ( light.isEnabled() )
                        {
                            hardLightUniformBlockBuffer.onBufferVector( light.getDiffuseColor() );
                            hardLightUniformBlockBuffer.onBufferFloat( 1.0f );
                            hardLightUniformBlockBuffer.onBufferVector( light.getSpecularColor() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getShine() );
                            hardLightUniformBlockBuffer.onBufferVector( light.getLocation() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getRadius() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getConstantAttenuation() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getLinearAttenuation() );
                            hardLightUniformBlockBuffer.onBufferFloat( light.getExponentialAttenuation() );
                            hardLightUniformBlockBuffer.onBufferFloat( 1.0f );
                        }
                        else
                        {
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                            hardLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                    else
                    {
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                        hardLightUniformBlockBuffer.onBufferEmptyVector();
                    }
                }
                
                // Buffer hard light uniform block
                hardLightUniformBlockBuffer.onBufferingFinished();
                onBufferUbo( hardLightUniformBlockBuffer );
            }
            
            /**
             * Draws a model's entities in batches of at most meshEntitiesPerDraw; 50 entities with
             * 21 per draw take 21, 21 and 8.
             */
            @Override
            protected void onDrawMeshEntities( final EntitySet < MeshEntity , MeshModel > set , boolean wireframe ) throws Exception
            {
                // Work out how many entities to draw at once
                int entityCount = set.getEntities().size();
                int remaining = entityCount;
                int index = 0;
                while ( remaining > 0 )
                {
                    int maximumEntities = Math.min( remaining , meshEntitiesPerDraw );
                    
                    // Buffer mesh model matrices
                    meshModelMatrixBuffer.onBufferingStarted();
                    softLightUniformBlockBuffer.onBufferingStarted();
                    int maxIndex = index + maximumEntities;
                    for ( ; index < maxIndex ; ++index )
                    {
                        // Recalculate if necessary
                        MeshEntity entity = set.getEntities().get( index );
                        // Model matrices are refreshed before buffering so stale transforms are
                        // never drawn.
                        recalculatEntityMatrixIfNecessary( entity );
                        
                        // Buffer matrix
                        meshModelMatrixBuffer.onBufferMatrix( entity.getModelMatrix() );
                        
                        // Buffer soft lights
                        if ( !wireframe )
                        {
                            updateSoftLighting( entity );
                        }
                    }
                    
                    // Fill the rest of the buffer space with null lighting
                    for ( int nullLightIndex = maximumEntities ; nullLightIndex < meshEntitiesPerDraw ; ++nullLightIndex )
                    {
                        for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftDirectionalLights() ; ++lightIndex )
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                        for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftPointLights() ; ++lightIndex )
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                    
                    // Bind and buffer mesh model space matrices
                    meshModelMatrixBuffer.onBufferingFinished();
                    onBindVbo( meshModelMatrixVbo );
                    onBufferVbo( meshModelMatrixBuffer );
                    
                    // Bind and buffer soft lights
                    softLightUniformBlockBuffer.onBufferingFinished();
                    onBindUbo( softLightUniformBlockUbo );
                    onBufferUbo( softLightUniformBlockBuffer );
                    
                    // Draw
                    onDrawArraysInstancedTriangles( getModelVertexMappingIndex( set.getModel().getMesh().getMapping() ) , getModelVertexMappingLength( set.getModel().getMesh().getMapping() ) , maximumEntities );
                    
                    remaining -= maximumEntities;
                }
            }
            
            /**
             * Same batching as entities, using each attachment's own matrix and its owning
             * entity's soft lights.
             */
            @Override
            protected void onDrawMeshAttachments( MeshAttachmentSet attachments , boolean wireframe ) throws Exception
            {
                // Work out how many attachments to draw at once
                int attachmentCount = attachments.getAttachments().size();
                int remaining = attachmentCount;
                int index = 0;
                while ( remaining > 0 )
                {
                    int maximumAttachments = Math.min( remaining , meshEntitiesPerDraw );
                    
                    // Buffer mesh model matrices
                    meshModelMatrixBuffer.onBufferingStarted();
                    softLightUniformBlockBuffer.onBufferingStarted();
                    int maxIndex = index + maximumAttachments;
                    for ( ; index < maxIndex ; ++index )
                    {
                        // Get mesh attachment
                        MeshAttachment attachment = attachments.getAttachments().get( index );
                        
                        // Buffer its matrix
                        meshModelMatrixBuffer.onBufferMatrix( attachment.getModelMatrix() );
                        
                        // Buffer soft lights
                        if ( !wireframe )
                        {
                            updateSoftLighting( attachment.getEntity() );
                        }
                    }
                    
                    // Fill the rest of the buffer space with null lighting
                    for ( int nullLightIndex = maximumAttachments ; nullLightIndex < meshEntitiesPerDraw ; ++nullLightIndex )
                    {
                        for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftDirectionalLights() ; ++lightIndex )
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                        for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftPointLights() ; ++lightIndex )
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                    
                    // Bind and buffer mesh model space matrices
                    meshModelMatrixBuffer.onBufferingFinished();
                    onBindVbo( meshModelMatrixVbo );
                    onBufferVbo( meshModelMatrixBuffer );
                    
                    // Bind and buffer soft lights
                    softLightUniformBlockBuffer.onBufferingFinished();
                    onBindUbo( softLightUniformBlockUbo );
                    onBufferUbo( softLightUniformBlockBuffer );
                    
                    // Draw
                    onDrawArraysInstancedTriangles( getModelVertexMappingIndex( attachments.getModel().getMesh().getMapping() ) , getModelVertexMappingLength( attachments.getModel().getMesh().getMapping() ) , maximumAttachments );
                    
                    remaining -= maximumAttachments;
                }
                
            }
            
            /**
             * Groups sprites by current texture, then for each group binds the texture and draws
             * batches of up to spriteEntitiesPerDraw instanced quads; group order follows HashMap
             * iteration and is not fixed.
             */
            @Override
            protected void onDrawSpriteEntities( float viewportHeight , List < SpriteEntity > spriteEntities ) throws Exception
            {
                spriteEntityMap.clear();
                
                // Group sprites by texture
                for ( final SpriteEntity entity : spriteEntities )
                {
                    Texture spriteTexture = entity.getModel().getSprite().getCurrentTexture();
                    List < SpriteEntity > entities = spriteEntityMap.get( spriteTexture );
                    if ( entities == null )
                    {
                        entities = new ArrayList < SpriteEntity >();
                        spriteEntityMap.put( spriteTexture , entities );
                    }
                    entities.add( entity );
                }
                
                // Loop over that map and draw with the correct textures...
                for ( Map.Entry < Texture , List < SpriteEntity > > mapEntry : spriteEntityMap.entrySet() )
                {
                    // Use the relevant texture
                    useTexture( mapEntry.getKey() , 0 );
                    
                    List < SpriteEntity > entities = mapEntry.getValue();
                    
                    // Work out how many entities to draw at once
                    int entityCount = entities.size();
                    int remaining = entityCount;
                    int index = 0;
                    while ( index < entityCount )
                    {
                        int maximumEntities = Math.min( remaining , spriteEntitiesPerDraw );
                        int maximumIndex = index + maximumEntities;
                        
                        spriteBuffer.onBufferingStarted();
                        softLightUniformBlockBuffer.onBufferingStarted();
                        // Buffer sprite instance data along with soft lights
                        for ( int entityIndex = index ; entityIndex < maximumIndex ; ++entityIndex )
                        {
                            final SpriteEntity entity = entities.get( entityIndex );
                            
                            // Buffer data
                            spriteBuffer.onBufferVector( entity.getLocation() );
                            spriteBuffer.onBufferFloat( entity.getModel().getShineValue() );
                            spriteBuffer.onBufferFloat( entity.getSize() );
                            spriteBuffer.onBufferFloat( entity.getTranslucency() );
                            
                            // Buffer soft lighting
                            updateSoftLighting( entity );
                        }
                        
                        // Fill the rest of the buffer space with null lighting
                        for ( int nullLightIndex = maximumEntities ; nullLightIndex < spriteEntitiesPerDraw ; ++nullLightIndex )
                        {
                            for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftDirectionalLights() ; ++lightIndex )
                            {
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                            }
                            for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftPointLights() ; ++lightIndex )
                            {
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                            }
                        }
                        
                        // Fill the remaining instance space with zeros
                        for ( int dummyIndex = 0 ; dummyIndex < ( spriteEntitiesPerDraw - maximumEntities ) ; ++dummyIndex )
                        {
                            spriteBuffer.onBufferFloat( 0 );
                            spriteBuffer.onBufferFloat( 0 );
                            spriteBuffer.onBufferFloat( 0 );
                            spriteBuffer.onBufferFloat( 0 );
                            spriteBuffer.onBufferFloat( 0 );
                            spriteBuffer.onBufferFloat( 0 );
                        }
                        
                        // Bind and buffer sprite instance data
                        spriteBuffer.onBufferingFinished();
                        onBindVbo( spriteInstanceVbo );
                        onBufferVbo( spriteBuffer );
                        
                        // Bind and buffer soft lights
                        softLightUniformBlockBuffer.onBufferingFinished();
                        onBindUbo( softLightUniformBlockUbo );
                        onBufferUbo( softLightUniformBlockBuffer );
                        
                        // Draw
                        onDrawArraysInstancedTriangles( 0 , 6 , maximumEntities ); // 6 as we have 6 vertices for two
                                                                                   // triangles making up a quad
                        
                        index += maximumEntities;
                        remaining -= maximumEntities;
                    }
                }
            }
            
            /**
             * Writes one element as six vertices of 11 floats in corner order top-right, top-left,
             * bottom-left, bottom-left, bottom-right, top-right, matching the element shader's UV
             * table.
             */
            private void bufferElement( Element element )
            {
                // Cache as a variable for later repeated access...
                float elementX = element.getX().getValue();
                float elementY = element.getY().getValue();
                float elementWidth = element.getWidth().getValue();
                float elementHeight = element.getHeight().getValue();
                
                // Scale according to view coordinates
                if ( variableRenderResolutionFactorEnabled )
                {
                    elementX *= currentResolutionFactor;
                    elementY *= currentResolutionFactor;
                    elementWidth *= currentResolutionFactor;
                    elementHeight *= currentResolutionFactor;
                }
                
                // Six vertices (two triangles), each with location, visible angle range, visible UV bounds, flips and
                // translucency
                elementInstanceBuffer.onBufferFloat( elementX + elementWidth );
                elementInstanceBuffer.onBufferFloat( elementY + elementHeight );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
                
                elementInstanceBuffer.onBufferFloat( elementX );
                elementInstanceBuffer.onBufferFloat( elementY + elementHeight );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
                
                elementInstanceBuffer.onBufferFloat( elementX );
                elementInstanceBuffer.onBufferFloat( elementY );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
                
                elementInstanceBuffer.onBufferFloat( elementX );
                elementInstanceBuffer.onBufferFloat( elementY );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
                
                elementInstanceBuffer.onBufferFloat( elementX + elementWidth );
                elementInstanceBuffer.onBufferFloat( elementY );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
                
                elementInstanceBuffer.onBufferFloat( elementX + elementWidth );
                elementInstanceBuffer.onBufferFloat( elementY + elementHeight );
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartAngle() ); // Start angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndAngle() ); // End angle
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartWidth() ); // Start width
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndWidth() ); // End width
                elementInstanceBuffer.onBufferFloat( element.getVisibleStartHeight() ); // Start height
                elementInstanceBuffer.onBufferFloat( element.getVisibleEndHeight() ); // End height
                elementInstanceBuffer.onBufferFloat( element.getFlipX() ); // X image flip
                elementInstanceBuffer.onBufferFloat( element.getFlipY() ); // Y image flip
                elementInstanceBuffer.onBufferFloat( element.getTranslucency() ); // Translucency
            }
            
            /**
             * Draws elements in batches of elementsPerDraw; textures are bound per element but
             * drawn after the loop, so all elements in one batch use the texture bound last.
             */
            @Override
            protected void onDrawElements( List < Element > elements ) throws Exception
            {
                int elementCount = elements.size();
                int remaining = elementCount;
                int index = 0;
                while ( remaining > 0 )
                {
                    int maximumElements = Math.min( remaining , elementsPerDraw );
                    int maximumIndex = index + maximumElements;
                    
                    elementInstanceBuffer.onBufferingStarted();
                    for ( int elementIndex = index ; elementIndex < maximumIndex ; ++elementIndex )
                    {
                        final Element element = elements.get( elementIndex );
                        
                        useTexture( element.getSprite().getCurrentTexture() , 0 );
                        
                        bufferElement( element );
                    }
                    
                    // Bind and buffer element instance data
                    elementInstanceBuffer.onBufferingFinished();
                    onBindVbo( elementInstanceVbo );
                    onBufferVbo( elementInstanceBuffer );
                    
                    // Draw
                    onDrawArrays( 0 , maximumElements * 6 );
                    
                    index += maximumElements;
                    remaining -= maximumElements;
                }
            }
            
            /**
             * Draws a single element, such as the render element used by effect passes, with its
             * sprite's texture on unit 0.
             */
            @Override
            protected void onDrawElement( Element element ) throws Exception
            {
                elementInstanceBuffer.onBufferingStarted();
                
                Texture spriteTexture = element.getSprite().getCurrentTexture();
                useTexture( spriteTexture , 0 );
                bufferElement( element );
                elementInstanceBuffer.onBufferingFinished();
                onBindVbo( elementInstanceVbo );
                onBufferVbo( elementInstanceBuffer );
                
                // Draw
                onDrawArrays( 0 , 6 );
            }
            
            /**
             * Appends one entity's soft light struct to the soft light block, filled with empty
             * vectors when the entity is not lightable, so each entity takes exactly one struct
             * and array index matches instance index.
             */
            private void updateSoftLighting( final Entity entity )
            {
                if ( entity.isLightable() )
                {
                    // Call any necessary calculate functions to keep the soft lights up-to-date
                    recalculateEntityLightsIfNecessary( entity , glSettings.getMaximumSoftDirectionalLights() , glSettings.getMaximumSoftPointLights() );
                    
                    // Loop over lights and buffer them up
                    for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftDirectionalLights() ; ++lightIndex )
                    {
                        if ( lightIndex < getSoftDirectionalLights( entity ).size() )
                        {
                            DirectionalLight light = getSoftDirectionalLights( entity ).get( lightIndex );
                            if ( light.isEnabled() )
                            {
                                softLightUniformBlockBuffer.onBufferVector( light.getDiffuseColor() );
                                softLightUniformBlockBuffer.onBufferFloat( 1.0f );
                                softLightUniformBlockBuffer.onBufferVector( light.getSpecularColor() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getShine() );
                                softLightUniformBlockBuffer.onBufferVector( light.getDirection() );
                                softLightUniformBlockBuffer.onBufferFloat( 0 ); // Padding
                            }
                            else
                            {
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                            }
                        }
                        else
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                    
                    // Loop over point lights and buffer them as many as allowed
                    for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftPointLights() ; ++lightIndex )
                    {
                        if ( lightIndex < getSoftPointLights( entity ).size() )
                        {
                            PointLight light = getSoftPointLights( entity ).get( lightIndex );
                            if ( light.isEnabled() )
                            {
                                softLightUniformBlockBuffer.onBufferVector( light.getDiffuseColor() );
                                softLightUniformBlockBuffer.onBufferFloat( 1.0f );
                                softLightUniformBlockBuffer.onBufferVector( light.getSpecularColor() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getShine() );
                                softLightUniformBlockBuffer.onBufferVector( light.getLocation() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getRadius() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getConstantAttenuation() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getLinearAttenuation() );
                                softLightUniformBlockBuffer.onBufferFloat( light.getExponentialAttenuation() );
                                softLightUniformBlockBuffer.onBufferFloat( 1.0f );
                            }
                            else
                            {
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                                softLightUniformBlockBuffer.onBufferEmptyVector();
                            }
                        }
                        else
                        {
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                            softLightUniformBlockBuffer.onBufferEmptyVector();
                        }
                    }
                }
                else
                {
                    // Need to put in empty lights then
                    for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftDirectionalLights() ; ++lightIndex )
                    {
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                    }
                    
                    for ( int lightIndex = 0 ; lightIndex < glSettings.getMaximumSoftPointLights() ; ++lightIndex )
                    {
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                        softLightUniformBlockBuffer.onBufferEmptyVector();
                    }
                }
            }
            
        }
        
    }
    
}
