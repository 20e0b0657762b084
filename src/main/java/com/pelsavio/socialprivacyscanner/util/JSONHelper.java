/*
 * Turns the scan JSON text into a list of scan groups, and writes a new "Current" value back into
 * that text. The top-level JSON keys are iterated in no fixed order, so the groups are sorted by
 * their numeric "ID" at the end. Within each group, the items are sorted by their numeric item
 * "ID". Both methods parse the string afresh on every call and keep no state between calls.
 */
package com.pelsavio.socialprivacyscanner.util;

import android.util.Log;

import com.pelsavio.socialprivacyscanner.data.FBScanData;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	String TAG = JSONHelper.class.getSimpleName();

	// fbpse json keys
	private static final String FBPSE_ID = "ID";
	private static final String FBPSE_ITEMS = "Items";
	private static final String FBPSE_ITEM_ID = "ID";
	private static final String FBPSE_RISK = "Risk";
	private static final String FBPSE_TITLE = "Title";
	private static final String FBPSE_DESC  = "Desc";
	private static final String FBPSE_POSSIBLE_VALUE = "PossibleValue";
	private static final String FBPSE_CURRENT = "Current";
	
	public List<FBScanData>  parseScanJSONString2DataObject(String jsonScanString)
	{
		List<FBScanData>  dataList = new ArrayList<FBScanData>(); 
		try {
			JSONObject jMainObject = new JSONObject(jsonScanString);
			@SuppressWarnings("unchecked")
			Iterator<String> rootIterator = jMainObject.keys();
			while (rootIterator.hasNext()) {
				String key = rootIterator.next();
				Log.d(TAG,"key: " + key);
				// optJSONObject gives null when the value is not an object, so the next line then
				// throws and parsing stops in the outer catch.
				JSONObject jMainItemObject = jMainObject.optJSONObject(key);
				String id  = jMainItemObject.optString(FBPSE_ID);
				// getJSONArray throws when "Items" is missing or is not an array, and that also
				// ends parsing.
				JSONArray jsonArray = jMainItemObject.getJSONArray(FBPSE_ITEMS);
				//create new items list
				List<FBScanItemData> itemList = new ArrayList<FBScanItemData>();
				for ( int i = 0; i < jsonArray.length(); i++){
					//dump the json object item
					JSONObject optJSONObject = jsonArray.optJSONObject(i);
					String itemId = optJSONObject.optString(FBPSE_ITEM_ID);
					//get Risk level, set to hashset object
					JSONArray riskJSONArray = optJSONObject.optJSONArray(FBPSE_RISK);
					// Risk levels are stored as strings in a set, so duplicates collapse: [2,2,3]
					// becomes {"2","3"}. A missing "Risk" array makes optJSONArray return null,
					// and the loop then throws.
					HashSet<String> riskSet = new HashSet<String>();
					for(int j =0; j < riskJSONArray.length(); j++){
						//get risk level
						int risk = riskJSONArray.getInt(j);
						//set to Set
						riskSet.add(String.valueOf(risk));
					}
					
					String title = optJSONObject.optString(FBPSE_TITLE);
					String desc = optJSONObject.optString(FBPSE_DESC);
					//get possible value map
					JSONObject possibleValueJSONObject = optJSONObject.optJSONObject(FBPSE_POSSIBLE_VALUE); 
					// The TreeMap orders values by numeric key, so keys "10" and "2" come out as 2
					// then 10. A non-numeric key is skipped by the inner catch while the other
					// keys are still read.
					TreeMap<Integer,String> possibleValueMap = new TreeMap<Integer, String>();
					@SuppressWarnings("unchecked")
					Iterator<String> possibleJSONValueKeys = possibleValueJSONObject.keys();
					while(possibleJSONValueKeys.hasNext()){
						String pvId = possibleJSONValueKeys.next();
						String possibleValue = possibleValueJSONObject.optString(pvId);
						try{
							possibleValueMap.put(Integer.parseInt(pvId), possibleValue);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
					// optString yields an empty string when "Current" is absent, so every item
					// gets a non-null current value.
					String current = optJSONObject.optString(FBPSE_CURRENT);
					
					Log.d(TAG,String.format("[ID=%s] itemId:%s, risk:%s, title:%s, desc:%s, possibleValue:%s, current:%s", id, itemId, riskSet.toString(), title, desc, possibleValueMap.toString(), current));

					//Add to list
					FBScanItemData itemData = new FBScanItemData();
					itemData.setItemId(itemId);
					itemData.setRiskSet(riskSet);
					itemData.setTitle(title);
					itemData.setDesc(desc);
					itemData.setPossibleValueMap(possibleValueMap);
					itemData.setCurrent(current);
					//add to list
					itemList.add(itemData);
				}
				//sort items according item id
				Collections.sort(itemList,new Comparator<FBScanItemData>(){
					@Override
					public int compare(FBScanItemData lhs, FBScanItemData rhs) {
						// Item IDs must be numeric. If parseInt throws here, the whole parse ends,
						// and the list built so far is returned unsorted.
						Integer left = Integer.parseInt(lhs.getItemId());
						Integer right = Integer.parseInt(rhs.getItemId());
						return left.compareTo(right);
					}
				});

				//add scan data
				FBScanData scanData = new FBScanData();
				scanData.setId(id);
				// The tag is the top-level key the group was found under, which can differ from
				// its "ID" field.
				scanData.setTag(key);
				scanData.setItemList(itemList);
				dataList.add(scanData);
			}

			//sort datas according ID
			Collections.sort(dataList,new Comparator<FBScanData>(){
				@Override
				public int compare(FBScanData lhs, FBScanData rhs) {
					Integer left = Integer.parseInt(lhs.getId());
					Integer right = Integer.parseInt(rhs.getId());
					return left.compareTo(right);
				}
			});
		} catch (Exception e) {
			// On any failure the groups already added are returned without the final sort, so
			// callers can receive a partial list.
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Every item whose "ID" equals itemId is updated, in every group, not only the first one
	 * found. Only JSONException is caught here. Invalid JSON returns an empty string; otherwise
	 * the input comes back reserialized, with its key order not kept.
	 */
	public String updateScanJSON(String scanjson, String itemId, String current){
		JSONObject jMainObject;
		try {
			jMainObject = new JSONObject(scanjson);
			@SuppressWarnings("unchecked")
			Iterator<String> rootIterator = jMainObject.keys();
			while (rootIterator.hasNext()) {
				String key = rootIterator.next();
				JSONObject jMainItemObject = jMainObject.optJSONObject(key);
				JSONArray jsonArray = jMainItemObject.getJSONArray(FBPSE_ITEMS);
				// find current item and set current status
				for ( int i = 0; i < jsonArray.length(); i++){
					JSONObject optJSONObject = jsonArray.optJSONObject(i);
					String fbpseItemId = optJSONObject.optString(FBPSE_ITEM_ID);
					if(fbpseItemId.equals(itemId)){
						// add current status into this item
						optJSONObject.putOpt(FBPSE_CURRENT, current);
						Log.i(TAG, "scanJson updated");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return jMainObject.toString();
	}
}
