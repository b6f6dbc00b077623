/*
 * Models a briefing as an ordered list of scripted events, each of which dispatches itself to a
 * listener. A caller walks getEvents and calls handleEvent on each event with one
 * CampaignBriefingListener. Every event type here calls exactly one listener method with its
 * stored values, so the listener does the adding, removing, waiting, sound and dialog work. Events
 * hold no reference to the briefing or to each other, and only their position in the list relates
 * them.
 */
package com.jalrilin.kd.asset.campaign;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign briefing.
 */
public class CampaignBriefing implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The public constructor starts this list empty and getEvents returns it itself, so events are
     * appended through that reference; the no-argument constructor leaves it null.
     */
    private List<Event> events;

    protected CampaignBriefing() {
    }

    public CampaignBriefing(String id) {
        this.id = id;

        this.events = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * Redeclaring toString adds no requirement beyond Object's own method, but each of the five
     * event classes here overrides it with a short readable description.
     */
    public interface Event extends Transferable {

        void handleEvent(CampaignBriefingListener listener);

        @Override
        String toString();
    }

    public static class AddCharacterEvent implements Event {

        private static final long serialVersionUID = 1L;

        private String characterId;
        /**
         * The slot is passed to the listener unchecked; RemoveCharacterEvent and
         * CharacterDialogEvent carry the same kind of int to refer to a slot.
         */
        private int slot;

        protected AddCharacterEvent() {
        }

        public AddCharacterEvent(String characterId, int slot) {
            this.characterId = characterId;
            this.slot = slot;
        }

        public String getCharacterId() {
            return characterId;
        }

        public int getSlot() {
            return slot;
        }

        @Override
        public void handleEvent(CampaignBriefingListener listener) {
            listener.onCharacterAdded(characterId, slot);
        }

        @Override
        public String toString() {
            return "Add character " + characterId + " to slot " + slot;
        }
    }

    public static class RemoveCharacterEvent implements Event {

        private static final long serialVersionUID = 1L;

        private int slot;

        protected RemoveCharacterEvent() {
        }

        public RemoveCharacterEvent(int slot) {
            this.slot = slot;
        }

        public int getSlot() {
            return slot;
        }

        @Override
        public void handleEvent(CampaignBriefingListener listener) {
            listener.onCharacterRemoved(slot);
        }

        @Override
        public String toString() {
            return "Remove character from slot " + slot;
        }
    }

    public static class WaitEvent implements Event {

        private static final long serialVersionUID = 1L;

        /**
         * Duration in milliseconds; handleEvent passes it to onWait with no check for zero or
         * negative values.
         */
        private long ms;

        protected WaitEvent() {
        }

        public WaitEvent(long ms) {
            this.ms = ms;
        }

        public long getMs() {
            return ms;
        }

        @Override
        public void handleEvent(CampaignBriefingListener listener) {
            listener.onWait(ms);
        }

        @Override
        public String toString() {
            return "Wait " + ms + " ms";
        }

    }

    public static class PlaySoundEvent implements Event {

        private static final long serialVersionUID = 1L;

        private String soundEffectId;

        protected PlaySoundEvent() {
        }

        public PlaySoundEvent(String soundEffectId) {
            this.soundEffectId = soundEffectId;
        }

        public String getSoundEffectId() {
            return soundEffectId;
        }

        @Override
        public void handleEvent(CampaignBriefingListener listener) {
            listener.onPlaySound(soundEffectId);
        }

        @Override
        public String toString() {
            return "Play sound " + soundEffectId;
        }
    }

    public static class CharacterDialogEvent implements Event {

        private static final long serialVersionUID = 1L;

        private int slot;
        private String dialog;

        protected CharacterDialogEvent() {
        }

        public CharacterDialogEvent(int slot, String dialog) {
            this.slot = slot;
            this.dialog = dialog;
        }

        public int getSlot() {
            return slot;
        }

        public String getDialog() {
            return dialog;
        }

        @Override
        public void handleEvent(CampaignBriefingListener listener) {
            listener.onCharacterDialog(slot, dialog);
        }

        @Override
        public String toString() {
            // Dialog longer than ten characters is cut to its first ten plus "...". For example,
            // "Hold the line!" (14 characters) in slot 2 prints as "character dialog from slot 2:
            // Hold the l...", while a dialog of exactly ten characters is kept whole. A null
            // dialog throws NullPointerException here.
            return "character dialog from slot " + slot + ": " + ((dialog.length() > 10) ? dialog.substring(0, 10) + "..." : dialog);
        }
    }

    /**
     * Receives one callback per event type, each with the values the matching event stored;
     * nothing here checks that the slots or ids exist.
     */
    public interface CampaignBriefingListener {

        void onCharacterAdded(String characterId, int slot);

        void onCharacterRemoved(int slot);

        void onWait(long ms);

        void onPlaySound(String soundEffectId);

        void onCharacterDialog(int slot, String dialog);
    }
}
