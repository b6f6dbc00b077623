/*
 * Wraps another Android source and scales the opacity of its image by a factor, so one image can
 * be reused at reduced alpha.
 */
package com.jalrilin.photon.texture.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class AndroidTextureFilteredSource extends AndroidTextureSource
{

    private AndroidTextureSource source;
    private float                alpha;

    public AndroidTextureFilteredSource(AndroidTextureSource source, float alpha)
    {
        this.source = source;
        this.alpha = alpha;
    }

    @Override
    public Bitmap loadBitmap() throws Exception
    {
        Bitmap original = source.loadBitmap();
        // The wrapped source's bitmap is copied into a mutable ARGB_8888 bitmap that a Canvas can
        // draw on, then handed back to that source to dispose.
        Bitmap bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        source.disposeBitmap(original);

        Canvas canvas = new Canvas(bitmap);

        // Example: alpha 0.5 gives 127 after truncation; the mask keeps the value within one byte.
        int intAlpha = (int) (alpha * 255);
        intAlpha &= 0xFF;

        // The drawn color is black with alpha intAlpha, and DST_IN keeps the bitmap while scaling
        // each pixel's alpha by intAlpha/255.
        canvas.drawColor(intAlpha << 24, PorterDuff.Mode.DST_IN);

        return (bitmap);
    }

    @Override
    protected void disposeBitmap(Bitmap bitmap) throws Exception
    {
        bitmap.recycle();
    }

}
