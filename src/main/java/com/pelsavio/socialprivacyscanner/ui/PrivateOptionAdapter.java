/*
 * Lists the possible values of one scanned privacy setting as radio-button rows and lets the user
 * pick one. selectedId holds the chosen position; tapping a row or its radio button sets it and
 * redraws the list, and getSelectedId reads it back. The number of rows depends on the item ID
 * and, for some IDs, on whether the current Facebook page is the mobile site.
 */
package com.pelsavio.socialprivacyscanner.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.facebook.FacebookScanController;

public class PrivateOptionAdapter extends BaseAdapter {
	public static final String TAG = PrivateOptionAdapter.class.getSimpleName();
	private Context mContext;
	private ListView listview;
	private LayoutInflater mInflater;
	private FBScanItemData item;
	/**
	 * Position of the chosen value, not a key from the data.
	 */
	private int selectedId;
	/**
	 * Either 0 or 1: the number of trailing values hidden from the list.
	 */
	private int ignoreCount = 0;
	/**
	 * Fixed number of rows shown for item "20".
	 */
	private final int ID_20_SIZE = 3;

	public PrivateOptionAdapter(Context context, ListView listview, FBScanItemData item, int selectedId) {
		mContext = context;
		this.listview = listview;
		this.item = item;
		this.selectedId = selectedId;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		checkIgnoreItem();
	}

	
	/**
	 * Runs only from the constructor, so the URL is checked once per adapter. For example, item
	 * "33" with four values on a non-mobile URL gets ignoreCount 1 and shows three rows.
	 */
	public void checkIgnoreItem(){
		//if item id is 20, 33, 34, 83
		//ignore value of last index item , when  the current site is not mobile version
		if("20".equals(item.getItemId()) || "33".equals(item.getItemId()) || "34".equals(item.getItemId()) || "83".equals(item.getItemId())){			
			if(!FacebookScanController.CURRENT_URL.startsWith("http://m.facebook.com/") && !FacebookScanController.CURRENT_URL.startsWith("https://m.facebook.com/") ){
				ignoreCount = 1; //need to remove last item
			}else{
				Log.d(TAG, "CURRENT_URL:" + FacebookScanController.CURRENT_URL);
				ignoreCount = 0;
			}
		}else {
			ignoreCount = 0;
		}
	}
	
	public int getSelectedId() {
		return selectedId;
	}

	@Override
	public int getCount() {
		// Item "20" always shows three rows, whatever the map size or ignoreCount.
		return "20".equals(item.getItemId())?ID_20_SIZE:(item.getPossibleValueMap().size() - ignoreCount);
	}

	@Override
	public Object getItem(int position) {
		// The value map is keyed by row position, so position 0 reads key 0.
		return item.getPossibleValueMap().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Keeps the ListView's checked state matching selectedId each time a row is drawn.
		listview.setItemChecked(position, selectedId == position);
		View retView = convertView;
		if (retView == null) {
			retView = mInflater.inflate(R.layout.alert_dialog_groupview_item, parent, false);
			ViewHolder holder = new ViewHolder(retView);
			retView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) retView.getTag();
		String strPrivacyVal = item.getPossibleValueMap().get(position);
		holder.initialize(strPrivacyVal, position);

		return retView;
	}

	class ViewHolder {
		TextView titleTextView;
		TextView riskTextView;
		RadioButton selectorCheckBox;

		public ViewHolder(View view) {
			titleTextView = (TextView) view.findViewById(R.id.tv_title);
			riskTextView = (TextView) view.findViewById(R.id.tv_risk);
			selectorCheckBox = (RadioButton) view.findViewById(R.id.cb_selector);

			// Tapping anywhere on the row clicks the radio button, so both paths run the same
			// listener.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectorCheckBox.performClick();
				}
			});
		}

		public void initialize(String initializeString, final int position) {

			boolean isSwitchItem = false;
			// A literal "null" among the values marks an on/off setting; its row titles come from
			// array_switch_setting by position, not from the map.
			if (item.getPossibleValueMap().values().contains("null")) {
				isSwitchItem = true;
			}

			if (isSwitchItem) {
				// # map to resource string
				String[] switchIDGroup = mContext.getResources().getStringArray(
						R.array.array_switch_setting);
				titleTextView.setText(switchIDGroup[position]);
			} else {
				titleTextView.setText(initializeString);
			}

			riskTextView.setText("");
			// The risk set holds positions as strings, so "2" flags row 2.
			if (item.getRiskSet().contains(String.valueOf(position)))
				riskTextView.setText(mContext.getString(R.string.privacy_group_filter_risk_message));

			// The listener is set again on each bind because a recycled row may now show a
			// different position.
			selectorCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedId = position;
					notifyDataSetChanged();
				}
			});
			selectorCheckBox.setChecked(selectedId == position);
		}
	}
}
