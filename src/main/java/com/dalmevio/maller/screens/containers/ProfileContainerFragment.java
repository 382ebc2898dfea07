/*
 * Container that starts on a ProfileTabScreen and lets picker screens return a choice. It unwinds
 * the child back stack, then passes the value to the screen left on top.
 */
package com.dalmevio.maller.screens.containers;

import android.support.v4.app.FragmentManager;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.AreaObject;
import com.dalmevio.maller.data.ContactObject;
import com.dalmevio.maller.screens.ProfilePersonalDataScreen;
import com.dalmevio.maller.screens.ProfileTabScreen;
import com.dalmevio.maller.screens.SmsScreen;

public class ProfileContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        replaceChildFragment(new ProfileTabScreen(), false);
    }

    public void setCity(AreaObject city) {
        // Takes the entry third from the top and pops inclusively, so the top three entries go;
        // e.g. with five entries, index 2 is taken and entries 2 to 4 are removed. The screen then
        // shown must be a ProfilePersonalDataScreen or the cast fails.
        int id = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 3).getId();
        getChildFragmentManager().popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        ProfilePersonalDataScreen profileFragment = (ProfilePersonalDataScreen) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        profileFragment.setCity(city);
    }

    public void setContact(ContactObject contact) {
        // Same pattern, but only the top entry is popped; the screen beneath must be an SmsScreen.
        int id = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1).getId();
        getChildFragmentManager().popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        SmsScreen smsFragment = (SmsScreen) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        smsFragment.setContact(contact);
    }

}
