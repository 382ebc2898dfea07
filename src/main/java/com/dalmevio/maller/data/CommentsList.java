/*
 * List response whose "comments" array is parsed element by element into CommentObject items,
 * leaving the list null when the array is absent.
 */
package com.dalmevio.maller.data;

public class CommentsList extends BaseObjectList<CommentObject> {

	@SuppressWarnings("unused")
	private static final String TAG = CommentsList.class.getSimpleName();

	private static final String FIELD_COMMENTS = "comments";
	
	// constructors

	public CommentsList(String jsonString) {
		super(jsonString);
	}

	// parse object
	
	@Override
	public String getListFieldName() {
		return FIELD_COMMENTS;
	}
	
	@Override
	public CommentObject createObject(String jsonString) {
		return new CommentObject(jsonString);
	}
}
