/*
 * A mutable holder for one replaymessage row, with a getter and setter for each column and no
 * validation on any of them.
 */
package com.model;

import java.util.Date;

/**
 * One row of the replaymessage table.
 */
public class ReplayMessageBean
{

    /**
     * replayMessageID and messageID are two separate String ids; this bean does not link or check
     * them against each other.
     */
    String replayMessageID;
    String messageID;
    int mediaType;
    String messageText;
    /**
     * The setter stores the Date it is given and the getter returns that same object, so changing
     * a returned Date changes this bean.
     */
    Date messageDate;
    /**
     * Like mediaType, this is a plain int, and no range is enforced here.
     */
    int messageStatus;

    public ReplayMessageBean()
    {
    }

    public String getReplayMessageID()
    {
        return replayMessageID;
    }

    public void setReplayMessageID(String replayMessageID)
    {
        this.replayMessageID = replayMessageID;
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

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public Date getMessageDate()
    {
        return messageDate;
    }

    public void setMessageDate(Date messageDate)
    {
        this.messageDate = messageDate;
    }

    public int getMessageStatus()
    {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus)
    {
        this.messageStatus = messageStatus;
    }

}
