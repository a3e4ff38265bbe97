package com.galtelio.jonasapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One club of the GetClubs reply. The JSON it was built from is kept, so toJSON() gives back what
 * AppManager stores in the club lists and new Club(json) restores it.
 */
public class Club {

    /**
     * The getters return values read once in the constructor. Later changes to this JSON object
     * don't update them.
     */
    private JSONObject _jsonObject;

    private Integer _companyID;
    private String _name;
    private String _state;
    private String _country;

    /**
     * Throws JSONException when the entry has no companyId or name; state and country may be
     * missing and are then "".
     */
    public Club(JSONObject jsonObject) throws JSONException
    {
        this._jsonObject = jsonObject;
        // org.json's getInt also accepts a numeric string such as "12".
        this._companyID = jsonObject.getInt("companyId");
        this._name = jsonObject.getString("name");
        this._state = jsonObject.optString("state");
        this._country = jsonObject.optString("country");
    }

    //getter methods
    public Integer getCompanyID(){ return _companyID; }
    public String getName(){ return _name; }
    public String getState(){ return _state; }
    public String getCountry(){ return _country; }

    /**
     * This is the same object the club was built from, not a copy. Changing it changes what
     * toString returns.
     */
    public JSONObject toJSON(){ return _jsonObject; }

    @Override
    public String toString()
    {
        return _jsonObject.toString();
    }
}
