/*
 * Turns a bitmap from a subclass into TextureData: the bitmap is redrawn with both axes flipped
 * into a fresh ARGB_8888 bitmap, whose pixels are copied into a direct native-order buffer along
 * with GLUtils' internal format and the size. Subclasses supply loadBitmap and disposeBitmap, and
 * this class disposes the loaded bitmap once the data is built.
 */
package com.jalrilin.photon.texture.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.jalrilin.photon.texture.TextureData;
import com.jalrilin.photon.texture.TextureSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AndroidTextureSource extends TextureSource
{

    @Override
    public TextureData bufferTextureData() throws Exception
    {
        Bitmap bitmap = loadBitmap();

        Matrix matrix = new Matrix();
        matrix.setScale(-1f, -1f);
        // Scale -1 then translate by the size maps x to width - x and y to height - y; for a
        // 100-pixel-wide bitmap, x 0 lands at 100 and x 100 at 0.
        matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());

        Bitmap flipped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(flipped);
        canvas.drawBitmap(bitmap, matrix, new Paint());

        ByteBuffer buffer = ByteBuffer.allocateDirect(flipped.getByteCount()).order(ByteOrder.nativeOrder());

        flipped.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).flip();

        try
        {
            return (new TextureData(buffer, GLUtils.getInternalFormat(flipped), flipped.getWidth(), flipped.getHeight()));
        }
        finally
        {
            // The buffer already holds a copy of the pixels, so the temporary bitmap can be
            // recycled; this finally block runs after the TextureData is built, or if building it
            // throws.
            flipped.recycle();
            disposeBitmap(bitmap);
        }
    }

    protected abstract Bitmap loadBitmap() throws Exception;

    protected abstract void disposeBitmap(Bitmap bitmap) throws Exception;

}
