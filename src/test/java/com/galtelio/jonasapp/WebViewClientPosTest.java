/*
 * Builds the main screen with a POS base URL and terminal ID set, then calls its WebViewClient's
 * onReceivedError directly. A timeout must leave the content layout as it was. A host lookup
 * failure must add one child view and hide the first.
 */
package com.galtelio.jonasapp;

import android.view.View;
import android.webkit.*;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, POS target: a host name that does not resolve shows the page-not-found view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientPosTest {

    static WebResourceError error(int code, String text) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return text; }
        };
    }

    @Test
    public void nameNotResolvedShowsPageNotFound() {
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
        AppManager.setJCM_POSonBrowser_BaseUrl("http://pos.example.invalid/");
        AppManager.setJCM_POSonBrowser_TerminalID("T1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.WebViewerInContentLayout);
        LinearLayout content = controller.get().findViewById(R.id.ContentFrameLayout);
        int children = content.getChildCount();
        // Every call on this proxy returns false, so the request's boolean queries all read false.
        WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> false);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // -8 is WebViewClient.ERROR_TIMEOUT, which must not change the layout.
        client.onReceivedError(web, page, error(-8, "net::ERR_TIMED_OUT"));
        assertEquals(children, content.getChildCount());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which adds one view to the layout and hides child
        // 0.
        client.onReceivedError(web, page, error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(children + 1, content.getChildCount());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        controller.pause().stop().destroy();
    }
}
