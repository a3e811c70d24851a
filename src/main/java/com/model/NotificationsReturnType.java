/*
 * Carries six boolean flags: an error flag, a has-more flag, and four update flags for the chat
 * list, contact list, recent list and current chat activity. Every flag starts false, and there is
 * no logic beyond reading and writing them.
 */
package com.model;

public class NotificationsReturnType {

    private boolean error;
    /**
     * The four update flags are public, so callers can read or set them directly as well as
     * through the accessors below.
     */
    public boolean chatListUpdate;
    public boolean contactListUpdate;
    public boolean currentChatActivityUpdate;
    public boolean recentListUpdate;
    /**
     * The explicit false matches the default that the other flags get implicitly.
     */
    private boolean hasMore = false;

    public NotificationsReturnType() {
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isContactListUpdate() {
        return contactListUpdate;
    }

    public void setContactListUpdate(boolean contactListUpdate) {
        this.contactListUpdate = contactListUpdate;
    }

    public boolean isChatListUpdate() {
        return chatListUpdate;
    }

    public void setChatListUpdate(boolean chatListUpdate) {
        this.chatListUpdate = chatListUpdate;
    }

    public boolean isCurrentChatActivityUpdate() {
        return currentChatActivityUpdate;
    }

    public void setRecenttListUpdate(boolean recentListUpdate) {
        this.recentListUpdate = recentListUpdate;
    }

    public boolean isRecentListUpdate() {
        return recentListUpdate;
    }

    public void setCurrentChatActivityUpdate(boolean currentChatActivityUpdate) {
        this.currentChatActivityUpdate = currentChatActivityUpdate;
    }
}
