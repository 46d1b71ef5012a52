/*
 * Checks the start screen under Robolectric. pick builds a fresh Activity_Option, clicks its
 * gallery button, checks that a pick intent went out and hands back the given result as the system
 * would. A 640x200 red PNG must open Activity_Main with a 320x100 red bitmap, and a cancelled pick
 * must open nothing.
 */
package wd.fenrovia.shapeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Activity_OptionTest {

    /** Clicks the pick button of a new start screen and answers the pick. */
    static ShadowActivity pick(int resultCode, Intent data) {
        Activity_Option option = Robolectric.setupActivity(Activity_Option.class);
        option.findViewById(R.id.gallery).performClick();
        ShadowActivity shadow = shadowOf(option);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Clears the recorded starts, so the next getNextStartedActivity call can only return what
        // onActivityResult starts.
        shadow.clearNextStartedActivities();
        shadow.receiveResult(pick, resultCode, data);
        return shadow;
    }

    @Test
    public void pickedPhotoOpensEditorScaledToFit() throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A file URI stands in for the gallery's answer, and getContentResolver().openInputStream
        // reads it like any other.
        ShadowActivity option = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(Activity_Main.class.getName(), option.getNextStartedActivity().getComponent().getClassName());
        // The default screen is 320 px wide, so the photo is halved.
        assertEquals(320, Activity_Option.bitmap.getWidth());
        assertEquals(100, Activity_Option.bitmap.getHeight());
        // The centre pixel stays red after the filtered scale, so the content is the picked photo
        // and not a blank bitmap.
        assertEquals(Color.RED, Activity_Option.bitmap.getPixel(160, 50));
    }

    @Test
    public void cancelledPickOpensNothing() {
        // With RESULT_CANCELED and null data, onActivityResult returns at once, so nothing is
        // started.
        assertNull(pick(Activity.RESULT_CANCELED, null).getNextStartedActivity());
    }
}
