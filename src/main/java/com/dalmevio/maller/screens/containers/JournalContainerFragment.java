/*
 * Container that starts on a JournalMainScreen and carries whichever child screen is current
 * across recreation. onSaveInstanceState stores getCurrScreen() in the bundle through the child
 * FragmentManager under JournalMainScreen.TAG. onActivityCreated reads the fragment back under
 * that same key and hands it to replaceChildFragment again.
 */
package com.dalmevio.maller.screens.containers;

import android.os.Bundle;

import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.JournalMainScreen;

public class JournalContainerFragment extends BaseContainerFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            replaceChildFragment((BaseFragmentScreen) getChildFragmentManager().getFragment(savedInstanceState, JournalMainScreen.TAG), false);
        }
    }

    @Override
    protected void initView() {
        replaceChildFragment(new JournalMainScreen(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getChildFragmentManager().putFragment(outState, JournalMainScreen.TAG, getCurrScreen());
    }


}
