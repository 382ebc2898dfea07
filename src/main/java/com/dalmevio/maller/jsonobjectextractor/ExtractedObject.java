package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.constants.Constants;

/**
 * What an extractor read from an answer: its status and count, and either the object or the
 * error.
 */
public class ExtractedObject<T> {

	/**
	 * Stays null until an extractor sets it, and isOK treats that as OK.
	 */
	private String status;
	private int count;
	private T object;
	private ErrorObject errorObject;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * As for the data objects, an answer without a status is OK.
	 */
	public boolean isOK() {
		// The comparison is case-sensitive. Any other status, even one differing only in case, is
		// a failure.
		return status == null || status.length() == 0 || Constants.STATUS_OK.equals(status);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public ErrorObject getErrorObject() {
		return errorObject;
	}

	public void setErrorObject(ErrorObject errorObject) {
		this.errorObject = errorObject;
	}
}
