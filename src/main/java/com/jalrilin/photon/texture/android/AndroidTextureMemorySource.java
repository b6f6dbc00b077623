/*
 * Serves a bitmap already held in memory; disposable decides whether it is recycled after
 * buffering.
 */
package com.jalrilin.photon.texture.android;

import android.graphics.Bitmap;

public class AndroidTextureMemorySource extends AndroidTextureSource
{

    private Bitmap         bitmap;
    private boolean        disposable;

    public AndroidTextureMemorySource(Bitmap bitmap, boolean disposable)
    {
        this.bitmap = bitmap;
        this.disposable = disposable;
    }

    @Override
    protected Bitmap loadBitmap() throws Exception
    {
        return (bitmap);
    }

    @Override
    protected void disposeBitmap(Bitmap bitmap) throws Exception
    {
        // When disposable is true the held bitmap is recycled after the first buffering, so later
        // loads would get a recycled bitmap; false keeps it for reuse.
        if (disposable)
        {
            bitmap.recycle();
        }
    }

}
