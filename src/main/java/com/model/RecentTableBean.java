/*
 * A mutable holder for one call-log entry, filled through setters and read through getters. It
 * performs no checks, so status, type and duration hold whatever the caller sets.
 */
package com.model;

import java.util.Date;

/**
 * One call-log row of recent_table. status is 1 rejected, 2 missed, 3 outgoing, 4 received;
 * duration is in milliseconds.
 */
public class RecentTableBean
{

    /**
     * The type value for a call entry; it is the only type constant this class declares.
     */
    public static final int TYPE_CALL = 0;

    int id;
    Date recentDate;
    int type;
    String contactPhone;
    int status;
    /**
     * Stored as a long, so a 90-second call is kept as 90000.
     */
    long duration;

    public RecentTableBean()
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

    public Date getRecentDate()
    {
        return recentDate;
    }

    public void setRecentDate(Date recentDate)
    {
        this.recentDate = recentDate;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getContactPhone()
    {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone)
    {
        this.contactPhone = contactPhone;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

}
