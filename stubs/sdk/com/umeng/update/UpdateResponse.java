/*
 * A small stand-in for the update SDK (com.umeng.update), asking the local stub server
 * (System property "stub.server", default http://localhost:18765) for the latest version.
 */
package com.umeng.update;

/**
 * The latest-version record from the server's /update address, as the update dialog shows it.
 */
public class UpdateResponse {
	public int versionCode;
	public String versionName;
	public String note;
}
