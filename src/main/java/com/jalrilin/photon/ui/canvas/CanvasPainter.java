/*
 * Produces the texture a CanvasElement displays, called each time that element is resized.
 */
package com.jalrilin.photon.ui.canvas;

import com.jalrilin.photon.texture.Texture;

public interface CanvasPainter
{
    public Texture repaintCanvas(final CanvasElement canvas);
}
