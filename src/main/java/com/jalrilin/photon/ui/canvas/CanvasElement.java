/*
 * Shows a texture painted on demand by a CanvasPainter as this element's sprite, and repaints it
 * each time the element's size is recalculated. Before each repaint the previously painted texture
 * is unloaded through the texture manager, so at most one painted canvas per element stays loaded,
 * and dispose unloads that last one.
 */
package com.jalrilin.photon.ui.canvas;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureManager;

public class CanvasElement extends Element
{
    private CanvasPainter provider;
    private Texture canvas;
    private String id;
    private TextureManager<?> textureManager;
    
    public CanvasElement(String id, CanvasPainter provider, TextureManager<?> textureManager, Dimension x, Dimension y, Dimension width, Dimension height)
    {
        super(x, y, width, height);
        
        this.id = id;
        this.provider = provider;
        this.textureManager = textureManager;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void recalculateSize() throws Exception
    {
        updateTexture();
    }
    
    public void dispose() throws Exception
    {
        if(canvas != null && canvas.isLoaded())
        {
            textureManager.unloadTexture(canvas);
        }
    }
    
    private void updateTexture() throws Exception
    {
        if(canvas != null && canvas.isLoaded())
        {
            textureManager.unloadTexture(canvas);
        }
        
        // The painter receives this element, so it can read the size just computed.
        canvas = provider.repaintCanvas(this);
        
        setSprite(canvas);
    }
}
