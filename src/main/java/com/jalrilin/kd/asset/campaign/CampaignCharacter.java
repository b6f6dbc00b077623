/*
 * Holds a campaign-mode character: a fixed id plus a display name, a text color as a float array,
 * and avatar and border image files, all replaceable by setters.
 */
package com.jalrilin.kd.asset.campaign;

import com.jalrilin.kd.asset.Asset;

/**
 * A character in the campaign mode.
 */
public class CampaignCharacter implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    /**
     * The constructor, setter and getter all pass this array by reference, so a caller that
     * changes an element after handing the array in or reading it out also changes this
     * character's color. Neither its length nor its element ranges are checked.
     */
    private float[] textColor;
    private String avatarImageFile;
    private String borderImageFile;

    protected CampaignCharacter() {
    }

    public CampaignCharacter(String id, String displayName, float[] textColor, String avatarImageFile, String borderImageFile) {
        this.id = id;
        this.displayName = displayName;
        this.textColor = textColor;
        this.avatarImageFile = avatarImageFile;
        this.borderImageFile = borderImageFile;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public float[] getTextColor() {
        return textColor;
    }

    public void setTextColor(float[] textColor) {
        this.textColor = textColor;
    }

    public String getAvatarImageFile() {
        return avatarImageFile;
    }

    public void setAvatarImageFile(String avatarImageFile) {
        this.avatarImageFile = avatarImageFile;
    }

    public String getBorderImageFile() {
        return borderImageFile;
    }

    public void setBorderImageFile(String borderImageFile) {
        this.borderImageFile = borderImageFile;
    }
}
