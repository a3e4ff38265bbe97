/*
 * Exercises the member card screen end to end under Robolectric, with a MockWebServer dispatcher
 * serving the side-menu reply and an optional logo PNG. A card is opened either through the side
 * menu, where `openFromMenu` builds the menu JSON, taps the entry and reuses the intent that
 * MainActivity starts, or directly through `open(null)`. Helpers reach into the card's ListView
 * rows by position: row 0 holds the logo, row 1 the barcode/QR radios, row 2 the instruction text,
 * row 3 the name, number and code image, and row 4 the buttons. The shown code is decoded back
 * with ZXing. Screen brightness and the write-settings app-op are read and set through the real
 * settings provider and AppOpsManager shadow.
 */
package com.galtelio.jonasapp;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's "Member Barcode": the member card screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp-xhdpi")
public class MemberCardTest {

    /**
     * Shared application context; AppManager is pointed at it in `setUp`, and the settings and
     * app-op helpers read and write through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * JSON body returned for every menu request; it stays null until `openFromMenu` fills it in.
     */
    private String menu;
    /**
     * PNG bytes served as the member logo; null makes the logo request fall through to 404, which
     * `logoShown(0, 0)` relies on.
     */
    private byte[] logo;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startClubServer();
        // The dispatcher reads `menu` and `logo` when each request arrives, not when it is
        // installed, so a test can set them after `setUp` has run.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Matched by prefix because the menu request may carry a query string after the
                // path.
                if (path.startsWith("/api/secured/GetMobileMenuItems")) return new MockResponse().setBody(menu);
                if (path.equals("/images/member_logo.png") && logo != null) return new MockResponse().setBody(new Buffer().write(logo));
                // Any other path, including the logo path while `logo` is null, gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        AppManager.setAppContext(app);
        // Cards opened with `open(null)` take their number from here, which is why the QR and
        // brightness tests expect "M12345" without any menu reply.
        AppManager.setUserMemberNumber("M12345");
    }

    @After
    public void tearDown() throws Exception {
        Glide.tearDown();
        server.shutdown();
    }

    /** Taps "Member Barcode" in the side menu; the menu reply has these member fields. */
    private ActivityController<MemberCardActivity> openFromMenu(String memberFields) throws Exception {
        // `memberFields` is spliced in before "menuItems", so a non-empty value must end with a
        // comma. Passing "" yields a reply with no member number at all.
        menu = "{\"userid\":7,\"username\":\"John Smith\"," + memberFields
                + "\"menuItems\":[{\"icon\":\"barcode.png\",\"text\":\"Member Barcode\",\"value\":\"member barcode\"}]}";
        // Both values are cleared so that the name and number the card shows are those of the menu
        // reply rather than the ones set in `setUp`.
        AppManager.setUsername("");
        AppManager.setUserMemberNumber("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.LeftMenuList);
        // The adapter appears, and gains rows, only once the menu reply has been handled, so this
        // waits for the network round trip.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(); // the menu acts once the drawer has closed (500 ms)
        // Taking the started intent and reusing it in `open` keeps whatever extras MainActivity
        // put on it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberCardActivity.class.getName(), started.getComponent().getClassName());
        return open(started);
    }

    /** Starts the card with the menu's intent, or as MainActivity starts it. */
    private ActivityController<MemberCardActivity> open(Intent intent) {
        // A null intent is replaced by a bare intent for MemberCardActivity; `setup()` drives
        // create, start and resume before the idle.
        ActivityController<MemberCardActivity> card = Robolectric.buildActivity(MemberCardActivity.class,
                intent != null ? intent : new Intent(app, MemberCardActivity.class)).setup();
        idle();
        return card;
    }

    private static void idle() {
        // Advancing 600 ms covers the 500 ms drawer delay noted in `openFromMenu`, as well as
        // other delayed posts of that size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static View row(Activity card, int position) {
        // `getChildAt` counts the rows laid out on screen; the h1200dp qualifier gives enough
        // height for all five rows to exist.
        return ((ListView) card.findViewById(R.id.MemberCardList)).getChildAt(position);
    }

    private static String text(Activity card, int row, int id) {
        return ((TextView) row(card, row).findViewById(id)).getText().toString();
    }

    private static String scan(Activity card) throws Exception {
        // The code image sits in row 3; its pixels are copied as ARGB ints for ZXing's
        // RGBLuminanceSource.
        Bitmap b = ((BitmapDrawable) ((ImageView) row(card, 3).findViewById(R.id.MemberCardBarcodeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // `decode` throws when no barcode is found, so a blank or unreadable image fails the test
        // here rather than at the assert.
        Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))));
        // Yields, for example, "CODE_128 M12345", so one assert checks both the symbology and the
        // encoded number.
        return r.getBarcodeFormat() + " " + r.getText();
    }

    @Test
    public void cardShowsNameAndNumberWithBarcode() throws Exception {
        Activity card = openFromMenu("\"membernumber\":\"M12345\",").get();
        assertEquals("John Smith", text(card, 3, R.id.MemberCardUsernameItem));
        assertEquals("M12345", text(card, 3, R.id.UserMemberNumberItem));
        assertEquals("CODE_128 M12345", scan(card));
    }

    @Test
    public void qrCodeShowsTheSameNumberAndSwitchesBack() throws Exception {
        Activity card = open(null).get();
        // Switching type redraws the image through the main looper, so each click is followed by
        // an idle before scanning.
        row(card, 1).findViewById(R.id.QRcodeTypeRadio).performClick();
        idle();
        assertEquals("QR_CODE M12345", scan(card));
        assertEquals("Present QR code to scan.", text(card, 2, R.id.MemberCardInstructionItem));
        row(card, 1).findViewById(R.id.BarcodeTypeRadio).performClick();
        idle();
        assertEquals("CODE_128 M12345", scan(card));
        assertEquals("Present barcode to scan.", text(card, 2, R.id.MemberCardInstructionItem));
    }

    private void setCanWriteSettings(boolean writable) {
        // MODE_ERRORED stands for a denied write-settings permission and MODE_ALLOWED for a
        // granted one, for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), writable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String brightness() {
        // Both values default to 0 when unset; the result reads like "80 mode 1".
        return getInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 0) + " mode " + getInt(app.getContentResolver(), SCREEN_BRIGHTNESS_MODE, 0);
    }

    @Test
    public void brightnessIsRaisedWhileShownAndRestoredOnEveryWayOut() {
        setCanWriteSettings(true);
        // The four ways off the card, in order: the first child of row 4 (the Done button), back,
        // the toolbar home item, and a plain pause.
        List<Consumer<ActivityController<MemberCardActivity>>> doneBackHomePause = List.of(
                c -> ((ViewGroup) row(c.get(), 4)).getChildAt(0).performClick(), c -> c.get().onBackPressed(),
                c -> c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)), ActivityController::pause);
        for (int i = 0; i < 4; i++) {
            // Brightness is reset to 80 in automatic mode on every pass, so each exit is measured
            // from the same starting values.
            putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 80);
            putInt(app.getContentResolver(), SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            ActivityController<MemberCardActivity> card = open(null);
            assertEquals("195 mode " + SCREEN_BRIGHTNESS_MODE_MANUAL, brightness());
            doneBackHomePause.get(i).accept(card);
            assertEquals("80 mode " + SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightness());
            // Only the first three exits are expected to finish the activity; after a bare pause
            // it may stay alive.
            assertTrue(i == 3 || card.get().isFinishing());
        }
    }

    @Test
    public void writeSettingsPromptShowsOnce() {
        setCanWriteSettings(false);
        Activity card = open(null).get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("\"Example Venue\" app needs access"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(card).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.droid.mobile.examplevenue", settings.getAction() + " " + settings.getData());
        // Clearing the recorded dialogs lets the next null check see only what the second open
        // produces.
        ShadowAlertDialog.reset();
        open(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Serves a logo of this size (none: 0); what the card shows once Glide is done. */
    private String logoShown(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A width of 0 serves no logo; otherwise a blank PNG of exactly width by height pixels is
        // written.
        if (width > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        logo = width > 0 ? png.toByteArray() : null;
        ImageView image = row(open(null).get(), 0).findViewById(R.id.MemberLogoImage);
        // The placeholder is captured right after opening, so the wait below can tell when Glide
        // has swapped in the loaded bitmap.
        Drawable placeholder = image.getDrawable();
        // Loading ends either with the image hidden, on failure, or with a new drawable, on
        // success.
        TestSupport.idleUntil(() -> image.getVisibility() == View.GONE || image.getDrawable() != placeholder);
        if (image.getVisibility() == View.GONE) return "gone";
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void logoLoadsThroughGlideAndIsHiddenWhenItFails() throws Exception {
        // A 300x300 logo is expected back unchanged, and a 404 hides the image.
        assertEquals("300x300", logoShown(300, 300));
        assertEquals("gone", logoShown(0, 0));
    }

    @Test
    public void largeLogoIsCappedAt300AndScaledByDensity() throws Exception {
        // Expected sizes under the xhdpi qualifier: 900x300 comes back as 600x200 and 300x900 as
        // 200x600, keeping the 3:1 shape with the long side at 600.
        assertEquals("600x200", logoShown(900, 300));
        assertEquals("200x600", logoShown(300, 900));
    }

    @Test
    public void userWithoutMemberNumberGetsFailureDialogWhoseDismissCloses() throws Exception {
        // The write-settings question counts as answered here, so the latest dialog is expected to
        // be the failure dialog rather than that prompt.
        AppManager.setHasUserRespondedForWriteSettingsPermission(true);
        // An empty member-field string leaves "membernumber" out of the menu reply.
        Activity card = openFromMenu("").get();
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Member Card Failure", shadowOf(failure).getTitle().toString());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(card.isFinishing());
    }
}
