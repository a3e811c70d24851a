package com.model;

/**
 * One row of group_members. memberType is 1 for an owner and 0 for a plain member; status 2 means
 * the member has left the group. profileName is only kept in memory for public group lists.
 */
public class GroupMember
{

    int id;
    String groupId;
    String memberPhoneNumber;
    int memberType;
    int status;
    String profileName;

    public GroupMember()
    {
    }

    public GroupMember(String groupId, String memberPhoneNumber, int memberType, int status)
    {
        this.groupId = groupId;
        this.memberPhoneNumber = memberPhoneNumber;
        this.memberType = memberType;
        this.status = status;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getMemberPhoneNumber()
    {
        return memberPhoneNumber;
    }

    public void setMemberPhoneNumber(String memberPhoneNumber)
    {
        this.memberPhoneNumber = memberPhoneNumber;
    }

    public int getMemberType()
    {
        return memberType;
    }

    public void setMemberType(int memberType)
    {
        this.memberType = memberType;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

}
