/*
 * A static registry, keyed by screen, of listeners that rebuild their UI on logout;
 * refreshLogoutUI calls every registered listener.
 */
package com.zalravio.util;

import com.zalravio.listener.LogoutActionListener;

import java.util.HashMap;

/**
 * Keeps the screens that rebuild their UI on logout. Used from the main thread only.
 */
public class ExamHelper {

	private static HashMap<String, LogoutActionListener> mLogoutListeners = new HashMap<String, LogoutActionListener>();

	public static void registerLogoutListener(String key,
			LogoutActionListener listener) {

		// Registering again under the same key replaces the earlier listener, so each key holds
		// one listener.
		mLogoutListeners.put(key, listener);
	}

	public static void unRegisterLogoutListener(String key) {

		mLogoutListeners.remove(key);
	}

	public static void refreshLogoutUI() {

		// Listeners are called in HashMap order, not in the order they registered; a listener must
		// not register or unregister while this loop runs.
		for (LogoutActionListener listener : mLogoutListeners.values()) {
			listener.reformLogoutUi();
		}
	}
}
