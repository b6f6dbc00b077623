/*
 * Names the client's asset lookup type, adding nothing to AssetProvider.
 */
package com.jalrilin.kd.client.service;

import com.jalrilin.kd.asset.AssetProvider;

public interface AssetService extends AssetProvider
{
    
}
