/*
 * Reads a texture image from the app's assets: the file path is opened through the Context's asset
 * manager and decoded with BitmapFactory, and the decoded bitmap is recycled once the base class
 * has copied its pixels.
 */
package com.jalrilin.photon.texture.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class AndroidTextureFileSource extends AndroidTextureSource
{

    private Context                context;
    private String                 filePath;
    private BitmapFactory.Options  options;

    public AndroidTextureFileSource(Context context, String filePath)
    {
        this.context = context;
        this.filePath = filePath;

        this.options = new BitmapFactory.Options();
        this.options.inMutable = true;
    }

    @Override
    protected Bitmap loadBitmap() throws Exception
    {
        // Try-with-resources closes the asset stream after decoding, even if decoding throws.
        try (InputStream stream = context.getAssets().open(filePath))
        {
            return (BitmapFactory.decodeStream(stream));
        }
    }

    @Override
    protected void disposeBitmap(Bitmap bitmap) throws Exception
    {
        bitmap.recycle();
    }

}
