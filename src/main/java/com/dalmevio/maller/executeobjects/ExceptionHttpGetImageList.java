/*
 * Exception with no message that carries the list of URLs that failed, readable through
 * getFailUrls.
 */
package com.dalmevio.maller.executeobjects;

import java.util.List;

public class ExceptionHttpGetImageList extends Exception {


	private static final long serialVersionUID = 8010627036504990227L;
	private List<String> failUrls;

	public ExceptionHttpGetImageList(List<String> failUrls) {
        super();
        this.failUrls = failUrls;
    }
    	
	
	public List<String> getFailUrls() {
		return failUrls;
	}

}
