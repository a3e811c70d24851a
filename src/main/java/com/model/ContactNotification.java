/*
 * Holds notification settings for one contact: the contact ID, a mute time and a start date kept
 * as strings, and an int flag for whether to show notifications, all set and read through plain
 * accessors.
 */
package com.model;

public class ContactNotification {

	private String contactId;
	private String muteTime;
	private String startDate;  
	private int showNotification;
	
	public void setContactId(String contactId){
		this.contactId = contactId;
	}
	public void setMuteTime(String muteTime){
		this.muteTime = muteTime;
	}
	public void setShowNotification(int showNotification){
		this.showNotification = showNotification;
	}
	public int getShowNotification() {
		return this.showNotification;
	}
	public void setStartDate(String startDate) {  
		this.startDate = startDate;  
	} 
	public String getStartDate() {
		return this.startDate;
	}
	public String getContactId() {
		return this.contactId;
	}
	public String getMuteTime() {
		return this.muteTime;
	}
}
