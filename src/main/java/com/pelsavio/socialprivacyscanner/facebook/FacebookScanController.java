/*
 * Runs scripted steps in one WebView. A Builder gathers a ScanState with its parameters and
 * listeners. launch gives that state the view, the shared client and the handler, stores it as the
 * single static launched state and calls start, which loads a URL. The client then routes every
 * page start, finish and error to that stored state. process injects the pattern library and a
 * script call, and tells the page-finished listeners, only when the finished URL begins with the
 * one the state requested and only the first time. Launching another state replaces the stored
 * one, so later callbacks reach only the newest.
 */
package com.pelsavio.socialprivacyscanner.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the shared scan web view through one state at a time: the privacy scan, a setting fix or
 * the sign-out. The web view keeps the first client it is given, so every client passes its
 * callbacks to the state launched last.
 */
public class FacebookScanController {
	static final String TAG = FacebookScanController.class.getSimpleName();

	/**
	 * Privacy and ConfigSetting both load this settings page; Logout loads the mobile home page
	 * below instead.
	 */
	static final String FB_URL_PRIVACY_SETTINGS = "https://www.facebook.com/settings?tab=privacy";
	static final String FB_M_URL_HOME = "https://m.facebook.com/";

	/**
	 * The URL of the page that last finished loading in the scan web view.
	 */
	public static String CURRENT_URL = "";

	/**
	 * Static, so it is shared by every controller instance. While it is null, before the first
	 * launch, the client only records CURRENT_URL and drops the callbacks.
	 */
	private static ScanState sLaunchedState;

	private final WebView mWebView;
	private final Handler mHandler;

	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted - " + url);
			if (sLaunchedState != null) {
				// Started listeners run on every page start, not only on the requested page,
				// unlike the finished listeners, which runPattern and Logout reach just once.
				for (PageStartedListener listener : sLaunchedState.pageStartedListeners) {
					listener.onPageStarted();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished - " + url);
			// Recorded before the null check, so it is kept even when no state has been launched.
			CURRENT_URL = url;
			if (sLaunchedState != null) {
				sLaunchedState.process(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError - " + errorCode + " " + failingUrl);
			if (sLaunchedState != null) {
				sLaunchedState.error(errorCode, description, failingUrl);
			}
		}
	};

	public interface PageStartedListener {
		void onPageStarted();
	}

	public interface PageFinishedListener {
		void onPageFinished(String result);
	}

	public interface ReceivedErrorListener {
		void onReceivedError(int errorCode, String description, String failingUrl);
	}

	public FacebookScanController(Context context, WebView webView, Handler handler) {
		WebViewManager.setContext(context);
		mWebView = webView;
		mHandler = handler;
	}

	public Builder getBuilder() {
		return new Builder();
	}

	public class Builder {
		private ScanState mState;

		public Builder setState(ScanState state) {
			mState = state;
			return this;
		}

		/**
		 * setState must come first, because this call and the add-listener calls below write into
		 * that state's own map and lists.
		 */
		public Builder putParameter(String key, String value) {
			mState.parameters.put(key, value);
			return this;
		}

		public Builder addPageStartedListener(PageStartedListener listener) {
			mState.pageStartedListeners.add(listener);
			return this;
		}

		public Builder addPageFinishedListener(PageFinishedListener listener) {
			mState.pageFinishedListeners.add(listener);
			return this;
		}

		public Builder addReceivedErrorListener(ReceivedErrorListener listener) {
			mState.receivedErrorListeners.add(listener);
			return this;
		}

		/**
		 * The order matters: the view and handler are set and the state is stored as launched
		 * before start loads its URL, so the finish callback of that load finds this state.
		 */
		public void launch() {
			mState.setWebView(mWebView, mWebViewClient);
			mState.setHandler(mHandler);
			sLaunchedState = mState;
			mState.start();
		}
	}

	/**
	 * A state with its launch's parameters and listeners. It acts once, when the page it asked
	 * for has finished.
	 */
	public abstract class ScanState extends WebViewManager {
		/**
		 * Each state instance has its own collections, filled by the Builder before launch, so a
		 * new state starts with no parameters or listeners.
		 */
		final Map<String, String> parameters = new HashMap<String, String>();
		final List<PageStartedListener> pageStartedListeners = new ArrayList<PageStartedListener>();
		final List<PageFinishedListener> pageFinishedListeners = new ArrayList<PageFinishedListener>();
		final List<ReceivedErrorListener> receivedErrorListeners = new ArrayList<ReceivedErrorListener>();
		private String mRequestedUrl;
		/**
		 * Never reset, so a state handles its page once; to repeat a step, launch a new state.
		 */
		private boolean mDone = false;

		void load(String url) {
			mRequestedUrl = url;
			WEB_VIEW.loadUrl(url);
		}

		/**
		 * True the first time the requested page has finished.
		 */
		boolean isRequestedPage(String url) {
			// A prefix match lets extra query text still count. For example, a request for
			// ...settings?tab=privacy that finishes as ...settings?tab=privacy&x=1 passes. Once
			// mDone is set, every later finish returns false, so the pattern runs at most once per
			// state.
			if (mDone || !url.startsWith(mRequestedUrl)) {
				return false;
			}
			mDone = true;
			return true;
		}

		/**
		 * On the requested page: injects the pattern, calls one of its functions and tells the
		 * page-finished listeners.
		 */
		void runPattern(String url, String call) {
			if (isRequestedPage(url)) {
				// The library URL is loaded before the call on the next line, so the call runs
				// after the library's script in the same page.
				WEB_VIEW.loadUrl(GetJsLib());
				WEB_VIEW.loadUrl("javascript:" + call);
				notifyPageFinished(url);
			}
		}

		void notifyPageFinished(String url) {
			for (PageFinishedListener listener : pageFinishedListeners) {
				listener.onPageFinished(url);
			}
		}

		/**
		 * Every error listener is told for any failing URL, with no check against the requested
		 * page and no use of mDone.
		 */
		@Override
		public void error(int errorCode, String description, String failingUrl) {
			for (ReceivedErrorListener listener : receivedErrorListeners) {
				listener.onReceivedError(errorCode, description, failingUrl);
			}
		}
	}

	public class Privacy extends ScanState {
		@Override
		public void start() {
			load(FB_URL_PRIVACY_SETTINGS);
		}

		@Override
		public void process(String url) {
			runPattern(url, "ScanPrivacy()");
		}
	}

	public class ConfigSetting extends ScanState {
		@Override
		public void start() {
			load(FB_URL_PRIVACY_SETTINGS);
		}

		@Override
		public void process(String url) {
			// Builds, for example, FixPrivacy('20','2') from the launch's itemId and current
			// parameters. A missing parameter becomes the text null inside the quotes.
			runPattern(url, "FixPrivacy('" + parameters.get("itemId") + "','" + parameters.get("current") + "')");
		}
	}

	public class Logout extends ScanState {
		@Override
		public void start() {
			// The cookies are cleared before the home page is requested, so it loads without the
			// previous session.
			CookieManager.getInstance().removeAllCookie();
			load(FB_M_URL_HOME);
		}

		@Override
		public void process(String url) {
			// Nothing is injected here; the listeners are only told once the home page finishes.
			if (isRequestedPage(url)) {
				notifyPageFinished(url);
			}
		}
	}
}
