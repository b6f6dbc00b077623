/*
 * Drives a render loop on top of View. Each onFrame reads the clock through onGetCurrentTime and
 * scales the elapsed time by speed. Unless paused, it runs timed and per-frame events; it then
 * filters and renders the main perspective and every visible embedded view, polls the input
 * devices and reports the frame to the listener. Subclasses supply the platform parts through the
 * abstract hooks: time, texture manager, frame start and end, and the render calls. lastFrame
 * links consecutive frames, and the layers field is rewritten for each perspective as its filters
 * run. The engine also builds model matrices for mesh entities and their attachment trees, and
 * picks the lights each entity uses.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.camera.Camera;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.input.InputDevice;
import com.jalrilin.photon.texture.TextureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public abstract class Engine<Settings extends EngineSettings> extends View{

    /**
     * Clock reading of the previous frame; the next delta is measured from it, and
     * onInitialisation and resume reset it so that earlier time is not counted.
     */
    private long lastFrame;
    private EntityLayers layers;
    /**
     * FPS counter: countdown gathers delta until it reaches 1000, and frames counts the onFrame
     * calls in that window.
     */
    private long countdown=0;
    private int frames=0;
    private EngineListener listener;
    private ArrayList<TimedEngineEvent> timedEvents;
    private ArrayList<FrameEngineEvent> frameEvents;
    private ArrayList<InputDevice> inputDevices;
    protected TextureManager<Settings> textureManager;
    /**
     * Flat list of every view added below this one, nested ones included, in the order viewAdded
     * reaches them; onFrame renders the visible ones in this order.
     */
    private ArrayList<View> embeddedViews;
    private boolean paused;
    /**
     * Multiplier on delta, applied only when it is positive and not 1.
     */
    private float speed;
    
    public Engine(EngineListener listener,Universe universe,Camera camera){
        super(new Perspective(universe,camera,0,0),new Dimension(0),new Dimension(0),new Dimension(0),new Dimension(0));
        this.listener=listener;
        timedEvents=new ArrayList<TimedEngineEvent>();
        frameEvents=new ArrayList<FrameEngineEvent>();
        inputDevices=new ArrayList<InputDevice>();
        // createTextureManager runs inside this constructor, before any subclass field
        // initialisers or constructor body, so an override can only use state that already exists
        // at that point.
        textureManager=createTextureManager();
        embeddedViews=new ArrayList<View>();
        paused=false;
        speed=1;
    }

    public boolean isPaused(){
        return paused;
    }
    
    public TextureManager<Settings> getTextureManager(){
        return textureManager;
    }

    /**
     * Returns its argument so the caller can keep it for removeEngineEvent; a non-positive
     * interval is passed to onError, and the event is added either way.
     */
    public TimedEngineEvent addEngineEvent(TimedEngineEvent engineEvent){
        if(engineEvent.getInterval()<=0){
            onError(new Exception("Timed event was added with an interval of 0."));
        }
        timedEvents.add(engineEvent);
        return engineEvent;
    }

    public void removeEngineEvent(TimedEngineEvent engineEvent){
        timedEvents.remove(engineEvent);
    }
    
    public FrameEngineEvent addEngineEvent(FrameEngineEvent engineEvent){
        frameEvents.add(engineEvent);
        return engineEvent;
    }

    public void removeEngineEvent(FrameEngineEvent engineEvent){
        frameEvents.remove(engineEvent);
    }
    
    /**
     * With runExpiry, events are taken off the front one at a time, frame events before timed
     * ones, so each onExpiry runs after its event is gone. The loops run until the lists are
     * empty, so events added from inside onExpiry are removed as well.
     */
    public void removeAllEvents(boolean runExpiry){
        if(runExpiry){
            while(!frameEvents.isEmpty()){
                frameEvents.remove(0).onExpiry();
            }
            while(!timedEvents.isEmpty()){
                timedEvents.remove(0).onExpiry();
            }
        }else{
            frameEvents.clear();
            timedEvents.clear();
        }
    }
    
    public int getEventCount(){
        return frameEvents.size()+timedEvents.size();
    }
    
    /**
     * Registering the same device twice is ignored; a newly registered device is given this
     * engine's listener.
     */
    public void registerInputDevice(InputDevice inputDevice){
        if(!inputDevices.contains(inputDevice)){
            inputDevice.setListener(listener);
            inputDevices.add(inputDevice);
        }
    }
    
    public void deRegisterInputDevice(InputDevice inputDevice){
        inputDevices.remove(inputDevice);
    }
    
    public void pause(){
        paused=true;
    }
    
    /**
     * The first delta after this call counts from the moment of resuming.
     */
    public void resume(){
        lastFrame=onGetCurrentTime();
        paused=false;
    }
    
    public void setSpeed(float speed){
        this.speed=speed;
    }
    
    /**
     * Turns the checked exception from View into an onError report, so callers need no try block.
     */
    public void recalculateDimensions(){
        try {
            super.recalculateDimensions();
        }catch (Exception ex) {
            onError(ex);
        }
    }
    
    public abstract void checkErrors();
    protected abstract TextureManager<Settings> createTextureManager();
    protected abstract void onFrameEnd()throws Exception;
    protected abstract boolean onFrameStart()throws Exception;
    protected abstract void onChildViewRenderPreparation(View childView)throws Exception;
    protected abstract void onMainViewRenderPreparation()throws Exception;
    protected abstract void onRenderPerspective(Perspective perspective,boolean cameraUpdated,EntityLayers layers,List<Element> elements,boolean refreshElements)throws Exception;
    protected abstract long onGetCurrentTime();
    protected abstract void onDebug(String debug);
    
    public abstract void runNextFrame(Runnable runnable);
    
    /**
     * Logs to standard output and then forwards to the listener, which must be non-null here.
     */
    public void onError(Exception ex){
        System.out.println("Engine Error: "+ex.getMessage());
        ex.printStackTrace(System.out);
        listener.onError(ex);
    }
    
    /**
     * Taking the clock here keeps the first frame's delta from spanning all the time before
     * start-up.
     */
    protected void onInitialisation(){
        lastFrame=onGetCurrentTime();
        recalculateDimensions();
    }
    
    protected void onInitialisationComplete(){
        listener.onEngineInitialisation();
    }
    
    protected void onResize(){
        recalculateDimensions();
        listener.onEngineResized();
    }
    
    protected void onFrame()throws Exception{
        long currentFrame=onGetCurrentTime();
        long delta=currentFrame-lastFrame;
        // The compound assignment truncates back to long: delta 15 at speed 1.5 gives 22, and at
        // speed 0.5 gives 7. A speed of zero or below leaves delta unscaled.
        if(speed!=1&&speed>0){
            delta*=speed;
        }
        // countdown uses the scaled delta, so at speed 2 the FPS line prints about every 500 real
        // milliseconds. Subtracting 1000 instead of zeroing carries the overshoot into the next
        // window.
        countdown+=delta;
        frames++;
        if(countdown>=1000){
            onDebug("FPS: "+frames);
            countdown-=1000;
            frames=0;
        }
        
        boolean proceed=onFrameStart();
        
        // When the subclass declines the frame, lastFrame still advances, so the skipped time is
        // dropped instead of being added to the next delta.
        if(!proceed){
            lastFrame=currentFrame;
            return;
        }
        
        // Pausing only freezes events; rendering, input polling and the listener callback still
        // run with the real delta.
        if(!paused){
            updateTimedEvents(delta);
            updateFrameEvents(delta);
        }
        
        onMainViewRenderPreparation();
        // The main view goes first, then each visible embedded view, each one after its own render
        // preparation hook.
        updatePerspective(getPerspective(),getElements(),true,delta);
        
        for(int a=0;a<embeddedViews.size();a++){
            View childView=embeddedViews.get(a);
            if(childView.isVisible()){
                onChildViewRenderPreparation(childView);
                updatePerspective(childView.getPerspective(),childView.getElements(),true,delta);
            }
        }
        
        // Input is polled after all rendering, with the same delta.
        for(int a=0;a<inputDevices.size();a++){
            inputDevices.get(a).pollInput(delta);
        }
        
        listener.onFrame(delta);
        
        onFrameEnd();
        
        lastFrame=currentFrame;
    }

    /**
     * Chains the perspective's filters. layers starts as the universe's layers, and each filter
     * that refilters reads the current layers and replaces them with its own output, so a later
     * filter refines the result of the earlier ones. Filters are consulted only when the camera
     * moved or the perspective needs a refilter. renderTo reaches the subclass as refreshElements.
     */
    private void updatePerspective(Perspective perspective,List<Element> elements,boolean renderTo,long delta)throws Exception{
        boolean refilterRequired=perspective.needsRefilter();
        boolean cameraUpdated=perspective.getCamera().wasUpdated();
        layers=perspective.getUniverse().getLayers();
        if(cameraUpdated||refilterRequired){
            for(int a=0;a<perspective.getEntityFilters().size();a++){
                EntityFilter entityFilter=perspective.getEntityFilters().get(a);
                boolean refilter=entityFilter.shouldRefilter();
                boolean complete=false;
                // On a forced refilter, the filtered layers' onFrame runs only for its effect and
                // the refilter always happens. Otherwise the refilter happens when that onFrame
                // returns true, or when the camera moved and the filter asks to follow camera
                // updates.
                if(refilter||perspective.shouldRefilterEveryFrame()){
                    entityFilter.getFilteredLayers().onFrame();
                    complete=true;
                }else{
                    complete=entityFilter.getFilteredLayers().onFrame();
                    if(complete||(cameraUpdated&&entityFilter.shouldRefilterOnCameraUpdate())){
                        complete=true;
                    }
                }
                if(complete){
                    entityFilter.onRefilterLayers(layers);
                    layers=entityFilter.getFilteredLayers();
                }
            }
        }
        // The last filter's output is rendered even on frames where nothing was refiltered, so the
        // previous result is reused until the next refilter.
        if(perspective.getLastEntityFilter()!=null){
            layers=perspective.getLastEntityFilter().getFilteredLayers();
        }
        layers.onFrame();
        onRenderPerspective(perspective,cameraUpdated,layers,elements,renderTo);
    }

    /**
     * Each event's intervalRemaining counts down. The first pass charges every event the full
     * delta; later passes charge only the leftover that each event stored in its deduction after
     * firing, until no event has any left. Example: interval 100, remaining 30, delta 250. Pass
     * one fires and stores 220, pass two fires and stores 120, pass three fires and stores 20, and
     * pass four leaves remaining 80: three invocations for 250 ms.
     */
    private void updateTimedEvents(long delta){
        //Deductions represent the remaining amount of delta which has not been used in previous events over one or more passes.
        boolean useDeltas=true,rerun=true;
        while(rerun){
            rerun=false;
            for(int a=0;a<timedEvents.size();){
                long currentDeductions=0;
                TimedEngineEvent event=timedEvents.get(a);
                if(useDeltas){
                    currentDeductions=delta;
                }else{
                    currentDeductions=event.getDeduction();
                }
                // A zero charge means nothing to do; in later passes this skips the events that
                // did not overshoot.
                if(currentDeductions!=0){
                    event.setDeduction(0);
                    if(event.getIntervalRemaining()==currentDeductions){
                        event.setIntervalRemaining(event.getInterval());
                        event.setInvocationCount(event.getInvocationCount()+1);
                        event.onInvocation();
                    }else if(event.getIntervalRemaining()>currentDeductions){
                        event.setIntervalRemaining(event.getIntervalRemaining()-currentDeductions);
                    }else{
                        // Overshoot case: the event fires and the extra time is saved as its
                        // deduction for the next pass.
                        event.setInvocationCount(event.getInvocationCount()+1);
                        //Compute the delta and deductions for the next event based on the deductions of this event
                        long nextDelta=currentDeductions-event.getIntervalRemaining();
                        // Only a positive interval schedules another pass; with an interval of 0,
                        // the same leftover would otherwise fire the event again on every pass
                        // without end.
                        if(event.getInterval()>0){
                            event.setDeduction(nextDelta);
                            rerun=true;
                        }
                        event.setIntervalRemaining(event.getInterval());
                        event.onInvocation();
                    }
                    // An invocations value of 0 means unlimited. Once the count reaches the limit
                    // the event is removed and a stays put, since the next event has shifted into
                    // slot a.
                    if(event.getInvocations()!=0&&event.getInvocationCount()==event.getInvocations()){
                        timedEvents.remove(a);
                        event.onExpiry();
                    }else{
                        a++;
                    }
                }else{
                    a++;
                }
            }
            //Run again but use any deductions
            useDeltas=false;
        }
    }
    
    /**
     * A lifespan of 0 means no limit. A limited event receives at most its remaining lifespan as
     * delta but loses the full delta: lifespan 10 with delta 16 gets onFrame(10), drops to -6 and
     * expires. The a-- revisits the slot the next event moved into.
     */
    private void updateFrameEvents(long delta){
        for(int a=0;a<frameEvents.size();a++){
            FrameEngineEvent event=frameEvents.get(a);
            long eventDelta=delta;
            if(event.getLifespan()!=0&&event.getLifespan()<delta){
                eventDelta=event.getLifespan();
            }
            event.onFrame(eventDelta);
            if(event.getLifespan()!=0){
                event.setLifespan(event.getLifespan()-delta);
                if(event.getLifespan()<=0){
                    frameEvents.remove(a);
                    event.onExpiry();
                    a--;
                }
            }
        }
    }
    
    /**
     * Registers v and then, recursively, its nested views, so embeddedViews lists a parent before
     * its children; each view's perspective is added to its universe after those of its children.
     */
    @Override
    protected void viewAdded(View v) {
        embeddedViews.add(v);
        for(int a=0;a<v.getViews().size();a++){
            viewAdded(v.getViews().get(a));
        }
        v.getPerspective().getUniverse().addPerspective(v.getPerspective());
    }

    /**
     * Mirror of viewAdded: removes the view, its nested views and their perspectives from their
     * universes.
     */
    @Override
    protected void viewRemoved(View v) {
        embeddedViews.remove(v);
        for(int a=0;a<v.getViews().size();a++){
            viewRemoved(v.getViews().get(a));
        }
        v.getPerspective().getUniverse().removePerspective(v.getPerspective());
    }
    
    /**
     * These thin pass-throughs let subclasses read universe, entity, view, layer and mapping data
     * through the engine.
     */
    protected ArrayList<DirectionalLight> getHardDirectionalLights(Universe universe) {
        return universe.getHardDirectionalLights();
    }
    
    protected ArrayList<PointLight> getHardPointLights(Universe universe) {
        return universe.getHardPointLights();
    }
    
    protected ArrayList<DirectionalLight> getSoftDirectionalLights(Entity entity) {
        return entity.getDirectionalLights();
    }

    protected ArrayList<PointLight> getSoftPointLights(Entity entity) {
        return entity.getPointLights();
    }
    
    protected ArrayList<Element> getElementsInView(View view) {
        return view.getElements();
    }
    
    protected ArrayList<EntityLayer> getLayers(EntityLayers layers) {
        return layers.getLayers();
    }
    
    protected Entities getEntities(EntityLayer layer) {
        return layer.getEntities();
    }
            
    protected int getModelVertexMappingIndex(ModelMapping mapping) {
        return mapping.getVertexMappingIndex();
    }

    protected void setModelVertexMappingIndex(ModelMapping mapping, int vertexMappingIndex) {
        mapping.setVertexMappingIndex(vertexMappingIndex);
    }
    
    protected int getModelVertexMappingLength(ModelMapping mapping) {
        return mapping.getVertexMappingLength();
    }

    protected void setModelVertexMappingLength(ModelMapping mapping, int vertexMappingLength) {
        mapping.setVertexMappingLength(vertexMappingLength);
    }
    
    protected int getModelIndexMappingIndex(ModelMapping mapping) {
        return mapping.getIndexMappingIndex();
    }

    protected void setModelIndexMappingIndex(ModelMapping mapping, int indexMappingIndex) {
        mapping.setIndexMappingIndex(indexMappingIndex);
    }
    
    protected int getModelIndexMappingLength(ModelMapping mapping) {
        return mapping.getIndexMappingLength();
    }
    
    protected void setModelIndexMappingLength(ModelMapping mapping, int indexMappingLength) {
        mapping.setIndexMappingLength(indexMappingLength);
    }
    
    /**
     * Runs only for entities flagged for recalculation. Entities with a static matrix keep their
     * stored matrix, but their attachments are still rebuilt from it.
     */
    public void recalculatEntityMatrixIfNecessary(MeshEntity entity){
        if(entity.matrixNeedsRecalculating()){
            
            if(!entity.usesStaticMatrix()){
                Matrix4f modelMatrix = entity.getModelMatrix();
                //Build model matrix
                modelMatrix.setIdentity();

                // LWJGL's translate, rotate and scale multiply on the right, so a vertex goes
                // through these steps in reverse: roll, scale, Z, Y and X rotation, then
                // translation.
                modelMatrix.translate(entity.getLocation());

                // Zero angles and unit scale are skipped because they would leave the matrix
                // unchanged.
                if(entity.getRotation().getX()!=0){
                    modelMatrix = modelMatrix.rotate(entity.getRotation().getX(),PhotonUtils.X_AXIS);
                }

                if(entity.getRotation().getY()!=0){
                    modelMatrix = modelMatrix.rotate(entity.getRotation().getY(),PhotonUtils.Y_AXIS);
                }

                if(entity.getRotation().getZ()!=0){
                    modelMatrix = modelMatrix.rotate(entity.getRotation().getZ(),PhotonUtils.Z_AXIS);
                }
                
                if(entity.getScale().getX()!=1||entity.getScale().getY()!=1||entity.getScale().getZ()!=1){
                    modelMatrix = modelMatrix.scale(entity.getScale()); 
                }
                
                // The roll distance is used directly as the angle about the roll direction, and
                // only when it is positive.
                if(entity.getRollDistance()>0){
                    modelMatrix = modelMatrix.rotate(entity.getRollDistance(),entity.getRollDirection());
                }
                entity.setModelMatrix(modelMatrix);
            }
            
            if(entity.hasAttachments()){
                for(int a=0;a<entity.getAttachments().size();a++){
                    updateAttachmentMatrix(entity.getModelMatrix(),entity.getAttachments().get(a));
                }
            }
        }
    }
    
    /**
     * Builds parent × T(parentPoint) × R × S × T(−selfPoint). A vertex is first shifted so the
     * self attachment point sits at the origin, then scaled, rotated, moved to the parent
     * attachment point and placed by the parent matrix. Example with no rotation, unit scale, self
     * point (1,0,0) and parent point (0,2,0): the vertex (1,0,0) lands at (0,2,0) in parent space.
     */
    private void updateAttachmentMatrix(Matrix4f parentMatrix,MeshAttachment attachment){
        Matrix4f attachmentMatrix=attachment.getModelMatrix();
        
        //Move the attachments location to its centre, so it rotates around it
        attachmentMatrix.setIdentity();
        // negate writes into a fresh Vector3f, so the stored self point is left unchanged.
        attachmentMatrix = attachmentMatrix.translate(attachment.getSelfAttachmentPoint().negate(new Vector3f()));
        
        Matrix4f translationMatrix= new Matrix4f();
        
        //Move the attachment to its point on its parent
        translationMatrix=translationMatrix.translate(attachment.getParentAttachmentPoint());
        
        Matrix4f rotationMatrix=new Matrix4f();
        
        //Rotate the attachment
        if(attachment.getRotation().getX()!=0){
            rotationMatrix=rotationMatrix.rotate(attachment.getRotation().getX(),PhotonUtils.X_AXIS);
        }

        if(attachment.getRotation().getY()!=0){
            rotationMatrix=rotationMatrix.rotate(attachment.getRotation().getY(),PhotonUtils.Y_AXIS);
        }

        if(attachment.getRotation().getZ()!=0){
            rotationMatrix=rotationMatrix.rotate(attachment.getRotation().getZ(),PhotonUtils.Z_AXIS);
        }
         
        
        // Putting the scale to the right of the rotation makes it act along the attachment's own
        // axes before the rotation.
        rotationMatrix.scale(attachment.getScale());
        
        //Combine the local transforms and apply the parent matrix
        Matrix4f translationMatrix2 = Matrix4f.mul(translationMatrix, rotationMatrix, new Matrix4f());
        Matrix4f translationMatrix3 = Matrix4f.mul(translationMatrix2, attachmentMatrix, translationMatrix2);
        Matrix4f modelMatrix = Matrix4f.mul(parentMatrix, translationMatrix3, new Matrix4f());
        attachment.setMatrix(modelMatrix);

        //Recalculate all children
        for(int a=0;a<attachment.getChildren().size();a++){
            // Children take this attachment's world matrix as their parent, so a change here flows
            // down the whole tree.
            updateAttachmentMatrix(modelMatrix,attachment.getChildren().get(a));
        }
    }
    
    /**
     * Rebuilds the entity's light lists from its clusters, but only when it is flagged. The
     * supported counts only decide whether sorting happens; the lists are not trimmed here.
     */
    protected void recalculateEntityLightsIfNecessary(Entity entity,int supportedDirectionalLights,int supportedPointLights){
        if(entity.lightsNeedRecalculating()){
            
            entity.getDirectionalLights().clear();
            entity.getPointLights().clear();
            //Collect enabled lights from the entity's clusters
            for(int a=0;a<entity.getLightClusters().size();a++){
                LightCluster cluster=(LightCluster) entity.getLightClusters().get(a);
                for(int b=0;b<cluster.getDirectionalLights().size();b++){
                    DirectionalLight light=(DirectionalLight) cluster.getDirectionalLights().get(b);
                    if(light.isEnabled()){
                        entity.getDirectionalLights().add(light);
                    }
                }
                for(int b=0;b<cluster.getPointLights().size();b++){
                    PointLight light=(PointLight) cluster.getPointLights().get(b);
                    float distance=PhotonUtils.getDistance(light.getLocation(),entity.getLocation());
                    // A point light counts if it is enabled and within 1.1 times its radius, so
                    // radius 10 accepts distances below 11. Its calculated priority is distance ×
                    // priority: distance 4 and priority 2 give 8. The value is stored on the
                    // shared light and overwritten by each entity's pass, so it matches this
                    // entity only until the next one runs.
                    if(light.isEnabled()&&distance<light.getRadius()*1.1f){
                        entity.getPointLights().add(light);
                        //Use a combined priority of distance and user priority
                        light.setCalculatedPriority(distance*light.getPriority());
                    }
                }
            }
            
            //Sort by priority when there are more lights than the shader supports
            if(entity.getDirectionalLights().size()>supportedDirectionalLights){
                // Sorting uses the lights' natural ordering; a list that fits the supported count
                // keeps its cluster order.
                Collections.sort(entity.getDirectionalLights());
            }
            if(entity.getPointLights().size()>supportedPointLights){
                Collections.sort(entity.getPointLights());
            }
        }
    }
    
}
