/*
 * Callback that receives the index of the item picked in a list dialog.
 */
package com.dalmevio.maller.listeners;

public interface IListListener {
    public void openScreen(int position);
}
