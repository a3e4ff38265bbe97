package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host (Robolectric) starts it: SplashActivity, its timer, then the MainActivity it opens,
 * talking to the stand-in server of stubs/ (README: the start command). Prints what the screen shows and saves
 * target/launcher/main.png with the side menu open (and login.png where a ClubHouse Online build asks to sign in). Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Only a build that is not ClubHouse Online sets up the splash. A ClubHouse Online build
        // never runs its GIF, so the MainActivity intent is built here by hand.
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class);
        SplashActivity splash = splashController.get();
        Intent next = null;
        if (splash.isClubHouseOnlineAppTarget()) {
            // android-gif-drawable's native library exists only on Android: start what the GIF's end starts.
            System.out.println("Splash: its GIF cannot play on the JVM (no native library for android-gif-drawable)");
            next = new Intent(splash, MainActivity.class);
        } else {
            splashController.setup();
        }
        // Its timer is a thread that sleeps three seconds.
        for (int i = 0; next == null && i < 50; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash opened: " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        // The menu adapter is filled only after the server's reply is posted to the main looper,
        // so it is read after idling.
        idle();
        System.out.println("Application id: " + main.getPackageName());
        System.out.println("User: " + ((TextView) main.findViewById(R.id.LeftMenuUser)).getText());
        // The adapter is still null if no reply came within idle's ten seconds; then no menu lines
        // are printed.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            SideMenuItem item = (SideMenuItem) menu.getAdapter().getItem(i);
            System.out.println("Menu: " + item.getText() + " -> " + item.getFunction() + " " + item.getValue());
        }
        WebView web = main.findViewById(R.id.WebViewerInContentLayout);
        System.out.println("Page loaded: " + (web == null ? "none" : shadowOf(web).getLastLoadedUrl()));

        // With nobody signed in, a ClubHouse Online build opens its login screen.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
                idle();
                Adapter clubs = ((AutoCompleteTextView) login.findViewById(R.id.ClubNameAutoCompleteTextView)).getAdapter();
                System.out.println("Screen: login");
                for (int i = 0; i < clubs.getCount(); i++) {
                    System.out.println("Club: " + ((Club) clubs.getItem(i)).getName());
                }
                save(login, "login.png");
            }
        }

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        save(main, "main.png");
    }

    /** Server replies arrive on loopj's threads and are posted to the main looper. */
    private static void idle() throws InterruptedException {
        // 100 rounds of 100 ms always take about ten seconds, however early the replies land.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void save(Activity shown, String name) throws Exception {
        View root = shown.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 1080 × 1920, so every view has bounds
        // before draw and the PNG has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher/" + name);
        // This creates target/launcher on the first run. Its result is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
