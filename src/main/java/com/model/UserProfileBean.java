/*
 * A mutable holder for one userprofile row, with a getter and setter for each field. toString
 * prints id, profileID and profileName but leaves out the picture, status and showLastSeen.
 */
package com.model;

/**
 * One row of the userprofile table; profilePic holds the encoded picture bytes.
 */
public class UserProfileBean
{

    int id;
    String profileID;
    String profileName;
    /**
     * The setter keeps the array it is given and the getter returns that same array, so edits
     * through either reference change this bean.
     */
    byte[] profilePic;
    String status;
    /**
     * Defaults to false until setShowLastSeen is called.
     */
    boolean showLastSeen;

    public UserProfileBean()
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getProfileID()
    {
        return profileID;
    }

    public void setProfileID(String profileID)
    {
        this.profileID = profileID;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    public byte[] getProfilePic()
    {
        return profilePic;
    }

    public void setProfilePic(byte[] profilePic)
    {
        this.profilePic = profilePic;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isShowLastSeen()
    {
        return showLastSeen;
    }

    public void setShowLastSeen(boolean showLastSeen)
    {
        this.showLastSeen = showLastSeen;
    }

    @Override
    public String toString()
    {
        return "UserProfile id " + id + ", profileID " + profileID + ", profileName " + profileName;
    }

}
