/*
 * Drives the report flow end to end. The stub server answers the menu request with one report item
 * and the locations request with two locations, or with locationsStatus when a test sets a
 * failure. openLocations() starts the locations screen and waits for its list or its closing, and
 * row() renders one list row. tap() clicks a row and builds the photo screen from the intent that
 * click started. The last test picks a real PNG, sends a text, and checks the e-mail intent, its
 * attachment's bytes, and that both screens finish.
 */
package com.galtelio.jonasapp;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.*;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's "Report a Problem": the 311 locations, then a photo and a text sent by e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportProblemTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * The dispatcher reads this for every locations request, so a test changes it before opening
     * the screen.
     */
    private int locationsStatus = 200;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Uses startsWith, so the match holds whatever query string follows the path.
                if (path.startsWith("/api/secured/GetMobileMenuItems")) return new MockResponse().setBody(
                        "{\"userid\":7,\"menuItems\":[{\"icon\":\"report.png\",\"text\":\"Report a Problem\",\"value\":\"report a problem\"}]}");
                // The first location carries two addresses separated by a semicolon and a space;
                // the e-mail test expects them as two recipients.
                if (path.startsWith("/api/Get311MappingList")) return new MockResponse().setResponseCode(locationsStatus).setBody(
                        "[{\"id\":1,\"name\":\"Pool\",\"emailAddress\":\"pool@club.test; maint@club.test\"},{\"id\":2,\"name\":\"Courts\",\"emailAddress\":\"c@club.test\"}]");
                // Any other request gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        AppManager.setAppContext(app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The locations screen, started as MainActivity starts it, once the reply is in. */
    private ChooseLocationActivity openLocations(Intent intent) throws Exception {
        ChooseLocationActivity screen = Robolectric.buildActivity(ChooseLocationActivity.class,
                intent != null ? intent : new Intent(app, ChooseLocationActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.Mapping311List);
        // Stops waiting on either outcome, so a failed request does not use up the full 10 s.
        TestSupport.idleUntil(() -> list.getAdapter() != null || screen.isFinishing());
        return screen;
    }

    private static TextView row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.Mapping311List);
        // Renders a fresh row from the adapter, so the label read from it is what the adapter
        // binds for that position.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.LocationNameText);
    }

    /** Taps a location and starts the photo screen it opens. */
    private static AddPhotoActivity tap(ChooseLocationActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.Mapping311List)).performItemClick(row(screen, position), position, position);
        // The intent is taken from the shadow, and building the photo screen with it passes on
        // whatever the locations screen put in it.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddPhotoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddPhotoActivity.class, started).setup().get();
    }

    @Test
    public void menuOpensLocationListWithEachNameFromServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        // The menu has one item, so any count above zero means the reply is in.
        TestSupport.idleUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the menu acts once the drawer has closed
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseLocationActivity.class.getName(), started.getComponent().getClassName());
        ChooseLocationActivity screen = openLocations(started);
        assertEquals(2, ((ListView) screen.findViewById(R.id.Mapping311List)).getCount());
        assertEquals("Pool", row(screen, 0).getText().toString());
        assertEquals("Courts", row(screen, 1).getText().toString());
    }

    @Test
    public void failedRequestClosesTheScreen() throws Exception {
        // A 500 for the locations request must close the screen; openLocations() returns once the
        // screen is finishing.
        locationsStatus = 500;
        assertTrue(openLocations(null).isFinishing());
    }

    @Test
    public void tapOpensPhotoScreenForThatLocation() throws Exception {
        // Row 1 is Courts, so the photo screen's label shows that the chosen location travelled in
        // the intent.
        assertEquals("Courts", ((TextView) tap(openLocations(null), 1).findViewById(R.id.LocationNameText)).getText().toString());
    }

    @Test
    public void reportWithPhotoAndTextReachesEmailAndBothScreensClose() throws Exception {
        ChooseLocationActivity screen = openLocations(null);
        AddPhotoActivity photo = tap(screen, 0);
        // Granted before the tap, so the tap starts the image picker that is answered below.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        photo.findViewById(R.id.ChoosePhotoButton).performClick();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            // Encodes a 40×30 PNG. With native graphics the bitmap is really encoded, which gives
            // real bytes to compare with the attachment.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker with RESULT_OK and the file's URI, as a gallery would.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(((ImageView) photo.findViewById(R.id.PhotoImage)).getDrawable());

        ((EditText) photo.findViewById(R.id.ReportText)).setText("Broken ladder");
        photo.findViewById(R.id.SendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); // in a chooser
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The semicolon-separated address string is split into separate recipients, with the
        // spaces dropped.
        assertArrayEquals(new String[] {"pool@club.test", "maint@club.test"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the fixed prefix followed by the chosen location's name.
        assertEquals("Report a Problem: Pool", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Broken ladder", email.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.droid.mobile.examplevenue.provider", attachment.getAuthority());
        // Maps the provider path back to a file: the part after /external_app_files/ is relative
        // to the app's external files directory.
        File sent = new File(app.getExternalFilesDir(null), attachment.getPath().replaceFirst("^/external_app_files/", ""));
        // The attachment must be a byte-for-byte copy of the picked image.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(sent.toPath()));
        // Sending finishes the photo screen and also the locations screen under it.
        assertTrue(photo.isFinishing());
        assertTrue(screen.isFinishing());
    }
}
