/*
 * Holds a cached contact record: raw and normalized phone numbers, SIP and chat sub-domain parts,
 * picture bytes with URL, token and version, display and profile names, presence data, and flags
 * for block, favorite, sync and creation state. Callers fill and read an instance through its
 * accessors. Most of its logic sits in getDisplayName, which falls back from the display name to
 * the profile name to an empty string, and in the starting values of profileId, partnerId and
 * userProfileBean. The CLASS_ constants give the values stored in contactClass, and BLOCK and
 * UNBLOCK give integer forms of the boolean block state.
 */
package com.model;

import java.util.Date;

public class CachedContactsBean
{

    /**
     * Values for contactClass that mark a user, group, broadcast or channel entry; setContactClass
     * does not check that a value is one of these.
     */
    public static final int CLASS_USER = 0;
    public static final int CLASS_GROUP = 1;
    public static final int CLASS_BROADCAST = 2;
    public static final int CLASS_CHANNEL = 3;
    /**
     * Integer forms of the block state, 1 for blocked and 0 for unblocked. Inside this bean the
     * state is held in the boolean blockStatus.
     */
    public static final int BLOCK = 1;
    public static final int UNBLOCK = 0;
    /**
     * Stays null until setPicture is called. The getter returns this same array, so changes a
     * caller makes to it are seen by the bean.
     */
    byte[] picture = null;
    String contactUniqueID;
    String phoneNumber;
    String normalizedPhoneNumber;
    String sipSuffix;
    String sipSubDomain;
    String chatSubDomain;
    int rawID;
    int defaultPictureID;
    int contactID;
    int contactVersion;
    boolean picDownloaded;
    boolean blockStatus;

    String profileName;
    String displayName;
    String status;
    /**
     * Stored by reference, so getLastSeen and setLastSeen share one Date instance with the caller.
     */
    Date lastSeen;
    int contactType;
    int contactClass;
    boolean favorite;
    boolean createdSuccess;
    boolean syncStatus;
    String phoneType;
    /**
     * Starts at -1 rather than 0, so getProfileId returns -1 until setProfileId is called.
     */
    private int profileId = -1;
    /**
     * Created when the bean is built, so getUserProfileBean returns a non-null object unless
     * setUserProfileBean is given null.
     */
    UserProfileBean userProfileBean = new UserProfileBean();
    String pictureUrl;
    String chatRoomID;
    String localInformation;
    String pictureToken;
    String pictureVersion;
    /**
     * Starts as an empty string instead of null, so getPartnerId returns a non-null value until a
     * null is set.
     */
    String partnerId = "";

    public static int CLASS_SYSTEM = 1;

    public CachedContactsBean()
    {
    }

    public String getContactUniqueID()
    {
        return contactUniqueID;
    }

    public void setContactUniqueID(String contactUniqueID)
    {
        this.contactUniqueID = contactUniqueID;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getNormalizedPhoneNumber()
    {
        return normalizedPhoneNumber;
    }

    public void setNormalizedPhoneNumber(String normalizedPhoneNumber)
    {
        this.normalizedPhoneNumber = normalizedPhoneNumber;
    }

    public String getSipSuffix()
    {
        return sipSuffix;
    }

    public void setSipSuffix(String sipSuffix)
    {
        this.sipSuffix = sipSuffix;
    }

    public String getSipSubDomain()
    {
        return sipSubDomain;
    }

    public void setSipSubDomain(String sipSubDomain)
    {
        this.sipSubDomain = sipSubDomain;
    }

    public String getChatSubDomain()
    {
        return chatSubDomain;
    }

    public void setChatSubDomain(String chatSubDomain)
    {
        this.chatSubDomain = chatSubDomain;
    }

    public int getRawID()
    {
        return rawID;
    }

    public void setRawID(int rawID)
    {
        this.rawID = rawID;
    }

    public int getDefaultPictureID()
    {
        return defaultPictureID;
    }

    public void setDefaultPictureID(int defaultPictureID)
    {
        this.defaultPictureID = defaultPictureID;
    }

    public int getContactID()
    {
        return contactID;
    }

    public void setContactID(int contactID)
    {
        this.contactID = contactID;
    }

    public int getContactVersion()
    {
        return contactVersion;
    }

    public void setContactVersion(int contactVersion)
    {
        this.contactVersion = contactVersion;
    }

    public byte[] getPicture()
    {
        return picture;
    }

    public void setPicture(byte[] picture)
    {
        this.picture = picture;
    }

    public boolean isPicDownloaded()
    {
        return picDownloaded;
    }

    public void setPicDownloaded(boolean picDownloaded)
    {
        this.picDownloaded = picDownloaded;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    /**
     * Resolves the name through a fallback chain: the display name if set, else the profile name,
     * else an empty string, so the result is never null. For example, a null displayName with
     * profileName "X" gives "X", and both null gives "".
     */
    public String getDisplayName()
    {
        if (displayName == null)
        {
            if (profileName != null)
            {
                return profileName;
            }
            return "";
        }
        return displayName;
    }

    /**
     * Returns the display name without the fallback. It is null when no display name was stored,
     * which lets callers check whether one was set.
     */
    public String getActualDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public int getContactType()
    {
        return contactType;
    }

    public void setContactType(int contactType)
    {
        this.contactType = contactType;
    }

    public int getContactClass()
    {
        return contactClass;
    }

    public void setContactClass(int contactClass)
    {
        this.contactClass = contactClass;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public Date getLastSeen()
    {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    // backed by the createdSuccess field
    public boolean failedToCreate()
    {
        return createdSuccess;
    }

    public void setFailedToCreate(boolean createdSuccess)
    {
        this.createdSuccess = createdSuccess;
    }

    public boolean isSyncStatus()
    {
        return syncStatus;
    }

    public void setSyncStatus(boolean syncStatus)
    {
        this.syncStatus = syncStatus;
    }

    public UserProfileBean getUserProfileBean()
    {
        return userProfileBean;
    }

    public void setUserProfileBean(UserProfileBean userProfileBean)
    {
        this.userProfileBean = userProfileBean;
    }

    public String getPhoneType()
    {
        phoneType = "Mobile";
        return phoneType;
    }

    public void setPhoneType(String phoneType)
    {
        this.phoneType = phoneType;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl)
    {
        this.pictureUrl = pictureUrl;
    }

    public boolean isBlocked()
    {
        return blockStatus;
    }

    /**
     * Pairs with isBlocked rather than a getBlockStatus getter; both use the single blockStatus
     * field.
     */
    public void setBlockStatus(boolean blockStatus)
    {
        this.blockStatus = blockStatus;
    }

    @Override
    public String toString()
    {
        // Includes only the profile name, unique ID, phone number, class and type, and leaves out
        // the picture bytes and all other fields.
        return "ProfileName " + getProfileName() + " contactUniqueID " + getContactUniqueID()
                + ", PhoneNumber " + getPhoneNumber()
                + ", Contact_Class " + getContactClass()
                + ", contact_type" + getContactType();
    }

    /**
     * @return the chatRoomID
     */
    public String getChatRoomID()
    {
        return chatRoomID;
    }

    public void setChatRoomID(String chatRoomID)
    {
        this.chatRoomID = chatRoomID;
    }

    public String getPictureToken()
    {
        return pictureToken;
    }

    public void setPictureToken(String pictureToken)
    {
        this.pictureToken = pictureToken;
    }

    public String getPictureVersion()
    {
        return pictureVersion;
    }

    public void setPictureVersion(String pictureVersion)
    {
        this.pictureVersion = pictureVersion;
    }

    public int getProfileId()
    {
        return profileId;
    }

    public void setProfileId(int profileId)
    {
        this.profileId = profileId;
    }

    public String getLocalInformation()
    {
        return localInformation;
    }

    public void setLocalInformation(String localInformation)
    {
        this.localInformation = localInformation;
    }

    /**
     * @return the partnerId
     */
    public String getPartnerId()
    {
        return partnerId;
    }

    /**
     * @param partnerId the partnerId to set
     */
    public void setPartnerId(String partnerId)
    {
        this.partnerId = partnerId;
    }

}
