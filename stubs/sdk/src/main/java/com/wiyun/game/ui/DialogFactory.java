package com.wiyun.game.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the game network SDK's dialog factory: a plain alert with OK and cancel buttons that
 * report to the listener; not the real class.
 */
public class DialogFactory {
	public interface DialogListener {
		void onDialogConfirmed(int dialogId);

		void onDialogCancelled(int dialogId);
	}

	public static Dialog createDialog(Context context, final int dialogId, int iconId, String title,
			String message, boolean cancelable, int okTextId, int cancelTextId, final DialogListener listener) {
		return new AlertDialog.Builder(context).setIcon(iconId).setTitle(title).setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogConfirmed(dialogId);
					}
				}).setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogCancelled(dialogId);
					}
				}).create();
	}
}
