/*
 * Holds an unlockable avatar border as mutable data: an id fixed at construction, plus a display
 * name, file, unlock cost and unlock mission that setters can replace. Unlike Avatar, it has no
 * emote variant and defines no ordering.
 */
package com.jalrilin.kd.asset.avatar;

import com.jalrilin.kd.asset.UnlockableAsset;

/**
 * An avatar border.
 */
public class AvatarBorder implements UnlockableAsset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String file;
    /**
     * Cost and mission are plain ints with no range check; the no-argument constructor leaves both
     * at zero and all strings null.
     */
    private int costToUnlock;
    private int missionToUnlock;

    protected AvatarBorder() {
    }

    public AvatarBorder(String id, String displayName, String file, int costToUnlock, int missionToUnlock) {
        this.id = id;
        this.displayName = displayName;
        this.file = file;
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
}
