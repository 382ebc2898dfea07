/*
 * Declares a cancellable unit of work whose execute() returns T, plus the Bundle key and error
 * text that implementations share.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;

public interface IExecuteObject<T> {
    String KEY_OBJECT = "KEY_OBJECT";

    String KEY_INPUT_STRING = "KEY_INPUT_STRING";

    String ERR_EMPTY_OBJECT = "Error. Key object is empty";

    public void setContext(Context context);

    public T execute();

    public void release();

    public void cancel();
}
