package com.galtelio.jonasapp;

import android.net.Uri;

/**
 * One 311 mapping location: where a reported problem is and the e-mail addresses the report goes
 * to. The text and the photo are the report itself, filled in by AddPhotoActivity.
 */
public class Mapping311 {

    private String _name;
    private String _emailAddress;
    private Integer _id;
    private String _text;
    private Uri _photo;

    /**
     * emailAddress may hold several addresses separated by commas or semicolons.
     */
    public Mapping311(String name, String emailAddress, Integer id, String text, Uri photo)
    {
        this._name = name;
        this._emailAddress = emailAddress;
        this._id = id;
        this._text = text;
        this._photo = photo;
    }

    //getter methods
    public String getName(){ return _name; }
    /**
     * Returned as given; splitting on commas or semicolons is left to the caller.
     */
    public String getEmailAddress(){ return _emailAddress; }
    public Integer getId(){ return _id; }
    public String getText(){ return _text; }
    public Uri getPhoto(){ return _photo; }

    //setter methods
    public void setText(String text){ this._text = text; }
    public void setPhoto(Uri photo){ this._photo = photo; }
}
