/*
 * Bundles the presentation data for a card: display name, template, description and flavor text, a
 * portrait image file, sound names for play, attack, damage and destruction, and animation
 * settings. The integer codes for animation trigger and combat sound index ANIMATION_TRIGGER_TEXT
 * and COMBAT_SOUND_TEXT for display. The full constructor fills the text, sound and animation
 * fields. Combat sound, instant vanquish, camera shake, summon offset, summon duration and flash
 * intensity start at zero or false and are set afterwards through their setters.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.kd.asset.Asset;

public class CardArt implements Asset {
    
    private static final long serialVersionUID = 1L;

    /**
     * Trigger codes 0 to 4 are positions in ANIMATION_TRIGGER_TEXT, so
     * ANIMATION_TRIGGER_TARGET_ALL (3) reads "All Objects Targetted".
     */
    public static final int ANIMATION_TRIGGER_NONE = 0;
    public static final int ANIMATION_TRIGGER_PLAYED = 1;
    public static final int ANIMATION_TRIGGER_TARGET_NEXT = 2;
    public static final int ANIMATION_TRIGGER_TARGET_ALL = 3;
    public static final int ANIMATION_TRIGGER_PLAYED_ALL_TILES = 4;
    
    /**
     * Combat sound codes 0 to 15 are positions in COMBAT_SOUND_TEXT, so the two lists must stay in
     * the same order; COMBAT_SOUND_ICE (11) reads "Ice".
     */
    public static final int COMBAT_SOUND_BODY = 0;
    public static final int COMBAT_SOUND_WOOD = 1;
    public static final int COMBAT_SOUND_STONE = 2;
    public static final int COMBAT_SOUND_SHIELD = 3;
    public static final int COMBAT_SOUND_PLATE = 4;
    public static final int COMBAT_SOUND_CHAIN = 5;
    public static final int COMBAT_SOUND_PARRY = 6;
    public static final int COMBAT_SOUND_ETHEREAL = 7;
    public static final int COMBAT_SOUND_BOW = 8;
    public static final int COMBAT_SOUND_FIRE = 9;
    public static final int COMBAT_SOUND_EARTH = 10;
    public static final int COMBAT_SOUND_ICE = 11;
    public static final int COMBAT_SOUND_MAGIC = 12;
    public static final int COMBAT_SOUND_NATURE = 13;
    public static final int COMBAT_SOUND_WATER = 14;
    public static final int COMBAT_SOUND_WIND = 15;
    
    /**
     * Display labels in trigger-code order; the constructors and setters here never read this
     * array.
     */
    public static final String[] ANIMATION_TRIGGER_TEXT = {
        "None",
        "Card Played",
        "Next Object Targetted",
        "All Objects Targetted",
        "Card Played - Animate All Tiles"
    };
    
    public static final String[] COMBAT_SOUND_TEXT = {
        "Body",
        "Wood",
        "Stone",
        "Shield",
        "Plate",
        "Chain",
        "Parry",
        "Ethereal",
        "Bow",
        "Fire",
        "Earth",
        "Ice",
        "Magic",
        "Nature",
        "Water",
        "Wind"
    };
    
    /**
     * Neither constructor sets this, so a new CardArt starts with code 0, COMBAT_SOUND_BODY, until
     * setCombatSound changes it.
     */
    private int combatSound;
    
    /**
     * Both constructors leave this at its default of false.
     */
    private boolean instantVanquishAnimation;
    
    private String id;
    
    private String name;

    private String template;
    
    private String description;
    
    private String flavorText;
    
    private String portraitImageFile;
    
    private String playSound;
    
    private String attackSound;
    
    private String damageSound;
    
    private String destroySound;
    
    /**
     * Holds one of the ANIMATION_TRIGGER_* codes and is stored without a range check. A value
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException only when it is used to index
     * ANIMATION_TRIGGER_TEXT.
     */
    private int animationTrigger;
    
    private String animationId;
    
    private long actionWaitTime;
    
    private double cameraShakeFactor;
    
    private float summonOffset;
    
    private long summonDuration;
    
    private float flashIntensity;
    
    /**
     * Leaves all references null and all numbers zero; only the public constructor sets the text,
     * sound and animation fields.
     */
    protected CardArt() {
    }
    
    public CardArt(final String id, final String name, final String template, final String description, final String flavorText,
        final String portraitImageFile, final String playSound, final String attackSound, final String damageSound,
        final String destroySound, final int animationTrigger, final String animationId, final long actionWaitTime) {
        
        this.id = id;
        this.name = name;
        this.template = template;
        this.description = description;
        this.flavorText = flavorText;
        this.portraitImageFile = portraitImageFile;
        this.playSound = playSound;
        this.attackSound = attackSound;
        this.damageSound = damageSound;
        this.destroySound = destroySound;
        this.animationTrigger = animationTrigger;
        this.animationId = animationId;
        this.actionWaitTime = actionWaitTime;
        
        // These four are set to zero here instead of being taken as arguments, so callers tune
        // camera shake, summon offset, summon duration and flash intensity through the setters
        // after construction. The values equal Java's field defaults.
        cameraShakeFactor = 0.0;
        summonOffset = 0.0f;
        summonDuration = 0L;
        flashIntensity = 0.0f;
    }
    
    @Override
    public String getId() {
        
        return id;
    }
    
    public String getName() {
        
        return name;
    }
    
    public void setName(final String name) {
        
        this.name = name;
    }

    public String getTemplate() {
        
        return template;
    }
    
    public void setTemplate(final String template) {
     
        this.template = template;
    }
    
    public String getDescription() {
        
        return description;
    }
    
    public void setDescription(final String description) {
        
        this.description = description;
    }
    
    public String getFlavorText() {
        
        return flavorText;
    }
    
    public void setFlavorText(final String flavorText) {
        
        this.flavorText = flavorText;
    }
    
    public String getPortraitImageFile() {
        
        return portraitImageFile;
    }
    
    public void setPortraitImageFile(final String portraitImageFile) {
        
        this.portraitImageFile = portraitImageFile;
    }
    
    public String getPlaySound() {
        
        return playSound;
    }
    
    public void setPlaySound(final String playSound) {
        
        this.playSound = playSound;
    }
    
    public String getAttackSound() {
        
        return attackSound;
    }
    
    public void setAttackSound(final String attackSound) {
        
        this.attackSound = attackSound;
    }
    
    public String getDamageSound() {
        
        return damageSound;
    }
    
    public void setDamageSound(final String damageSound) {
        
        this.damageSound = damageSound;
    }
    
    public String getDestroySound() {
        
        return destroySound;
    }
    
    public void setDestroySound(final String destroySound) {
        
        this.destroySound = destroySound;
    }
    
    public int getAnimationTrigger() {
        
        return animationTrigger;
    }
    
    public void setAnimationTrigger(final int animationTrigger) {
        
        this.animationTrigger = animationTrigger;
    }
    
    public String getAnimationId() {
        
        return animationId;
    }
    
    public void setAnimationId(final String animationId) {
        
        this.animationId = animationId;
    }
    
    public long getActionWaitTime() {
        
        return actionWaitTime;
    }
    
    public void setActionWaitTime(final long actionWaitTime) {
        
        this.actionWaitTime = actionWaitTime;
    }
    
    public boolean isInstantVanquishAnimation() {

        return instantVanquishAnimation;
    }
    
    public void setInstantVanquishAnimation(final boolean instantVanquishAnimation) {

        this.instantVanquishAnimation = instantVanquishAnimation;
    }
    
    /**
     * Stored as a double, while summon offset and flash intensity are floats. Each getter returns
     * exactly what was last set, or the zero from construction.
     */
    public double getCameraShakeFactor() {
        
        return cameraShakeFactor;
    }
    
    public void setCameraShakeFactor(final double cameraShakeFactor) {
        
        this.cameraShakeFactor = cameraShakeFactor;
    }
    
    public float getSummonOffset() {
     
        return summonOffset;
    }
    
    public void setSummonOffset(final float summonOffset) {
        
        this.summonOffset = summonOffset;
    }
    
    public long getSummonDuration() {
        
        return summonDuration;
    }
    
    public void setSummonDuration(final long summonDuration) {
        
        this.summonDuration = summonDuration;
    }
    
    public float getFlashIntensity() {
        
        return flashIntensity;
    }
    
    public void setFlashIntensity(final float flashIntensity) {
        
        this.flashIntensity = flashIntensity;
    }
    
    public int getCombatSound() {
        
        return combatSound;
    }
    
    /**
     * Expects a COMBAT_SOUND_* code and keeps the value as given. A code outside 0 to 15 fails
     * only if it is later used as an index into COMBAT_SOUND_TEXT.
     */
    public void setCombatSound(final int combatSound) {
    
        this.combatSound = combatSound;
    }
}
