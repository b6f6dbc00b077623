/*
 * Holds a campaign chapter: a fixed id, a display name and icon file that setters can replace, and
 * an ordered list of mission strings.
 */
package com.jalrilin.kd.asset.campaign;

import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign chapter.
 */
public class CampaignChapter implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String iconFile;
    /**
     * The public constructor starts this list empty and getMissions returns the list itself, so
     * missions are added through it; after the no-argument constructor it is null.
     */
    private List<String> missions;

    protected CampaignChapter() {
    }

    public CampaignChapter(String id, String displayName, String iconFile) {
        this.id = id;
        this.displayName = displayName;
        this.iconFile = iconFile;

        this.missions = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public List<String> getMissions() {
        return missions;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }
}
