/*
 * Shows an image whose URI arrives in the launching intent and offers ways to send it on: a
 * general image share carrying a store link, a fixed text message to one chat package, an image
 * post to one photo package, and store and feedback links. On each creation it reads a preference
 * flag and, until that flag is stored, opens a star-rating dialog. Banner ads and an interstitial
 * load only while the WD_Const ad flag is on. The Home button goes through the interstitial when
 * one has loaded, and the dismissal listener then makes the same move to Activity_Option that Home
 * otherwise makes directly. The image URI read in onCreate is the one state that every share path
 * depends on.
 */
package wd.fenrovia.shapeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.io.FileNotFoundException;

public class Activity_Share extends Activity {
	NativeExpressAdView mAdView;
	private InterstitialAd interstitialAd;
	com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	private AdView mAdViewB;

	ImageView back_arrow;
	Button home, share, more, rate;
	ImageView image;
	TextView headertext;
	RelativeLayout allrel, rel,rl_facebook, rl_instagram, rl_share, rl_whatsapp;
	ImageButton ib_share, ib_face, ib_insta, ib_what;


	/**
	 * Name of the private preferences file that holds the "hasRated" flag, read in onCreate and
	 * written from the rating dialog.
	 */
	private static final String MyPREFERENCES = "BodyShapePref";
	SharedPreferences sharedpreferences;
	/**
	 * Copy of the flag taken at creation; later writes go only to preferences, never back into
	 * this field.
	 */
	private boolean hasRated = false;
	TextView path_text;
	/**
	 * Set once in onCreate; shareImage and share_insta both use its path, so it must name a local
	 * file.
	 */
	private Uri phototUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the title-less fullscreen
		// window is set up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharenew);

		rel = (RelativeLayout)findViewById(R.id.rel);
		allrel = (RelativeLayout)findViewById(R.id.allrel);
		image = (ImageView) findViewById(R.id.image);
		path_text = (TextView) findViewById(R.id.path_text);
		path_text.setVisibility(View.GONE);
		home = (Button) findViewById(R.id.home);
		share = (Button) findViewById(R.id.share);
		more = (Button) findViewById(R.id.more);
		rate = (Button) findViewById(R.id.rate);
		
		rl_facebook = (RelativeLayout) findViewById(R.id.rl_facebook);
		rl_whatsapp = (RelativeLayout) findViewById(R.id.rl_whatsapp);
		rl_instagram = (RelativeLayout) findViewById(R.id.rl_instagram);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		
		ib_share = (ImageButton) findViewById(R.id.ib_share);
		ib_face = (ImageButton) findViewById(R.id.ib_face);
		ib_what = (ImageButton) findViewById(R.id.ib_what);
		ib_insta = (ImageButton) findViewById(R.id.ib_insta);

		headertext = (TextView) findViewById(R.id.heading);
		back_arrow = (ImageView) findViewById(R.id.back_arrow);

		// Uri.parse throws on a null string, so the launching intent must carry a "uri" extra.
		phototUri = Uri.parse(getIntent().getStringExtra("uri"));
		image.setImageURI(phototUri);

		sharedpreferences = getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		hasRated = sharedpreferences.getBoolean("hasRated", false);
		// Until some path in the rating dialog stores true, the dialog reappears on every
		// creation.
		if (hasRated == false) {
			showRateUsDailog();
		}

		back_arrow.setOnClickListener(new BackClickListener());
		home.setOnClickListener(new HomeClickListener());
		share.setOnClickListener(new ShareClickListener());
		more.setOnClickListener(new DeveloperPageClickListener());
		rate.setOnClickListener(new RateClickListener());
		
		// shareImage("") pins no package, so any app that accepts an image may handle it; the row
		// and its image button run the same body.
		rl_facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage("");
			}
		});
		ib_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage("");
			}
		});
		rl_whatsapp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends only a fixed text line, not the image; setPackage limits delivery to that
				// one package, and when it is missing the exception is swallowed, so the tap does
				// nothing.
				Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
				whatsappIntent.setType("text/plain");
				whatsappIntent.setPackage("com.whatsapp");
				whatsappIntent.putExtra(Intent.EXTRA_TEXT,
						"The text you wanted to share");
				try {
					startActivity(whatsappIntent);
				} catch (android.content.ActivityNotFoundException ex) {
				}

			}

		});
		ib_what.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
				whatsappIntent.setType("text/plain");
				whatsappIntent.setPackage("com.whatsapp");
				whatsappIntent.putExtra(Intent.EXTRA_TEXT,
						"The text you wanted to share");
				try {
					startActivity(whatsappIntent);
				} catch (android.content.ActivityNotFoundException ex) {
				}

			}

		});
		// The row and its image button both go through share_insta, which also handles the case
		// where the package is absent.
		rl_instagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share_insta();
			}
		});
		ib_insta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share_insta();
			}
		});
		rl_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage("");
			}
		});
		ib_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage("");
			}
		});
		// Both banner views are looked up and loaded only under the flag; with it off, mAdView and
		// mAdViewB stay null.
		if (WD_Const.isActive_adMob == true) {
			mAdView = (NativeExpressAdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());

			mAdViewB = (AdView) findViewById(R.id.ad_viewB);
			mAdViewB.loadAd(new AdRequest.Builder().build());
		}
		// Created in every case so HomeClickListener's null check passes; a load is requested only
		// under the flag, so with the flag off no ad loads and Home navigates directly.
		interstitialAd = new InterstitialAd(this, WD_Const.FB_INTRESTITIAL_AD_PUB_ID);
		if (WD_Const.isActive_adMob == true) {
			interstitialAd.loadAd();

			try {
				interstitialAd.setAdListener(new InterstitialAdListener() {

					@Override
					public void onInterstitialDisplayed(Ad arg0) {
					}

					@Override
					public void onInterstitialDismissed(Ad arg0) {

						// Home shows the ad instead of navigating, so this callback has to start
						// Activity_Option and finish, or the user would stay on this screen; it
						// then requests the next ad.
						Intent intent = new Intent(getApplicationContext(),
								Activity_Option.class);
						startActivity(intent);
						finish();
						interstitialAd.loadAd();
					}

					@Override
					public void onError(Ad ad, AdError arg1) {
					}

					@Override
					public void onAdLoaded(Ad arg0) {
					}

					@Override
					public void onAdClicked(Ad arg0) {
					}

					@Override
					public void onLoggingImpression(Ad arg0) {
					}
				});
			} catch (Exception e) {

			}
		}

	}

	private void shareImage(String packageName) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		File photo = new File(phototUri.getPath());
		i.setType("image/*");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.app_name));

		// The message is sharetext, a space, the app name, ". ", then sharetext1 followed by the
		// store listing URL ending in this app's package name.
		i.putExtra(
				android.content.Intent.EXTRA_TEXT,
				getResources().getString(R.string.sharetext)
						+ " "
						+ getResources().getString(R.string.app_name)
						+ ". "
						+ getResources().getString(R.string.sharetext1)
						+ "https://play.google.com/store/apps/details?id="
						+ getPackageName());
		i.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(photo));
		// Only a non-empty name pins the target; every caller in this class passes "".
		if (!"".equals(packageName))
			i.setPackage(packageName);

		startActivity(i);

	}

	public void share_insta() {
		PackageManager pm = getPackageManager();
		// Used as an install check: a null launch intent means the package is absent, and the
		// store page opens instead.
		Intent instagramIntent = pm.getLaunchIntentForPackage("com.instagram.android");
		if (instagramIntent != null) {

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);

			share.setPackage("com.instagram.android");

			try {
				// insertImage copies the file into the shared image store and returns the new
				// entry's content URI as a string, or null; on null or FileNotFoundException the
				// intent is still sent, but with no stream attached.
				String inserted = MediaStore.Images.Media.insertImage(
						getContentResolver(), phototUri.getPath(),
						"I am Happy", "Share happy !");
				if (inserted != null)
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse(inserted));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// The type is fixed to JPEG whatever format the source file has.
			share.setType("image/jpeg");
			startActivity(share);

		} else {
			// Instagram is not installed: open its store page
			Intent viewIntent = new Intent("android.intent.action.VIEW");
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			viewIntent
					.setData(Uri.parse("market://details?id=com.instagram.android"));
			startActivity(viewIntent);
		}
	}

	/**
	 * setCancelable(false) stops back and outside taps from closing the dialog, so only a star,
	 * decline or cancel can end it. A star tap fills every star up to the one tapped and posts a
	 * runnable 400 ms later, so the filled stars are visible before the dialog closes.
	 */
	private void showRateUsDailog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rating_dialog);
		dialog.setCancelable(false);

		final ImageButton star1 = (ImageButton) dialog.findViewById(R.id.star1);
		final ImageButton star2 = (ImageButton) dialog.findViewById(R.id.star2);
		final ImageButton star3 = (ImageButton) dialog.findViewById(R.id.star3);
		final ImageButton star4 = (ImageButton) dialog.findViewById(R.id.star4);
		final ImageButton star5 = (ImageButton) dialog.findViewById(R.id.star5);

		final Runnable dismissRunnable = new Runnable() {
			public void run() {
				// A second star tap within the delay finds the dialog closed.
				if (!dialog.isShowing())
					return;
				Toast.makeText(Activity_Share.this, R.string.thank_toast,
						Toast.LENGTH_SHORT).show();

				// commit writes synchronously, so the flag is saved before the dialog is
				// dismissed.
				Editor edit = sharedpreferences.edit();
				edit.putBoolean("hasRated", true);
				edit.commit();
				dialog.dismiss();
			}
		};
		final Runnable rateOnPlayStore = new Runnable() {
			public void run() {
				if (!dialog.isShowing())
					return;
				Toast.makeText(Activity_Share.this, R.string.thank_toast,
						Toast.LENGTH_SHORT).show();

				Editor edit = sharedpreferences.edit();
				edit.putBoolean("hasRated", true);
				edit.commit();

				// The same listing URL that shareImage puts in its text, opened here with
				// ACTION_VIEW.
				String url = "https://play.google.com/store/apps/details?id="
						+ getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				dialog.dismiss();
			}
		};

		// One to three stars only close the dialog; four or five open the store page
		star1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				star1.setBackgroundResource(R.drawable.ic_star);
				// A Handler built here binds to the UI thread's looper, so the runnable runs
				// there. Repeated taps post more runnables, and the isShowing guard makes every
				// one after the first return early.
				new Handler().postDelayed(dismissRunnable, 400L);
			}
		});
		star2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				star1.setBackgroundResource(R.drawable.ic_star);
				star2.setBackgroundResource(R.drawable.ic_star);
				new Handler().postDelayed(dismissRunnable, 400L);
			}
		});

		star3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				star1.setBackgroundResource(R.drawable.ic_star);
				star2.setBackgroundResource(R.drawable.ic_star);
				star3.setBackgroundResource(R.drawable.ic_star);
				new Handler().postDelayed(dismissRunnable, 400L);
			}
		});
		star4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				star1.setBackgroundResource(R.drawable.ic_star);
				star2.setBackgroundResource(R.drawable.ic_star);
				star3.setBackgroundResource(R.drawable.ic_star);
				star4.setBackgroundResource(R.drawable.ic_star);
				new Handler().postDelayed(rateOnPlayStore, 400L);
			}
		});
		star5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				star1.setBackgroundResource(R.drawable.ic_star);
				star2.setBackgroundResource(R.drawable.ic_star);
				star3.setBackgroundResource(R.drawable.ic_star);
				star4.setBackgroundResource(R.drawable.ic_star);
				star5.setBackgroundResource(R.drawable.ic_star);
				new Handler().postDelayed(rateOnPlayStore, 400L);
			}
		});

		TextView declineButton = (TextView) dialog
				.findViewById(R.id.button1);
		// Decline stores the flag just as a star rating does, so the dialog will not appear again.
		declineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor edit = sharedpreferences.edit();
				edit.putBoolean("hasRated", true);
				edit.commit();

				dialog.dismiss();
			}
		});

		TextView cancelButton = (TextView) dialog
				.findViewById(R.id.button2);
		// Cancel only dismisses and leaves "hasRated" unset, so the dialog returns the next time
		// onCreate runs.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		// The animation style is set before show so the opening transition uses it.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
		dialog.show();
	}

	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
			finish();
		}
	}

	/**
	 * Both branches end at Activity_Option: directly here, or through the interstitial's dismissal
	 * callback.
	 */
	class HomeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if ((interstitialAd != null) && (interstitialAd.isAdLoaded())) {
				interstitialAd.show();
			} else {

				Intent intent = new Intent(getApplicationContext(),
						Activity_Option.class);
				startActivity(intent);
				finish();
			}
		}
	}

	class ShareClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			shareImage("");
		}
	}

	class DeveloperPageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri
					.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
			startActivity(i);
		}
	}

	/**
	 * setButton and setButton2 place the positive and negative buttons: yes opens the store
	 * listing, and no opens a second dialog offering feedback by mail.
	 */
	class RateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog alertDialog = new AlertDialog.Builder(
					Activity_Share.this).create();
			alertDialog.setTitle(getResources().getString(R.string.rate_us));
			alertDialog.setIcon(R.mipmap.ic_launcher);
			alertDialog.setMessage(getResources().getString(R.string.rate_msg));

			alertDialog.setButton(getResources().getString(R.string.yes1),
					new PlayStoreRateListener());

			alertDialog.setButton2(getResources().getString(R.string.no1),
					new SuggestionDialogListener());

			alertDialog.show();
		}

		/**
		 * Opens the listing for this app's package, then closes the asking dialog.
		 */
		class PlayStoreRateListener implements
				android.content.DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = "https://play.google.com/store/apps/details?id="
						+ getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				dialog.cancel();
			}
		}

		class SuggestionDialogListener implements
				android.content.DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The follow-up dialog has only one button; the first dialog is cancelled after
				// the follow-up is shown.
				AlertDialog alertDialog = new AlertDialog.Builder(
						Activity_Share.this).create();
				alertDialog.setMessage(getResources().getString(
						R.string.sugg_msg));

				alertDialog.setButton(getResources().getString(R.string.yes1),
						new EmailFeedbackListener());
				alertDialog.show();
				dialog.cancel();
			}

			class EmailFeedbackListener implements
					android.content.DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uri.encode percent-escapes the app name and message so spaces and symbols
					// survive inside the mailto query.
					Uri uri = Uri
							.parse("mailto:feedback@studio.example?subject="
									+ Uri.encode(getResources().getString(
											R.string.app_name))
									+ "&body="
									+ Uri.encode(getResources().getString(
											R.string.email_msg)));
					// ACTION_SENDTO with mailto data is answered only by mail apps; when none is
					// installed, the toast shows in place of the ActivityNotFoundException.
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					sendIntent.setData(uri);

					try {
						startActivity(sendIntent);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(Activity_Share.this, R.string.email_error,
								Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			}

		}
	}
}
