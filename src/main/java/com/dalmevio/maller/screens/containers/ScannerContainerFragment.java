/*
 * Container whose initView hands a fresh ScannerFragment to replaceChildFragment, with false as
 * the second argument.
 */
package com.dalmevio.maller.screens.containers;

import com.dalmevio.maller.vuforia_module.ScannerFragment;

public class ScannerContainerFragment extends BaseContainerFragment {

	@Override
	protected void initView() {
		replaceChildFragment(new ScannerFragment(), false);
	}
	
}
