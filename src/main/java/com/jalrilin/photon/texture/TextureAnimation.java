/*
 * Shared definition of an animation: an array of frame textures, the frame to start on, the time
 * between frame changes in nanoseconds and an invocation count. It is not played itself; each
 * createEvent call builds a separate TextureAnimationEvent with its own frame index, so several
 * playbacks can run from one definition. The interval and invocation count reach the event through
 * its TimedEngineEvent superclass.
 */
package com.jalrilin.photon.texture;

public class TextureAnimation
{

    private Texture[] textures;
    private int       startingIndex;
    private long      interval;
    private int       invocations;

    public TextureAnimation(Texture[] textures, int startingIndex, long intervalNanoseconds,
                            int maximumInvocations)
    {
        this.textures = textures;
        this.startingIndex = startingIndex;
        this.interval = intervalNanoseconds;
        this.invocations = maximumInvocations;
    }

    public Texture[] getTextures()
    {
        return textures;
    }

    public int getStartingIndex()
    {
        return startingIndex;
    }

    public long getInterval()
    {
        return interval;
    }

    public int getInvocations()
    {
        return invocations;
    }

    public TextureAnimationEvent createEvent()
    {
        return new TextureAnimationEvent(this, interval, invocations, startingIndex);
    }

    public TextureAnimationEvent createEvent(int startingIndex)
    {
        return new TextureAnimationEvent(this, interval, invocations, startingIndex);
    }

    public TextureAnimationEvent createEvent(int startingIndex, long firstInterval)
    {
        return new TextureAnimationEvent(this, interval, firstInterval, invocations, startingIndex);
    }

    /**
     * The anonymous subclass replaces the event's empty onExpiry, so the given Runnable runs when
     * the event expires.
     */
    public TextureAnimationEvent createEvent(int startingIndex, Runnable onExpiry)
    {
        return new TextureAnimationEvent(this, interval, invocations, startingIndex)
        {

            @Override
            public void onExpiry()
            {
                onExpiry.run();
            }
        };
    }

}
