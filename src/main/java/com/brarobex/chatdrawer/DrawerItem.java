/*
 * Plain data holder for one drawer list entry: label text, an image resource id, an id string and
 * a footer flag, each read and written through its own getter and setter.
 */
package com.brarobex.chatdrawer;

public class DrawerItem {
    String ItemName;
    int imgResID;
    boolean footer=false;
    String id;


    public DrawerItem(String itemName, int imgResID, String name) {
        super();
        ItemName = itemName;
        this.imgResID = imgResID;
        this.id =name;
    }

    /**
     * Footer entries get only a label, so imgResID stays 0 and id stays null.
     */
    public DrawerItem(String itemName, boolean footer)
    {
        super();
        ItemName = itemName;
        this.footer=footer;
    }

    public DrawerItem() {
        // Delegates with every field empty: null label, image id 0, null id, and footer left
        // false.
        this(null, 0, null);
    }

    public String getItemName() {
        return ItemName;
    }
    public void setItemName(String itemName) {
        ItemName = itemName;
    }
    public int getImgResID() {
        return imgResID;
    }
    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
