/*
 * Declares one no-argument callback, reformLogoutUi, for implementers to update their UI.
 */
package com.zalravio.listener;

public interface LogoutActionListener {
	public void reformLogoutUi();
}
