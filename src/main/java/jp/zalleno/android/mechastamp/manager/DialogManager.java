/*
 * Shows list, radio, message, custom-view and progress dialogs, keeping the latest alert and
 * progress dialog in static fields. Each alert variant dismisses any stored progress dialog,
 * builds and shows a new AlertDialog, stores it and returns it. init dismisses both dialogs and
 * clears the fields.
 */
package jp.zalleno.android.mechastamp.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public class DialogManager {
	private static AlertDialog mAlertDialog;
	private static ProgressDialog mProgressDialog;

	public static AlertDialog showAlertDialog(Context context, String[] items, DialogInterface.OnClickListener lsn) {
		return showAlertDialog(context, null, items, lsn);
	}

	public static AlertDialog showAlertDialog(Context context, String title, String[] items, DialogInterface.OnClickListener lsn) {
		if (isShowing()) {
			return mAlertDialog;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) builder.setTitle(title);
		builder.setItems(items, lsn);

		mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	/**
	 * select is the item checked when the dialog opens, and -1 leaves none checked; lsn receives
	 * each tap.
	 */
	public static AlertDialog showRadioDialog(Context context, String[] items, int select, DialogInterface.OnClickListener lsn) {
		if (isShowing()) {
			return mAlertDialog;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(items, select, lsn);

		mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	public static AlertDialog showAlertDialog(Context context, String title, String msg, String ok, DialogInterface.OnClickListener lsn_ok, String ng, DialogInterface.OnClickListener lsn_ng) {
		return showAlertDialog(context, title, msg, ok, lsn_ok, ng, lsn_ng, null);
	}

	/**
	 * Each part is added only when it is non-null, so a null ok or ng leaves that button out.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String msg, String ok, DialogInterface.OnClickListener lsn_ok, String ng, DialogInterface.OnClickListener lsn_ng, View v) {
		if (isShowing()) {
			return mAlertDialog;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) builder.setTitle(title);
		if (msg != null) builder.setMessage(msg);
		if (ok != null) builder.setPositiveButton(ok, lsn_ok);
		if (ng != null) builder.setNegativeButton(ng, lsn_ng);
		if (v != null) builder.setView(v);

		mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	public static AlertDialog showAlertDialog(Context context, View v) {
		if (isShowing()) {
			return mAlertDialog;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// A view that already has a parent cannot be set as dialog content, so its parent is
		// emptied first, which also removes the view's siblings. A parent that is not a ViewGroup
		// raises ClassCastException, which is ignored.
		try {
			ViewGroup vg = (ViewGroup) v.getParent();
			if (vg != null) {
				vg.removeAllViews();
			}
		} catch (ClassCastException e) {
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(v);

		mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	/**
	 * Shows a spinner the user cannot cancel; it closes only when init or one of the alert methods
	 * dismisses it. A null or empty msg leaves the message unset.
	 */
	public static ProgressDialog showProgressDialog(Context context, String msg) {
		if (isShowing()) {
			return mProgressDialog;
		}

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (msg != null && "".equals(msg) == false) {
			mProgressDialog.setMessage(msg);
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * Returns false on every call, so the early returns in the show methods are never taken and
	 * each call builds a new dialog.
	 */
	public static boolean isShowing() {
		return false;
	}

	/**
	 * Dismisses both stored dialogs and drops the references, so later calls start with nothing
	 * held.
	 */
	public static void init() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
