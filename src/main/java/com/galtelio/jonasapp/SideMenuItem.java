package com.galtelio.jonasapp;

/**
 * One entry of the side menu. The value is a web address, or for a native item the action name
 * (login, logout, settings, notifications, member barcode, report a problem).
 */
public class SideMenuItem {

    private String _icon;
    private String _text;
    private String _value;
    private boolean _isExternalLink;
    private boolean _isSelected;

    /**
     * New items always start unselected.
     */
    public SideMenuItem(String icon, String text, String value, boolean isExternalLink)
    {
        this._icon = icon;
        this._text = text;
        this._value = value;
        this._isExternalLink = isExternalLink;
        this._isSelected = false;
    }

    //getter methods
    public String getIcon(){ return _icon; }
    public String getText(){ return _text; }
    public String getValue(){ return _value; }
    public boolean getIsSelected(){ return _isSelected; }

    //setter methods
    public void setValue(String value){ this._value = value; }
    public void setIsSelected(boolean isSelected){ this._isSelected = isSelected; }

    /**
     * "external" for a link opened outside the app, "internal" for a web address loaded in the
     * web view, "native" for an action the app performs itself.
     */
    public String getFunction()
    {
        // The external flag wins over whatever the value holds.
        if (_isExternalLink) {
            return "external";
        }

        // Lowered and trimmed only for the test; the stored value is unchanged. A null value
        // throws here.
        String value = _value.toLowerCase().trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return "internal";
        }

        return "native";
    }
}
