/*
 * Static helpers that send asynchronous GET and POST requests. Each call builds a fresh
 * AsyncHttpClient and attaches the given cookie store, a TLS socket factory from getSslContext and
 * any extra headers. It then sends the parameters to a full URL that getAbsoluteUrl builds from a
 * short endpoint name. The shorter overloads pass null headers and a null cookie store, and for
 * POST they also pass false for isASCommand. Results reach the caller only through the supplied
 * response handler, and no client or state is kept between calls.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class HTTPRequest {

    public static void get(Context appContext, final String url, final Map<String, Object> params, final AsyncHttpResponseHandler responseHandler) {
        get(appContext, url, params, null, null, responseHandler);
    }

    public static void get(Context appContext, final String url, final Map<String, Object> params, final PersistentCookieStore cookieStore, AsyncHttpResponseHandler responseHandler) {
        get(appContext, url, params, null, cookieStore, responseHandler);
    }

    /**
     * Every call creates its own client, so headers added here apply to this request alone. The
     * params map must be non-null because its entries are copied without a check; an empty map
     * sends no query parameters.
     */
    public static void get(Context appContext, final String url, final Map<String, Object> params, final Map<String, String> headers, final PersistentCookieStore cookieStore, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
        // BROWSER_COMPATIBLE_HOSTNAME_VERIFIER checks the server name against the certificate and
        // lets a wildcard name match subdomains at any depth.
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        client.get(getAbsoluteUrl(appContext, url), requestParams, responseHandler);
    }

    public static void post(Context appContext, String url, final Map<String, Object> params, final AsyncHttpResponseHandler responseHandler) {
        post(appContext, url, params, false, null, null, responseHandler);
    }

    public static void post(Context appContext, String url, final Map<String, Object> params, final PersistentCookieStore cookieStore, final AsyncHttpResponseHandler responseHandler) {
        post(appContext, url, params, false, null, cookieStore, responseHandler);
    }

    /**
     * isASCommand chooses between two encodings. True puts the String parameters into the URL
     * query and posts with no body. False sends every parameter through RequestParams, in the same
     * way as get.
     */
    public static void post(Context appContext, String url, final Map<String, Object> params, final boolean isASCommand, final Map<String, String> headers, final PersistentCookieStore cookieStore, final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }
        if (isASCommand) {
            String uriString = getAbsoluteUrl(appContext, url)+"?";
            Object requestedObject = null;
            // Parse through dictionary, and append data to string object.
            String kvPairString = "";
            // Only non-null String values are kept, and entries of any other type are dropped.
            // Keys are appended as given while values are URL-encoded, so {"name":"a b"} yields
            // "name=a+b". Pairs follow the map's iteration order.
            for (Map.Entry<String, Object> entry : params.entrySet()){
                requestedObject = entry.getValue();
                if ((requestedObject != null) && (requestedObject instanceof String)) {
                    String strParaKey = entry.getKey();
                    String strParaValue = requestedObject.toString();
                    String encodedString = strParaValue;
                    try {
                        // URL format encoding:
                        encodedString = URLEncoder.encode(strParaValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this fallback, which keeps
                        // the raw value, is not expected to run.
                        e.printStackTrace();
                    }
                    // If start of data, then dont have to use ampersand.
                    if (kvPairString.length() == 0) {
                        kvPairString = kvPairString + strParaKey + "=" + encodedString;
                    } else {
                        kvPairString = kvPairString + "&" + strParaKey + "=" + encodedString;
                    }
                }
            }
            // When there are no String values, the URL ends in a bare "?".
            uriString = uriString + kvPairString;
            // Passing null parameters means the request carries no form body; all data travels in
            // the URL.
            client.post(uriString,null, responseHandler);
        }
        else {
            String urlString = getAbsoluteUrl(appContext, url);
            RequestParams requestParams = new RequestParams();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
            client.post(urlString, requestParams, responseHandler);
        }
    }

    /**
     * Returns a TLS context initialised with the default key and trust managers and a new
     * SecureRandom. Exceptions are printed and not rethrown.
     */
    public static SSLContext getSslContext() {
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Default trust managers: server certificates are checked against the system trust store
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    /**
     * Maps an endpoint name to one of several base addresses from AppManager by exact,
     * case-sensitive match, then appends the name unchanged. For example, "token" becomes
     * getEncoreBaseAPI() + "token". Any name not listed, including one that carries a path or
     * query, falls through to getWebService().
     */
    private static String getAbsoluteUrl(Context appContext, String relativeUrl) {
        Log.e("RelativeURL: ", relativeUrl);
        if( relativeUrl.equals("Get311MappingList") || relativeUrl.equals("GetDomainList") || relativeUrl.equals("GetCompanySetting")){
            return AppManager.getWebAPI()+relativeUrl;
        }

        else if( relativeUrl.equals("token") ) {
            return AppManager.getEncoreBaseAPI()+relativeUrl;
        }
        else if (relativeUrl.equals("checkin")) {
            return AppManager.getEncoreActivityTrackingAPI()+ relativeUrl;
        }

        else if( relativeUrl.equals("devices") ) {
            return AppManager.getEncoreSysAdminAPI()+relativeUrl;
        }

        else if(relativeUrl.equals("GetClubs") || relativeUrl.equals("Authenticate") || (relativeUrl.equals("GetMobileMenuItems")))
            return AppManager.getWebAPI_Secured()+relativeUrl;

        else if (relativeUrl.equals("IssuePasscode") || relativeUrl.equals("ValidatePasscode") ) {
            return AppManager.getWebAPI_Auth()+relativeUrl;
        }

        else if (relativeUrl.equals("ResetPassword") ) {
            return AppManager.getUserAPI_Secured()+relativeUrl;
        }

        else {
            return AppManager.getWebService() + relativeUrl;
        }
    }
}
