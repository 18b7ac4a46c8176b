/*
 * A small stand-in for the update SDK (com.umeng.update), asking the local stub server
 * (System property "stub.server", default http://localhost:18765) for the latest version.
 */
package com.umeng.update;

/**
 * Told on the main thread how an update check ended: 0 a newer version exists, 1 no newer version,
 * 2 only-Wi-Fi is set and Wi-Fi is off, 3 the check failed or timed out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
