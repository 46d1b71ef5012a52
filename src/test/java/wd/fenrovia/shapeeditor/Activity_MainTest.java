package wd.fenrovia.shapeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Activity_MainTest {
    private Activity_Main main;
    private WarpView warpView;

    /** A photo whose red channel is its x and green channel its y, so a pixel tells where it came from. */
    private static Bitmap coordinatePhoto(int size, int step) {
        Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                photo.setPixel(x, y, Color.rgb(x / step, y / step, 0));
            }
        }
        return photo;
    }

    @Before
    public void openEditor() {
        // What Activity_Option sets on the default 320 px wide screen before it opens the editor.
        Activity_Option.width = 320;
        Activity_Option.bitmap = coordinatePhoto(250, 1);
        // The count is static, so each test starts it again at 0.
        Activity_Main.ads_count = 0;
        main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // Runs what the editor posted while it opened before its views are read.
        ShadowLooper.idleMainLooper();
        warpView = (WarpView) main.findViewById(R.id.signature_canvas);
        // A device draws the window before it can be touched.
        draw(main.getWindow().getDecorView());
    }

    private static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /**
     * Down time and event time are both now, with no meta keys.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Holds a touch at one point for a number of events. */
    private void hold(float x, float y, int events) {
        // One DOWN, then the given count of MOVEs at the same point, then one UP.
        touch(warpView, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < events; i++) {
            touch(warpView, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(warpView, MotionEvent.ACTION_UP, x, y);
    }

    /** The x of the photo pixel that shows at (x, y). */
    private int sourceX(int x, int y) {
        // Red is the source x only for the step-1 photo shown at 1:1, as openEditor sets it up.
        return Color.red(draw(warpView).getPixel(x, y));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private int background(int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void pullDrawsTheMeshTowardTheTouchAndHighlightsPull() {
        click(R.id.lay_pull);
        assertEquals(main.getResources().getColor(R.color.colorBack), background(R.id.lay_pull));
        // 0 is transparent: a tool that is not chosen has no background colour.
        assertEquals(0, background(R.id.lay_move));

        hold(125, 125, 40);
        // The photo around the touch is drawn in toward it: farther pixels show nearer.
        assertTrue(sourceX(135, 125) > 138);
        assertTrue(sourceX(115, 125) < 112);

        // Pulled toward a touch at the edge, the border stays where it is.
        hold(2, 60, 200);
        // Alpha 255 in column 0 means no see-through gap opened at the border.
        assertEquals(255, Color.alpha(draw(warpView).getPixel(0, 60)));
    }

    @Test
    public void pushDrawsTheMeshAwayFromTheTouch() {
        click(R.id.lay_push);
        hold(125, 125, 40);
        assertTrue(sourceX(135, 125) < 132);

        // Pushed from beyond the top edge, the border stays where it is.
        hold(60, -3, 200);
        assertEquals(255, Color.alpha(draw(warpView).getPixel(60, 0)));
    }

    @Test
    public void moveCarriesTheMeshAlongTheDrag() {
        // Ten moves of 2 px carry the touch 20 px, from 180 to 200.
        touch(warpView, MotionEvent.ACTION_DOWN, 180, 180);
        for (int i = 1; i <= 10; i++) {
            touch(warpView, MotionEvent.ACTION_MOVE, 180 + 2 * i, 180);
        }
        // Dragged to the right, the pixels under the touch come from its left.
        assertTrue(sourceX(200, 180) < 196);

        // Dragged in from the right edge, the border stays where it is.
        touch(warpView, MotionEvent.ACTION_DOWN, 249, 100);
        for (int i = 1; i <= 10; i++) {
            touch(warpView, MotionEvent.ACTION_MOVE, 249 - 2 * i, 100);
        }
        assertEquals(255, Color.alpha(draw(warpView).getPixel(249, 100)));
    }

    @Test
    public void eraseBringsAWarpedAreaBackAndRestoreUndoesEveryWarp() {
        click(R.id.lay_pull);
        hold(125, 125, 40);
        hold(60, 60, 40);
        click(R.id.lay_erase);
        // One event erases around 125, 125 only; the pull at 60, 60 stays.
        hold(125, 125, 1);
        assertEquals(135, sourceX(135, 125));
        assertNotEquals(70, sourceX(70, 60));

        // Restore undoes every warp, including the one erase left.
        click(R.id.btn_restore);
        assertEquals(70, sourceX(70, 60));
    }

    @Test
    public void compareShowsTheOriginalWhilePressed() {
        View compare = main.findViewById(R.id.compare);
        View original = main.findViewById(R.id.image1);
        touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, original.getVisibility());
        assertEquals(View.GONE, warpView.getVisibility());
        touch(compare, MotionEvent.ACTION_MOVE, 2, 2);
        touch(compare, MotionEvent.ACTION_MOVE, 3, 3);
        touch(compare, MotionEvent.ACTION_UP, 3, 3);
        assertEquals(View.VISIBLE, warpView.getVisibility());
        assertEquals(View.INVISIBLE, original.getVisibility());
        // A press counts once toward the interstitial pacing, however the finger moves.
        assertEquals(2, Activity_Main.ads_count);
    }

    @Test
    public void saveWritesTheWarpWithTheLogoAndOpensShare() throws Exception {
        click(R.id.lay_pull);
        hold(125, 125, 40);
        // The brush circle fades before a person reaches the save button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int warped = draw(warpView).getPixel(135, 125);
        click(R.id.save);
        Intent share = null;
        // Saving finishes later, so poll up to 50 times every 100 ms, about 5 s, idling the looper
        // each time.
        for (int i = 0; i < 50 && share == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            share = shadowOf(main).getNextStartedActivity();
        }

        String path = share.getStringExtra("uri");
        assertEquals(Activity_Share.class.getName(), share.getComponent().getClassName());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Best Body Shape");
        assertTrue(path.matches(Pattern.quote(dir.getPath()) + "/Photo_\\d+\\.png"));
        assertEquals("Saved to " + path, ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());

        Bitmap saved = BitmapFactory.decodeFile(path);
        // The file keeps the photo's 250 px width, not the view's.
        assertEquals(250, saved.getWidth());
        assertEquals(warped, saved.getPixel(135, 125));
        // The logo's dark box sits 10 px in from the bottom-right corner.
        assertTrue(Color.red(saved.getPixel(236, 236)) < 236);
        // 245, 245 lies in the 10 px margin, so it keeps the photo's own colour.
        assertEquals(Color.rgb(245, 245, 0), saved.getPixel(245, 245));
    }

    @Test
    public void saveThatCannotWriteSaysSoAndStaysInTheEditor() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Best Body Shape");
        // A link stands where the folder goes and leads under a plain file, so the folder can't be made.
        Files.createSymbolicLink(dir.toPath(), new File(File.createTempFile("plain", null), "folder").toPath());
        assertSaveFails("Can't create directory to save image.");
        // A file stands where the folder goes, so no photo can be written in it.
        dir.delete();
        assertTrue(dir.createNewFile());
        assertSaveFails("Can't save image.");
    }

    private void assertSaveFails(String message) throws Exception {
        click(R.id.save);
        Dialog saving = ShadowDialog.getLatestDialog();
        // The saving dialog closing marks the end of a failed save.
        for (int i = 0; i < 50 && saving.isShowing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(saving.isShowing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backLeavesTheEditor() {
        click(R.id.back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void interstitialPacingClimbsToNineThenDropsToTwo() {
        // Opening the editor counted once; no ad ever loads, so no count shows one.
        Activity_Main.ads_count = 1;
        int[] counts = new int[9];
        for (int i = 0; i < counts.length; i++) {
            // Pull and restore clicks both count toward the pacing.
            click(i % 2 == 0 ? R.id.lay_pull : R.id.btn_restore);
            counts[i] = Activity_Main.ads_count;
        }
        // Eight is the highest count seen; the click after it gives 2.
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7, 8, 2, 3}, counts);

        // An editor opened in the middle of the count goes on counting.
        Activity_Main.ads_count = 5;
        Robolectric.buildActivity(Activity_Main.class).setup();
        // Opening the editor took the count from 5 to 6.
        assertEquals(6, Activity_Main.ads_count);
    }

    @Test
    public void gridTogglesAndRecalcRendersTheWarpAtAnotherSize() {
        Bitmap plain = draw(warpView);
        warpView.toggleGrid();
        Bitmap grid = draw(warpView);
        // Lines run through the vertices, one grid step (250 / 53 px) apart, and not across the cells.
        assertNotEquals(plain.getPixel(47, 47), grid.getPixel(47, 47));
        for (int y = 0; y < 53; y++) {
            for (int x = 0; x < 53; x++) {
                // Cell centres: for x = 0, 0.5 x 250 / 53 = 2.36, so pixel 2.
                int px = (int) ((x + 0.5f) * 250 / 53), py = (int) ((y + 0.5f) * 250 / 53);
                assertEquals(plain.getPixel(px, py), grid.getPixel(px, py));
            }
        }
        warpView.toggleGrid();
        // Toggling twice gives back the same picture, pixel for pixel.
        assertTrue(plain.sameAs(draw(warpView)));

        click(R.id.lay_pull);
        hold(125, 125, 40);
        warpView.recalcAndDraw(coordinatePhoto(500, 2));
        Bitmap big = warpView.getWarpBitmap();
        assertEquals(500, big.getWidth());
        // The step-2 photo halves red, so 270 at double size matches 135 on screen: both show more
        // than 138.
        assertTrue(Color.red(big.getPixel(270, 250)) > 138);
        // Erased on screen, the bigger photo comes back as it was.
        draw(warpView);
        click(R.id.lay_erase);
        hold(125, 125, 40);
        assertEquals(135, sourceX(135, 125));
    }

    @Test
    public void recalcAndDrawShowsAPhotoOfAnotherShapeWhole() {
        // A 160 x 240 crop makes the view tall, while the photo recalcAndDraw gets is 240 square.
        Activity_Option.bitmap = Bitmap.createBitmap(coordinatePhoto(240, 2), 0, 0, 160, 240);
        main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        warpView = (WarpView) main.findViewById(R.id.signature_canvas);
        warpView.recalcAndDraw(coordinatePhoto(240, 2));
        Bitmap shown = draw(warpView);
        // The square photo fits the tall view's width, with black bars above and below.
        assertTrue(Color.red(shown.getPixel(159, 120)) > 110);
        assertEquals(Color.BLACK, shown.getPixel(80, 10));
    }
}
