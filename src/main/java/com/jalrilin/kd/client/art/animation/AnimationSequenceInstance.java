/*
 * Plays one animation sequence. initialise registers a frame event with the engine that counts
 * down each scheduled event, runs the event's actions against an AnimationContext, and moves the
 * sequence's named anchors every frame. Actions address anchors by identifier to give them
 * straight-line, rotated or arced motion, or start particle effects placed at an anchor; these
 * effects are tracked so they can be torn down. Anchors also follow the caller's source vector,
 * whose movement since the previous frame is added to every anchor. initialise must run before
 * dispose, which stops the sequence early, runs the completion path and ends the live effects.
 */
package com.jalrilin.kd.client.art.animation;

import com.jalrilin.kd.asset.animation.AnimationContext;
import com.jalrilin.kd.asset.animation.AnimationSequence;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.animation.action.AnimationAction;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.particle.ParticleEffectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A playing instance of an animation sequence, tracking its anchors, timed events and particle effects.
 */
public class AnimationSequenceInstance
{
    private AnimationSequence sequence;
    private AnimationProvider animationProvider;
    /**
     * Anchor state by anchor identifier, filled in initialise and looked up by the context
     * callbacks; an action naming an absent anchor gets null.
     */
    private HashMap<String,AnchorState> anchors;
    /**
     * Events still pending: one-shot events are removed after firing, while repeating ones stay.
     */
    private List<EventState> events;
    /**
     * Particle effect wrappers currently running; each removes itself on expiry.
     */
    private List<ParticleEffectState> effects;

    private Engine<?> engine;
    private FrameEngineEvent animationEvent;
    /**
     * Set on expiry or dispose, which makes dispose do nothing once the sequence has ended.
     */
    private boolean completed;
    private Runnable onComplete;

    public AnimationSequenceInstance(AnimationSequence sequence,AnimationProvider animationProvider)
    {
        this.sequence = sequence;
        this.animationProvider = animationProvider;

        anchors = new HashMap<String,AnchorState>();
        effects = new ArrayList<ParticleEffectState>();

        events = new ArrayList<EventState>();

        // Every event gets its own countdown state, starting from its delay.
        for(final AnimationSequence.Event action : sequence.getEvents())
        {
            events.add(new EventState(action));
        }
    }

    public AnimationSequence getSequence()
    {
        return sequence;
    }

    public void setCompletionTask(Runnable onComplete)
    {
        this.onComplete = onComplete;
    }

    /**
     * The source vector is kept by reference and read on every frame, so the caller can move it
     * and carry all anchors along; originalSource is a private copy holding the position last
     * seen.
     */
    public void initialise(final Engine<?> engine, final Universe universe, final EntityLayerProvider entityLayerProvider, final Vector3f source, Vector3f direction, final Random random)
    {
        final Vector3f originalSource = new Vector3f(source);
        final AnimationContext context = new AnimationContext()
        {
            @Override
            public void onParticleEffect(String particleEffect,String anchor,boolean headedSpell,long duration) throws Exception
            {
                final AnchorState anchorState = anchors.get(anchor);
                // For a headed spell the effect is given the anchor's own location vector, which
                // the frame loop keeps updating, so the effect follows the anchor; otherwise a
                // copy leaves the effect where the anchor was when the event fired.
                final Vector3f location = headedSpell ? anchorState.getLocation() : new Vector3f(anchorState.getLocation());

                final ParticleEffectAnimation particleEffectAnimation = animationProvider.getParticleEffectAnimation(particleEffect);
                // The effect's frame event is wrapped so the engine expires it after the duration
                // given by the action, and the wrapper is tracked in effects for dispose.
                final ParticleEffectState state = new ParticleEffectState(duration,animationProvider.createParticleEffectInstance(particleEffectAnimation).createParticleEffectEvent(engine,universe,entityLayerProvider.getEntityLayer(particleEffectAnimation),new ParticleEffectContext(location,random)));

                engine.addEngineEvent(state);
                effects.add(state);
            }

            @Override
            public void onAnchorArc(String anchor,float speed,float arcHeight,float arcDistance,float arcSpeed) throws Exception
            {
                // setArc resets the travelled distance to 0 and centres the arc half the arc
                // distance ahead of the anchor along its current direction.
                final AnchorState anchorState = anchors.get(anchor);

                anchorState.setSpeed(speed);
                anchorState.setArc(arcHeight,arcDistance,arcSpeed);
            }

            @Override
            public void onAnchorDirection(String anchor,float speed,float directionX,float directionY,float directionZ) throws Exception
            {
                final AnchorState anchorState = anchors.get(anchor);

                anchorState.setSpeed(speed);
                // The direction is normalised so speed alone sets how far the anchor moves per
                // unit of elapsed time.
                anchorState.getDirection().set(PhotonUtils.normaliseVector(new Vector3f(directionX,directionY,directionZ)));
            }

            @Override
            public void onAnchorTrajectory(String anchor,float speed,float xDegrees,float yDegrees,float zDegrees) throws Exception
            {
                final AnchorState anchorState = anchors.get(anchor);

                anchorState.setSpeed(speed);

                // Rotations are applied about X, then Y, then Z, each multiplied onto the right of
                // the running matrix, and axes at zero degrees are skipped. With all three at zero
                // the direction is left as it is. The rotation is relative to the anchor's current
                // direction.
                if(xDegrees != 0 || yDegrees != 0 || zDegrees != 0)
                {
                    Matrix4f rotationMatrix = new Matrix4f();
                    rotationMatrix.setIdentity();

                    if(xDegrees != 0)
                    {
                        Matrix4f rotation = new Matrix4f();
                        rotation.setIdentity();

                        rotation.rotate((float)Math.toRadians(xDegrees),PhotonUtils.X_AXIS);
                        rotationMatrix = Matrix4f.mul(rotationMatrix,rotation,new Matrix4f());
                    }

                    if(yDegrees != 0)
                    {
                        Matrix4f rotation = new Matrix4f();
                        rotation.setIdentity();

                        rotation.rotate((float)Math.toRadians(yDegrees),PhotonUtils.Y_AXIS);
                        rotationMatrix = Matrix4f.mul(rotationMatrix,rotation,new Matrix4f());
                    }

                    if(zDegrees != 0)
                    {
                        Matrix4f rotation = new Matrix4f();
                        rotation.setIdentity();

                        rotation.rotate((float)Math.toRadians(zDegrees),PhotonUtils.Z_AXIS);
                        rotationMatrix = Matrix4f.mul(rotationMatrix,rotation,new Matrix4f());
                    }

                    anchorState.getDirection().set(PhotonUtils.transformDirection(anchorState.getDirection(),rotationMatrix));
                }

                // Clearing the arc sends the frame loop down the straight-line branch, so a
                // trajectory cancels any arc in progress.
                anchorState.unsetArc();
            }
        };

        this.engine = engine;
        this.animationEvent = new FrameEngineEvent(sequence.getDuration())
        {
            @Override
            public void onFrame(long time)
            {
                // time is the elapsed time handed to this frame; it drives both the event
                // countdowns and the anchor movement.
                float timeFactor = time;

                // The index advances only when the current event stays in the list, because
                // removing one shifts the next event into slot i.
                for(int i = 0;i < events.size();)
                {
                    EventState eventState = events.get(i);

                    // With a delay of 100 and frames of 30, the remaining time goes 70, 40, 10,
                    // -20, so the event fires on the fourth frame. Each event fires at most once
                    // per frame, however far below zero it falls.
                    eventState.setTimeRemaining(eventState.getTimeRemaining() - time);

                    if(eventState.getTimeRemaining() <= 0)
                    {
                        if(eventState.getEvent().getRepeatInterval() == 0)
                        {
                            events.remove(i);
                        }
                        else
                        {
                            // A repeating event restarts from its full interval and drops this
                            // frame's overshoot: with an interval of 50 after the example above,
                            // the next firing comes 50 after this frame, not 30.
                            eventState.setTimeRemaining(eventState.getEvent().getRepeatInterval());
                            i += 1;
                        }

                        for(AnimationAction action : eventState.getEvent().getActions())
                        {
                            try
                            {
                                // Any throwable from an action, such as one naming a missing
                                // anchor, is swallowed, so the remaining actions and events of
                                // this frame still run.
                                action.invoke(context);
                            }
                            catch(Throwable t)
                            {

                            }
                        }
                    }
                    else
                    {
                        i += 1;
                    }
                }

                // How far the caller moved the source since the previous frame; adding this to
                // every anchor below keeps the anchors placed relative to the source.
                float originOffsetX = source.getX() - originalSource.getX();
                float originOffsetY = source.getY() - originalSource.getY();
                float originOffsetZ = source.getZ() - originalSource.getZ();

                // Stores the current source so that next frame's offset counts only new movement.
                originalSource.set(source);

                for(AnchorState anchorState : anchors.values())
                {
                    // An arc is active while the travelled distance is below the arc distance.
                    // With no arc both are 0, so this branch never divides by a zero distance.
                    if(anchorState.getArcTravelled() < anchorState.getArcDistance())
                    {
                        // Progress is clamped at the arc distance, so the last step lands on the
                        // end and the next frame falls through to straight-line motion.
                        anchorState.setArcTravelled(Math.min(anchorState.getArcTravelled() + anchorState.getSpeed() * timeFactor,anchorState.getArcDistance()));

                        // theta runs from 0 to pi over the arc. For a distance of 10 with 5
                        // travelled, theta is pi/2, the offset direction is (0,1,0) and the anchor
                        // sits 5 above the arc origin. The position is recomputed from arcOrigin
                        // each frame rather than stepped, so the arc lies in the Y-Z plane around
                        // that origin.
                        float theta = anchorState.getArcTravelled() / anchorState.getArcDistance() * (float)Math.PI;
                        Vector3f direction = PhotonUtils.normaliseVector(new Vector3f(0,(float)Math.sin(theta),(float)Math.cos(theta)));

                        anchorState.getLocation().set(PhotonUtils.translateInDirection(anchorState.getArcOrigin(),direction,anchorState.getArcDistance() * 0.5f));
                    }
                    else
                    {
                        // Straight-line motion covers speed times elapsed time along the anchor's
                        // direction; with speed 0 the anchor only follows the source.
                        anchorState.getLocation().set(PhotonUtils.translateInDirection(anchorState.getLocation(),anchorState.getDirection(),anchorState.getSpeed() * timeFactor));
                    }

                    anchorState.getLocation().setX(anchorState.getLocation().getX() + originOffsetX);
                    anchorState.getLocation().setY(anchorState.getLocation().getY() + originOffsetY);
                    anchorState.getLocation().setZ(anchorState.getLocation().getZ() + originOffsetZ);
                }
            }

            @Override
            public void onExpiry()
            {
                // Marking completion first means a later dispose does nothing.
                completed = true;

                if(onComplete != null)
                {
                    // The completion task is deferred to the engine's next frame rather than run
                    // within this call.
                    engine.runNextFrame(onComplete);
                }
            }
        };
        this.engine.addEngineEvent(animationEvent);

        for(AnimationSequence.Anchor anchor : sequence.getAnchors())
        {
            // Each anchor starts at the source position plus its offset: a source of (1,0,2) and
            // an offset of (0,3,0) give (1,3,2).
            Vector3f location = new Vector3f(source.getX() + anchor.getOffsetX(),source.getY() + anchor.getOffsetY(),source.getZ() + anchor.getOffsetZ());
            Vector3f anchorDirection = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(direction,location));

            // The initial speed is 0, so anchors do not travel until an event sets a speed.
            anchors.put(anchor.getId(),new AnchorState(anchor.getId(),location,anchorDirection,0));
        }
    }

    /**
     * Stops a sequence that has not ended yet. It needs initialise to have run first, since it
     * uses the engine and the frame event set there.
     */
    public void dispose()
    {
        if(completed)
        {
            return;
        }

        completed = true;

        engine.removeEngineEvent(animationEvent);
        // The frame event is removed before its expiry is called directly, so the engine will not
        // expire it a second time and the completion task is still scheduled.
        animationEvent.onExpiry();

        // ParticleEffectState.dispose ends the wrapped effect without calling the wrapper's own
        // onExpiry, so effects is not changed while this loop walks it.
        for(ParticleEffectState state : effects)
        {
            state.dispose();
        }
    }

    /**
     * Chooses the entity layer a particle effect is placed in, given its asset.
     */
    public interface EntityLayerProvider
    {
        public EntityLayer getEntityLayer(ParticleEffectAnimation particleEffectAnimation);
    }

    /**
     * Motion state of one anchor. Its location vector is updated in place every frame and may be
     * shared with headed particle effects.
     */
    private class AnchorState
    {
        private String id;
        private Vector3f location;
        private Vector3f direction;
        private float speed;
        private float arcHeight;
        private float arcDistance;
        private float arcTravelled;
        private Vector3f arcOrigin;

        public AnchorState(String id,Vector3f location,Vector3f direction,float speed)
        {
            this.id = id;
            this.location = location;
            this.direction = direction;
            this.speed = speed;
        }

        public Vector3f getLocation()
        {
            return location;
        }

        public Vector3f getDirection()
        {
            return direction;
        }

        public float getSpeed()
        {
            return speed;
        }

        public void setSpeed(float speed)
        {
            this.speed = speed;
        }

        public float getArcHeight()
        {
            return arcHeight;
        }

        public float getArcDistance()
        {
            return arcDistance;
        }

        public Vector3f getArcOrigin()
        {
            return arcOrigin;
        }

        public void setArc(float height,float distance,float speed)
        {
            this.arcHeight = height;
            this.arcDistance = distance;
            this.arcTravelled = 0;

            // The arc origin lies half the arc distance ahead of the anchor along its current
            // direction.
            this.arcOrigin = PhotonUtils.translateInDirection(location,direction,distance * 0.5f);
        }

        public float getArcTravelled()
        {
            return arcTravelled;
        }

        public void setArcTravelled(float arcTravelled)
        {
            this.arcTravelled = arcTravelled;
        }

        public void unsetArc()
        {
            // Clearing only the distance is enough to switch the frame loop back to straight-line
            // motion.
            this.arcDistance = 0;
        }
    }

    /**
     * Wraps a particle effect's frame event so it runs for the duration given by the triggering
     * action, forwards each frame to it, and leaves the effects list when it expires.
     */
    private class ParticleEffectState extends FrameEngineEvent
    {
        private FrameEngineEvent event;

        public ParticleEffectState(long duration,FrameEngineEvent event)
        {
            super(duration);
            this.event = event;
        }

        /**
         * Called from the sequence's dispose: removes the wrapper from the engine and ends the
         * wrapped effect, leaving the effects list as it is.
         */
        public void dispose()
        {
            engine.removeEngineEvent(this);
            event.onExpiry();
        }

        @Override
        public void onFrame(long time)
        {
            event.onFrame(time);
        }

        @Override
        public void onExpiry()
        {
            event.onExpiry();
            // Dropping itself from effects keeps that list limited to effects still running.
            effects.remove(this);
        }
    }

    /**
     * Countdown for one sequence event, starting at the event's delay.
     */
    private class EventState
    {
        private AnimationSequence.Event event;
        private long timeRemaining;

        public EventState(final AnimationSequence.Event action)
        {
            this.event = action;
            this.timeRemaining = action.getDelay();
        }

        public long getTimeRemaining()
        {
            return timeRemaining;
        }

        public void setTimeRemaining(long timeRemaining)
        {
            this.timeRemaining = timeRemaining;
        }

        public AnimationSequence.Event getEvent()
        {
            return event;
        }
    }
}
