/*
 * Generic list response: each subclass names the JSON array field and builds one item from each
 * element's JSON text.
 */
package com.dalmevio.maller.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseObjectList<T> extends BaseDataObject {

	protected List<T> list;

	// constructors

	public BaseObjectList(String jsonString) {
		super(jsonString);
	}

	// parse objects
	
	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		// The list stays null if the field is missing or the response was an error; a null
		// returned by createObject is added to the list unchanged.
		JSONArray jsonArray = jsonObject.optJSONArray(getListFieldName());
		if (jsonArray != null) {
			list = new ArrayList<T>();
			for (int i = 0; i < jsonArray.length(); i++) {
				T object = createObject(jsonArray.opt(i).toString());
				list.add(object);
			}
		}
	}
	
	abstract public String getListFieldName();
	abstract public T createObject(String jsonString); 

	// ----- properties get & sets ------

	public List<T> getList() {
		return list;
	}

}
