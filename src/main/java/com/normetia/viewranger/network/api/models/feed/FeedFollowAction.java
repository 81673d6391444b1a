/*
 * Holds the follow state for one profile: followProfile stays as stored, while isFollowed and
 * loading are the only fields with setters, so callers can flip them locally.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedFollowAction {

    private boolean isFollowed;
    private long followProfile;
    /**
     * Has no meaning of its own here; the field is only read and written through isLoading and
     * setLoading.
     */
    private boolean loading;

    public boolean isFollowed() {
        return this.isFollowed;
    }

    public long getFollowProfile() {
        return this.followProfile;
    }

    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

}
