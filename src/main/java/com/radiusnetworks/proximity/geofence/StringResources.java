/*
 * Supplies the fixed English messages used for geofence status, error and log text, each returned
 * by a static method so callers need no instance and no Android resources. Messages that take
 * arguments are built with String.format under Locale.US, so numbers and text render the same
 * whatever the device locale. geofence_user_message asks a GooglePlayAdapter to turn a numeric
 * status code into an error-type name and maps that name to a sentence; the add and remove failure
 * messages place that sentence after the raw code. No state is held, so the methods can be called
 * in any order.
 */
package com.radiusnetworks.proximity.geofence;

import java.util.Locale;

/**
 * Holds no fields; every method returns a String computed only from its arguments or a constant
 * literal.
 */
public class StringResources {

    public static String google_play_services_required() {
        return "ProximityKit requires that Google Play Services be enabled";
    }

    public static String play_services_version_exception() {
        return "ProximityKit requires a version of Google Play Services greater than 4.3.0";
    }

    public static String require_play_services_exception() {
        return "ProximityKit requires Google Play Services for Geofences. See the Android documentation for details on how to setup Google Play Services: https://developer.android.com/google/play-services/setup.html";
    }

    public static String geofencing_api_missing() {
        return "Missing Google Play services geofencing API. Add the following dependency to your application: 'com.google.android.gms:play-services-location'";
    }

    public static String geofencing_api_unavailable() {
        return "Google Play services geofencing API is unavailable";
    }

    public static String geofence_transition_entered() {
        return "Entered";
    }

    /**
     * %1$s goes through String.valueOf, so a null detail yields "Geofence transition error: null."
     * rather than an exception.
     */
    public static String geofence_transition_error_detail(Object detail) {
        return String.format(Locale.US, "Geofence transition error: %1$s.", detail);
    }

    public static String geofence_transition_exited() {
        return "Exited";
    }

    public static String geofence_transition_dwell() {
        return "Dwelling";
    }

    /**
     * The %1$d conversion is why type is an int. Example: type 7 with trigger "[home]" gives
     * "Geofence transition error. Invalid type 7 in geofences [home]".
     */
    public static String geofence_transition_invalid_type(int type, Object trigger) {
        return String.format(Locale.US, "Geofence transition error. Invalid type %1$d in geofences %2$s", type, trigger);
    }

    public static String geofence_transition_notification_text() {
        return "Click notification to return to app";
    }

    /**
     * Both arguments print with %s, so any object works; for example 2 and
     * geofence_transition_entered() give "2 geofence(s) Entered".
     */
    public static String geofence_transition_notification_title(Object geofences, Object transitionString) {
        return String.format(Locale.US, "%1$s geofence(s) %2$s", geofences, transitionString);
    }

    public static String geofence_transition_unknown() {
        return "Unknown transistion";
    }

    public static String geofence_manager_connected() {
        return "Geofence Manager connected to Google Play services.";
    }

    public static String geofence_manager_disconnected() {
        return "Geofence Manager disconnected from Google Play Services.";
    }

    public static String google_play_service_available() {
        return "Google Play services is installed and available to use.";
    }

    public static String google_play_services_dependency_missing() {
        return "Google Play services is not listed as a dependency of the application.";

    }

    /**
     * The queuing messages for add, remove and stop describe a request before it runs, while the
     * matching _success and _fail methods report its outcome.
     */
    public static String geofences_action_add(Object geofences) {
        return String.format(Locale.US, "Queuing addition of geofences: %1$s", geofences);
    }

    public static String geofences_action_add_success(Object geofenceId) {
        return String.format(Locale.US, "Successfully added geofences: %1$s", geofenceId);
    }

    /**
     * adapter must be non-null because geofence_user_message calls it. For a code c that the
     * adapter names "GEOFENCE_NOT_AVAILABLE", the result is "[statusCode=c] Failed adding
     * geofences: Geofence service is not available; typically this is because the user turned off
     * location services" followed by the ids.
     */
    public static String geofences_action_add_fail(GooglePlayAdapter adapter, int errorCode, Object geofenceId) {
        return String.format(Locale.US, "[statusCode=%1$d] Failed adding geofences: %2$s %3$s", errorCode, geofence_user_message(adapter, errorCode), geofenceId);

    }

    public static String geofences_action_remove(Object geofenceIds) {
        return String.format(Locale.US, "Queuing removal of registered geofences: %1$s", geofenceIds);
    }

    public static String geofences_action_remove_success(Object geofenceIds) {
        return String.format(Locale.US, "Successfully removed registered geofences: %1$s", geofenceIds);
    }

    /**
     * Same layout and the same non-null adapter requirement as geofences_action_add_fail, with the
     * ids being removed in place of the ones added.
     */
    public static String geofences_action_remove_fail(GooglePlayAdapter adapter, int errorCode, Object geofenceIds) {
        return String.format(Locale.US, "[statusCode=%1$d] Failed removing geofences: %2$s %3$s", errorCode, geofence_user_message(adapter, errorCode), geofenceIds);
    }

    public static String geofences_action_stop() {
        return "Queueing Geofence service stop";
    }

    public static String geofence_action_stop_successful() {
        return "Geofence service stopped";
    }

    public static String geofence_event_received(Object event) {
        return String.format(Locale.US, "Received geofence event: %1$s", event);
    }

    /**
     * Converts a status code to a sentence in two steps: the adapter supplies the error-type name
     * for the code, then an exact, case-sensitive string switch picks the text. Any unmatched name
     * falls to the default and echoes the raw code, so 42 gives "Unknown geofence error code: 42".
     * getErrorType must not return null, because switching on a null String throws
     * NullPointerException.
     */
    public static String geofence_user_message(GooglePlayAdapter adapter, int errorCode) {
        String errorType = adapter.getErrorType(errorCode);
        switch (errorType) {
            case "GEOFENCE_TOO_MANY_GEOFENCES":
                return "Too many geofences have been registered by this app.";
            case "GEOFENCE_NOT_AVAILABLE":
                return "Geofence service is not available; typically this is because the user turned off location services";
            case "GEOFENCE_TOO_MANY_PENDING_INTENTS":
                return "Too many geofence pending intents have been used to register geofences.";
            default:
                return "Unknown geofence error code: " + errorCode;
        }
    }

    public static String location_client_not_connected() {
        return "Location client is not connected";
    }

    public static String request_location_client_disconnect() {
        return "Requesting to disconnect from location client";
    }

    public static String clear_pending_actions() {
        return "Clearing pendings actions. Any outstanding actions will be lost.";
    }

    public static String process_pending_action(Object pendingAction) {
        return String.format(Locale.US, "Processing pending action: %1$s", pendingAction);
    }

    public static String process_pending_action_none() {
        return "No more pending actions";
    }

    /**
     * Locale.US makes %1$d print the code as plain ASCII digits, for example "Connection failure
     * error code: 3".
     */
    public static String connection_error_code(int errorCode) {
        return String.format(Locale.US, "Connection failure error code: %1$d", errorCode);
    }

    /**
     * The argument-free connection_error_* methods each return one fixed description; since they
     * take no code, choosing among them for a given status is left to the code that calls them.
     */
    public static String connection_error_disabled() {
        return "Google Play services is disabled";
    }

    public static String connection_error_internal() {
        return "An internal error occurred";
    }

    public static String connection_error_invalid() {
        return "The version of Google Play services on this device is not authentic";
    }

    public static String connection_error_invalid_account() {
        return "The specified account name is invalid";
    }

    public static String connection_error_license_check_failed() {
        return "The app is not licensed to the user";
    }

    /**
     * A null errorMessage prints as "null", because %s uses String.valueOf.
     */
    public static String connection_error_message(String errorMessage) {
        return String.format(Locale.US, "Connection failure error message: %1$s", errorMessage);
    }

    public static String connection_error_misconfigured() {
        return "The application is misconfigured";
    }

    public static String connection_error_missing() {
        return "Google Play services is missing";
    }

    public static String connection_error_needs_resolution() {
        return "Additional resolution is required";
    }

    public static String connection_error_network() {
        return "A network error occurred";
    }

    public static String connection_error_outdated() {
        return "Google Play services is out of date";
    }

    public static String connection_error_sign_in_required() {
        return "The user is not signed in";
    }

    public static String connection_error_unknown() {
        return "An unknown error occurred";
    }

    public static String start_geofence_manager() {
        return "Starting the Geofence manager";
    }

    public static String stop_geofence_manager() {
        return "Stopping the Geofence manager";
    }

    public static String unknown_geofence_transition()
    {
        return "Unknown Transition";
    }

    public static String not_connected()
    {
        return "GoogleApiClient no yet connected. Try again.";
    }

    public static String geofence_not_available() {
        return "Geofence service is not available now";
    }

    /**
     * These fixed geofence error texts are separate from the sentences chosen in
     * geofence_user_message and are not used by it.
     */
    public static String geofence_too_many_geofences() {
        return "Your app has registered too many geofences";
    }

    public static String geofence_too_many_pending_intents() {
        return "You have provided too many PendingIntents to the addGeofences() call";
    }

    public static String unknown_geofence_error() {
        return "Unknown error: the Geofence service is not available now";
    }

    public static String permissions_fine_location_error() {
        return "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences";
    }

}
