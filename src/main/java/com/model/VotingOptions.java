/*
 * Holds one voting option read from JSON by parse, together with a checked flag that parse never
 * touches.
 */
package com.model;

import org.json.JSONObject;

public class VotingOptions {
    String name;
    int deleted, id, timesSelected,votingId;
    /**
     * checked is not part of the JSON; it starts false and changes only through setChecked.
     */
    boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimesSelected(int timesSelected) {
        this.timesSelected = timesSelected;
    }

    public void setVotingId(int votingId) {
        this.votingId = votingId;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTimesSelected() {
        return timesSelected;
    }

    /**
     * Any exception from a missing or mistyped key is caught and printed. The returned object is
     * still non-null: fields set before the failure are filled and the rest remain null or 0.
     */
    public static VotingOptions parse(JSONObject jsonObject) {
        VotingOptions voting = null;
        try {
            voting = new VotingOptions();

            voting.setId(jsonObject.getInt("id"));
            voting.setName(jsonObject.getString("name"));
            voting.setDeleted(jsonObject.getInt("deleted"));
            voting.setTimesSelected(jsonObject.getInt("timesSelected"));
            voting.setVotingId(jsonObject.getInt("votingId"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return voting;
    }

}
