/*
 * Holds one member of a broadcast by pairing a broadcast ID with a member phone number. The
 * numeric id is assigned separately through setId.
 */
package com.model;

public class BroadcastMember {

    int id;
    String broadcastId;
    String memberPhoneNumber;
    boolean failedToCreate;

    public BroadcastMember() {
    }

    /**
     * The id stays 0 until setId is called after construction.
     */
    public BroadcastMember(String broadcastId, String memberPhoneNumber) {
        this.broadcastId = broadcastId;
        this.memberPhoneNumber = memberPhoneNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getMemberPhoneNumber() {
        return memberPhoneNumber;
    }

    public void setMemberPhoneNumber(String memberPhoneNumber) {
        this.memberPhoneNumber = memberPhoneNumber;
    }

}
