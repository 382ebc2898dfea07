/*
 * A single comment parsed from JSON: text and creation date come from the top level, owner id and
 * display name from a nested owner object.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentObject extends BaseDataObject {

	private static final String FIELD_TEXT = "text";
	private static final String FIELD_CREATION_DATE = "creation_date";
	private static final String FIELD_OWNER = "owner";
	private static final String FIELD_NICKNAME = "nickname";
	private static final String FIELD_LOGIN = "login";

	private String text;
	private String creationDate;
	private String ownerId;
	private String ownerNickname;
	
	// constructors

	public CommentObject(String jsonString) {
		super(jsonString);
	}

	// parse object

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		text = jsonObject.optString(FIELD_TEXT);
		creationDate = jsonObject.optString(FIELD_CREATION_DATE);
		// Without an owner object both owner fields stay null, while a missing text or date
		// becomes an empty string.
		JSONObject ownerObject = jsonObject.optJSONObject(FIELD_OWNER);
		if (ownerObject != null) {
			ownerId = ownerObject.optString(FIELD_ID);
			// Nickname wins over login, e.g. {"nickname":"ann","login":"a1"} gives "ann"; with
			// neither key, ownerNickname stays null.
			if (ownerObject.has(FIELD_NICKNAME)) { 
				ownerNickname = ownerObject.getString(FIELD_NICKNAME);
			} else if (ownerObject.has(FIELD_LOGIN)) {
				ownerNickname = ownerObject.getString(FIELD_LOGIN);
			}
		}
	}

	// ----- properties get & sets ------

	@Override
	public String getId() {
		return id;
	}	

	public String getText() {
		return text;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getOwnerNickname() {
		return ownerNickname;
	}
}
