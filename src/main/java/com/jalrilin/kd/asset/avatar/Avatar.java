/*
 * Describes an unlockable avatar as mutable data and orders avatars by display name. Only the id
 * is fixed after construction. Name, file, emote variant, unlock cost and unlock mission all have
 * setters, and none of these values are checked.
 */
package com.jalrilin.kd.asset.avatar;

import com.jalrilin.kd.asset.UnlockableAsset;

/**
 * An Avatar.
 */
public class Avatar implements UnlockableAsset, Comparable<Avatar> {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String file;
    private String emoteVariant;
    private int costToUnlock;
    private int missionToUnlock;

    protected Avatar() {
    }

    public Avatar(String id, String displayName, String file, String emoteVariant, int costToUnlock, int missionToUnlock) {
        this.id = id;
        this.displayName = displayName;
        this.file = file;
        this.emoteVariant = emoteVariant;
        this.costToUnlock = costToUnlock;
        this.missionToUnlock = missionToUnlock;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFile() {
        return file;
    }

    public String getEmoteVariant() {
        return emoteVariant;
    }

    public void setEmoteVariant(String emoteVariant) {
        this.emoteVariant = emoteVariant;
    }

    @Override
    public int getCostToUnlock() {
        return costToUnlock;
    }

    public int getMissionToUnlock() {
        return missionToUnlock;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setCostToUnlock(int costToUnlock) {
        this.costToUnlock = costToUnlock;
    }

    public void setMissionToUnlock(int missionToUnlock) {
        this.missionToUnlock = missionToUnlock;
    }

    /**
     * Orders by String.compareTo on display names, which is case-sensitive: "Zed" sorts before
     * "archer" because uppercase letters have lower char codes. A null display name on either side
     * throws NullPointerException. Renaming with setDisplayName while the avatar sits in a sorted
     * collection leaves it out of place.
     */
    @Override
    public int compareTo(Avatar avatar) {
        return displayName.compareTo(avatar.getDisplayName());
    }
}
