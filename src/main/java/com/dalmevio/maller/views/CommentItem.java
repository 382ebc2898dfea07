/*
 * Builds one row of a news comment list. It inflates a row layout, fills its name, date and
 * message text views from the given comment object, and adds that layout as this view's only
 * child. The comment object is kept so callers can get it back later.
 */
package com.dalmevio.maller.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CommentObject;
import com.dalmevio.maller.support.OperationSupport;

/**
 * Class for view one item for News comments list
 * 
 */

public class CommentItem extends RelativeLayout {
	private LayoutInflater inflater;
	private RelativeLayout comment;
	private TextView commentatorName, commentDate, commentMessage;
	private CommentObject jsonComment;

	public CommentItem(Context context, CommentObject jsonComment) {
		super(context);
		inflater = LayoutInflater.from(context);
		// The layout is inflated with no parent, so it stays detached until the addView call at
		// the end of the constructor.
		comment = (RelativeLayout) inflater.inflate(R.layout.news_comment_item,null);

		commentatorName = (TextView) comment.findViewById(R.id.commentatorName);
		commentDate = (TextView) comment.findViewById(R.id.commentDate);
		commentMessage = (TextView) comment.findViewById(R.id.commentMessage);

		this.jsonComment = jsonComment;

		
		String owner = jsonComment.getOwnerNickname();
		
		// A null or empty nickname shows the anonymous string resource instead.
		if (owner == null || owner.length() <= 0) {
			commentatorName.setText(R.string.anonymous);
		} else {
			commentatorName.setText(owner);
		}
		
		// The creation date is converted to display text by the support helper.
		commentDate.setText(OperationSupport.unixTimeToDate(jsonComment
				.getCreationDate()));
		commentMessage.setText(jsonComment.getText());

		addView(comment);
	}

	public CommentObject getJSONComment() {
		return jsonComment;
	}
}
