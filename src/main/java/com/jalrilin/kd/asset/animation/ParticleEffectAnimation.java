package com.jalrilin.kd.asset.animation;

import com.jalrilin.kd.asset.Asset;

import java.util.List;

/**
 * Represents the particle effect configuration for KD's particle effect
 * animation system.
 * 
 *
 */
public class ParticleEffectAnimation implements Asset{

    private static final long serialVersionUID = 1L;
    
    private String id;
    private List<String> spriteAnimations;
    private float size;
    private long duration;
    private long particleLifespan;
    private long spawnInterval;
    /**
     * Counts are ints while distances and motion values are floats. All times in this class are
     * longs in milliseconds.
     */
    private int spawnCountMin;
    private int spawnCountMax;
    private float spawnDistanceMin;
    private float spawnDistanceMax;
    private float spawnYOffset;
    /**
     * Each speed below is paired with an acceleration. The pair is stored as two independent
     * values, and nothing here combines them.
     */
    private float risingSpeed;
    private float risingAcceleration;
    private float scaleSpeed;
    private float scaleAcceleration;
    private float pullSpeed;
    private float pullAcceleration;
    private float spinSpeed;
    private float spinAcceleration;
    private float translucencySpeed;
    private float translucencyAcceleration;
    /**
     * This is the only field without a constructor parameter, so its starting value depends on
     * which constructor was used.
     */
    private float translucency;
    private boolean blurred;
    
    /**
     * Unlike the public constructor, this leaves translucency at 0 rather than 1, spriteAnimations
     * null and every other field at its zero default.
     */
    protected ParticleEffectAnimation(){}
    
    /**
     * Creates a new particle animation.
     * 
     * @param id ID of the particle animation
     * @param blurred Whether or not blurring should be used to displaying the animation
     * @param spriteAnimations List of sprite animations for the particles
     * @param size Size of the particles
     * @param duration Duration of the effect in milliseconds
     * @param particleLifespan Lifespan of each particle in milliseconds
     * @param spawnInterval Interval in milliseconds between spawning new particles
     * @param spawnCountMin Minimum number of particles to spawn at any given interval
     * @param spawnCountMax Maximum number of particles to spawn at any given interval
     * @param spawnDistanceMin The minimum distance from the source the particle can first appear
     * @param spawnDistanceMax The maximum distance from the source the particle can first appear
     * @param spawnYOffset The vertical offset at which to place the effect
     * @param risingSpeed Rising speed
     * @param risingAcceleration Rising acceleration
     * @param pullSpeed Pulling speed
     * @param pullAcceleration Pulling acceleration
     * @param scaleSpeed Scale speed
     * @param scaleAcceleration Scale acceleration
     * @param spinSpeed Spin speed
     * @param spinAcceleration Spin acceleration
     * @param translucencySpeed Translucency speed
     * @param translucencyAcceleration Translucency acceleration
     */
    public ParticleEffectAnimation(String id,boolean blurred,List<String> spriteAnimations,float size,long duration,long particleLifespan,long spawnInterval,int spawnCountMin,int spawnCountMax,float spawnDistanceMin,float spawnDistanceMax,float spawnYOffset,float risingSpeed,float risingAcceleration,float pullSpeed,float pullAcceleration,float scaleSpeed,float scaleAcceleration,float spinSpeed,float spinAcceleration,float translucencySpeed,float translucencyAcceleration){
        // The parameter order (rising, pull, scale, spin, translucency) differs from the field
        // order, where scale comes before pull. Since all of these are floats, a positional mix-up
        // compiles and silently swaps values.
        this.id = id;
        // blurred is the second parameter, right after id, although its field is declared last.
        this.blurred = blurred;
        // The list is kept as given, not copied, so the caller and this object share it. Null is
        // accepted.
        this.spriteAnimations = spriteAnimations;
        this.size = size;
        this.duration = duration;
        this.particleLifespan = particleLifespan;
        // Interval, lifespan and duration are stored unchecked. Zero or negative values are
        // accepted, and no relation between them is enforced.
        this.spawnInterval = spawnInterval;
        // Nothing here checks that min does not exceed max; the same holds for the spawn
        // distances.
        this.spawnCountMin = spawnCountMin;
        this.spawnCountMax = spawnCountMax;
        this.spawnDistanceMin = spawnDistanceMin;
        this.spawnDistanceMax = spawnDistanceMax;
        this.spawnYOffset = spawnYOffset;
        this.risingSpeed = risingSpeed;
        this.risingAcceleration = risingAcceleration;
        this.scaleSpeed = scaleSpeed;
        this.scaleAcceleration = scaleAcceleration;
        this.pullSpeed = pullSpeed;
        this.pullAcceleration = pullAcceleration;
        this.spinSpeed = spinSpeed;
        this.spinAcceleration = spinAcceleration;
        this.translucencySpeed = translucencySpeed;
        this.translucencyAcceleration = translucencyAcceleration;
        // Translucency is not a constructor argument. Every instance built here starts at 1, and
        // the value changes only through setTranslucency.
        this.translucency = 1;
    }
    
    @Override
    public String getId(){
        return id;
    }
    
    /**
     * Returns true if blurring should be used to displaying the animation, false
     * otherwise
     * 
     * @return True if blurring should be used to displaying the animation, false
     *         otherwise
     */
    public boolean isBlurred(){
        return blurred;
    }
    
    /**
     * Sets whether or not blurring should be used to displaying the animation
     * 
     * @param blurred Whether or not blurring should be used to displaying the
     *                animation
     */
    public void setBlurred(boolean blurred){
        this.blurred = blurred;
    }
    
    /**
     * Returns the ID's of the sprite animations that are applied to the particles
     * 
     * @return The ID's of the sprite animations that are applied to the particles
     */
    public List<String> getSpriteAnimations(){
        // Returns the shared list itself. There is no setter, so the list changes only through
        // this reference or the one passed to the constructor.
        return spriteAnimations;
    }
    
    /**
     * Returns the particle size
     * 
     * @return The particle size
     */
    public float getSize(){
        return size;
    }
    
    /**
     * Sets the particle size
     * 
     * @param size The particle size
     */
    public void setSize(float size){
        // Stored unchecked; zero or negative sizes are accepted.
        this.size = size;
    }
    
    /**
     * Gets the particle translucency
     * 
     * @return The particle translucency
     */
    public float getTranslucency(){
        // Is 1 after the public constructor and 0 after the protected one, unless it has been set
        // since.
        return translucency;
    }
    
    /**
     * sets the particle translucency
     * 
     * @param translucency The particle translucency
     */
    public void setTranslucency(float translucency){
        // No range check is made, so any float, including values above 1 or below 0, is stored.
        this.translucency = translucency;
    }
    
    /**
     * Returns the duration of the effect in milliseconds
     * 
     * @return The duration of the effect in milliseconds
     */
    public long getDuration(){
        return duration;
    }
    
    /**
     * Sets the duration of the effect in milliseconds
     * 
     * @param duration The duration of the effect in milliseconds
     */
    public void setDuration(long duration){
        // No check against particle lifespan or spawn interval is made.
        this.duration = duration;
    }
    
    /**
     * Returns the particle lifespan in milliseconds
     * 
     * @return The particle lifespan in milliseconds
     */
    public long getParticleLifespan(){
        return particleLifespan;
    }
    
    /**
     * Sets the particle lifespan in milliseconds
     * 
     * @param particleLifespan The particle lifespan in milliseconds
     */
    public void setParticleLifespan(long particleLifespan){
        this.particleLifespan = particleLifespan;
    }
    
    /**
     * Returns the interval in milliseconds between spawning new particles
     * 
     * @return The interval in milliseconds between spawning new particles
     */
    public long getSpawnInterval(){
        return spawnInterval;
    }
    
    /**
     * Returns the minimum number of particles to spawn at any given interval
     * 
     * @return The minimum number of particles to spawn at any given interval
     */
    public int getSpawnCountMin(){
        // Returned as stored. It may exceed the maximum, since neither the constructor nor the
        // setter compares the two.
        return spawnCountMin;
    }
    
    /**
     * Returns the maximum number of particles to spawn at any given interval
     * 
     * @return The maximum number of particles to spawn at any given interval
     */
    public int getSpawnCountMax(){
        return spawnCountMax;
    }
    
    /**
     * Returns the minimum distance from the source the particle can first
     * appear
     * 
     * @return The minimum distance from the source the particle can first appear
     */
    public float getSpawnDistanceMin(){
        return spawnDistanceMin;
    }
    
    /**
     * Returns the maximum distance from the source the particle can first
     * appear
     * 
     * @return The maximum distance from the source the particle can first appear
     */
    public float getSpawnDistanceMax(){
        return spawnDistanceMax;
    }
    
    /**
     * Returns the vertical offset at which to place the effect
     * 
     * @return The vertical offset at which to place the effect
     */
    public float getSpawnYOffset(){
        return spawnYOffset;
    }
    
    /**
     * Returns the rising speed
     * 
     * @return The rising speed
     */
    public float getRisingSpeed(){
        return risingSpeed;
    }
    
    /**
     * Returns the rising acceleration
     * 
     * @return The rising acceleration
     */
    public float getRisingAcceleration(){
        return risingAcceleration;
    }
    
    /**
     * Returns the scale speed of the particle
     * 
     * @return The scale speed of the particle
     */
    public float getScaleSpeed(){
        return scaleSpeed;
    }
    
    /**
     * Returns the scale acceleration of the particle
     * 
     * @return The scale acceleration of the particle
     */
    public float getScaleAcceleration(){
        return scaleAcceleration;
    }
    
    /**
     * Returns the pulling speed of the particle
     * 
     * @return The pulling speed of the particle
     */
    public float getPullSpeed(){
        return pullSpeed;
    }
    
    /**
     * Sets the pulling speed of the particle
     * 
     * @param pullSpeed Speed at which the particle is pulled
     */
    public void setPullSpeed(float pullSpeed){
        this.pullSpeed = pullSpeed;
    }
    
    /**
     * Returns the pulling acceleration of the particle
     * 
     * @return The pulling acceleration of the particle
     */
    public float getPullAcceleration(){
        return pullAcceleration;
    }
    
    /**
     * Sets the pulling acceleration of the particle
     * 
     * @param pullAcceleration The acceleration at which the particle is pulled
     */
    public void setPullAcceleration(float pullAcceleration){
        this.pullAcceleration = pullAcceleration;
    }
    
    /**
     * Sets the interval in milliseconds between spawning new particles
     * 
     * @param spawnInterval The interval in milliseconds between spawning new
     *                      particles
     */
    public void setSpawnInterval(long spawnInterval){
        // Stored unchecked, so zero and negative values are accepted.
        this.spawnInterval = spawnInterval;
    }
    
    /**
     * Sets the minimum number of particles to spawn at any given interval
     * 
     * @param spawnCountMin The minimum number of particles to spawn at any
     *                      given interval
     */
    public void setSpawnCountMin(int spawnCountMin){
        // Min and max are set separately, so between two calls the range can briefly have min
        // above max. Nothing here rejects that.
        this.spawnCountMin = spawnCountMin;
    }
    
    /**
     * Sets the maximum number of particles to spawn at any given interval
     * 
     * @param spawnCountMax The maximum number of particles to spawn at any
     *                      given interval
     */
    public void setSpawnCountMax(int spawnCountMax){
        // Not compared with the minimum; raising min above this value is equally accepted.
        this.spawnCountMax = spawnCountMax;
    }
    
    /**
     * Sets the minimum distance from the source a particle can appear
     * 
     * @param spawnDistanceMin The minimum distance from the source 
     *                         that the particle can appear
     */
    public void setSpawnDistanceMin(float spawnDistanceMin){
        // Set independently of the maximum distance; no ordering between the two is enforced.
        this.spawnDistanceMin = spawnDistanceMin;
    }
    
    /**
     * Sets the maximum distance from the source a particle can appear
     * 
     * @param spawnDistanceMax The maximum distance from the source 
     *                         that the particle can appear
     */
    public void setSpawnDistanceMax(float spawnDistanceMax){
        // Not compared with the minimum distance.
        this.spawnDistanceMax = spawnDistanceMax;
    }
    
    /**
     * Sets the vertical offset at which to place the effect
     * 
     * @param spawnYOffset The vertical offset at which to place the effect
     */
    public void setSpawnYOffset(float spawnYOffset){
        this.spawnYOffset = spawnYOffset;
    }
    
    /**
     * Sets the rising speed of the particle
     * 
     * @param risingSpeed The rising speed of the particle
     */
    public void setRisingSpeed(float risingSpeed){
        // The setters for speeds and accelerations take any float; sign and size are not checked
        // here.
        this.risingSpeed = risingSpeed;
    }
    
    /**
     * Sets the rising acceleration of the particle
     * 
     * @param risingAcceleration The rising acceleration of the particle
     */
    public void setRisingAcceleration(float risingAcceleration){
        this.risingAcceleration = risingAcceleration;
    }
    
    /**
     * Sets the scale speed of the particle
     * 
     * @param scaleSpeed The scale speed of the particle
     */
    public void setScaleSpeed(float scaleSpeed){
        this.scaleSpeed = scaleSpeed;
    }
    
    /**
     * Sets the scale acceleration of the particle
     * 
     * @param scaleAcceleration The scale acceleration of the particle
     */
    public void setScaleAcceleration(float scaleAcceleration){
        this.scaleAcceleration = scaleAcceleration;
    }

    /**
     * Returns the spin speed
     * 
     * @return The spin speed
     */
    public float getSpinSpeed() {
        return spinSpeed;
    }

    /**
     * Sets the spin speed
     * 
     * @param spinSpeed The spin speed
     */
    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    /**
     * Returns the spin acceleration
     * 
     * @return The spin acceleration
     */
    public float getSpinAcceleration() {
        return spinAcceleration;
    }

    /**
     * Sets the spin acceleration
     * 
     * @param spinAcceleration The spin acceleration
     */
    public void setSpinAcceleration(float spinAcceleration) {
        this.spinAcceleration = spinAcceleration;
    }

    /**
     * Returns the translucency speed
     * 
     * @return The translucency speed
     */
    public float getTranslucencySpeed() {
        return translucencySpeed;
    }

    /**
     * Sets the translucency speed
     * 
     * @param translucencySpeed The translucency speed
     */
    public void setTranslucencySpeed(float translucencySpeed) {
        this.translucencySpeed = translucencySpeed;
    }

    /**
     * Returns the translucency acceleration
     * 
     * @return The translucency acceleration
     */
    public float getTranslucencyAcceleration() {
        return translucencyAcceleration;
    }

    /**
     * Sets the translucency acceleration
     * 
     * @param translucencyAcceleration The translucency acceleration
     */
    public void setTranslucencyAcceleration(float translucencyAcceleration) {
        this.translucencyAcceleration = translucencyAcceleration;
    }
}
