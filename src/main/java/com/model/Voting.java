/*
 * Holds one voting record built from a JSON object by parse, with a setter and getter for each
 * field. getStateString maps a numeric state to a localized label through the given Context's
 * string resources.
 */
package com.model;

import android.content.Context;

import com.As7ab.R;

import org.json.JSONObject;

public class Voting {
    String name, creationDate, closingDate, creatorPhoneNumber, description, groupId;
    int state, type, id;

    public void setClosingDate(String closingDate) {
        this.closingDate = closingDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreatorPhoneNumber(String creatorPhoneNumber) {
        this.creatorPhoneNumber = creatorPhoneNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reads each field in turn. A missing key or wrong type throws, and the exception is caught
     * and printed. The caller still gets a non-null Voting: fields set before the failure keep
     * their values and the rest stay null or 0.
     */
    public static Voting parse(JSONObject jsonObject) {
        Voting voting = null;
        try {
            voting = new Voting();

            // Keeps only the first ten characters of each date, so a value shaped like
            // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD. A shorter string makes substring throw
            // before any field is set.
            String closingDate = jsonObject.getString("closingDate").substring(0, 10);
            String creationDate = jsonObject.getString("creationDate").substring(0, 10);

            voting.setClosingDate(closingDate);
            voting.setDescription(jsonObject.getString("description"));
            voting.setName(jsonObject.getString("name"));
            voting.setCreationDate(creationDate);
            voting.setGroupId(jsonObject.getString("groupId"));
            voting.setCreatorPhoneNumber(jsonObject.getString("creatorPhoneNumber"));
            voting.setId(jsonObject.getInt("id"));
            voting.setType(jsonObject.getInt("type"));
            voting.setState(jsonObject.getInt("state"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return voting;
    }

    public String getClosingDate() {
        return closingDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getCreatorPhoneNumber() {
        return creatorPhoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    /**
     * Starts from the deleted label, so every state except 0 and 1 yields it. State 0 gives
     * finished and 1 gives in progress, and each leaves the labeled block through break field to
     * the final return.
     */
    public static String getStateString(Context c,int state) {
        String res = c.getString(R.string.voting_deleted);
        field:
        {
            switch (state)
            {
                case 0:
                    res = c.getString(R.string.voting_finished);
                    break field;
                case 1:
                    res = c.getString(R.string.voting_in_progress);
                    break field;
                // State 2 has no break and falls into default, which returns the deleted label
                // already held in res.
                case 2:
                    res = c.getString(R.string.voting_deleted);
                default:
                    return res;
            }
        }

        return res;
    }
}
