/*
 * Builds and shows AlertDialogs whose titles, messages and button labels all come from the app's
 * string resources. showConfirmDialog lets the caller leave out the icon, the title and the cancel
 * button. Two of the fixed dialogs pass the caller's listeners for both buttons, and two have a
 * single OK that only closes. Each call shows its dialog at once and returns, so the caller can
 * react only through the listeners.
 */
package com.zalravio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalravio.R;

/**
 * AlertDialogs built from the app's strings.
 */
public class DialogUtil {

	/**
	 * @param iconRes    0 for no icon
	 * @param titleRes   0 for no title
	 * @param negative   null for no negative button
	 */
	public static void showConfirmDialog(Context context, int iconRes, int titleRes, int messageRes,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (iconRes != 0) {
			builder.setIcon(iconRes);
		}
		if (titleRes != 0) {
			builder.setTitle(titleRes);
		}
		builder.setMessage(messageRes);
		// The OK button is always shown; with a null positive listener it only closes the dialog.
		builder.setPositiveButton(R.string.dialog_ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.dialog_cancel, negative);
		}
		builder.show();
	}

	/**
	 * 没有网络: open the settings or cancel.
	 */
	public static void showNetErrorDialog(Context context, DialogInterface.OnClickListener settingsListener,
			DialogInterface.OnClickListener cancelListener) {
		// Here the positive button is settings, while in showWlanDialog it is continue, so callers
		// must pass the listeners in each method's own order.
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_tips_title)
				.setMessage(R.string.dialog_net_error_message)
				.setPositiveButton(R.string.dialog_settings, settingsListener)
				.setNegativeButton(R.string.dialog_cancel, cancelListener)
				.show();
	}

	/**
	 * 不是WiFi网络: continue anyway or open the settings.
	 */
	public static void showWlanDialog(Context context, DialogInterface.OnClickListener continueListener,
			DialogInterface.OnClickListener settingsListener) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_tips_title)
				.setMessage(R.string.dialog_wlan_message)
				.setPositiveButton(R.string.dialog_continue, continueListener)
				.setNegativeButton(R.string.dialog_settings, settingsListener)
				.show();
	}

	/**
	 * 此课件仅对付费学员开放. Only informs.
	 */
	public static void showFreeDialog(Context context) {
		// With a null listener, OK only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_tips_title)
				.setMessage(R.string.dialog_free_message)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
	}

	/**
	 * 购买后才能下载此班级. Only informs.
	 */
	public static void showTmallDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_tips_title)
				.setMessage(R.string.dialog_tmall_message)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
	}
}
