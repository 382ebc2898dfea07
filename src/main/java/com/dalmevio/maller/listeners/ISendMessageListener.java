/*
 * Callback that receives the text a comment dialog sends, which may be empty.
 */
package com.dalmevio.maller.listeners;

public interface ISendMessageListener {
    void onSendMessage(String message);
}
