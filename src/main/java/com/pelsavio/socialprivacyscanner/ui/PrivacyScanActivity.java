/*
 * Shows the results of a Facebook privacy scan as a list of risky settings, lets the user change
 * one setting through a choice dialog, and reruns or updates the scan through a
 * FacebookScanController that drives a web view. Scan JSON first arrives in the launching intent's
 * bundle and later through mHandler messages posted by JScriptNotifyHandler. Each arrival runs
 * resetDataModel, which parses the JSON into mScanDataList, counts concerns and writes a wrapped
 * copy to the app's private content provider, and then reloadView, which filters risky items into
 * mRiskList on a background thread. A setting change records the pending item in mTempScanItem and
 * processPosition, then waits for the UPDATE_SETTING_TASK message, animates the row away and lets
 * updateSetting patch the model and the stored JSON. While mAnimationView is non-null, list taps
 * are ignored.
 */
package com.pelsavio.socialprivacyscanner.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.WebViewControl;
import com.pelsavio.socialprivacyscanner.WelcomeActivity;
import com.pelsavio.socialprivacyscanner.data.FBItemMap;
import com.pelsavio.socialprivacyscanner.data.FBScanData;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.facebook.FacebookScanController;
import com.pelsavio.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.flurry.FlurryTrackerActivity;
import com.pelsavio.socialprivacyscanner.util.JSONHelper;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.socialprivacyscanner.util.StringUtil;
import com.pelsavio.socialprivacyscanner.widget.PrivacyScanRiskListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the risk list's item-click listener itself, so onItemClick below is the entry point for
 * changing a setting.
 */
public class PrivacyScanActivity extends FlurryTrackerActivity implements
		AdapterView.OnItemClickListener {
	public static final String TAG = PrivacyScanActivity.class.getSimpleName();

	/**
	 * Item ids for the options menu, matched in onMenuItemSelected. Every item is added with order
	 * 0, so the menu follows the order of the menu.add calls, not these values.
	 */
	private static final int MENU_RATE_CODE = 1;
	private static final int MENU_RECOMMEND_CODE = 2;
	private static final int MENU_ACCOUNT_CODE = 3;
	private static final int MENU_SELL_CODE = 4;
	private static final int MENU_ABOUT_CODE = 5;

	/**
	 * Raw scan JSON currently shown. It is replaced by each SCAN_TASK message and by
	 * updateParsedPrivacySetting after a change is applied, and resetDataModel and
	 * updateParsedPrivacySetting read it.
	 */
	private String mScanJson;
	private TextView tvPrivacyConcern;
	private TextView tvPrivacyLabel;

	/**
	 * Total number of privacy concerns. It is summed from each group's getPrivacyCount() when a
	 * scan is parsed, and reset to the remaining risk-list size after each applied change.
	 */
	private int mPrivacyConcernCount = 0;
	private PrivacyScanRiskListView mPrivateResultListView;

	private PrivateResultAdapter mListItemAdapter;

	/**
	 * Single progress dialog reused for rescans, setting updates and sign-out. showUpdatedDialog
	 * creates it on first use.
	 */
	private ProgressDialog mUpdatedDialog;

	// Create an instance of the Facebook Class
	private Facebook facebookClient;
	/**
	 * Index in mRiskList of the row being changed, or -1 when no removal is pending. It is set on
	 * tap and reset in updateSetting.
	 */
	private int processPosition = -1;

	/**
	 * Row view of the item being changed. Non-null means a change dialog or animation is in
	 * progress, which makes onItemClick ignore taps, so every path that ends a change must clear
	 * it.
	 */
	private View mAnimationView;
	/**
	 * Moves the web view into the Privacy, ConfigSetting or Logout state through its builder. Scan
	 * and update outcomes come back as mHandler messages.
	 */
	private FacebookScanController fbScanController;

	/**
	 * Parsed scan groups, each holding an item list. reloadView keeps only the items whose
	 * isRisk() is true, and updateSetting writes changed values back here.
	 */
	private List<FBScanData> mScanDataList;
	/**
	 * Backing list of the risk adapter. It is changed only in onPostExecute and in the handler's
	 * runnables, each followed by notifyDataSetChanged.
	 */
	private List<FBScanItemData> mRiskList;
	/**
	 * Scratch record of the pending change: the item id, the newly chosen value and the item's
	 * risk set. Inside updateSetting its desc field also serves as a found flag, and it is cleared
	 * afterwards.
	 */
	private final FBScanItemData mTempScanItem = new FBScanItemData();

	/**
	 * Builds the UI, hands mHandler to both the controller and JScriptNotifyHandler, and then
	 * loads the scan passed in the intent. parseJson, resetDataModel and reloadView must run in
	 * that order, because each one reads what the previous one stored in mScanJson and
	 * mScanDataList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_scan);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Create a new Facebook Object.
		// setup Your Facebook API id ...
		facebookClient = new Facebook(getString(R.string.facebook_id));

		// Force the overflow menu even on devices with a menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Setting the hidden static flag to false through reflection makes ViewConfiguration
			// report that there is no hardware menu key. If the field does not exist,
			// getDeclaredField throws and the catch only logs it.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Both the controller and JScriptNotifyHandler get mHandler, so scan and update results
		// are handled on the thread that created this activity.
		fbScanController = new FacebookScanController(this,
				WebViewControl.getWebViewService(this), mHandler);

		// set up callback handler
		JScriptNotifyHandler.setCallbackHandler(mHandler);

		tvPrivacyConcern = (TextView) findViewById(R.id.tv_privacy_scan_number);
		tvPrivacyConcern.setTypeface(StringUtil.getRobotoRegularFont(this));
		tvPrivacyLabel = (TextView) findViewById(R.id.tv_right_label1);
		tvPrivacyLabel.setTypeface(StringUtil.getRobotoRegularFont(this));
		mRiskList = new ArrayList<FBScanItemData>();
		// mRiskList is created once here and afterwards only cleared and refilled, never
		// reassigned, so the adapter built on it stays valid.
		mListItemAdapter = new PrivateResultAdapter(this, mRiskList);
		mPrivateResultListView = (PrivacyScanRiskListView) findViewById(R.id.listview_private_scan_result);

		mPrivateResultListView.setSelector(R.drawable.custom_listview_selector);

		// init item click listener
		mPrivateResultListView.setOnItemClickListener(this);
		// init list view
		mPrivateResultListView.setAdapter(mListItemAdapter);

		// bind the footer action on list view
		mPrivateResultListView
				.setOnFooterEventListener(new PrivacyScanRiskListView.onFooterEventListener() {
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("CLICK_PROMOTION_BUTTON");
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "CLICK_PROMOTION_BUTTON", 1L);

						try {
							// Opens the store listing URL from a string resource and restricts the
							// intent to the store package. Any failure, including startActivity
							// finding no handler, is logged and ignored.
							String url = getString(R.string.tmms_market_url);
							Log.d(TAG, "market url:" + url);

							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							i.setPackage("com.android.vending");

							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// Hides the promotion footer when any package listed in tmms_ignore_array is already
		// installed.
		if (chkTMMSInstalled()) {
			if (null != mPrivateResultListView) {
				mPrivateResultListView.hiddenFooterView();
			}
		}

		Button rescanBtn = (Button) findViewById(R.id.btn_rescan);
		rescanBtn.setTypeface(StringUtil.getRobotoRegularFont(this));
		rescanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "call rescan manual");
				FlurryAgent.logEvent("CLICK_RESCAN_BUTTON");
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"CLICK_RESCAN_BUTTON", 1L);
				callScan();
			}
		});

		View fbBlock = findViewById(R.id.rl_fb_block);
		fbBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("CLICK_RECOMMEND_BUTTON");
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"CLICK_RECOMMEND_BUTTON", 1L);
				recommend();
			}
		});

		// init the layout size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Masks the size class out of screenLayout so it can be compared with
		// SCREENLAYOUT_SIZE_NORMAL.
		int layoutSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

		// adjust margins on normal-sized screens 480 or 320 pixels wide
		if (dm.widthPixels == 480
				&& (layoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPrivateResultListView
					.getLayoutParams();
			// setMargins takes raw pixels, not dp, so these values apply only to the exact
			// 480-pixel width checked above.
			mlp.setMargins(13, -15, 13, 0);
			mPrivateResultListView.setLayoutParams(mlp);

		} else if (dm.widthPixels == 320
				&& (layoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPrivateResultListView
					.getLayoutParams();
			mlp.setMargins(0, -15, 0, 0);
			mPrivateResultListView.setLayoutParams(mlp);
		}

		// Marks the user as signed in. logout() checks loggedIn and clears it, so the local
		// sign-out runs only once.
		SharedPreferenceControl.putBoolean("everlogin", true);
		SharedPreferenceControl.putBoolean("loggedIn", true);
		parseJson();
		resetDataModel();
		reloadView();
	}

	/**
	 * Reruns the scan when the NeedRefresh flag in fpsa.pref is set and chkActivityInHistory finds
	 * this activity on top of one of the two newest tasks. The flag is cleared after the scan
	 * starts, so it triggers once per setting.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent("PAGE_PRIVACY_SCAN_ACTIVTIY");
		final SharedPreferences settings = getSharedPreferences(
				"fpsa.pref", MODE_PRIVATE);

		boolean bRefresh = settings
				.getBoolean("NeedRefresh", false);

		if (bRefresh && chkActivityInHistory()) {
			Log.d(TAG, "new pattern need reload view");
			callScan();
			settings.edit()
					.putBoolean("NeedRefresh", false)
					.commit();
		}
	}

	/**
	 * Asks ActivityManager for at most two running tasks and returns true if the top activity of
	 * either one has this class's name. For example, if a different app's activity is on top of
	 * both tasks, it returns false.
	 */
	private boolean chkActivityInHistory() {
		boolean result = false;

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int sizeStack = am.getRunningTasks(2).size();

		for (int i = 0; i < sizeStack; i++) {
			ComponentName cn = am.getRunningTasks(2).get(i).topActivity;

			Log.d(TAG, cn.getClassName() + "," + getClass().getName());
			if (cn.getClassName().equals(getClass().getName())) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ACCOUNT_CODE, 0, getString(R.string.menu_text3))
				.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_RECOMMEND_CODE, 0, getString(R.string.menu_text2))
				.setIcon(R.drawable.ico_menu_recommend);
		menu.add(0, MENU_RATE_CODE, 0, getString(R.string.menu_text1)).setIcon(
				R.drawable.ic_menu_rate);

		menu.add(0, MENU_ABOUT_CODE, 0, getString(R.string.menu_text5))
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_SELL_CODE, 0, getString(R.string.menu_text4)).setIcon(
				android.R.drawable.ic_menu_add);

		return true;
	}

	/**
	 * Dispatches menu items by id. It returns true for every item, unknown ids included, so the
	 * event is always treated as consumed.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RATE_CODE:
			FlurryAgent.logEvent("CLICK_RATE_MENU_ITEM");
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"CLICK_RATE_MENU_ITEM", 1L);

			Uri uri = Uri.parse(getString(R.string.fpsa_market_url));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_RECOMMEND_CODE:
			shareFPSA();
			break;
		case MENU_ACCOUNT_CODE:
			Log.i(TAG, "call account");
			FlurryAgent.logEvent("CLICK_ACCOUNT_INFO_MENU_ITEM");
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"CLICK_ACCOUNT_INFO_MENU_ITEM", 1L);

			// The account dialog shows the stored account name from getFbAccount. Its positive
			// button signs out through logout(), and its negative button only closes the dialog.
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customView = li.inflate(
					R.layout.alert_dialog_accountview,
					null,
					false);

			TextView tvAccount = (TextView) customView
					.findViewById(R.id.tv_account);
			tvAccount.setText(getFbAccount());

			new AlertDialog.Builder(this)
					.setTitle(R.string.privacy_account_dialog_title)
					.setInverseBackgroundForced(true)
					.setView(customView)
					.setPositiveButton(getString(R.string.logout),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									FlurryAgent.logEvent("CLICK_SIGN_OUT_BUTTON");
									EasyTracker.getTracker()
											.sendEvent(
													"ui_action",
													"button_press",
													"CLICK_SIGN_OUT_BUTTON",
													1L);
									logout();
								}
							})
					.setNegativeButton(getString(R.string.message_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

			break;
		case MENU_SELL_CODE:
			FlurryAgent.logEvent("CLICK_MOREAPP_MENU_ITEM");
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"CLICK_MOREAPP_MENU_ITEM", 1L);

			Intent appStoreIntent = new Intent(this, AppStoreWebView.class);
			startActivity(appStoreIntent);

			break;
		case MENU_ABOUT_CODE:
			FlurryAgent.logEvent("CLICK_ABOUT_MENU_ITEM");
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"CLICK_ABOUT_MENU_ITEM", 1L);

			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a change only when none is active: it records the tapped row and its index, then
	 * opens the option dialog. If mRiskList.get throws for the position, the exception is logged
	 * before anything is recorded, so the list stays unlocked.
	 */
	@Override
	public void onItemClick(AdapterView<?> group, View view, int position,
			long id) {
		Log.i(TAG, "click at " + position);

		if (mAnimationView != null) {
			Log.i(TAG, "animation obj exist, disable item click");
		} else {
			try {
				FBScanItemData item = mRiskList.get(position);
				mAnimationView = view;
				processPosition = position;
				showPrivacySettingDialog(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the item's current value as an int index and preselects it in a single-choice option
	 * list. A non-numeric value throws NumberFormatException to onItemClick, which logs it after
	 * mAnimationView has already been set.
	 */
	private void showPrivacySettingDialog(final FBScanItemData item) {
		final int selectedId = Integer.parseInt(item.getCurrent());
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = li.inflate(R.layout.alert_dialog_groupview,
				null,
				false);

		ListView listview = (ListView) customView
				.findViewById(R.id.listView1);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		final PrivateOptionAdapter privateGroupAdapter = new PrivateOptionAdapter(
				this, listview, item, selectedId);

		listview.setAdapter(privateGroupAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setInverseBackgroundForced(true);
		builder.setView(customView);

		builder.setIcon(R.drawable.img_mainui_dialogue_icon)
				.setTitle(R.string.privacy_rescan_dialog_title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i(TAG, "DialogInterface onCancel");
						mAnimationView = null;
					}
				})
				.setPositiveButton(getString(R.string.message_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int id = privateGroupAdapter.getSelectedId();

								Log.d(TAG, String.format(
										"item id:%s changed itemIndex[%s>%d]",
										item.getItemId(), item.getCurrent(), id));

								// Only a different choice is sent. If updatePrivacy launches the
								// change, mTempScanItem is filled so the UPDATE_SETTING_TASK
								// handler knows which item changed and to what value. Every other
								// outcome, including Cancel and back-press, clears mAnimationView
								// to unlock the list.
								if (id != selectedId) {
									if (updatePrivacy(item.getItemId(),
											String.valueOf(id))) {

										mTempScanItem
												.setItemId(item.getItemId());
										mTempScanItem.setCurrent(String
												.valueOf(id));
										mTempScanItem.setRiskSet(item
												.getRiskSet());

										showUpdatedDialog(getString(R.string.progressDialogUpdatedMsg));
									} else {
										mAnimationView = null;
									}
								} else {
									mAnimationView = null;
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.message_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mAnimationView = null;
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Reads the scan JSON from the intent's "bundle" extra. A missing or empty scan string shows
	 * the error dialog, whose OK finishes the activity. With no bundle at all, mScanJson keeps its
	 * previous value and no dialog appears.
	 */
	private void parseJson() {
		Log.d(TAG, "parseJson... ");

		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getBundleExtra("bundle");
			if (bundle != null) {
				if (bundle.getString("scan") == null
						|| bundle.getString("scan").equals("")) {
					showErrorDialog();

				} else {
					mScanJson = bundle.getString("scan");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog();
		}
	}

	/**
	 * Refills mScanDataList from the parsed scan and then stores a wrapper object in the provider,
	 * holding the raw scan under FBPSE, the account and the total. Any exception along the way is
	 * logged and skips the remaining steps, so a bad JSON string leaves the provider unchanged.
	 */
	private void resetDataModel() {
		Log.d(TAG, "resetDataModel...");

		try {
			List<FBScanData> resultList = getParsedPrivacySetting(mScanJson);
			if (mScanDataList == null) {
				mScanDataList = new ArrayList<FBScanData>();
			} else {
				mScanDataList.clear();
			}
			mScanDataList.addAll(resultList);

			final JSONObject obj = new JSONObject();
			final JSONObject itemObj = new JSONObject(mScanJson);

			obj.put("FBPSE", itemObj);
			obj.put("fb_account", getFbAccount());
			// getParsedPrivacySetting has just recomputed mPrivacyConcernCount, so the stored
			// total matches this scan.
			obj.put("total", mPrivacyConcernCount);
			Log.d("reset JSON", obj.toString());

			updatePrivateResultMetaData(obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a single row in the provider's /private table. When the query returns no rows it
	 * inserts the row with _id 1; otherwise it updates every row, because the selection is null.
	 */
	private void updatePrivateResultMetaData(String content) {
		Log.i(TAG, "updated PrivateResultMetaData");
		String strPrivate = getPackageName() + ".provider.Private";

		Cursor c = managedQuery(Uri.parse("content://" + strPrivate
				+ "/private"), null, null, null, null);
		ContentValues values = new ContentValues();
		values.put("_id", "1");
		values.put("content", content);

		if (c.getCount() == 0) {
			getContentResolver().insert(
					Uri.parse("content://" + strPrivate + "/private"), values);
		} else {
			getContentResolver().update(
					Uri.parse("content://" + strPrivate + "/private"), values,
					null, null);
		}

	}

	/**
	 * Parses the JSON with JSONHelper. An empty result shows a dialog whose OK returns to
	 * WelcomeActivity and finishes, and the method returns an empty list. Otherwise it sums each
	 * group's getPrivacyCount() into mPrivacyConcernCount (groups with 2, 0 and 3 give 5) and
	 * refreshes the status area. If parsing throws, the method returns whatever itemList holds at
	 * that point.
	 */
	private List<FBScanData> getParsedPrivacySetting(String jsonStr) {
		Log.d(TAG, "getParsedPrivacySetting...");
		List<FBScanData> itemList = null;
		try {
			JSONHelper jHelper = new JSONHelper();
			itemList = jHelper.parseScanJSONString2DataObject(jsonStr);

			Log.i(TAG, "scan data size  is " + itemList.size());
			if (itemList.size() <= 0) {
				Log.w(TAG, "prase json object fail");

				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.no_network_title))
						.setMessage(getString(R.string.no_network_content))
						.setPositiveButton(getString(R.string.message_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										goBackWelcomePage();
										dialog.dismiss();
										finish();
									}
								})
						.setNegativeButton(getString(R.string.message_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();

				return new ArrayList<FBScanData>();
			}

			mPrivacyConcernCount = 0;

			for (FBScanData fbScanData : itemList) {
				mPrivacyConcernCount += fbScanData.getPrivacyCount();
			}

			updatePrivacyCountStatus();
			Log.i(TAG, "PrivacyConcernCount: " + mPrivacyConcernCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemList;
	}

	/**
	 * Only starts WelcomeActivity; the caller is responsible for finishing this screen.
	 */
	private void goBackWelcomePage() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);

	}

	/**
	 * Applies the pending change to the raw JSON through JSONHelper.updateScanJSON. Only a
	 * non-blank result replaces mScanJson and is written back to the provider with the current
	 * total; a blank result leaves both unchanged.
	 */
	private void updateParsedPrivacySetting() {
		try {
			JSONHelper jHelper = new JSONHelper();
			String updateScanJSON = jHelper.updateScanJSON(mScanJson,
					mTempScanItem.getItemId(), mTempScanItem.getCurrent());

			if (StringUtil.isNotBlank(updateScanJSON)) {
				mScanJson = updateScanJSON;

				final JSONObject obj = new JSONObject();
				final JSONObject itemObj = new JSONObject(mScanJson);

				obj.put("FBPSE", itemObj);
				obj.put("fb_account", getFbAccount());
				obj.put("total", mPrivacyConcernCount);
				Log.d("update JSON", obj.toString());

				updatePrivateResultMetaData(obj.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any entry of tmms_ignore_array matches an installed package prefix
	 * through isAppInstalled. An empty array gives false.
	 */
	private boolean chkTMMSInstalled() {
		boolean bTmmsInstalled = false;

		String[] tmms_pkgn_array = getResources().getStringArray(
				R.array.tmms_ignore_array);

		for (int i = 0; i < tmms_pkgn_array.length; i++) {
			if (isAppInstalled(tmms_pkgn_array[i])) {
				bTmmsInstalled = true;
				break;
			}
		}

		return bTmmsInstalled;
	}

	/**
	 * Filters risky items off the main thread, then swaps them into mRiskList in onPostExecute,
	 * which runs on the main thread, so the adapter's list never changes from the background.
	 */
	private void reloadView() {
		Log.d(TAG, "reloadView...");
		new AsyncTask<Object, Object, Object>() {
			// Taken on the main thread: a new scan result may refill mScanDataList meanwhile.
			private final List<FBScanData> scanDataList = new ArrayList<FBScanData>(mScanDataList);

			@Override
			protected void onPreExecute() {
				// Invalidates the list while the new risk list is being built.
				mListItemAdapter.notifyDataSetInvalidated();
			}

			protected Object doInBackground(Object... params) {
				ArrayList<FBScanItemData> riskList = new ArrayList<FBScanItemData>();

				try {

					for (FBScanData fbScanData : scanDataList) {
						List<FBScanItemData> itemList = fbScanData
								.getItemList();

						for (FBScanItemData fbScanItemData : itemList) {

							if (fbScanItemData.isRisk()) {
								riskList.add(fbScanItemData);
							}
						}
					}

					Log.i(TAG, "risk number is " + riskList.size());

				} catch (Exception e) {
					e.printStackTrace();
				}
				return riskList;
			}

			protected void onPostExecute(Object result) {
				try {

					ArrayList<FBScanItemData> riskList = (ArrayList<FBScanItemData>) result;

					// If there are no risks but the scan is non-empty, the safe header is shown,
					// or the header is hidden when a tmms_ignore_array package is installed. Any
					// risk, or an empty scan, shows the risk header.
					if (riskList.size() == 0 && scanDataList.size() > 0) {
						if (false == chkTMMSInstalled()) {
							mPrivateResultListView.setHeaderViewVisibility(true);
							mPrivateResultListView
									.setHeaderMsg(R.string.privacy_listview_header_safe);
						} else {
							mPrivateResultListView
									.setHeaderViewVisibility(false);
						}
					} else {
						mPrivateResultListView.setHeaderViewVisibility(true);
						mPrivateResultListView
								.setHeaderMsg(R.string.privacy_listview_header_risk);
					}

					// The counter shows mPrivacyConcernCount as set during parsing, not
					// riskList.size().
					tvPrivacyConcern.setText(String
							.valueOf(mPrivacyConcernCount));

					mRiskList.clear();
					mRiskList.addAll(riskList);

					mListItemAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Switches the status area between two states. With zero concerns: a green counter, the safe
	 * header (or no header), the Facebook recommend block if a Facebook share target exists, and
	 * the footer off. Otherwise: an orange counter, the recommend block hidden and the footer on.
	 * A count of exactly 1 uses the privacy_status_label_odd string.
	 */
	private void updatePrivacyCountStatus() {
		if (mPrivacyConcernCount == 0) {
			if (false == chkTMMSInstalled()) {
				mPrivateResultListView.setHeaderViewVisibility(true);
				mPrivateResultListView.startRefreshing();
				mPrivateResultListView
						.setHeaderMsg(R.string.privacy_listview_header_safe);
			} else {
				mPrivateResultListView.setHeaderViewVisibility(false);
			}

			tvPrivacyLabel.setText(getString(R.string.privacy_status_label1));
			Log.d(TAG,
					"tvPrivacyLabel:" + getString(R.string.privacy_status_label1));
			tvPrivacyConcern.setTextColor(getResources().getColor(
					R.color.fpsa_green));

			if (isFBAppInstalled()) {
				findViewById(R.id.rl_fb_block).setVisibility(View.VISIBLE);
			}

			mPrivateResultListView.updateFooter(false);
		} else {
			if (mPrivacyConcernCount == 1) {
				String label = getString(R.string.privacy_status_label_odd);

				if (label == null) {
					label = getString(R.string.privacy_status_label1);
				}

				tvPrivacyLabel.setText(label);
				tvPrivacyConcern.setTextColor(getResources().getColor(
						R.color.fpsa_orange));
			} else {
				tvPrivacyLabel.setText(getString(R.string.privacy_status_label1));
			}

			tvPrivacyConcern.setTextColor(getResources().getColor(
					R.color.fpsa_orange));

			findViewById(R.id.rl_fb_block).setVisibility(View.GONE);

			mPrivateResultListView.updateFooter(true);
		}
	}

	/**
	 * Detects a Facebook app by asking which activities accept a plain-text ACTION_SEND and
	 * checking whether any activity class name contains "facebook". The extra text does not affect
	 * which activities match.
	 */
	private boolean isFBAppInstalled() {

		boolean bFBInstalled = false;

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"Content to share");

		PackageManager packManager = getPackageManager();
		List<ResolveInfo> activityList = packManager.queryIntentActivities(
				shareIntent, 0);

		for (ResolveInfo app : activityList) {
			if ((app.activityInfo.name).contains("facebook")) {
				bFBInstalled = true;

				break;
			}
		}

		return bFBInstalled;
	}

	/**
	 * Account name saved under logingAcc, or an empty string when none is stored.
	 */
	private String getFbAccount() {
		return SharedPreferenceControl.getString("logingAcc", "");
	}

	/**
	 * Matches by prefix, so an entry such as com.example also matches com.example.pro. Any
	 * exception while listing packages counts as not installed.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;

		try {
			List<PackageInfo> pkgInfoList = pm.getInstalledPackages(0);

			for (PackageInfo pkgInfo : pkgInfoList) {

				if (pkgInfo.packageName.startsWith(packageName)) {
					installed = true;
					Log.d(TAG, "installed:" + pkgInfo.packageName);
					break;
				}
			}
		} catch (Exception e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * The dialog's only button finishes the activity, so showing this dialog ends the screen.
	 */
	private void showErrorDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.errorMsgDialogTitle))
				.setMessage(getString(R.string.errorMsgDialogMsg))
				.setPositiveButton(getString(R.string.message_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
	}

	/**
	 * Creates the indeterminate, non-cancelable progress dialog on first use and later reuses it
	 * with a new message. Exceptions while showing it are swallowed.
	 */
	private void showUpdatedDialog(String msg) {
		try {
			if (mUpdatedDialog == null) {
				mUpdatedDialog = ProgressDialog.show(this, "", msg, true,
						false);
			} else {
				mUpdatedDialog.setMessage(msg);
				mUpdatedDialog.show();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Dismisses only when the dialog is showing, so the repeated calls from several callbacks have
	 * no further effect.
	 */
	private void dismissUpdatedDialog() {
		if (mUpdatedDialog != null && mUpdatedDialog.isShowing()) {
			mUpdatedDialog.dismiss();
		}
	}

	/**
	 * Receives JScriptNotifyHandler results: UPDATE_SETTING_TASK confirms or rejects a setting
	 * change, and SCAN_TASK delivers fresh scan JSON.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// setting update result
			case JScriptNotifyHandler.UPDATE_SETTING_TASK: {
				Log.d(TAG, "get UPDATE_SETTING_TASK callback");
				Bundle b = msg.getData();
				String response = b.getString("updatesetting");

				// Any response containing "success" counts as applied. Anything else shows a toast
				// and unlocks the list without touching the row.
				if (response.contains("success")) {
					dismissUpdatedDialog();

					// If the new value is itself in the item's risk set, the row stays: its
					// current value is updated in place, the list is unlocked, and handling ends
					// before the removal animation. For example, a risk set of {"0","1"} with the
					// new value "1" keeps the row.
					Set<String> riskSet = mTempScanItem.getRiskSet();

					// if risk set not null
					if (riskSet != null) {

						boolean shouldRescan = false;
						for (String riskId : riskSet) {

							if (riskId != null) {
								String selectId = mTempScanItem.getCurrent();

								Log.d(TAG, "riskId:" + riskId + " , selectId:"
										+ selectId);
								if (selectId.equals(riskId)) {
									Log.d(TAG,
											"update to the not-recommended item");
									shouldRescan = true;

									mTempScanItem.setRiskSet(null);
									mAnimationView = null;

									FBScanItemData fbScanItemData = mRiskList
											.get(processPosition);

									fbScanItemData
											.setCurrent(mTempScanItem
													.getCurrent());
									mListItemAdapter.notifyDataSetChanged();
									break;
								}
							}
						}

						if (shouldRescan) {
							break;
						}
					}

					Log.d(TAG, "processing position " + processPosition
							+ " from listview");

					// Removal runs only while a change is still pending and a row index is
					// recorded.
					if (processPosition >= 0 && mAnimationView != null) {
						boolean debug = false;

						// api 11 start to support
						if (debug && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							mRiskList.remove(processPosition);
							mListItemAdapter.notifyDataSetChanged();
							updateSetting();
						} else {

							// Timeline, all posted on this handler: flip the row to 90 degrees
							// over 400 ms; at 400 ms restyle it as fixed and flip it back; 400 ms
							// later wait another 1300 ms, then slide it out while collapsing its
							// height; after the slide's 500 ms remove it from mRiskList and call
							// updateSetting. Removal therefore happens about 2600 ms after
							// confirmation, and taps stay blocked the whole time.
							ObjectAnimator animator = ObjectAnimator.ofFloat(
									mAnimationView, "rotationX", 0, 90);

							animator.setDuration(400).start();

							postDelayed(new Runnable() {
								@Override
								public void run() {
									FBScanItemData fbScanItemData = mRiskList
											.get(processPosition);

									View view = mAnimationView
											.findViewById(R.id.rl_cell_block);

									view.setBackgroundResource(0);

									int backgroundId;

									// Rows tagged "bottom" get the last-row background; untagged
									// rows and rows with any other tag get the normal one.
									if (null == mAnimationView.getTag()) {
										backgroundId = R.drawable.btn_list_bg_remove;
									} else if ("bottom"
											.equals(mAnimationView.getTag())) {
										backgroundId = R.drawable.btn_list_last_bg_remove;
									} else {
										backgroundId = R.drawable.btn_list_bg_remove;
									}

									// View.setBackground exists only from Jelly Bean on, so older
									// versions use setBackgroundDrawable.
									if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										setBackgroundJellyBean(
												view,
												getResources()
														.getDrawable(
																backgroundId));
									} else {
										view.setBackgroundDrawable(getResources()
												.getDrawable(backgroundId));
									}

									ImageView callicon = (ImageView) mAnimationView
											.findViewById(R.id.iv_call_icon);
									callicon.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.img_mainui_remove_ok));
									callicon.setVisibility(View.VISIBLE);

									ImageView key = (ImageView) mAnimationView
											.findViewById(R.id.key);
									key.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.img_mainui_remove_lockicon));

									// remove arrow
									mAnimationView.findViewById(
											R.id.iv_filter_arrow).setVisibility(
											View.GONE);

									TextView titleTextView = (TextView) mAnimationView
											.findViewById(R.id.tv_detail_subitem_desc);
									titleTextView
											.setText(getString(R.string.fix_concern_message));
									titleTextView
											.setTextColor(getResources()
													.getColor(
															R.color.fpsa_detail_title_remove));

									TextView levelTextView = (TextView) mAnimationView
											.findViewById(R.id.tv_privacy_level);

									levelTextView
											.setTextColor(getResources()
													.getColor(
															R.color.fpsa_detail_subtitle_remove));

									boolean showResourceString = false;

									// If any label in the item's value map is the literal string
									// "null", the new value is shown from array_switch_setting by
									// index instead. For example, value "1" shows that array's
									// second entry.
									if (fbScanItemData.getPossibleValueMap()
											.values().contains("null")) {
										showResourceString = true;
									}

									if (showResourceString) {

										String[] strArray = getResources()
												.getStringArray(
														R.array.array_switch_setting);

										levelTextView
												.setText(strArray[Integer
														.parseInt(mTempScanItem
																.getCurrent())]);
									} else {
										// Otherwise the label is looked up in the map using the
										// new value parsed to an Integer key.
										levelTextView
												.setText(fbScanItemData
														.getPossibleValueMap()
														.get(Integer
																.parseInt(mTempScanItem
																		.getCurrent())));
									}

									ObjectAnimator animator = ObjectAnimator
											.ofFloat(mAnimationView,
													"rotationX", 90, 0);

									animator.setDuration(400).start();

									Runnable r = new Runnable() {
										@Override
										public void run() {
											postDelayed(new Runnable() {
												@Override
												public void run() {

													AnimationSet animSet = new AnimationSet(
															true);

													Animation a0 = AnimationUtils
															.loadAnimation(
																	PrivacyScanActivity.this,
																	android.R.anim.slide_out_right);

													a0.setDuration(500);

													// expand adds 100 ms, so the collapse lasts 600 ms,
													// slightly longer than the 500 ms slide.
													Animation a1 = expand(
															mAnimationView,
															false, a0
																	.getDuration());

													animSet.addAnimation(a0);
													animSet.addAnimation(a1);

													mAnimationView
															.startAnimation(animSet);

													postDelayed(new Runnable() {
														@Override
														public void run() {
															// Runs once the 500 ms slide has elapsed, so the row
															// is removed from the adapter only after it has slid
															// out.
															mRiskList
																	.remove(processPosition);
															mListItemAdapter
																	.notifyDataSetChanged();

															updateSetting();
														}
													}, a0.getDuration());

												}
											}, 1300);
										}
									};

									postDelayed(r, 400);

								}
							}, 400);

						}
					}
				} else {
					dismissUpdatedDialog();
					Toast.makeText(getApplicationContext(),
							getString(R.string.update_result), Toast.LENGTH_LONG)
							.show();
					mAnimationView = null;
				}

				break;
			}
			// scan result
			case JScriptNotifyHandler.SCAN_TASK: {
				// A fresh scan replaces mScanJson and rebuilds the model and list in the same
				// order as onCreate, then closes the progress dialog that callScan opened. Any
				// failure shows the error dialog, which finishes the screen.
				try {
					Bundle b = msg.getData();
					String jsonStr = b.getString("scan");

					Log.d(TAG, "get jsonStr: " + jsonStr);

					mScanJson = jsonStr;

					resetDataModel();
					reloadView();
					dismissUpdatedDialog();
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Logs the chosen item's mapped title to Flurry and Google Analytics, ignoring any failure
	 * there, then launches the controller in ConfigSetting state with itemId and current. It
	 * returns true once launch returns; the actual outcome arrives later as an UPDATE_SETTING_TASK
	 * message.
	 */
	private boolean updatePrivacy(String itemid, String value) {
		boolean result = false;

		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("PRIVACY_CONCERN",
					FBItemMap.getItemTitleByItemId(itemid));
			FlurryAgent.logEvent("SELECTED_PRIVACY_SETTING", paramsMap);

			EasyTracker
					.getTracker()
					.sendEvent(
							"ui_action",
							"select_privacy_setting",
							FBItemMap.getItemTitleByItemId(itemid),
							1L);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			fbScanController
					.getBuilder()
					.setState(
							fbScanController.new ConfigSetting())
					.putParameter("itemId", itemid)
					.putParameter("current", value)
					.addPageFinishedListener(
							new FacebookScanController.PageFinishedListener() {

								@Override
								public void onPageFinished(String result) {
									// The page-finished listener only closes the progress dialog;
									// list changes wait for the handler message.
									dismissUpdatedDialog();
									Log.e(TAG, result);
								}
							}).launch();

			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundJellyBean(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Finishes a removal: resets processPosition and recounts concerns as the remaining rows
	 * (removing 1 of 5 rows leaves 4). It then refreshes the status area, writes the new value
	 * into the matching item in mScanDataList, updates the stored JSON, and finally clears the
	 * pending item and unlocks the list.
	 */
	private void updateSetting() {
		Log.d(TAG, "remove " + processPosition + " from risk list");

		processPosition = -1;
		mPrivacyConcernCount = mRiskList.size();

		tvPrivacyConcern.setText(String.valueOf(mPrivacyConcernCount));

		updatePrivacyCountStatus();

		for (FBScanData fbScanData : mScanDataList) {
			List<FBScanItemData> itemList = fbScanData.getItemList();

			for (FBScanItemData fbScanItemData : itemList) {

				if (fbScanItemData.getItemId().equals(mTempScanItem.getItemId())) {

					fbScanItemData.setCurrent(mTempScanItem.getCurrent());

					// Marks the match so the outer loop stops too, since the inner break only
					// leaves the current group.
					mTempScanItem.setDesc("break");
					Log.d(TAG, "updated original data model");

					break;
				}
			}
			if (mTempScanItem.getDesc() != null
					&& mTempScanItem.getDesc().length() > 0) {
				break;
			}
		}

		// Must run while mTempScanItem still holds the id and value, which are cleared just below.
		updateParsedPrivacySetting();

		mTempScanItem.setItemId("");
		mTempScanItem.setDesc("");
		mAnimationView = null;
	}

	/**
	 * Returns a height animation that sets the layout height on every frame. Collapsing goes from
	 * the measured height down to 0 and expanding from 0 up; for example, a 120-pixel row at
	 * interpolated time 0.25 while collapsing becomes 90 pixels. The view is made INVISIBLE first,
	 * and the duration is 100 ms longer than the one passed in.
	 */
	private static Animation expand(final View v, final boolean expand,
			long duration) {
		final int initialHeight = v.getMeasuredHeight();

		if (expand) {
			v.getLayoutParams().height = 0;
		} else {
			v.getLayoutParams().height = initialHeight;
		}

		v.setVisibility(View.INVISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				int newHeight = 0;

				if (expand) {
					newHeight = (int) (initialHeight * interpolatedTime);
				} else {
					newHeight = (int) (initialHeight * (1 - interpolatedTime));
				}

				v.getLayoutParams().height = newHeight;
				v.requestLayout();

				if (interpolatedTime == 1 && !expand) {
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the framework that the view's bounds change, so each frame's height change
				// is laid out.
				return true;
			}
		};

		a.setDuration(100 + duration);

		return a;
	}

	/**
	 * Logs the share action, then opens the Facebook feed dialog.
	 */
	private void shareFPSA() {
		FlurryAgent.logEvent("CLICK_SHARE_MENU_ITEM");
		EasyTracker.getTracker().sendEvent("ui_action", "button_press",
				"CLICK_SHARE_MENU_ITEM", 1L);

		postingMessageViaFacebookSdk();
	}

	/**
	 * Opens the Facebook SDK feed dialog only when some activity whose class name contains
	 * "facebook" accepts plain-text sharing; otherwise it does nothing. The subject and text
	 * extras are used only for this lookup and are not passed to the dialog.
	 */
	private void recommend() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				getString(R.string.recommendWithFriendMsg));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.recommendWithFriendSubject));

		PackageManager packManager = getPackageManager();
		List<ResolveInfo> activityList = packManager.queryIntentActivities(
				shareIntent, 0);

		for (ResolveInfo app : activityList) {
			if ((app.activityInfo.name).contains("facebook")) {
				postingMessageViaFacebookSdk();

				break;
			}
		}

	}

	/**
	 * Starts the web view's Logout state plus a 20-second fallback runnable, and whichever fires
	 * first signs out locally: it opens WelcomeActivity, deletes the provider row and finishes.
	 * The loggedIn check makes that happen only once, and the page-finished listener also cancels
	 * the fallback.
	 */
	private void logout() {
		Log.d(TAG, "logout");
		showUpdatedDialog(getString(R.string.signing_out));

		final Runnable run = new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "force close logout progress dialog");
				dismissUpdatedDialog();
				if (SharedPreferenceControl.getBoolean("loggedIn")) {
					SharedPreferenceControl.putBoolean("loggedIn", false);
					Intent intent = new Intent(PrivacyScanActivity.this,
							WelcomeActivity.class);
					startActivity(intent);

					String strPrivate = PrivacyScanActivity.this
							.getPackageName() + ".provider.Private";

					getContentResolver().delete(
							Uri.parse("content://" + strPrivate + "/private"),
							null, null);

					finish();
				}

			}
		};

		fbScanController
				.getBuilder()
				.setState(
						fbScanController.new Logout())
				.addPageFinishedListener(new FacebookScanController.PageFinishedListener() {
					@Override
					public void onPageFinished(String result) {
						mHandler.removeCallbacks(run);
						dismissUpdatedDialog();
						if (SharedPreferenceControl.getBoolean("loggedIn")) {
							SharedPreferenceControl.putBoolean("loggedIn",
									false);
							Intent intent = new Intent(PrivacyScanActivity.this,
									WelcomeActivity.class);
							startActivity(intent);

							String strPrivate = PrivacyScanActivity.this
									.getPackageName() + ".provider.Private";

							getContentResolver()
									.delete(Uri.parse("content://" + strPrivate
											+ "/private"), null, null);
							finish();
						}
					}
				}).launch();

		// Posted after launch: if the Logout page does not report finishing, this forces the local
		// sign-out after 20000 ms.
		mHandler.postDelayed(run, 20000);
	}

	/**
	 * Launches the Privacy state. The progress dialog opens when the page starts, and the results
	 * arrive as a SCAN_TASK message, which closes it.
	 */
	private void callScan() {
		Log.i(TAG, "refresh setting page and rescan");
		fbScanController.getBuilder()
				.setState(fbScanController.new Privacy())
				.addPageStartedListener(new FacebookScanController.PageStartedListener() {
					@Override
					public void onPageStarted() {
						showUpdatedDialog(getString(R.string.progressDialogMsg));
					}
				}).launch();
	}

	/**
	 * Fills the feed dialog parameters from string resources. Errors are only logged, and
	 * completion or cancel does nothing.
	 */
	private void postingMessageViaFacebookSdk() {
		Bundle parameters = new Bundle();
		parameters
				.putString("description", getString(R.string.recommendWithFriendSubject));
		parameters.putString("picture",
				getString(R.string.share_facebook_image_url));
		parameters.putString("link",
				getString(R.string.share_facebook_package_url));
		parameters.putString("name", getString(R.string.share_facebook_name));
		parameters.putString("caption",
				getString(R.string.recommendWithFriendMsg));

		facebookClient.dialog(this, "feed", parameters, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {
				Log.d(TAG, "onFacebookError...");
				e.printStackTrace();
			}

			@Override
			public void onError(DialogError e) {
				Log.d(TAG, "onError...");
				e.printStackTrace();
			}

			@Override
			public void onComplete(Bundle values) {

			}

			@Override
			public void onCancel() {

			}
		});
	}

}
