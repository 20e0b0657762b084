/*
 * Base for states that drive a WebView. It configures one WebView shared by the whole process and
 * builds a single "javascript:" URL from script files on disk, which can be injected into loaded
 * pages. When no view is passed, setContext must be called before setWebView, because the WebView
 * is then built from the static context. setHandler routes JScriptNotifyHandler messages to the
 * caller's Handler. Subclasses supply start, error and process.
 */
package com.pelsavio.socialprivacyscanner.facebook;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.socialprivacyscanner.update.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class WebViewManager implements State{
	
	/**
	 * web view object
	 */
	protected static WebView WEB_VIEW;
	
	/**
	 * Receiver of the JavaScript callbacks
	 */
	private Handler mHandler;
	
	public static final String TAG = WebViewManager.class.getSimpleName();
	

	/**
	 * JavaScript Library
	 */
	public static String jsLib = "";
	private static Context mContext;

	public WebViewManager() {
		initJSLib();
		Log.i(TAG, "WebViewManager initialized");
	}

	/**
	 * Get JavaScript Library for injection
	 * @return the JavaScript library as a "javascript:" url
	 */
	public static String GetJsLib(){
			// Triggers the lazy build itself, so it works even if no instance has been
			// constructed.
			initJSLib();
		return jsLib;
	}
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	/**
	 * Setup web view and JavaScript library
	 * @param webview - web view object, or null to create one
	 * @param wvc - web view client
	 */
	public void setWebView(WebView webview,WebViewClient wvc){

		// Only the first call configures the view. Later calls keep the existing static WebView
		// and its client, even when they pass a different view or client.
		if(WEB_VIEW == null){
			Log.d(TAG, "setting web view object");
			if (webview == null){
			    WEB_VIEW = new WebView(mContext);
			} else {
			    WEB_VIEW = webview;
			}

		    WebSettings webSettings = WEB_VIEW.getSettings();

		    webSettings.setBuiltInZoomControls(true);
		    try{
		      webSettings.setJavaScriptEnabled(true);
		    }catch(Exception e)
		    {
		      e.printStackTrace();
		    }
		    // Reports a desktop Firefox browser to sites. The other user-agent methods replace
		    // this string later.
		    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.2; Win64; x64; rv:16.0.1) Gecko/20121011 Firefox/16.0.1");
			// Stops the WebView from keeping app cache, database storage, form data and passwords.
			webSettings.setAppCacheEnabled(false);
			webSettings.setDatabaseEnabled(false);
			webSettings.setSaveFormData(false);
			webSettings.setSavePassword(false);
			
			WEB_VIEW.setWebViewClient(wvc);
			// Pages reach JScriptNotifyHandler through the JavaScript global "external", for
			// example external.notifyLoggedIn().
			WEB_VIEW.addJavascriptInterface(new JScriptNotifyHandler(), "external");
		}

	}
	
	public void setDefaultWebViewUserAgent() {
	    // An empty string makes the WebView fall back to its built-in default user agent.
	    WEB_VIEW.getSettings().setUserAgentString("");
	}
	
	public void setGalaxyNexusWebViewUserAgent() {
	    WEB_VIEW.getSettings().setUserAgentString(
          "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
	}

	/**
	 * Setup the receiver of the JavaScript callbacks
	 * @param handler - handler that gets the callback messages
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
		// The callback handler is static, so the last manager to call this method receives every
		// callback.
		JScriptNotifyHandler.setCallbackHandler(mHandler);
	}
	
	/**
	 * Start the state
	 */
	public abstract void start();
	/**
	 * Handle an error
	 * @param errorCode
	 * @param description
	 * @param failingUrl
	 */
	public abstract void error(int errorCode, String description, String failingUrl);
	/**
	 * Process the given url
	 * @param url
	 */
	public abstract void process(String url);
	
	/**
	 * Initialize the JavaScript library
	 */
	private static void initJSLib(){
		// Builds the string only once. After the build, jsLib starts with "javascript:" and is
		// never empty, so later calls return the cached string, even if every file was missing.
		if("".equals(jsLib)){
			Log.d(TAG, "init js lib");
			// Files are concatenated in this order, which is the order their code runs in the
			// page.
			jsLib = "javascript:" + 
					getScript(
							UpdateManager.getJQueryPath(),
							UpdateManager.getJQueryJsonPath(),
							UpdateManager.getSprintfPath(),
							UpdateManager.getPUtilPath(),
							UpdateManager.getContextHelperPath(),
							UpdateManager.getFBConstantsPath(),
							UpdateManager.getFBFixerPath(),
							UpdateManager.getFBFixerHelperPath(), 
							UpdateManager.getFBScannerPath(), 
							UpdateManager.getFBScannerHelperPath(),
							UpdateManager.getMFBConstantsPath(),
							UpdateManager.getMFBScannerPath(),
							UpdateManager.getMFBScannerHelperPath(),
							UpdateManager.getMFBFixerPath(),
							UpdateManager.getMFBFixerHelperPath(),	
							UpdateManager.getFPSAJavaScriptPath());	
		}
	}
	

	/**
	 * Joins the files line by line and ends each line with "\n". A missing file is logged and
	 * skipped. An IOException stops reading the remaining paths but keeps the text read so far.
	 */
	private static String getScript(String... paths) 
	{
		StringBuilder sb = new StringBuilder();

		try {

			for(String path: paths){
				File scriptFile = new File(path);
				
				Log.i(TAG, "[Script] loading:" + scriptFile.getPath());

				if (!scriptFile.exists())
				{
					Log.i(TAG, "[Script] error:" + scriptFile.getPath() + " not found");
				}else{
					FileInputStream fis = new FileInputStream(scriptFile);
					// InputStreamReader without a charset decodes with the platform default.
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					reader.close();
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}


}
