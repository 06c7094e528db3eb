/*
 * Hosts a WebView that shows bundled HTML pages from the app's asset folder, with a toolbar
 * refresh item and an ad banner. onCreate configures the view, installs ArchiveWebChromeClient and
 * ArchiveWebViewClient, and picks the first page from a navigation extra, from saved state or from
 * a string resource. The web view client sends special links to other apps and otherwise keeps
 * navigation inside the view, while onPageStarted and onPageFinished drive the shared loading flag
 * and the refresh spinner. The chrome client and onRequestPermissionsResult share the pending
 * geolocation callback and origin across the runtime permission request, which both match by
 * request code 1.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Html73638 extends AndromoActivity {
	// Local class members ////////////////////////////////////////////////////////////////////////
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means unset; onCreate replaces it with the default id from AppLabels.
	 */
	int styleId = -1;

	private int unusedCounter = -1;

	/**
	 * When true, shouldOverrideUrlLoading hands non-asset links to other apps; when false,
	 * ordinary links load inside the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handling; while false, every location request from a page is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;

	// Local class members ////////////////////////////////////////////////////////////////////////
	WebView webView;

	/**
	 * Held between the chrome client's permission request and onRequestPermissionsResult, which
	 * answers the callback and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. A
	 * null webView does nothing, and lookup or invocation failures are silently dropped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh item's view for the progress layout; onPageFinished restores the icon by
	 * setting a null action view.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private static boolean isInAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		List<String> segments = new ArrayList<String>();
		// Backslashes are turned into slashes first, so both separators resolve the same way.
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.length() == 0 || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					return false;
				}
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return segments.size() >= 2 && segments.get(0).equals("android_asset")
				&& segments.get(1).startsWith("Html73638");
	}

	// Overridden methods /////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html73638_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (styleId == -1) {
			styleId = AppLabels.getDefaultId(this);
		}
		setToolbarTitle(R.string.Html73638_activity_title);

		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		// The view comes from the layout chosen in setContentView, so the base onCreate must
		// already have run.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
			// Location permission request handled in ArchiveWebChromeClient
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's private data folder, built from the package
		// name.
		String databaseFolder = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databaseFolder);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from API 21, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all the zoom and viewport settings together; the on-screen zoom
		// buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Ensure downloadable files (e.g. PDFs) are handled properly.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Hands the download to any app that can view this URL with its MIME type; if none
				// exists, LinkOpener opens the URL externally instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    LinkOpener.openExternalUrl(webView.getContext(), url);
                }  
			}
	    });
        
        // Check for a relative page specification and, if it exists,
        // load that page instead of the default.
        String relativePage = "";
		Intent intent = getIntent();
		if(intent != null){
			relativePage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.NAVIGATION_PAGE");
		}
        String pageUrl = null;
        if (relativePage != null && !relativePage.equals("")) {
        	String url = "file:///android_asset/" + "Html73638" + relativePage;
        	// Paths that resolve outside the Html73638 asset folder are dropped, so the page falls
        	// back to saved state or the default URL.
        	if (isInAssetFolder(url)) {
        		pageUrl = url;
        	}
        }
        // Order of choice: a valid navigation page, then the WebView state saved in
        // onSaveInstanceState, then the default URL from resources.
        if (pageUrl != null) {
            webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
        } else{
			webView.loadUrl(getString(R.string.Html73638_webview_content));
		}

		// Display ad banner, if necessary.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	} // onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can toggle its spinner; if a load began before the menu
		// existed, the spinner is started here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	} // onCreateOptionsMenu

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Override hardware back key to move "back" in browser first, if possible.
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean done = false;
		// Back first walks the WebView history; only when there is no history does the key go to
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			done = true;
		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh reloads the current page and is reported as handled even when there is no
		// WebView.
		case R.id.refresh:
			handled = true;
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}  // end 'switch' statement
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing while the activity is
		// hidden; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the request code the chrome client passes to requestPermissions for fine
			// location.
			case 1: {
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					// An empty result array counts as a denial.
					boolean allow = ((grantResults.length > 0) &&
											(grantResults[0] == PackageManager.PERMISSION_GRANTED));
					// The final false asks the WebView not to retain the decision, so later
					// location requests go through this flow again.
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// Without a pending request, fall through to the default handling.
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the back/forward history and the current page so onCreate can restore them when no
		// navigation page is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	} // setContentView

	// Inner classes //////////////////////////////////////////////////////////////////////////////
	private final class ArchiveWebChromeClient extends WebChromeClient {
		// Grant twice the estimated size when a database outgrows its quota.
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Example: an estimate of 5,000,000 bytes yields a quota of 10,000,000 bytes; the
			// current and total quota values are ignored.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// If permission is already granted, the callback is answered at once. Otherwise the
			// callback and origin are stored and the system request with code 1 is made, preceded
			// by an explanation dialog when the platform says a rationale should be shown.
			if (geolocationEnabled) {
				// Location permission is necessary.
				if (ContextCompat.checkSelfPermission(Html73638.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Permission has not been granted.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html73638.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Prompt user with explanation.
						String prompt = Html73638.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button goes on to the system request; the
								// negative button denies the page at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Permission prompt response is positive.
										ActivityCompat.requestPermissions(Html73638.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Permission prompt response is negative.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// User canceled permission prompt.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html73638.this).setMessage(prompt).setPositiveButton(android.R.string.ok, dialogButtonClickListener).setNegativeButton(android.R.string.cancel, dialogButtonClickListener).setOnCancelListener(dialogCancelListener).create().show();
					} else {
						// Prompt user with no explanation.
						ActivityCompat.requestPermissions(Html73638.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// Permission has been granted.
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation off, the request is denied without storing anything.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or sent to another app; an about:blank navigation reloads it
		 * instead.
		 */
		String lastUrl = "";
		// Handle links appropriately.
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView this method dealt with the URL; returning false
			// lets the WebView load it itself.
			boolean handled = false;
			// First determine if this is a special URI.
			if ((url != null) && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// Market links are tried first through LinkOpener; after that, the tel, mailto,
				// geo, market and vnd.youtube schemes go to other apps.
				if (LinkOpener.isMarketLink(url) && LinkOpener.handleMarketLink(Html73638.this, url)) {
					// The market link was opened.
					// Note that in the case the market link was not successfully opened,
					//   the resulting generic URI will be handled by the generic code for
					//   special links later in this method.
					handled = true;
				} else if (scheme != null) {
					if (scheme.equals("tel")) {
						// Attempt to call the specified telephone URI.
						try {
							// ACTION_DIAL opens the dialer with the number filled in but places no
							// call; on failure a toast is shown and the link is still consumed.
							Intent intent = new Intent( Intent.ACTION_DIAL,
													Uri.parse(url) );
							Html73638.this.startActivity(intent);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							// Display toast saying the dialer is not available.
							Toast.makeText(Html73638.this.getApplicationContext(), R.string.dialer_not_available,
										Toast.LENGTH_SHORT).show();
							handled = true;
						}
					} else if (scheme.equals("mailto") ||
								scheme.equals("geo") ||
								scheme.equals("market")) {
						// Attempt to open the specified URI in another app.
						try {
							// If no app takes the intent, the URL is loaded in the WebView rather
							// than dropped.
							Intent viewIntent = new Intent(Intent.ACTION_VIEW,
															Uri.parse(url));
							Html73638.this.startActivity(viewIntent);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							// Load the URL in the WebView instead.
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					} else if (scheme.equals("vnd.youtube")) {
						// Attempt to open this stream using video player.
						try {
							Intent streamIntent = new Intent(Intent.ACTION_VIEW,
															Uri.parse(url));
							Html73638.this.startActivity(streamIntent);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							// Load the URL in the WebView instead.
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					}
				}  // end other special link handling
			} // end special link handling

			// A special link stops here; the code below chooses between external launch and
			// loading in the view.
			if (handled) {
				return handled;
			}

			if (Html73638.this.openExternally) {
				// Determine if the link is to an asset or to an external
				// URL, and act accordingly.
				try {
					// In this branch asset URLs stay in the view, and other URLs go to LinkOpener.
					// The view loads them instead if no activity handles them or anything else
					// throws.
					if (!URLUtil.isAssetUrl(url)) {
						try {
							LinkOpener.openExternalUrl(view.getContext(), url);
							handled = true;
							lastUrl = url;
						} catch (ActivityNotFoundException anf) {
							// If the intent launch fails, then instead attempt to
							//   open the URL in the browser.
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					} else {
						// External launch is not appropriate.
						view.loadUrl(url);
						handled = true;
						lastUrl = url;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					handled = true;
					lastUrl = url;
				}
			} else {
				// In-view mode loads the URL explicitly and returns true; the webkit asset URL
				// instead returns false so the WebView handles it itself.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						// Special handling for "about:blank" page
						view.loadUrl(lastUrl);
					}
					handled = true;
				}
				// Special handling for Android WebKit loading below the asset page
			}
			return handled;
		} // shouldOverrideUrlLoading


		@Override
		public final void onLoadResource(WebView view, String url) {
        }

        @Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the flag, restores the refresh icon and then flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
    	}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag lets a menu created later still show progress.
			loading = true;
			startRefreshAnimation();
        }

        @Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	}

		@SuppressWarnings("deprecation")
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}

	} // end WebViewClient subclass

} // end Activity subclass
