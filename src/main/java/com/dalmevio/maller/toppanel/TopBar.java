/*
 * A View subclass with setters for left, right and center content and per-section visibility;
 * every setter body is empty, so the view behaves as a plain View.
 */
package com.dalmevio.maller.toppanel;

import android.content.Context;
import android.view.View;

public class TopBar extends View {

    public TopBar(Context context) {
        super(context);
    }

    public void setLeftButton(int id, OnClickListener listener) {
    }

    public void setRightButton(int id, OnClickListener listener) {
    }

    public void setCenterContent(int id, OnClickListener listener) {
    }

    /**
     * This three-flag overload does not replace View.setVisibility(int).
     */
    public void setVisibility(boolean leftVisibility, boolean centerVisibility, boolean rightVisibility) {
    }
}
