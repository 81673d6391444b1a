/*
 * Turns a numeric route difficulty into a display bundle made of a string resource id for its
 * label, a packed colour int and a normalised id. The constructor picks one of six private presets
 * by the id it is given, and any value other than 1 to 5 becomes unrated. The public getters read
 * this bundle, and each public setter overwrites a single field.
 */
package com.normetia.viewranger;

import com.normetia.viewranger.android.R;

public class VRRouteDifficulty {
    public final static int DIFFICULTY_ID_VERY_EASY = 1;
    public final static int DIFFICULTY_ID_EASY = 2;
    public final static int DIFFICULTY_ID_MEDIUM = 3;
    public final static int DIFFICULTY_ID_HARD = 4;
    public final static int DIFFICULTY_ID_VERY_HARD = 5;
    /**
     * After construction, any id outside 1 to 5 is stored as -1, so getMy_id never returns an
     * out-of-range input unless setMy_id is called later.
     */
    public final static int DIFFICULTY_ID_UNRATED = -1;

    /**
     * Holds an R.string id, not the label text.
     */
    private int my_name;
    /**
     * A colour int with alpha in the top byte; every preset sets that byte to FF, so each colour
     * is opaque.
     */
    private int my_color;
    private int my_id;
    /**
     * This true default never shows after construction, because every constructor path calls a
     * preset that sets the flag.
     */
    private boolean isUnrated = true;

    /**
     * For example, id 3 runs setMedium, while 0, 6 or -1 all reach the default branch and give the
     * unrated preset with id -1.
     */
    public VRRouteDifficulty(int id) {
        switch (id) {
            case DIFFICULTY_ID_VERY_EASY:
                setVeryEasy();
                break;
            case DIFFICULTY_ID_EASY:
                setEasy();
                break;
            case DIFFICULTY_ID_MEDIUM:
                setMedium();
                break;
            case DIFFICULTY_ID_HARD:
                setHard();
                break;
            case DIFFICULTY_ID_VERY_HARD:
                setVeryHard();
                break;
            default:
                setUnrated();
        }
    }

    public int getMy_name() {
        return my_name;
    }

    public void setMy_name(int my_name) {
        this.my_name = my_name;
    }

    public int getMy_color() {
        return my_color;
    }

    public void setMy_color(int my_color) {
        this.my_color = my_color;
    }

    public int getMy_id() {
        return my_id;
    }

    /**
     * Changes only the id, leaving name, colour and the unrated flag as they were, so setMy_id(4)
     * on an unrated object still reports unrated.
     */
    public void setMy_id(int my_id) {
        this.my_id = my_id;
    }

    public boolean isUnrated() {
        return isUnrated;
    }

    /**
     * This public boolean overload is separate from the private no-argument preset; it changes the
     * flag without touching name, colour or id.
     */
    public void setUnrated(boolean isUnrated) {
        this.isUnrated = isUnrated;
    }

    private void setUnrated() {
        this.isUnrated = true;
        this.my_name = R.string.q_unrated;
        this.my_id = DIFFICULTY_ID_UNRATED;
        // Opaque black marks the unrated case.
        this.my_color = 0xFF000000;
    }

    private void setVeryEasy() {
        this.isUnrated = false;
        this.my_name = R.string.q_very_easy;
        this.my_id = DIFFICULTY_ID_VERY_EASY;
        this.my_color = 0xFF488AC7;
    }

    private void setEasy() {
        this.isUnrated = false;
        this.my_name = R.string.q_easy;
        this.my_id = DIFFICULTY_ID_EASY;
        this.my_color = 0xFF0020C2;
    }

    private void setMedium() {
        this.isUnrated = false;
        this.my_name = R.string.q_medium;
        this.my_id = DIFFICULTY_ID_MEDIUM;
        this.my_color = 0xFF388C31;
    }

    private void setHard() {
        this.isUnrated = false;
        this.my_name = R.string.q_hard;
        this.my_id = DIFFICULTY_ID_HARD;
        this.my_color = 0xFFED8A21;
    }

    private void setVeryHard() {
        this.isUnrated = false;
        this.my_name = R.string.q_very_hard;
        this.my_id = DIFFICULTY_ID_VERY_HARD;
        this.my_color = 0xFFE41B17;
    }
}
