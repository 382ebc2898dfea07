/*
 * Receives a menu choice as an ELoader value plus an item id.
 */
package com.dalmevio.maller.screens;

import com.dalmevio.async.loaders.ELoader;

public interface OnMenuSelectedListener {
	public void onMenuItemSelected(ELoader eLoader, String id);

}
