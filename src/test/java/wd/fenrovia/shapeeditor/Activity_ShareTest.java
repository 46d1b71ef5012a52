/*
 * Checks the share screen, which is opened with the plain file path of a saved PNG in the "uri"
 * extra. Setup writes a 200x100 magenta PNG to a temp file before it opens the activity. click
 * performs a button click and returns the next intent the activity started, or null if it started
 * none. The tests cover the send intents of each button, the store, developer and mail pages, the
 * rating dialog and its "hasRated" flag in the "BodyShapePref" preferences. MediaProvider answers
 * for the media content authority, so that an image copy can be written to a temp folder.
 */
package wd.fenrovia.shapeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Activity_ShareTest {
    /**
     * Expected both at the end of every share text and as the page that rating opens.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=wd.fenrovia.shapeeditor";
    private File photo;
    private Activity_Share share;

    @Before
    public void openShare() throws Exception {
        Bitmap saved = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.MAGENTA);
        photo = File.createTempFile("Photo_", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file must exist before the activity is built, because the image is already shown
        // once setup returns.
        share = open();
    }

    /** Opens the share screen as save does, with the saved file's path. */
    private Activity_Share open() {
        return Robolectric.buildActivity(Activity_Share.class, new Intent().putExtra("uri", photo.getPath()))
                .setup().get();
    }

    private Intent click(int id) {
        share.findViewById(id).performClick();
        // Each call consumes one recorded intent, so inside a loop every click is checked on its
        // own intent.
        return shadowOf(share).getNextStartedActivity();
    }

    @Test
    public void showsTheSavedImage() {
        // An intrinsic width of 200 matches the saved file, which shows that the screen loaded
        // that file.
        assertEquals(200, ((ImageView) share.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void shareButtonsSendTheImageWithTheStoreLink() {
        // All five ids must produce the same general image send.
        for (int id : new int[] {R.id.share, R.id.rl_share, R.id.ib_share, R.id.rl_facebook, R.id.ib_face}) {
            Intent send = click(id);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/*", send.getType());
            // No package is set, so any app that accepts the send may take it.
            assertNull(send.getPackage());
            // The stream is a file URI built from the same path that was passed in the extra.
            assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("Shape Editor", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // Only the ending is fixed, so any text before the app name and link is allowed.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Shape Editor. Get it here: " + STORE_PAGE));
        }
    }

    @Test
    public void whatsAppButtonsSendTextToWhatsApp() {
        // Both ids send plain text aimed at one package through setPackage, with no image stream
        // checked.
        for (int id : new int[] {R.id.rl_whatsapp, R.id.ib_what}) {
            Intent send = click(id);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("com.whatsapp", send.getPackage());
        }
    }

    /** Plays the system's MediaStore: each inserted row is a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Folder that holds one file per inserted row. It is static because Robolectric creates
         * the provider instance, and it must be set before the provider is registered.
         */
        static File rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is the count of files plus one. For example, an empty folder gives id 1,
            // and once the first copy has been written to file "1", the next insert gives 2.
            return ContentUris.withAppendedId(uri, rows.list().length + 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is the row id, so row 3 is the file "3" in rows. parseMode
            // turns the caller's mode string into the open flags.
            return ParcelFileDescriptor.open(new File(rows, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row changed for any update. query, delete and getType give empty answers
            // because the share screen's path through the provider is only insert and openFile.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void instagramGetsAMediaStoreCopyOrOpensItsStorePage() throws IOException {
        // With the package not installed yet, the click opens that package's market page instead
        // of sending anything.
        Intent store = click(R.id.rl_instagram);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.instagram.android", store.getDataString());

        ShadowPackageManager packages = shadowOf(share.getPackageManager());
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.Main");
        // Registering an activity with a MAIN/LAUNCHER filter makes the package look installed to
        // the package manager.
        packages.addActivityIfNotPresent(instagram);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(instagram, launcher);
        // A fresh temp folder each run, so row ids start at 1.
        MediaProvider.rows = Files.createTempDirectory("media").toFile();
        // Registered under MediaStore.AUTHORITY, so the activity's content resolver reaches this
        // provider for media inserts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        for (int id : new int[] {R.id.rl_instagram, R.id.ib_insta}) {
            Intent send = click(id);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            assertEquals("com.instagram.android", send.getPackage());
            Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(MediaStore.AUTHORITY, copy.getAuthority());
            // A non-empty file for the returned row shows that the activity wrote the image bytes
            // into its copy.
            assertTrue(new File(MediaProvider.rows, copy.getLastPathSegment()).length() > 0);
        }
    }

    @Test
    public void homeOpensTheStartScreenAndBackArrowLeaves() {
        // The home button must start Activity_Option and finish the share screen.
        assertEquals(Activity_Option.class.getName(), click(R.id.home).getComponent().getClassName());
        assertTrue(share.isFinishing());

        // Reopened because the first screen is already finishing.
        share = open();
        click(R.id.back_arrow);
        assertTrue(share.isFinishing());
    }

    @Test
    public void moreOpensTheDeveloperPage() {
        Intent page = click(R.id.more);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the prefix is checked, so the developer id can be anything.
        assertTrue(page.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void rateOpensTheStorePageOrMailsASuggestion() {
        share.findViewById(R.id.rate).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(rate).getTitle());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog button run before the started intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(STORE_PAGE, shadowOf(share).getNextStartedActivity().getDataString());

        share.findViewById(R.id.rate).performClick();
        // The negative answer leads to a second dialog that asks for suggestions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you send us your suggestions?", shadowOf(suggestion).getMessage());
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject and body travel percent-encoded in the mailto URI.
        assertTrue(mail.getDataString().endsWith("?subject=Shape%20Editor&body=My%20suggestions%3A"));
    }

    private boolean hasRated() {
        // Reads the flag that the rating dialog writes, with false when it is missing.
        return share.getSharedPreferences("BodyShapePref", Context.MODE_PRIVATE).getBoolean("hasRated", false);
    }

    /** Answers the rating dialog of a share screen opened while hasRated is unset. */
    private Dialog answerRating(int id) {
        // commit writes at once, so the screen opened on the next line sees hasRated unset and
        // shows its rating dialog at start.
        share.getSharedPreferences("BodyShapePref", Context.MODE_PRIVATE).edit().clear().commit();
        share = open();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.findViewById(id).performClick();
        // Advances the clock 400 ms, so a dismissal or start that the dialog delays has run before
        // the checks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return rating;
    }

    @Test
    public void ratingDialogAtStartMarksRatedUnlessCancelled() {
        // Three stars closes the dialog and marks the app rated without opening the store.
        assertFalse(answerRating(R.id.star3).isShowing());
        assertTrue(hasRated());
        assertNull(shadowOf(share).getNextStartedActivity());

        assertFalse(answerRating(R.id.star4).isShowing());
        assertTrue(hasRated());
        // Four stars also marks rated and opens the store page.
        assertEquals(STORE_PAGE, shadowOf(share).getNextStartedActivity().getDataString());

        assertFalse(answerRating(R.id.button1).isShowing());
        assertTrue(hasRated());

        // Cancelling closes the dialog but leaves hasRated unset.
        Dialog cancelled = answerRating(R.id.button2);
        assertFalse(cancelled.isShowing());
        assertFalse(hasRated());
        share = open();
        // Because hasRated stayed unset, the next share screen shows a new, different dialog.
        assertTrue(ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing());
    }
}
