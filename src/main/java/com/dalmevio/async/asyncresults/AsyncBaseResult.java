package com.dalmevio.async.asyncresults;

/**
 * The outcome of one asynchronous request: its result or the exception that ended it, and the
 * request it answers.
 *
 * @param <R> the result
 * @param <U> what identifies the request
 * @param <E> the exception
 */
public class AsyncBaseResult<R, U, E extends Exception> {

	private R result;
	private U requestUid;
	/**
	 * Nothing keeps result and exception exclusive: either, both or neither may be set, so readers
	 * check the exception first.
	 */
	private E exception;

	public R getResult() {
		return result;
	}

	public void setResult(R result) {
		this.result = result;
	}

	public U getRequestUid() {
		return requestUid;
	}

	public void setRequestUid(U requestUid) {
		this.requestUid = requestUid;
	}

	public E getException() {
		return exception;
	}

	public void setException(E exception) {
		this.exception = exception;
	}
}
