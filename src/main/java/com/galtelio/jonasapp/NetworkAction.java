/*
 * Wraps each named server call in its own subclass, which keeps its parameters and optional
 * headers and starts an asynchronous HTTP GET or POST through HTTPRequest when startRequest is
 * called. Every response handler forwards the raw response text to the caller's
 * NetworkActionInterface, along with a fixed string that identifies the action; two actions also
 * pass back a stored request code. Some actions first call handleNoInternetConnection, which can
 * show an offline dialog and report failure instead of sending anything. Authenticate and
 * ValidatePasscode also copy an auth cookie from the response headers into the WebView cookie
 * store before reporting success.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;

import java.util.Map;

/* This is a base class to handle HTTP Network Actions which performs HTTP Requests and handles the response asynchronously.*/

public class NetworkAction {

    /**
     * Stays 0 unless a GetDomainList or GetGoogleAnalyticsTrackingCodes constructor with a request
     * code is used; only those two echo it back to the listener.
     */
    int _requestCode;
    /**
     * Holds the caller's map by reference, so changes made to it before startRequest runs show up
     * in the request.
     */
    Map<String, Object> _params;
    /**
     * Stays null when a one-argument constructor is used; only CheckInEncoreActivityTracking and
     * GetAllBeacons pass it on to HTTPRequest.
     */
    Map<String, String> _httpHeaders;


    //region Constructors
    public NetworkAction()
    {
    }

    // The arguments are not stored; subclasses set their own fields.
    public NetworkAction(Map<String, Object> params, Map<String, String> httpHeaders)
    {
        _params = null;
        _httpHeaders = null;
    }
    //endregion

    public void startRequest(NetworkActionInterface networkActionInterface)
    {
    }


    /**
     * Posts to the "checkin" resource but reports itself to the listener as
     * "CheckInEncoreActivityTracking", so listeners must match on that tag and not on the path. It
     * has no connectivity check.
     */
    public static class CheckInEncoreActivityTracking extends NetworkAction{

        public CheckInEncoreActivityTracking(Map<String, Object> params) {
            _params = params;
        }

        public CheckInEncoreActivityTracking(Map<String, Object> params, Map<String, String> httpHeaders) {
            _params = params;
            _httpHeaders = httpHeaders;
        }

        // Posts a check-in for Encore activity tracking.
        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface) {
            // This is the only POST here that passes the caller's header map; the other posts pass
            // null or use the shorter overload.
            HTTPRequest.post(AppManager.getAppContext(), "checkin", _params, true, _httpHeaders, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "CheckInEncoreActivityTracking");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "CheckInEncoreActivityTracking", throwable);
                }
            });
        }
    }

    /**
     * Sends a GET to "devices" and tags results "GetAllBeacons"; like the check-in action, it has
     * no offline check and can send extra headers.
     */
    public static class GetAllBeacons extends NetworkAction{

        public GetAllBeacons(Map<String, Object> params) {
            _params = params;
        }

        public GetAllBeacons(Map<String, Object> params, Map<String, String> httpHeaders) {
            _params = params;
            _httpHeaders = httpHeaders;
        }

        // Gets all beacons registered for the current application
        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface) {
            // Uses the get overload that takes a header map, which is null if the one-argument
            // constructor was used.
            HTTPRequest.get(AppManager.getAppContext(), "devices", _params, _httpHeaders, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetAllBeacons");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetAllBeacons", throwable);
                }
            });
        }
    }


    // Requests an access token from the API.
    public static class GetAuthenticationToken extends NetworkAction{

        /**
         * Only a parameter map is accepted, so no extra headers or request code can be set for
         * this action.
         */
        public GetAuthenticationToken(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // Uses the short post overload, with no flag and no header argument, and has no
            // offline check before sending.
            HTTPRequest.post(AppManager.getAppContext(), "token", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetAuthenticationToken");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetAuthenticationToken", throwable);
                }
            });
        }

    }

    // Authenticates with the service and stores the auth cookie on success.
    public static class Authenticate extends NetworkAction{

        public Authenticate(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // When offline, this returns before any request is made. The failure callback then
            // fires when the user closes the offline dialog, with a null response and a null
            // throwable.
            if(!super.handleNoInternetConnection(AppManager.getAppContext(), "Authenticate", networkActionInterface)) return;

            // Passes false and null headers, the same arguments used by ResetPassword,
            // IssuePasscode and ValidatePasscode.
            HTTPRequest.post(AppManager.getAppContext(), "Authenticate", _params, false, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The cookie is copied before the listener is told, so the cookie store and
                    // AppManager already hold the new values when networkActionSuccess runs.
                    setCHOAuthCookie(headers);
                    networkActionInterface.networkActionSuccess(responseString, "Authenticate");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "Authenticate", throwable);
                }
            });
        }
    }

    public static class Get311MappingList extends NetworkAction{

        public Get311MappingList(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // When offline this returns false, so nothing is sent; the failure reaches the
            // listener either through the dialog or at once.
            if (!super.handleNoInternetConnection(AppManager.getAppContext(), "Get311MappingList", networkActionInterface)) return;

            // The path and the listener tag are the same string here, as they are for most actions
            // in this class.
            HTTPRequest.get(AppManager.getAppContext(), "Get311MappingList", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "Get311MappingList");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "Get311MappingList", throwable);
                }
            });
        }
    }

    public static class ResetPassword extends NetworkAction{

        public ResetPassword(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // The same offline guard as Authenticate; nothing below runs when it returns false.
            if(!super.handleNoInternetConnection(AppManager.getAppContext(), "ResetPassword", networkActionInterface)) return;

            HTTPRequest.post(AppManager.getAppContext(), "ResetPassword", _params, false, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "ResetPassword");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "ResetPassword", throwable);
                }
            });
        }
    }


    public static class GetClubs extends NetworkAction{

        public GetClubs(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            if(!super.handleNoInternetConnection(AppManager.getAppContext(), "GetClubs", networkActionInterface)) return;

            // Unlike the other offline-checked posts, this passes true as the fourth argument.
            HTTPRequest.post(AppManager.getAppContext(), "GetClubs", _params, true, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetClubs");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetClubs", throwable);
                }
            });
        }
    }


    public static class GetCompanySettings extends NetworkAction{

        public GetCompanySettings(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // The path and the tag are both "GetCompanySetting", singular, which differs from the
            // class name; listeners must compare against this exact string.
            HTTPRequest.get(AppManager.getAppContext(), "GetCompanySetting", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetCompanySetting");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetCompanySetting", throwable);
                }
            });
        }
    }


    public static class GetDomainList extends NetworkAction
    {
        public GetDomainList(Map<String, Object> params)
        {
            _params = params;
        }

        /**
         * A caller that starts several of these at once can tell the responses apart by this code;
         * the one-argument constructor leaves it at 0.
         */
        public GetDomainList(Map<String, Object> params, int requestCode) {
            _params = params;
            _requestCode = requestCode;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.get(AppManager.getAppContext(), "GetDomainList", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Uses the listener overloads that take a request code, so the listener sees
                    // the value given at construction.
                    networkActionInterface.networkActionSuccess(responseString, "GetDomainList", _requestCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetDomainList", throwable, _requestCode);
                }
            });
        }
    }


    /**
     * Hits the same "GetCompanySetting" resource and reports the same tag as GetCompanySettings. A
     * listener that handles both can tell them apart only by the request code passed to the four-
     * and five-argument callbacks.
     */
    public static class GetGoogleAnalyticsTrackingCodes extends NetworkAction{

        public GetGoogleAnalyticsTrackingCodes(Map<String, Object> params)
        {
            _params = params;
        }

        public GetGoogleAnalyticsTrackingCodes(Map<String, Object> params, int requestCode){
            _params = params;
            _requestCode = requestCode;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // No connectivity check here, so an offline request is still handed to HTTPRequest.
            HTTPRequest.get(AppManager.getAppContext(), "GetCompanySetting", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetCompanySetting", _requestCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetCompanySetting", throwable, _requestCode);
                }
            });
        }
    }


    public static class GetMobileMenuItems extends NetworkAction{

        public GetMobileMenuItems(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // A plain GET with no offline guard and no headers; results are tagged with the same
            // string as the path.
            HTTPRequest.get(AppManager.getAppContext(), "GetMobileMenuItems", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "GetMobileMenuItems");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "GetMobileMenuItems", throwable);
                }
            });
        }
    }


    public static class IssuePasscode extends NetworkAction
    {

        public IssuePasscode(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // Guarded like the other passcode and password actions; offline means no request is
            // made.
            if(!super.handleNoInternetConnection(AppManager.getAppContext(), "IssuePasscode", networkActionInterface)) return;

            HTTPRequest.post(AppManager.getAppContext(), "IssuePasscode", _params, false, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "IssuePasscode");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "IssuePasscode", throwable);
                }
            });
        }
    }


    /**
     * Uses the short post overload with no offline check, like GetAuthenticationToken.
     */
    public static class RegisterPushNotification extends NetworkAction{
        public RegisterPushNotification(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "RegisterPushNotification", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "RegisterPushNotification");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "RegisterPushNotification", throwable);
                }
            });
        }
    }

    /**
     * Mirrors RegisterPushNotification, with a different path and tag.
     */
    public static class UnRegisterPushNotification extends NetworkAction{
        public UnRegisterPushNotification(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "UnRegisterPushNotification", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    networkActionInterface.networkActionSuccess(responseString, "UnRegisterPushNotification");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "UnRegisterPushNotification", throwable);
                }
            });
        }
    }

    public static class ValidatePasscode extends NetworkAction{
        public ValidatePasscode(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // Offline handling matches Authenticate; the failure tag is "ValidatePasscode".
            if(!super.handleNoInternetConnection(AppManager.getAppContext(), "ValidatePasscode", networkActionInterface)) return;

            HTTPRequest.post(AppManager.getAppContext(), "ValidatePasscode", _params, false, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // As in Authenticate, a successful passcode check stores the auth cookie
                    // before the listener runs.
                    setCHOAuthCookie(headers);
                    networkActionInterface.networkActionSuccess(responseString, "ValidatePasscode");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    networkActionInterface.networkActionFailure(responseString, "ValidatePasscode", throwable);
                }
            });
        }

    }

    /**
     * The dialog builder is created on the first offline check and reused after that. Its Dismiss
     * and cancel callbacks keep the resource name and interface from that first call.
     */
    AlertDialog.Builder _alertError;
    //region Helper Methods
    
    private boolean handleNoInternetConnection(final Context context, final String resourceName, final NetworkActionInterface networkActionInterface)
    {
        // A true result is returned unchanged and nothing else in this method runs, so only the
        // offline branch has side effects.
        boolean connStatus = AppManager.isConnectedToInternet(context);

        if (!connStatus) {

            // The builder is cached on this action object, so a new action always builds a new
            // one, while the same action started again reuses the first one.
            if(_alertError == null) {
                // An Activity listener is itself a Context, so it hosts the dialog directly; this
                // check is made before the view check.
                if (networkActionInterface instanceof Activity) {
                    _alertError = new AlertDialog.Builder(
                            (Context) networkActionInterface).setTitle("Connection error").setMessage("Your device appears to be offline.\nPlease check your internet connection and try again.")
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    networkActionInterface.networkActionFailure(null, resourceName, null);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Back or an outside tap reports the failure as Dismiss does.
                                    networkActionInterface.networkActionFailure(null, resourceName, null);
                                }
                            });
                } else if (networkActionInterface instanceof CustomAutoCompleteTextView) {
                    // A view listener lends its own context to the dialog.
                    CustomAutoCompleteTextView siteSearch = (CustomAutoCompleteTextView) networkActionInterface;
                    _alertError = new AlertDialog.Builder(
                            siteSearch.getContext()).setTitle("Connection error").setMessage("Your device appears to be offline.\nPlease check your internet connection and try again.")
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    networkActionInterface.networkActionFailure(null, resourceName, null);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    networkActionInterface.networkActionFailure(null, resourceName, null);
                                }
                            });
                }
            }
            // This runs on every offline call, including repeat calls that reuse the cached
            // builder. A listener with no context of its own (neither an Activity nor the club
            // field) gets no dialog: the failure is reported at once.
            if (_alertError != null) {
                // Builder.show creates and shows a new dialog each time, so repeated offline calls
                // on the same action stack up separate dialogs.
                _alertError.show();
            } else {
                networkActionInterface.networkActionFailure(null, resourceName, null);
            }
        }

        // True tells the caller to send the request. False means the failure has been reported, or
        // will be once the dialog is dismissed or cancelled.
        return connStatus;
    }


    //If cookie exists store it for future communication with E&C
    private static void setCHOAuthCookie(Header[] headers){
        // Every Set-Cookie header is scanned, whatever the case of its name. The break below leaves
        // only the element loop, so a later Set-Cookie header carrying the same cookie writes the
        // values again.
        for(Header h : headers)
        {
            // Header names are compared without regard to case, so "set-cookie" also matches.
            if(h.getName().equalsIgnoreCase("Set-Cookie"))
            {
                // The size is read once, but getElements is called again for each element that is
                // read.
                for(int i = 0, size = h.getElements().length; i < size ; i++)
                {
                    HeaderElement mHeaderElement = h.getElements()[i];
                    // Unlike the header name, the cookie name must match exactly, including case.
                    if(mHeaderElement.getName().equals(".ASPXFORMSAUTH"))
                    {
                        String value = mHeaderElement.getValue();

                        String domain = AppManager.getDomain();
                        String pushToken = AppManager.getDeviceToken();
                        String deviceID = AppManager.getDeviceID();
                        // Stored as 1 or 0 so it can be written as a number in a string; an
                        // allowed flag gives AllowPushNotification="1".
                        Integer pushNotificationAllowed = AppManager.isPushNotificationAllowed() ? 1 : 0;

                        // The auth value is written without quotes, while the three cookies below
                        // wrap their values in double quotes.
                        CookieManager.getInstance().setCookie(domain, ".ASPXFORMSAUTH=" + value);
                        CookieManager.getInstance().setCookie(domain, "PushNotificationDeviceToken=\"" + pushToken + "\"");
                        CookieManager.getInstance().setCookie(domain, "DeviceID=\"" + deviceID + "\"");
                        CookieManager.getInstance().setCookie(domain, "AllowPushNotification=\"" + pushNotificationAllowed.toString() + "\"");

                        // Runs only after all four cookies are written, so AppManager reloads a
                        // complete set.
                        AppManager.loadCookies();
                        // Stops looking at other elements of this header once the auth cookie is
                        // found.
                        break;
                    }
                }
            }
        }
    }
    //endregion


}
