/*
 * Describes how a named texture is fetched with a filter applied, delivered asynchronously through
 * a callback. A Filter carries the options; currently only a translucency value, which defaults to
 * 1.
 */
package com.jalrilin.kd.client.art.graphics;

import com.jalrilin.kd.client.Callback;
import com.jalrilin.photon.texture.TextureSource;

public interface FilteredTextureProvider
{
    void getFilteredTextureSource(String name, Filter filter, Callback<TextureSource> callback);
    
    
    /**
     * Instances come only from create() or a subclass, because the constructor is protected.
     */
    public static class Filter
    {
        private float translucency = 1f;
        
        
        protected Filter()
        {
            // Prevent initialisation
        }
        
        /**
         * Changes this same instance and returns it, so calls can be chained as
         * Filter.create().withTranslucency(0.5f). No range check is made on the value.
         */
        public Filter withTranslucency(float translucency)
        {
            this.translucency = translucency;
            return this;
        }
        
        public float getTranslucency()
        {
            return translucency;
        }
        
        
        public static Filter create()
        {
            Filter filter = new Filter();
            return filter;
        }
    }
}
