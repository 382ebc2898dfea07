/*
 * Container whose initView hands a fresh CompanyCatalogScreen to replaceChildFragment, with false
 * as the second argument.
 */
package com.dalmevio.maller.screens.containers;

import com.dalmevio.maller.screens.CompanyCatalogScreen;

public class CompanyCatalogContainerFragment extends BaseContainerFragment{

	@Override
	protected void initView() {
		replaceChildFragment(new CompanyCatalogScreen(), false);
	}

}
