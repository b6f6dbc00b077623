/*
 * Holds a campaign as a fixed id, an int faction, an icon border image file and an ordered list of
 * strings for its chapters.
 */
package com.jalrilin.kd.asset.campaign;

import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign.
 */
public class Campaign implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private int faction;
    private String iconBorderImageFile;
    /**
     * The public constructor creates this list empty, and the no-argument one leaves it null.
     * getChapters hands out the list itself, so entries are added or removed through it; there is
     * no setter.
     */
    private List<String> chapters;

    protected Campaign() {
    }

    public Campaign(String id, int faction, String iconBorderImageFile) {
        this.id = id;
        this.faction = faction;
        this.iconBorderImageFile = iconBorderImageFile;

        this.chapters = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public int getFaction() {
        return faction;
    }

    public void setFaction(int faction) {
        this.faction = faction;
    }

    public String getIconBorderImageFile() {
        return iconBorderImageFile;
    }

    public void setIconBorderImageFile(String iconBorderImageFile) {
        this.iconBorderImageFile = iconBorderImageFile;
    }

    public List<String> getChapters() {
        return chapters;
    }
}
