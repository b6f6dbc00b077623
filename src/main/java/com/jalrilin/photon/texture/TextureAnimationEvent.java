/*
 * One running playback of a TextureAnimation, scheduled as a TimedEngineEvent and usable directly
 * as a Sprite. Each invocation advances this event's own frame index, wrapping to zero after the
 * last frame. getCurrentTexture reads that index from the animation's texture array, so frames are
 * shared with the animation and with any other event made from it.
 */
package com.jalrilin.photon.texture;

import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.sprite.Sprite;

public class TextureAnimationEvent extends TimedEngineEvent implements Sprite
{

    private TextureAnimation animation;
    private int              index;

    protected TextureAnimationEvent(TextureAnimation animation, long intervalNanoseconds,
                                    int invocations, int startingIndex)
    {
        this(animation, intervalNanoseconds, intervalNanoseconds, invocations, startingIndex);
    }

    protected TextureAnimationEvent(TextureAnimation animation, long intervalNanoseconds,
                                    long firstInterval, int invocations, int index)
    {
        super(intervalNanoseconds, firstInterval, invocations);
        this.animation = animation;
        this.index = index;
    }

    protected TextureAnimationEvent(TextureAnimation animation, long intervalNanoseconds,
                                    int invocations)
    {
        this(animation, intervalNanoseconds, invocations, animation.getStartingIndex());
    }

    @Override
    public long getInterval()
    {
        return super.getInterval();
    }

    /**
     * Does nothing by default; TextureAnimation.createEvent(int, Runnable) overrides it to run a
     * callback.
     */
    @Override
    public void onExpiry()
    {
    }

    @Override
    public void onInvocation()
    {
        index++;

        // Wraps after the last frame: with 4 textures, index 3 becomes 4 and is reset to 0.
        if (index == animation.getTextures().length)
        {
            index = 0;
        }
    }

    @Override
    public Texture getCurrentTexture()
    {
        return (animation.getTextures()[index]);
    }

    public Texture[] getTextures()
    {
        return (animation.getTextures());
    }

    public int getStartingIndex()
    {
        return (animation.getStartingIndex());
    }

}
