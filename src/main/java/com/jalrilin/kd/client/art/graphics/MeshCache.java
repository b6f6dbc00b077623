/*
 * Looks up meshes by name, with an overload that forces a given theme instead of the default.
 */
package com.jalrilin.kd.client.art.graphics;

import com.jalrilin.photon.mesh.Mesh;

public interface MeshCache
{
    Mesh get(String name);
    
    Mesh get(String name, String forcedTheme);
}
