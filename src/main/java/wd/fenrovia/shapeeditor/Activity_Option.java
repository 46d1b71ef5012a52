/*
 * Lets the user pick a photo from the device's image gallery, scales it to fit the screen and
 * opens Activity_Main with it. onCreate stores the screen width and wires the gallery button,
 * whose click starts the pick. onActivityResult decodes the chosen image and fills the static
 * bitmap before it starts the editor, which reads both static fields.
 */
package wd.fenrovia.shapeeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileNotFoundException;

public class Activity_Option extends Activity implements View.OnClickListener {
    /** The photo to edit, read by Activity_Main and WarpView. */
    public static Bitmap bitmap;
    /** The screen's width in pixels; WarpView's mesh and brush follow it. */
    public static int width;
    /**
     * Request code that ties the pick started in onClick to its answer in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        // Set in onCreate, before any pick can happen, so the width is ready when the editor
        // opens.
        width = getResources().getDisplayMetrics().widthPixels;
        findViewById(R.id.gallery).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, an answer to another request or one with no data leaves bitmap as it
        // was and opens nothing.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            // Fits the photo between the editor's 48dp top bar and 56dp tool bar, aspect kept.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, a 640x200 photo on a 320 px wide screen gives a width ratio of 0.5.
            // Unless the height left after the 104 dp of bars gives a smaller ratio, the scaled
            // copy is 320x100.
            float scale = Math.min((float) dm.widthPixels / photo.getWidth(),
                    (dm.heightPixels - 104 * dm.density) / photo.getHeight());
            bitmap = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale),
                    Math.round(photo.getHeight() * scale), true);
            startActivity(new Intent(this, Activity_Main.class));
        } catch (FileNotFoundException e) {
            // If the URI can't be opened, the error is only logged and the editor is not started.
            e.printStackTrace();
        }
    }
}
