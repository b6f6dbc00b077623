/*
 * Carries the bloom effect definitions chosen at startup, each pairing an integer radius with a
 * double range, and hands them back through a protected getter.
 */
package com.jalrilin.photon;

/**
 * Engine settings that can be set once at startup. 
 * 
 *
 */
public class EngineSettings {

    private BloomEffectDefinition[] bloomEffectDefinitions;
    
    /**
     * The varargs array is stored as is, so a caller's own array passed here stays shared; with no
     * arguments it is an empty array, not null.
     */
    public EngineSettings(BloomEffectDefinition... bloomEffectDefinitions) {
        this.bloomEffectDefinitions = bloomEffectDefinitions;
    }
    
    protected BloomEffectDefinition[] getBloomEffectDefinitions() {
        return bloomEffectDefinitions;
    }
    
    public static final class BloomEffectDefinition {
        
        private int radius;
        private double range;
        
        public BloomEffectDefinition(int radius,double range) {
            this.radius = radius;
            this.range = range;
        }
        
        public int getRadius() {
            return radius;
        }
        
        public double getRange() {
            return range;
        }
        
    }
    
}
