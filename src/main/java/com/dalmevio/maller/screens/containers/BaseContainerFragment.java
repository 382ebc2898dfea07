package com.dalmevio.maller.screens.containers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevio.maller.R;
import com.dalmevio.maller.screens.BaseFragmentScreen;

/**
 * A tab's container: it holds the tab's screens in its child back stack, and builds its root
 * screen once.
 */
public abstract class BaseContainerFragment extends Fragment {

	private boolean isViewInited;

	/**
	 * Shows the tab's root screen.
	 */
	protected abstract void initView();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_container, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A tab switched back to creates its view again: its screens stay, so the root is built
		// only once.
		if (!isViewInited && savedInstanceState == null) {
			isViewInited = true;
			initView();
		}
	}

	public void replaceChildFragment(BaseFragmentScreen screen, boolean addToBackStack) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.container_framelayout, screen);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * @return true when a screen was popped, false when the root screen is shown
	 */
	public boolean popChildFragment() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			return getChildFragmentManager().popBackStackImmediate();
		}
		return false;
	}

	/**
	 * The pop runs with the next transaction, so the screen that calls it stays attached until then
	 * (its callers go on with getActivity(): showScreen or back).
	 */
	public void clearBackStack() {
		FragmentManager manager = getChildFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public BaseFragmentScreen getCurrScreen() {
		return (BaseFragmentScreen) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}
}
