/*
 * Summarizes a chat room: the last message's ID, text, date, status, media type and sender, plus
 * the room's creation date, an unread count and a separate local text. It holds data only, filled
 * and read through plain accessors, with no checks between fields.
 */
package com.model;

import java.util.Date;

public class ChatRoomInformationBean
{


    String roomID;
    String messageID;
    String lastMessageText;
    String unsendMessageText;
    Date messageDate;
    private Date creationDate;
    int messageStatus;
    String fromProfileName;
    String messageFrom;
    int mediaType;
    int numberOfUnreadMessages;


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

    public String getLastMessageText()
    {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText)
    {
        this.lastMessageText = lastMessageText;
    }

    /**
     * Local information is kept in the unsendMessageText field, so getLocalInformation and
     * setLocalInformation read and write that field.
     */
    public String getLocalInformation()
    {
        return unsendMessageText;
    }

    public void setLocalInformation(String unsendMessageText)
    {
        this.unsendMessageText = unsendMessageText;
    }

    /**
     * Returns the messageDate field. The creation date is a separate field, set through
     * setCreationDate.
     */
    public Date getLastMessageDate()
    {
        return messageDate;
    }

    public void setLastMessageDate(Date messageDate)
    {
        this.messageDate = messageDate;
    }

    /**
     * Returns whatever count was last set, 0 by default. Nothing here increments it or keeps it in
     * step with the messages.
     */
    public int getNumberOfUnreadMessages()
    {
        return numberOfUnreadMessages;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages)
    {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public int getMessageStatus()
    {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus)
    {
        this.messageStatus = messageStatus;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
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

}
