/*
 * Declares one no-argument callback, reformBackUi, for implementers to update their UI.
 */
package com.zalravio.listener;

public interface TabActionListener {
	public void reformBackUi();
}
