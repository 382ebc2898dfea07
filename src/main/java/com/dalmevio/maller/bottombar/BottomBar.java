/*
 * A plain View subclass built from a Context, with setters that take a resource id and a click
 * listener for its left, right and center parts, plus a three-flag visibility setter.
 */
package com.dalmevio.maller.bottombar;

import android.content.Context;
import android.view.View;

public class BottomBar extends View {

    public BottomBar(Context context) {
        super(context);
    }

    public void setLeftButton(int leftResourceId, OnClickListener listener){

    }

    public void setRightButton(int rightResourceId, OnClickListener listener){

    }

    public void setCenterContent(int centerResourceId, OnClickListener listener){

    }

    public void setVisibility(boolean isLeftVisibility, boolean isCenterVisibility, boolean isRightVisibility){

    }

}
