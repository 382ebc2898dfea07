/*
 * Container whose initView hands a fresh MainScreen to replaceChildFragment, with false as the
 * second argument.
 */
package com.dalmevio.maller.screens.containers;

import com.dalmevio.maller.screens.MainScreen;

public class MainContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        replaceChildFragment(new MainScreen(), false);
    }

}
