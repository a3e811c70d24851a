/*
 * Both strings are set once by the constructor, and the class offers only getkey and getvalue to
 * read them back.
 */
package com.model;

/**
 * One key/value pair of settings_table.
 */
public class SettingsBean
{

    String key;
    String value;

    public SettingsBean(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getkey()
    {
        return key;
    }

    public String getvalue()
    {
        return value;
    }

}
