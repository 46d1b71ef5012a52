/*
 * Runs the app's start path under Robolectric on a 360x640 dp xhdpi screen, which is 720x1280 px,
 * and saves screenshots. It resolves the manifest's launcher activity, builds it and saves a shot
 * of it. If -Dphoto names a file, it clicks the gallery button, answers the pick with that file
 * and builds Activity_Main from the intent the start screen started. It then idles the looper and
 * saves a second shot.
 */
package wd.fenrovia.shapeeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: mvn test -Dtest=StartApp [-Dphoto=path]. Opens the
 * launcher activity of the manifest, answers its photo pick with the given file, follows into the
 * editor and writes a PNG of each screen it reached under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        screenshot(start, "start");

        // Without -Dphoto the run stops after the start screen.
        String photo = System.getProperty("photo", "");
        if (photo.isEmpty()) {
            return;
        }
        start.findViewById(R.id.gallery).performClick();
        ShadowActivity shadow = shadowOf(start);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(photo))));
        // Robolectric records a started activity without launching it, so the editor is built here
        // from that recorded intent.
        Activity editor = Robolectric.buildActivity(Activity_Main.class, shadow.getNextStartedActivity())
                .setup().get();
        // Runs the work that the editor posted during setup before it is drawn.
        ShadowLooper.idleMainLooper();
        screenshot(editor, "editor");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
