/*
 * Parses a response's "banners" array into BannerObject items, each built from that element's JSON
 * text.
 */
package com.dalmevio.maller.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerList extends BaseDataObject {

	public static final String FIELD_BANNERS = "banners";
	private List<BannerObject> bannerList;
	
	// constructors

	public BannerList(String jsonString) {
		super(jsonString);
	}

	// parse object

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		// If the array is absent the list stays null, so getList returns null rather than an empty
		// list; an error response never reaches this method either.
		JSONArray jsonArray = jsonObject.optJSONArray(FIELD_BANNERS);
		if (jsonArray != null) {
			bannerList = new ArrayList<BannerObject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				BannerObject bannerObject = new BannerObject(jsonArray.get(i).toString());
				bannerList.add(bannerObject);
			}
		}
	}

	// ----- properties get & sets ------

	public List<BannerObject> getList() {
		return bannerList;
	}

}
