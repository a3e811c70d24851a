/*
 * Plain holder for one public group's display data: name, id, picture URL, owner name and status,
 * description and member count, with no checks on any value.
 */
package com.brarobex.publicgroup;

/**
 * Model class for a public group.
 */

public class PublicGroupModel {

    private String groupName;
    private String groupId;
    private String pictureUrl;
    private String ownerName;
    /**
     * Kept as a String rather than a boolean; whatever value is set is returned unchanged.
     */
    private String ownerAuthenticated;
    private String description;
    /**
     * A long field, so it reads as 0 until setNumberOfGroupMembers is called.
     */
    private long numberOfGroupMembers;

    /**
     * @return The groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return The groupId
     */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerAuthenticated(String ownerAuthenticated) {
        this.ownerAuthenticated = ownerAuthenticated;
    }

    public String getOwnerAuthenticated() {
        return ownerAuthenticated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getNumberOfGroupMembers() {
        return numberOfGroupMembers;
    }

    public void setNumberOfGroupMembers(long numberOfGroupMembers) {
        this.numberOfGroupMembers = numberOfGroupMembers;
    }

}
