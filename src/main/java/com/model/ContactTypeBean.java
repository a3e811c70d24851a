package com.model;

/**
 * One row of the contact_types table; contactType takes the CONTACT_TYPE_* values of
 * AnasSQLiteHelper and hasContacts is stored as 1 or 0.
 */
public class ContactTypeBean
{

    int id;
    String contactTypeName;
    int contactType;
    int hasContacts;

    public ContactTypeBean()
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

    public String getContactTypeName()
    {
        return contactTypeName;
    }

    public void setContactTypeName(String contactTypeName)
    {
        this.contactTypeName = contactTypeName;
    }

    public int getContactType()
    {
        return contactType;
    }

    public void setContactType(int contactType)
    {
        this.contactType = contactType;
    }

    public int getHasContacts()
    {
        return hasContacts;
    }

    public void setHasContacts(int hasContacts)
    {
        this.hasContacts = hasContacts;
    }

}
