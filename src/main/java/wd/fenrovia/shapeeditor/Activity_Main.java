/*
 * Runs the shape-editing screen. It shows the bitmap found in Activity_Option.bitmap inside a
 * WarpView, lets the user pick one of four warp modes or restore the image, and offers a compare
 * button that shows the unedited image while it is held. Saving captures the warp view, draws the
 * logo view's capture at its bottom-right corner and writes a PNG from a worker thread. When the
 * progress dialog closes, Activity_Share opens with the file path. Mode taps, restores and compare
 * releases all go through ads_display, whose static counter decides when one of two interstitials
 * is shown.
 */
package wd.fenrovia.shapeeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;

public class Activity_Main extends Activity implements View.OnClickListener {
    ImageView img_background, img_inside, img_outside;
    RelativeLayout lay_reltv;
    Button compare;

    private WarpView warpView;
    /**
     * Mode buttons in the order pull, move, push, erase; setSelected scans them to move the
     * highlight.
     */
    private View[] layArr = new View[4];
    /**
     * Path of the last saved PNG, written by the save worker thread and read by
     * ShareAfterSaveListener.
     */
    String filename;
    LinearLayout logo_ll;

    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private com.facebook.ads.InterstitialAd interstitialAd;
    private com.facebook.ads.AdView adView;

    /**
     * Static, so the count carries over between instances of this activity.
     */
    public static int ads_count = 0;
    int modeVal = WarpView.MODE_WARP_MOVE;

    /**
     * Builds a request and loads it into mInterstitialAd; it is called once at start and again
     * after each close.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
    /**
     * Counts calls and picks an ad by count: at 3 the Facebook interstitial is shown if loaded, at
     * 4 and 5 nothing happens, and from 6 on the Google one is shown if loaded, resetting the
     * count to 0. If the Google ad is still not loaded when the count reaches 9, the count drops
     * to 2, so the next call lands on 3 and tries the Facebook ad again.
     */
    public void ads_display()
    {
        ads_count++;
        if (ads_count == 3) {


            if(interstitialAd!=null){
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
            }

        } else if (ads_count >= 6) {
            if (mInterstitialAd.isLoaded()) {
                ads_count = 0;
                mInterstitialAd.show();
            } else {
                if (ads_count >= 9) {
                    ads_count = 2;
                }
            }
        }
    }






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        img_background = (ImageView) findViewById(R.id.image1);
        lay_reltv = (RelativeLayout) findViewById(R.id.lay_reltv);

        warpView = (WarpView) findViewById(R.id.signature_canvas);
        Bitmap bitmap = Activity_Option.bitmap;

        // Activity_Option.bitmap must be set before this activity starts, because it is
        // dereferenced here; the container takes the image's pixel size.
        lay_reltv.getLayoutParams().height = bitmap.getHeight();
        lay_reltv.getLayoutParams().width = bitmap.getWidth();
        // Posted to the UI queue, so both image views receive the bitmap after this layout change
        // has been queued.
        lay_reltv.post(new InitImageRunnable());

        logo_ll = (LinearLayout) findViewById(R.id.logo_ll);
        compare = (Button) findViewById(R.id.compare);

        img_inside = (ImageView) findViewById(R.id.img_inside);
        img_outside = (ImageView) findViewById(R.id.img_outside);

        findViewById(R.id.lay_pull).setOnClickListener(this);
        findViewById(R.id.lay_push).setOnClickListener(this);
        findViewById(R.id.lay_erase).setOnClickListener(this);
        findViewById(R.id.lay_move).setOnClickListener(this);
        findViewById(R.id.btn_restore).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        // Starts in move mode, matching the lay_move highlight and the initial modeVal.
        warpView.setMode(WarpView.MODE_WARP_MOVE);
        compare.setOnTouchListener(new CompareTouchListener());
        layArr[0] = findViewById(R.id.lay_pull);
        layArr[1] = findViewById(R.id.lay_move);
        layArr[2] = findViewById(R.id.lay_push);
        layArr[3] = findViewById(R.id.lay_erase);
        // Always created, because ads_display and save call isLoaded on it unconditionally.
        // Created before setSelected, whose ads_display may already reach that call.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);

        // Also counts one ads_display call at startup.
        setSelected(R.id.lay_move);

        if (WD_Const.isActive_adMob) {
            RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
            adView = new com.facebook.ads.AdView(this, WD_Const.FB_BANNER_AD_PUB_ID, com.facebook.ads.AdSize.BANNER_320_50);
            adViewContainer.addView(adView);
            adView.loadAd();
        }

        // Created even when ads are off, so the null check in ads_display passes while isAdLoaded
        // stays false.
        interstitialAd = new com.facebook.ads.InterstitialAd(this, WD_Const.FB_INTRESTITIAL_AD_PUB_ID);

        if (WD_Const.isActive_adMob)
        {
            interstitialAd.loadAd();

            try{
                interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Reloads after each close, so the next count of 3 can find a loaded ad.
                        interstitialAd.loadAd();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
            }catch(Exception e){}

        }

        if (WD_Const.isActive_adMob)
        {
            try{
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClosed() {
                        // Requests a fresh ad after each close, so a later count of 6 or more can
                        // show one.
                        requestNewInterstitial();
                    }
                });

                requestNewInterstitial();
            }catch (Exception e){}

        }

    }

    @Override
    public void onClick(View view) {
        // Each mode case keeps modeVal, the button highlight and the WarpView mode in step;
        // restore counts an ad call before it resets the warp.
        switch (view.getId()) {
            case R.id.lay_pull:
                setSelected(R.id.lay_pull);
                modeVal = WarpView.MODE_WARP_PULL;
                warpView.setMode(WarpView.MODE_WARP_PULL);
                break;
            case R.id.lay_move:
                modeVal = WarpView.MODE_WARP_MOVE;
                setSelected(R.id.lay_move);
                warpView.setMode(WarpView.MODE_WARP_MOVE);
                break;
            case R.id.lay_push:
                modeVal = WarpView.MODE_WARP_PUSH;
                setSelected(R.id.lay_push);
                warpView.setMode(WarpView.MODE_WARP_PUSH);
                break;
            case R.id.lay_erase:
                modeVal = WarpView.MODE_WARP_ERASER;
                setSelected(R.id.lay_erase);
                warpView.setMode(WarpView.MODE_WARP_ERASER);
                break;
            case R.id.btn_restore:
                ads_display();
                warpView.restore();
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.save:
                // Shown on every save if loaded, without touching ads_count.
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
                // The drawing cache is enabled only long enough to capture the current warped
                // image.
                warpView.setDrawingCacheEnabled(true);
                Bitmap warpBitmap = Bitmap.createBitmap(warpView.getDrawingCache());
                warpView.setDrawingCacheEnabled(false);

                logo_ll.setVisibility(View.GONE);
                logo_ll.setDrawingCacheEnabled(true);
                Bitmap logo_Btm = Bitmap.createBitmap(logo_ll.getDrawingCache());
                logo_ll.setDrawingCacheEnabled(false);
                logo_ll.setVisibility(View.GONE);



                // The merge runs on the UI thread before the worker starts; the worker only
                // compresses the result.
                Bitmap mergedBitmap = mergelogo(warpBitmap, logo_Btm);


                // Not cancelable, so the share screen opens only through the dismiss in the worker
                // thread; a failed save closes it through saveFailed instead.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(Activity_Main.this, "", getString(R.string.saving_image), true);
                ringProgressDialog.setCancelable(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Saves into a subfolder of the shared DCIM directory.
                            File pictureFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Best Body Shape");

                            // Fails only when the folder is missing and cannot be created.
                            if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
                                saveFailed(ringProgressDialog, "Can't create directory to save image.");
                                return;
                            }


                            // The millisecond timestamp gives each save its own file name.
                            String photoFile = "Photo_" + System.currentTimeMillis() + ".png";
                            filename = pictureFileDir.getPath() + File.separator + photoFile;

                            File pictureFile = new File(filename);
                            try {
                                if (!pictureFile.exists()) {
                                    pictureFile.createNewFile();
                                }

                                // The finally block closes the stream even if compress throws; the
                                // outer catch then reports the failure.
                                FileOutputStream ostream = new FileOutputStream(pictureFile);
                                try {
                                    mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                    ostream.flush();
                                } finally {
                                    ostream.close();
                                }
                                // Asks the media scanner to index the new file so galleries can
                                // list it.
                                Activity_Main.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));
                            } catch (Exception e) {
                                e.printStackTrace();
                                saveFailed(ringProgressDialog, "Can't save image.");
                                return;
                            }
                            // Keeps the dialog visible for at least a second before the dismiss
                            // triggers the share screen.
                            Thread.sleep(1000);
                            ringProgressDialog.dismiss();
                        } catch (Exception ex) {


                        }
                    }

                }).start();
                // Set after the thread starts, but on the UI thread, before any dismiss can
                // arrive, since the worker sleeps before dismissing and failures dismiss through a
                // posted runnable.
                ringProgressDialog.setOnDismissListener(new ShareAfterSaveListener());

                break;
        }
    }

    /**
     * Tells on the UI thread why a save failed and closes its progress dialog without opening the
     * share screen.
     */
    private void saveFailed(final ProgressDialog dialog, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        });
    }

    /**
     * Highlights the button whose id matches with colorBack and clears the other three to a
     * transparent color; every call also counts one ads_display.
     */
    public void setSelected(int id) {
        ads_display();
        for (int i = 0; i < layArr.length; i++) {
            if (layArr[i].getId() == id) {
                layArr[i].setBackgroundColor(getResources().getColor(R.color.colorBack));
            } else {
                layArr[i].setBackgroundColor(0);
            }
        }

    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }

    /**
     * Both views get the same bitmap, so the compare button can swap in the unwarped original.
     */
    class InitImageRunnable implements Runnable {
        @Override
        public void run()

        {
            img_background.setImageBitmap(Activity_Option.bitmap);
            warpView.setWarpBitmap(Activity_Option.bitmap);
        }
    }

    class CompareTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    img_background.setVisibility(View.VISIBLE);
                    warpView.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_UP:
                    warpView.setVisibility(View.VISIBLE);
                    img_background.setVisibility(View.INVISIBLE);
                    // Counted once a press, as it ends, so no interstitial opens mid-gesture.
                    ads_display();

                    break;
            }
            // Returning true keeps the gesture, so ACTION_UP arrives and restores the warp view.
            return true;
        }
    }

    /**
     * Returns a new bitmap the size of the picture with the logo drawn 10 px in from the right and
     * bottom edges. For example, a 200x50 logo on a 300x400 picture is not scaled and is drawn at
     * (90, 340). A 600x100 logo is wider than the picture, so it is scaled to 300x50 using rat2 =
     * 100/600.
     */
    private Bitmap mergelogo(Bitmap bitmap, Bitmap logo) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        float wr = bitmap.getWidth();
        float hr = bitmap.getHeight();
        float wd1 = logo.getWidth(), he, rat1, rat2;
        he = logo.getHeight();

        rat1 = wd1 / he;
        rat2 = he / wd1;

        // Only one case applies: width is checked first, and height is fitted only when the width
        // already fits.
        if (wd1 > wr) {
            wd1 = wr;
            logo = Bitmap.createScaledBitmap(logo,(int) wd1,(int)(wd1*rat2), false);
        } else if (he > hr) {
            he = hr;
            logo = Bitmap.createScaledBitmap(logo,(int)(he*rat1),(int)he, false);
        }



        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(logo, bitmap.getWidth() - logo.getWidth() - 10, bitmap.getHeight() - logo.getHeight() - 10,  null);
        return result;
    }

    class ShareAfterSaveListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Activity_Main.this, Activity_Share.class);
            intent.putExtra("uri", filename);
            startActivity(intent);

        }

    }
}
