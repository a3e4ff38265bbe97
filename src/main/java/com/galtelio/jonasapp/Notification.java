/*
 * Holds one user-facing notification: an optional user id, a link, a type, a title, body text, a
 * button label, a read flag and a creation time. An instance is built empty with non-null
 * defaults, filled from a push Intent's extras, or built from explicit values, and after that it
 * is read and changed through plain getters and setters.
 */
package com.galtelio.jonasapp;

import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Notification {

    /**
     * These are compared against _type, which the Intent constructor lowercases.
     */
    public static final String NOTIFICATION_TYPE_ALERT = "alert";
    public static final String NOTIFICATION_TYPE_URL = "url";
    public static final String NOTIFICATION_TYPE_RESETPASSWORD = "resetpassword";

    private Integer _userID;
    private String _url;
    private String _type;
    private String _title;
    private String _text;
    private String _actionButtonLabel;
    private boolean _readStatus;
    private Date _dateCreated;

    /**
     * Every field gets a non-null default, unlike the Intent constructor when it is given no
     * extras.
     */
    public Notification()
    {
        this._userID = 0;
        this._url = "";
        this._type = "";
        this._title = "";
        this._text = "";
        this._actionButtonLabel = "";
        this._readStatus = false;
        this._dateCreated = Calendar.getInstance().getTime();
    }

    public Notification(Intent pushIntent)
    {
        // With a null intent or no extras, every field is left at its Java default: null
        // references, a false read flag and a null date.
        if (pushIntent != null && pushIntent.getExtras() != null) {

            Bundle bundleExtras = pushIntent.getExtras();
            for (String key : bundleExtras.keySet()) {
                // Keys are matched without regard to case, so "UserID" and "userid" both fill the
                // user id; if both are present, the one iterated last wins. Keys that are not
                // listed are ignored.
                switch (key.toLowerCase(Locale.ROOT)) {
                    case "userid":
                        // A non-numeric value makes parseInt throw a NumberFormatException, which
                        // escapes the constructor.
                        this._userID = Integer.parseInt(bundleExtras.get(key).toString());
                        break;
                    case "type":
                        // The type is lowercased so that a value such as "ResetPassword" matches
                        // NOTIFICATION_TYPE_RESETPASSWORD.
                        this._type = bundleExtras.get(key).toString().toLowerCase(Locale.ROOT);
                        break;
                    case "url":
                        this._url = bundleExtras.get(key).toString();
                        break;
                    case "text":
                        this._text = bundleExtras.get(key).toString();
                        break;
                    case "title":
                        this._title = bundleExtras.get(key).toString();
                        break;
                    case "actionbuttonlabel":
                        this._actionButtonLabel = bundleExtras.get(key).toString();
                }
            }

            // For a reset-password push, the title and text are replaced whatever the extras held.
            if(NOTIFICATION_TYPE_RESETPASSWORD.equals(this._type))
            {
                this._title = "Password Reset";
                this._text = "Do you want to reset your password now?";
            }
            this._readStatus = false;
            this._dateCreated = Calendar.getInstance().getTime();

        }
    }

    /**
     * The type is stored exactly as given and is not lowercased, unlike in the Intent constructor.
     */
    public Notification(Integer userID, String url, String type, String title, String text, String actionButtonLabel)
    {
        this._userID = userID;
        this._url = url;
        this._type = type;
        this._title = title;
        this._text = text;
        this._actionButtonLabel = actionButtonLabel;
        this._readStatus = false;
        this._dateCreated = Calendar.getInstance().getTime();
    }

    //getter methods
    public Integer getUserID(){ return _userID; }
    public String getURL(){ return _url; }
    public String getType(){ return _type; }
    public String getTitle(){ return _title; }
    public String getText(){ return _text; }
    public String getActionButtonLabel(){ return _actionButtonLabel; }

    public boolean getReadStatus(){ return _readStatus; }
    public Date getDateCreated(){ return _dateCreated; }

    //setter methods
    public void setUserID(Integer userID){ this._userID = userID; }
    public void setURL(String url){ this._url = url; }
    public void setType(String type){ this._type = type; }
    public void setTitle(String title){ this._title = title; }
    public void setText(String text){ this._text = text; }
    public void setActionButtonLabel(String actionButtonLabel){  this._actionButtonLabel = actionButtonLabel; }

    public void setReadStatus(boolean readStatus){ this._readStatus = readStatus; }
    public void setDateCreated(Date dateCreated){ this._dateCreated = dateCreated; }

}
