/*
 * Base for screens that share one inflated frame: a header with a left image button, right button,
 * title text and logo, plus a main area for screen content. getBaseContainer must run first,
 * usually in onCreateView, because it inflates the frame and caches every view the show and hide
 * methods use; calling them earlier throws a NullPointerException. Subclasses then add their
 * layout to getScreenContainer and set up the header, as AreaScreen does with initClear,
 * showHeaderText and showLeftButton.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.maller.BaseFragment;
import com.dalmevio.maller.R;

public abstract class BaseFragmentScreen extends BaseFragment {
    private Button rightButton;
    private ImageView leftButton;
    private LinearLayout headerTextContainer;
    private LinearLayout headerLogoContainer;
    private RelativeLayout mainContainer;
    private View headerContainer;
    private TextView headerText;
    private View baseContainer;


    /**
     * Each call inflates a fresh frame and replaces every cached view, so header calls afterwards
     * act on the newest frame only.
     */
    public View getBaseContainer(LayoutInflater layoutInflater){
    	baseContainer = layoutInflater.inflate(R.layout.base_container, null);
        rightButton = (Button) baseContainer.findViewById(R.id.rightButton);
        leftButton = (ImageView) baseContainer.findViewById(R.id.leftButton);
        headerTextContainer = (LinearLayout) baseContainer.findViewById(R.id.headerTextContainer);
        headerLogoContainer = (LinearLayout) baseContainer.findViewById(R.id.headerLogoContainer);
        mainContainer = (RelativeLayout) baseContainer.findViewById(R.id.mainContainer);
        headerText = (TextView) baseContainer.findViewById(R.id.headerText);
        headerContainer = baseContainer.findViewById(R.id.headerContainer);
        return baseContainer;
    }
    
    /**
     * Subclasses must implement this even when they accept no data, as AreaScreen does with an
     * empty body.
     */
    public abstract void setData(Bundle bundle);

    /**
     * Empty hook that subclasses may override; it does nothing by default.
     */
    public void onShow(final Bundle data) {

    }

    public RelativeLayout getScreenContainer() {
        return mainContainer;
    }

    /**
     * Hides the whole header, including buttons and title, no matter what the other show methods
     * set.
     */
    public void hideAll() {
    	headerContainer.setVisibility(View.GONE);
    }

    /**
     * Resets the header to a blank state so each screen turns on only the parts it uses.
     */
    public void initClear() {
    	hideRightButton();
    	hideLeftButton();
    	hideLogo();
    	hideHeaderText();
    }

    public void showRightButton(int resourceId, View.OnClickListener onClickListener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(resourceId);
        rightButton.setOnClickListener(onClickListener);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    public void showLeftButton(int resourceId, View.OnClickListener onClickListener) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImageResource(resourceId);
        leftButton.setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE keeps the left slot's space, so the title does not shift, while the right button
     * uses GONE and frees its space.
     */
    public void hideLeftButton() {
        leftButton.setVisibility(View.INVISIBLE);
    }

    public void showLogo() {
        headerLogoContainer.setVisibility(View.VISIBLE);
    }
    
    public void showLogo(View.OnClickListener oncl) {
        showLogo();
        headerLogoContainer.setOnClickListener(oncl);
    }

    public void hideLogo() {
        headerLogoContainer.setVisibility(View.GONE);
    }

    public void showHeaderText(String text) {
        headerTextContainer.setVisibility(View.VISIBLE);
        headerText.setText(text);
    }

    /**
     * Also INVISIBLE, so the header keeps its height when the title is hidden.
     */
    public void hideHeaderText() {
        headerTextContainer.setVisibility(View.INVISIBLE);
    }
}
