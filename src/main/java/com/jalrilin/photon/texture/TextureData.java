/*
 * Carries texture input to a TextureManager backend in one of two forms: a pixel buffer with its
 * pixel format, width and height, or a single opaque reference object. Each constructor fills only
 * its own form, leaving the other form's fields null or zero.
 */
package com.jalrilin.photon.texture;

import java.nio.ByteBuffer;

public class TextureData
{

    private Object     reference;
    private ByteBuffer buffer;
    private int        pixelFormat;
    private int        width;
    private int        height;

    public TextureData(ByteBuffer buffer, int pixelFormat, int width, int height)
    {
        this.buffer = buffer;
        this.pixelFormat = pixelFormat;
        this.width = width;
        this.height = height;
    }

    public TextureData(Object reference)
    {
        this.reference = reference;
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public Object getReference()
    {
        return reference;
    }

    public int getPixelFormat()
    {
        return pixelFormat;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

}
