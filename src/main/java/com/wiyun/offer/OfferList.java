/*
 * Hosts the offer wall: a WebView loads the offer page from CoinTracker.baseUrl and exposes this
 * activity to its script as "wioffer", so the page calls click_offer, show_dialog, show_info,
 * offer_complete and offers directly. Results go back to the page through sendResponse, which runs
 * a javascript: URL calling wioffer_response. The offer list arrives as an event from
 * EventDispatcher and is filtered and sorted before it is sent. A bottom bar mirrors the single
 * running download kept by DownloadState and is updated by broadcasts to DownloadReceiver.
 * buildLayout must run before initialize, because initialize loads a page into webView and the
 * broadcasts touch the bar views.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;
import com.wiyun.offer.cache.OfferValues;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.event.OfferEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * the main page of offer
 */
public class OfferList extends Activity implements View.OnClickListener, EventListener {

	/**
	 * Registered in initialize for the download and reload actions and unregistered in onDestroy,
	 * so it only receives while the activity exists.
	 */
	private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);

	WebView webView;
	LinearLayout downloadBar;
	SeekBar downloadSeekBar;
	private TextView downloadLabel;
	private ProgressBar loadProgress;
	/**
	 * Offer whose direct download is in progress, or null when none; a non-null value makes
	 * click_offer refuse to start another download.
	 */
	Offer currentOffer;
	/**
	 * Stays false until initialize ends, so the offers() call made during initialize does not
	 * record a page view.
	 */
	private boolean ready;

	private void initialize() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_START");
		intentFilter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS");
		intentFilter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
		intentFilter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
		intentFilter.addAction("com.wiyun.offer.ACTION_RELOAD");
		registerReceiver(downloadReceiver, intentFilter);

		EventDispatcher.getInstance().addListener(this);

		// The app key travels as a query parameter of the first page loaded.
		loadPage(String.format("%s/offer/page?app_key=%s", CoinTracker.baseUrl, AppCredentials.getAppKey()));

		currentOffer = DownloadState.getCurrentOffer();

		// Call each exported Javascript method once; null arguments make them no-ops.
		show_dialog(null, null, null, null);
		show_dialog(null, null, null, null, null);
		show_info(null);
		click_offer(null, null, null, null, null, 0, null);
		offer_complete(null, null, 0);
		offers();

		// Set last so that only calls arriving after initialization count in offers().
		ready = true;
	}

	private void loadPage(String url) {
		webView.loadUrl(url);
	}

	/**
	 * Builds a call such as wioffer_response('offers',200,[...]) for JSON, or
	 * wioffer_response('show_dialog',200,'') for a plain string, where a plain string is quoted
	 * and escaped but JSON is inserted as is. The load is posted to the UI thread because WebView
	 * must only be used there.
	 */
	private void sendResponse(String callbackName, int status, String response, boolean isJSON) {
		final StringBuilder script = new StringBuilder();
		script.append("javascript:wioffer_response('");
		appendJsString(script, callbackName);
		script.append("',");
		script.append(status);
		script.append(",");
		if (!isJSON) script.append("'");
		if (isJSON) {
			script.append(response);
		} else {
			appendJsString(script, response);
		}
		if (!isJSON) script.append("'");
		script.append(")");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script.toString());
			}
		});
	}

	private static void appendJsString(StringBuilder out, String value) {
		String text = String.valueOf(value);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == ' ' || c == '.' || c == '-') {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
	}

	/**
	 * Dynamically construct the application UI
	 */
	private void buildLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(mainLayout);

		LinearLayout titleBackgroundLayout = new LinearLayout(this);
		titleBackgroundLayout.setBackgroundColor(0xFF345579);
		titleBackgroundLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleBackgroundLayout.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams titleBackgroundLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleBackgroundLayout.setPadding(5, 5, 5, 2);
		mainLayout.addView(titleBackgroundLayout, titleBackgroundLayoutParams);

		Button titleBack = new Button(this);
		titleBack.setText(StringResources.get("back"));
		titleBack.setOnClickListener(this);
		// Ids 1000 and 1001 are the values onClick switches on; changing one means changing both.
		titleBack.setId(1000);
		LayoutParams backButtonParams = new LayoutParams((int) DensityUtils.toPixels(60), LayoutParams.WRAP_CONTENT);
		titleBackgroundLayout.addView(titleBack, backButtonParams);

		TextView titleView = new TextView(this);
		titleView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		titleView.setText(WiOffer.getTitle());
		titleView.setGravity(Gravity.CENTER);
		LayoutParams titleViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.weight = 1;
		titleViewParams.leftMargin = (int) DensityUtils.toPixels(5);
		titleBackgroundLayout.addView(titleView, titleViewParams);

		loadProgress = new ProgressBar(this);
		loadProgress.setIndeterminate(true);
		LayoutParams progressParams = new LayoutParams((int) DensityUtils.toPixels(48), LayoutParams.WRAP_CONTENT);
		progressParams.leftMargin = (int) DensityUtils.toPixels(17);
		titleBackgroundLayout.addView(loadProgress, progressParams);
		loadProgress.setVisibility(View.INVISIBLE);

		webView = new WebView(this);
		LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webViewParams.weight = 1;
		mainLayout.addView(webView, webViewParams);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setMapTrackballToArrowKeys(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setWebViewClient(new OfferPageClient());
		// Registers this activity under the name the page script uses to call its public methods.
		webView.addJavascriptInterface(this, "wioffer");

		downloadBar = new LinearLayout(this);
		downloadBar.setOrientation(LinearLayout.HORIZONTAL);
		downloadBar.setGravity(Gravity.CENTER_VERTICAL);
		downloadBar.setBackgroundResource(android.R.drawable.bottom_bar);
		LayoutParams downloadBarParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mainLayout.addView(downloadBar, downloadBarParams);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(10, 3, 10, 3);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		downloadBar.addView(layout, layoutParams);

		Button cancelButton = new Button(this);
		cancelButton.setText(StringResources.get("cancel"));
		cancelButton.setMinWidth(80);
		cancelButton.setId(1001);
		cancelButton.setOnClickListener(this);
		LayoutParams cancelButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		downloadBar.addView(cancelButton, cancelButtonParams);

		downloadLabel = new TextView(this);
		downloadLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		downloadLabel.setGravity(Gravity.LEFT);
		downloadLabel.setSingleLine(false);
		LayoutParams titleParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(downloadLabel, titleParams);

		downloadSeekBar = new SeekBar(this);
		// Starts on a 0..100 scale; click_offer and onStart later reset the maximum to
		// DownloadState.getTotalSize().
		downloadSeekBar.setMax(100);
		try {
			// Removes the thumb so the bar reads as a progress display; any exception from this
			// only leaves the thumb in place.
			downloadSeekBar.setThumb(null);
		} catch (Exception e) {
			// Ignored
		}
		downloadSeekBar.setClickable(false);
		LayoutParams sliderParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(downloadSeekBar, sliderParams);

		// The bar stays hidden until a download starts or one already running is found.
		downloadBar.setVisibility(View.GONE);

	}

	private void stopWebLoading() {
		webView.stopLoading();
	}

	/**
	 * The page clicked an offer: market links are opened in the market app, anything else is downloaded directly
	 */
	public void click_offer(String appId, String appName, String packageURL, String iconURL, String posterURL, int appSize, String packageName) {
		// A null appId turns the call into a no-op.
		if (appId != null) {

			int offerLimit = WiOffer.getOfferLimit();
			// A limit of zero or less means no limit; for example, with a limit of 3 and 3 offers
			// already counted today, a toast is shown and nothing starts.
			if (offerLimit > 0 && OfferDatabase.getTodayCount() >= offerLimit) {
				// Offer limit exceeded
				Toast.makeText(this, StringResources.get("exceed_limit"), Toast.LENGTH_SHORT).show();
				return;
			}

			final Offer offer = new Offer();
			offer.setId(appId);
			offer.setName(appName);
			offer.setPackageName(packageName);
			offer.setPackageUrl(packageURL);
			offer.setIcon(OfferValues.parseIcon(iconURL));
			offer.setPoster(OfferValues.parsePoster(posterURL));
			offer.setSize(appSize);

			// Market links go to whatever activity handles them and are marked pending and tracked
			// at once, since no in-app download follows.
			if (packageURL.startsWith("market")) {
				// Android market
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(packageURL));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				WiOffer.onOfferClicked(offer);
				OfferDatabase.setStatusPending(appId, 1);
				CoinTracker.trackEvent(appId, "download");
			} else {
				// Direct download

				if (currentOffer != null) {
					// Only one direct download runs at a time: the running one is shown again in
					// the bar instead of starting a new one.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OfferList.this, StringResources.get("already_downloading_one"), Toast.LENGTH_SHORT).show();
							if (downloadBar.getVisibility() == View.GONE) {
								downloadSeekBar.setMax(DownloadState.getTotalSize());
								downloadSeekBar.setProgress(DownloadState.getProgress());
								downloadLabel.setText(String.format(StringResources.get("downloading_x"), currentOffer.getName()));
								downloadBar.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The offer is saved and started only if DownloadState allows it;
							// otherwise nothing happens and currentOffer stays null.
							if (DownloadState.canStart()) {
								OfferDatabase.saveOffer(offer);
								DownloadState.start(offer);
								currentOffer = offer;
								downloadSeekBar.setProgress(0);
								downloadLabel.setText(String.format(StringResources.get("downloading_x"), offer.getName()));
								downloadBar.setVisibility(View.VISIBLE);
							}
						}
					});
				}

			}

		}
	}

	public void offer_complete(final String appId, final String appName, final int coins) {
		// The completion is forwarded on the UI thread of the activity that WiOffer holds, and
		// only when that context is an Activity; in any other case it is dropped.
		if (appId != null) {
			final Context context = WiOffer.getContext();
			if (context != null && context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WiOffer.dispatchOfferCompleted(appId, appName, coins);
					}
				});
			}
		}
	}

	public void offers() {
		if (ready) {
			CoinTracker.trackPage("offers");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 1000: // Back button
			// Back moves through the WebView history first and closes the activity only when no
			// page is left to go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;

		case 1001: // Cancelling downloading
			DownloadState.cancel();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which buildLayout calls, or Android rejects the window
		// feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildLayout();
		initialize();
	}

	@Override
	protected void onDestroy() {
		// Removing the receiver and the listener first keeps broadcasts and events from reaching
		// views that are about to be destroyed.
		unregisterReceiver(downloadReceiver);
		EventDispatcher.getInstance().removeListener(this);
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.destroy();

		// After this, any runnable from sendResponse that is still queued would find webView null.
		webView = null;

		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Inform the developer if we are running in sandbox mode
		if (CoinTracker.isSandbox()) {
			Toast.makeText(this, "Currently running in sandbox mode", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// When the activity comes back while a download runs, the bar is rebuilt from
		// DownloadState so it shows that download's real progress.
		Offer offer = DownloadState.getCurrentOffer();
		if (offer != null) {
			currentOffer = offer;
			if (downloadBar.getVisibility() == View.GONE) {
				downloadSeekBar.setMax(DownloadState.getTotalSize());
				downloadSeekBar.setProgress(DownloadState.getProgress());
				downloadLabel.setText(String.format(StringResources.get("downloading_x"), currentOffer.getName()));
				downloadBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onWYEvent(OfferEvent event) {
		// Only event type 1, the offers list response, is handled; other types are ignored.
		switch (event.type) {
		case 1: // Offers list response
			if (event.failed) {
				// Error: can't download offers list
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OfferList.this, StringResources.get("failed_get_offers"), Toast.LENGTH_SHORT).show();
						// Without an offers list the page has nothing to show, so the activity
						// closes.
						finish();
					}
				});
			} else {
				String pkgName = this.getPackageName();
				List<Offer> offers = (List<Offer>) event.data;
				final int size = offers.size();
				// Walks from the end so that removing index i does not shift the entries still to
				// be visited.
				for (int i = size - 1; i >= 0; i--) {
					Offer offer = offers.get(i);
					if (pkgName.equals(offer.getPackageName())) {
						// Remove itself
						offers.remove(i);
					} else if (OfferDatabase.isOfferCompleted(offer.getId())) {
						// Completed offers stay in the list, only flagged, so the sort below can
						// move them to the end.
						offer.setFinished(true);
					} else if (offer.getType() <= 1) {
						// Hide offers whose package is already installed
						if (WiOffer.isPackageInstalled(offer.getPackageName())) {
							offers.remove(i);
						}
					}
				}

				// Move finished offers to the end of the list
				Collections.sort(offers, new Comparator<Offer>() {
					@Override
					public int compare(Offer lhs, Offer rhs) {
						return lhs.isFinished() == rhs.isFinished() ? 0 : (lhs.isFinished() ? 1 : -1);
					}
				});

				String result = Offer.toJson(offers);
				// Sent as raw JSON under the callback name "offers".
				sendResponse("offers", 200, result, true);
			}
			break;
		}
	}

	/**
	 * Shorthand that resumes the page under the callback name "show_dialog".
	 */
	public void show_dialog(String title, String message, String yesButton, String noButton) {
		if (title != null) {
			show_dialog(title, message, yesButton, noButton, "show_dialog");
		}
	}

	/**
	 * Shows a dialog; the positive button reports back to the page under the given callback name
	 */
	public void show_dialog(final String title, final String message, final String yesButton, final String noButton, final String nameToResume) {
		if (title != null) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(OfferList.this);
					// The negative button has no listener, so choosing it only closes the dialog
					// and the page is never told.
					builder.setTitle(title).setMessage(message).setNegativeButton(noButton, null);

					// Without a yes label the dialog has no positive button, and no response is
					// ever sent for it.
					if (!TextUtils.isEmpty(yesButton)) {
						builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tells the page the user confirmed, with status 200 and an empty
								// string as the payload.
								sendResponse(nameToResume, 200, "", false);
							}

						});
					}

					builder.show();
				}

			});
		}
	}

	public void show_info(final String message) {
		// A null message, as in the call made during initialize, shows nothing.
		if (message != null) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(OfferList.this, message, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	private final class OfferPageClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Together with onPageStarted this keeps the spinner visible only while a page is
			// loading.
			loadProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Stop the current page load
			stopWebLoading();

			// Only the offer server's pages load beside the wioffer bridge; any other link opens outside
			if (!url.startsWith(CoinTracker.baseUrl + "/")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// nothing opens it: the page stays
				}
				// Returning true keeps the WebView from loading the URL itself, whether or not
				// another app opened it.
				return true;
			}
			// For the offer server's own pages the default result lets the WebView load the URL
			// itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

}
