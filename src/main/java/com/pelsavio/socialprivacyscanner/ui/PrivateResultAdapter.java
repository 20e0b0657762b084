/*
 * Builds the rows of a scan-results list, one for each FBScanItemData, showing the setting's title
 * and a label for its current value. The current value is a position in the item's value map;
 * on/off settings, marked by a "null" value, take their label from a string array instead. The
 * last row uses a separate bottom layout.
 */
package com.pelsavio.socialprivacyscanner.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.util.StringUtil;

import java.util.List;

public class PrivateResultAdapter extends BaseAdapter {
	public static final String TAG = PrivateResultAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	private List<FBScanItemData> dataList;

	public PrivateResultAdapter(Context context, List<FBScanItemData> listdata) {
		dataList = listdata;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so a recycled view cannot carry the bottom layout onto
		// another position.
		View retView = null;
		FBScanItemData privacyData = dataList.get(position);
		boolean isSwitchItem = false;
		// A literal "null" among the values marks an on/off setting, labelled from
		// array_switch_setting.
		if (privacyData.getPossibleValueMap().values().contains("null")) {
			isSwitchItem = true;
		}
		String privacyDesc = privacyData.getTitle();
		// getCurrent is a position in text form, so "1" reads the value at key 1; text that is not
		// a number throws NumberFormatException.
		String privacy_level = privacyData.getPossibleValueMap().get(
				Integer.parseInt(privacyData.getCurrent()));
		Log.d(TAG, "getTitle:" + privacyDesc 
				+ ",privacy_level:" + privacy_level 
				+ ",getDesc:" + privacyData.getDesc()
				);
		// Only the last position gets the bottom layout; the tags record which layout the row
		// used.
		if (dataList.size() - 1 == position) {
			retView = mInflater.inflate(R.layout.privacy_scan_normal_item_bottom, null);
			retView.setTag("bottom");
		} else {
			retView = mInflater.inflate(R.layout.privacy_scan_normal_item, null);
			retView.setTag("middle");
		}

		TextView tvPrivateDesc = (TextView) retView.findViewById(R.id.tv_detail_subitem_desc);
		TextView tvPrivacyLevel = (TextView) retView.findViewById(R.id.tv_privacy_level);
		tvPrivateDesc.setTypeface(StringUtil.getRobotoRegularFont(mContext));
		tvPrivateDesc.setVisibility(View.VISIBLE);
		if (privacyDesc.length() == 0) {
			Log.w(TAG, "replace title to desc due to string not found.");
			privacyDesc = privacyData.getDesc();
			boolean needDotDotDot = false;
			// indexOf is -1 with no dot and 0 for a leading dot, and both keep the whole text.
			// "Visible to all. More" becomes "Visible to all."
			if (0 < privacyDesc.indexOf(".")) {
				// keep only the first sentence
				privacyDesc = privacyDesc.substring(0, privacyDesc.indexOf(".")+1);
			} else {
				
				// #if no '.' in the desciption text, truncate by system
				needDotDotDot = true;
				
			}
			
			if (needDotDotDot) {
				tvPrivateDesc.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		tvPrivateDesc.setText(privacyDesc);
		tvPrivacyLevel.setTypeface(StringUtil.getRobotoRegularFont(mContext));

		if (isSwitchItem) {
			// # map to resource string
			String[] switchIDGroup = mContext.getResources().getStringArray(R.array.array_switch_setting);
			// An on/off setting shows the array entry at its current position, for example entry 0
			// for "0".
			tvPrivacyLevel.setText(switchIDGroup[Integer.parseInt(privacyData.getCurrent())]);
		} else {
			tvPrivacyLevel.setText(privacy_level);
		}

		return retView;
	}

}
