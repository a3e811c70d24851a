/*
 * Holds one chat message with its room, sender and recipient, local and UTC timestamps, media
 * type, delivery status and a few display flags such as star, unread marker and layout direction.
 * The integer constants define the codes stored in mediaType, messageStatus and destType.
 * isStatusIncoming groups the status codes that mark a message as received. A copy constructor
 * duplicates a message's content but leaves the numeric id at its default, and setMessageText
 * sends text through a UTF-8 round trip before storing it.
 */
package com.model;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ChatRoomBean
{


    /**
     * Codes for destType that say whether messageTo names a single user, a group or a broadcast.
     */
    public static final int MESSAGE_RECORD_DEST_TYPE_USER = 0;
    public static final int MESSAGE_RECORD_DEST_TYPE_GROUP = 1;
    public static final int MESSAGE_RECORD_DEST_TYPE_BROADCAST = 2;

    /**
     * Codes for mediaType. Ordinary message kinds run from 0 to 13, and the system kinds below
     * start at 1000 so the two ranges cannot clash.
     */
    public static final int MEDIA_TEXT = 0;
    public static final int MEDIA_AUDIO = 1;
    public static final int MEDIA_VIDEO = 2;
    public static final int MEDIA_LOCATION = 3;
    public static final int MEDIA_PICTURE = 4;
    public static final int MEDIA_CONTACT = 5;
    public static final int MEDIA_FILE = 6;
    public static final int MEDIA_THUMB_NAIL = 7;
    public static final int MEDIA_YOUTUBE = 8;
    public static final int MEDIA_VOTING = 9;
    public static final int MEDIA_REPLY = 10;
    public static final int MEDIA_LIVE_LOCATION = 11;
    public static final int MEDIA_DELETE = 12;
    public static final int MEDIA_MISSED_CALL = 13;
    //System Media
    public static final int MEDIA_SYSTEM_TEXT = 1000;
    public static final int MEDIA_SYSTEM_DATE = 1001;

    public static final int LIVE_LOCATION_INTERVAL_15_MINS = 1;
    public static final int LIVE_LOCATION_INTERVAL_1_HOUR = 2;
    public static final int LIVE_LOCATION_INTERVAL_8_HOURS = 3;
    /**
     * Codes for messageStatus. Values 0 to 8 cover plain delivery and read states, and values from
     * 100 upward mark multimedia transfer states such as uploading (106) or failed download (109).
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SEEN = 2;
    public static final int STATUS_RECEIVED = 3;
    public static final int STATUS_NONE = 4;
    public static final int STATUS_INCOMING = 5;
    public static final int STATUS_READ = 6;
    public static final int STATUS_INCOMING_READ = 7;
    public static final int STATUS_INCOMING_UNREAD = 8;
    public static final int STATUS_MULTIMEDIA = 100;
    public static final int STATUS_UPLOADING_MULTIMEDIA = 106;
    public static final int STATUS_DOWNLOADING_MULTIMEDIA = 108;
    public static final int STATUS_FAILED_DOWNLOAD_MULTIMEDIA = 109;
    public static final int STATUS_FAILED_UPLOAD_MULTIMEDIA = 110;
    public static final int STATUS_WAITING_MULTIMEDIA = 111;
    public static final int STATUS_FAILED_COMPLETELY_MULTIMEDIA = 112;
    /**
     * Image size used by the UI. These fields are static but not final, so a change made anywhere
     * applies to every message.
     */
    public static int IMAGE_GUI_WIDTH = 250;
    public static int IMAGE_GUI_HEIGHT = 250;
    int mediaType;
    long id;
    String roomID;
    String messageID;

    String messageText;
    String localMessageInformation;
    Date messageDate;
    Date utcMessageDate = null;
    int messageStatus;
    // state of the message when it is deleted
    int deleteMessageStatus;
    String messageFrom;
    String fromProfileName;
    String messageTo;
    int destType;


    // UI related values

    int messageStar = 0;
    /**
     * Starts at 1 rather than 0, so a new message begins with its unread marker value set.
     */
    int messageUnreadShown = 1;
    int messageLayoutDirection = 0;

    public ChatRoomBean()
    {

    }

    /**
     * Copies every message field from roomBean except id, so the copy keeps the default id of 0
     * until setId is called. The copy is shallow: both beans share the same Date objects for
     * messageDate and utcMessageDate, so changing one Date shows through both.
     */
    public ChatRoomBean(ChatRoomBean roomBean)
    {
        this.roomID = roomBean.roomID;
        this.messageID = roomBean.messageID;
        this.mediaType = roomBean.mediaType;
        this.messageText = roomBean.messageText;
        this.localMessageInformation = roomBean.localMessageInformation;
        this.messageDate = roomBean.messageDate;
        this.utcMessageDate = roomBean.utcMessageDate;
        this.messageStatus = roomBean.messageStatus;
        this.deleteMessageStatus = roomBean.deleteMessageStatus;
        this.messageStar = roomBean.messageStar;
        this.messageUnreadShown = roomBean.messageUnreadShown;
        this.messageLayoutDirection = roomBean.messageLayoutDirection;
        this.messageTo = roomBean.messageTo;
        this.messageFrom = roomBean.messageFrom;
        this.fromProfileName = roomBean.fromProfileName;
        this.destType = roomBean.destType;

    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public String getRoomID()
    {
        return roomID;
    }

    public void setRoomID(String roomID)
    {
        this.roomID = roomID;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getMessageText()
    {
        return messageText;
    }

    /**
     * Stores the text after encoding it to UTF-8 bytes and decoding them again, which gives an
     * equal string for well-formed text. A null argument skips the block, so the earlier text
     * stays in place and is not cleared. The UnsupportedEncodingException branch only prints the
     * stack trace and also keeps the old value.
     */
    public void setMessageText(String messageText)
    {

        try
        {

            if (messageText != null)
            {
                byte[] bytes = messageText.getBytes("UTF8");
                this.messageText = new String(bytes, "UTF8");
            }

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Never returns null: a missing value comes back as an empty string, unlike getMessageText,
     * which can return null.
     */
    public String getLocalMessageInformation()
    {
        return localMessageInformation != null ? localMessageInformation : "";
    }

    public void setLocalMessageInformation(String localMessageInformation)
    {
        this.localMessageInformation = localMessageInformation;
    }

    public Date getMessageDate()
    {
        return messageDate;
    }

    public void setMessageDate(Date messageDate)
    {
        this.messageDate = messageDate;
    }

    public Date getMessageUTCDate()
    {
        return utcMessageDate;
    }

    /**
     * Sets the UTC date, which is kept apart from the local messageDate; neither date is derived
     * from the other here.
     */
    public void setMessageUTCDate(Date messageDate)
    {
        this.utcMessageDate = messageDate;
    }

    /**
     * @return the messageStatus
     */
    public int getMessageStatus()
    {
        return messageStatus;
    }

    /**
     * @return the messageLayoutDirection
     */
    public int getMessageLayoutDirection()
    {
        return messageLayoutDirection;
    }

    /**
     * @return the messageStar
     */
    public int getMessageStar()
    {
        return messageStar;
    }

    /**
     * @return the messageUnreadShown
     */
    public int getMessageUnreadShown()
    {
        return messageUnreadShown;
    }

    /**
     * @param messageStatus the messageStatus to set
     */
    public void setMessageStatus(int messageStatus)
    {
        this.messageStatus = messageStatus;
    }

    /**
     * @param messageLayoutDirection the messageLayoutDirection to set
     */
    public void setMessageLayoutDirection(int messageLayoutDirection)
    {
        this.messageLayoutDirection = messageLayoutDirection;
    }

    /**
     * @param messageStar the messageStar to set
     */
    public void setMessageStar(int messageStar)
    {
        this.messageStar = messageStar;
    }

    /**
     * @param messageUnreadShown the messageUnreadShown to set
     */
    public void setMessageUnreadShown(int messageUnreadShown)
    {
        this.messageUnreadShown = messageUnreadShown;
    }

    public String getMessageFrom()
    {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom)
    {
        this.messageFrom = messageFrom;
    }

    public String getFromProfileName()
    {
        return fromProfileName;
    }

    public void setFromProfileName(String fromProfileName)
    {
        this.fromProfileName = fromProfileName;
    }

    public String getMessageTo()
    {
        return messageTo;
    }

    public void setMessageTo(String messageTo)
    {
        this.messageTo = messageTo;
    }

    public int getDestType()
    {
        return destType;
    }

    public void setDestType(int destType)
    {
        this.destType = destType;
    }

    @Override
    public String toString()
    {
        return "messageID = " + getMessageID() + " , text " + getMessageText() + " , Date  " + getMessageDate() + " , to " + getMessageTo() + " , status " + getMessageStatus() + " , from " + getMessageFrom() + ", profile name" + getFromProfileName();
    }

    /**
     * Returns true only for STATUS_INCOMING (5), STATUS_INCOMING_READ (7) and
     * STATUS_INCOMING_UNREAD (8). STATUS_READ (6) lies between them in value but does not count as
     * incoming, so the check cannot be written as a range test.
     */
    public static boolean isStatusIncoming(int statued)
    {
        if (statued == STATUS_INCOMING || statued == STATUS_INCOMING_READ || statued == STATUS_INCOMING_UNREAD)
        {
            return true;
        }
        return false;
    }

}
