/*
 * Callbacks through which the club field reports picked and restored clubs.
 */
package com.galtelio.jonasapp;

public interface CustomAutoCompleteTextViewInterface {
    void didSelectClub(Club club);
    void didDisplayLastSelectedClub(Club club);
}
