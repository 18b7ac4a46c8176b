/*
 * Checked exception that HttpDownload throws, with the cause's message, when a connection cannot
 * be opened.
 */
package com.zalravio.http;

/**
 * The class of Network Exception.
 */
public class HttpDownloadException extends Exception {
	
	private static final long serialVersionUID = 1L;

    public HttpDownloadException(String msg)
    {
    	super(msg);
    }
}
