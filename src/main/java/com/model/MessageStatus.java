/*
 * Holds a status update for one message: its ID, its sender, an int status code and a date kept as
 * a string, so any date parsing is left to callers.
 */
package com.model;

public class MessageStatus
{

    private String messageId;
    private String messageDate;
    private String messageFrom;
    private int messageStatus;

    public MessageStatus()
    {

    }

    /**
     * Sets all four fields at once. The no-argument constructor leaves the strings null and the
     * status 0, for filling through the setters.
     */
    public MessageStatus(String messageId, String messageDate, String messageFrom, int messageStatus)
    {
        this.messageId = messageId;
        this.messageDate = messageDate;
        this.messageFrom = messageFrom;
        this.messageStatus = messageStatus;
    }

    public void setMessageDate(String messageDate)
    {
        this.messageDate = messageDate;
    }

    public void setMessageFrom(String messageFrom)
    {
        this.messageFrom = messageFrom;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public void setMessageStatus(int messageStatus)
    {
        this.messageStatus = messageStatus;
    }

    public int getMessageStatus()
    {
        return messageStatus;
    }

    public String getMessageDate()
    {
        return messageDate;
    }

    public String getMessageFrom()
    {
        return messageFrom;
    }

    public String getMessageId()
    {
        return messageId;
    }

}
