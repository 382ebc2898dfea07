/*
 * A category tree node parsed recursively: each entry of the "childrens" array becomes a nested
 * CategoryObject whose id is also kept in a parallel list, and a non-null "parent" is parsed as
 * its own CategoryObject. The whole tree, parent included, is written to and rebuilt from a
 * Parcel.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryObject extends BaseDataObject implements Parcelable {

	public static final String TAG = CategoryObject.class.getSimpleName();
	private static final String FIELD_NAME = "name";
	private static final String FIELD_PARENT = "parent";
	private static final String FIELD_CHILDREN = "childrens";

	private List<String> children;
	private CategoryObject parent;
	private List<CategoryObject> subcategories;
	private String parentId;
	private String name;
	private int priority;

    // constructor
	
	public CategoryObject(String jsonString) {
		super(jsonString);
	}

	/**
	 * Field order must match writeToParcel; subcategories are rebuilt through CREATOR, which
	 * recurses into each child's own Parcel constructor.
	 */
	public CategoryObject(Parcel in) {
		super(in);
		name = in.readString();
		priority = in.readInt();
		parentId = in.readString();
		children = in.createStringArrayList();
		parent = in.readParcelable(CategoryObject.class.getClassLoader());
		subcategories = in.createTypedArrayList(CREATOR);
	}

    // parse object

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {

		// getString throws if "name" is missing; the base constructor catches that, leaving this
		// object without children or parent.
		name = jsonObject.getString(FIELD_NAME);

		children = new ArrayList<String>();
		JSONArray childrenArr = jsonObject.optJSONArray(FIELD_CHILDREN);

		subcategories = new ArrayList<CategoryObject>();

		if (childrenArr != null) {

			// Ids are added in the same loop as the objects, so children.get(j) is always the id
			// of subcategories.get(j).
			for (int j = 0; j < childrenArr.length(); j++) {
				subcategories.add(new CategoryObject(childrenArr.get(j).toString()));
				children.add(subcategories.get(j).getId());
			}

		}
		// isNull is true both for a missing key and for a JSON null, so either case leaves parent
		// null.
		parent = jsonObject.isNull(FIELD_PARENT) ? null : new CategoryObject(jsonObject.get(FIELD_PARENT).toString());
	}
	
    // Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(name);
		out.writeInt(priority);
		out.writeString(parentId);
		out.writeStringList(children);
		out.writeParcelable(parent, flags);
		out.writeTypedList(subcategories);
	}

	public static final Parcelable.Creator<CategoryObject> CREATOR = new Parcelable.Creator<CategoryObject>() {
		@Override
		public CategoryObject createFromParcel(Parcel in) {
			return new CategoryObject(in);
		}

		@Override
		public CategoryObject[] newArray(int size) {
			return new CategoryObject[size];
		}
	};

  // gets & sets

	public String getName() {
		return name;
	}

	public CategoryObject getParent() {
		return parent;
	}

	/**
	 * parse never sets parentId or priority, so after JSON parsing this falls back to the parsed
	 * parent's id, or null for a root category.
	 */
	public String getParentId() {
		return parentId != null ? parentId : (parent != null ? parent.getId() : null);
	}
	
	public List<String> getChildren() {
		return children;
	}

	public int getPriority() {
		return priority;
	}

	public void setSubcategoriesList(List<CategoryObject> list){
	    subcategories = list;
	}

	public List<CategoryObject> getSubcategoriesList(){
		return subcategories;
	}

	public boolean getHasChildrens(){
		return subcategories != null && subcategories.size() > 0;
	}
    
}
