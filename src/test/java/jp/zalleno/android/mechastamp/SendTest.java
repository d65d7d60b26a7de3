/*
 * Follows a stamp from the option dialog, the favourites tab, the history tab and picks made by
 * other apps. openTabs starts TabActivity with or without a pick action, startTab opens one tab
 * inside it, and tapStamp taps a grid cell and returns the dialog that shows. Sending a stamp goes
 * through openInOtherApp, which returns the stamp's media Uri from the chooser, while a pick ends
 * with assertReturnedTheFirstStamp on the tabs. Each test begins with an empty media provider, so
 * the first stamp sent or picked is always media row 1. Favourites and history entries are added
 * through the managers, with later between them to fix their order.
 */
package jp.zalleno.android.mechastamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.zalleno.android.mechastamp.entity.Favorite;
import jp.zalleno.android.mechastamp.entity.History;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.FavoriteManager;
import jp.zalleno.android.mechastamp.manager.HistoryManager;
import jp.zalleno.android.mechastamp.view.MyGridView;

/** Stamp options, favourites, history and picks by other apps. */
public class SendTest extends AppTestBase {

	/**
	 * Stamp paths within the stamp packages; in package "1" STAMP_1 is grid position 0 and STAMP_2
	 * is position 1.
	 */
	private static final String STAMP_1 = "stamp/Package01/stamp01_01.png";
	private static final String STAMP_2 = "stamp/Package01/stamp01_02.png";
	/** A stamp recorded before its package left the app. */
	private static final String GONE = "stamp/Package09/stamp09_01.png";
	/**
	 * Media Uri of the first image row, the one the first stamp sent in a test gets.
	 */
	private static final Uri FIRST_MEDIA = Uri.parse("content://media/external/images/media/1");

	private final Context mContext = RuntimeEnvironment.getApplication();

	private TabActivity openTabs(String action) {
		Intent intent = new Intent(action);
		// With an action, the caller asks for any image, and the manifest must resolve that
		// request to TabActivity first; the intent is then made explicit so it can be started.
		if (action != null) {
			intent.setType("image/*");
			assertEquals(TabActivity.class.getName(), mContext.getPackageManager()
					.queryIntentActivities(intent, 0).get(0).activityInfo.name);
		}
		intent.setClass(mContext, TabActivity.class);
		return start(TabActivity.class, intent);
	}

	private static MyGridView grid(Activity activity) {
		return (MyGridView) activity.findViewById(R.id.myGrid);
	}

	private static String path(MyGridView grid, int position) {
		// The Stamp behind a cell, read from the adapter by position.
		return ((Stamp) grid.getAdapter().getItem(position)).path;
	}

	/**
	 * Taps the cell and returns the newest dialog, which must be showing.
	 */
	private static Dialog tapStamp(MyGridView grid, int position) {
		tap(cell(grid, position));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Presses "open in another app" and gives the stamp's Uri the chooser carries. */
	private static Uri openInOtherApp(Dialog dialog) {
		dialog.findViewById(R.id.button_open_other_app).performClick();
		idle();
		assertFalse(dialog.isShowing());
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
		// Only the two flags are masked, so the send intent may carry other flags as well.
		assertEquals(flags, send.getFlags() & flags);
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	/** The caller gets RESULT_OK and the stamp's media Uri, and the tabs close. */
	private static void assertReturnedTheFirstStamp(TabActivity tabs) {
		// The tabs finish with RESULT_OK and the stamp's media Uri as their result.
		assertTrue(tabs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		assertEquals(FIRST_MEDIA, shadowOf(tabs).getResultIntent().getData());
	}

	private ArrayList<History> history() {
		return HistoryManager.getInstance(mContext).getHistory();
	}

	private void addFavorite(String path) {
		Favorite favorite = new Favorite();
		favorite.path = path;
		FavoriteManager.getInstance(mContext).registToFavorite(favorite);
	}

	private void addHistory(String path) {
		History history = new History();
		history.path = path;
		HistoryManager.getInstance(mContext).registToHistory(history);
	}

	@Test
	public void stampOptionsSendAStampAndRecordIt() {
		GridActivity package1 = openPackage("1");
		// Position 1 in package "1" is STAMP_2, and a package grid opens the stamp option dialog.
		Dialog dialog = tapStamp(grid(package1), 1);
		assertTrue(dialog instanceof StampOptionDialog);
		assertNotNull(((ImageView) dialog.findViewById(R.id.stamp_image)).getDrawable());

		assertEquals(FIRST_MEDIA, openInOtherApp(dialog));
		// Sending puts the stamp at the head of the history.
		assertEquals(STAMP_2, history().get(0).path);

		// The same stamp again reuses its media entry.
		assertEquals(FIRST_MEDIA, openInOtherApp(tapStamp(grid(package1), 1)));
		// One media row after two sends, so the second send did not insert a new row.
		assertEquals(1, mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, null, null, null).getCount());

		tapStamp(grid(package1), 0).findViewById(R.id.button_cancel).performClick();
		// dialog is still the first dialog, dismissed by its own send; the cancel acts on the
		// newest one.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void stampOptionsAddToTheFavouritesTab() {
		FavoriteActivity favorites = startTab(openTabs(null), "favorite", FavoriteActivity.class);
		// The tab starts empty and is not restarted; the favourite added from another screen must
		// reach it on its own.
		assertEquals(0, grid(favorites).getAdapter().getCount());

		GridActivity package1 = openPackage("1");
		tapStamp(grid(package1), 1).findViewById(R.id.button_add_to_favorite).performClick();
		idle();
		assertEquals(1, grid(favorites).getAdapter().getCount());
		assertEquals(STAMP_2, path(grid(favorites), 0));
	}

	@Test
	public void favouritesListNewestFirstAndOpenInAnotherApp() throws Exception {
		addFavorite(STAMP_1);
		later();
		addFavorite(STAMP_2);
		FavoriteActivity favorites = startTab(openTabs(null), "favorite", FavoriteActivity.class);
		// STAMP_2 was added last, so it comes first.
		assertEquals(STAMP_2, path(grid(favorites), 0));
		assertEquals(STAMP_1, path(grid(favorites), 1));

		Dialog dialog = tapStamp(grid(favorites), 1);
		// The favourites tab's dialog has no add-to-favourites button, unlike StampOptionDialog's
		// sheet.
		assertNull(dialog.findViewById(R.id.button_add_to_favorite));
		assertEquals(FIRST_MEDIA, openInOtherApp(dialog));
		// Sending from the favourites tab records the stamp in the history too.
		assertEquals(STAMP_1, history().get(0).path);
	}

	@Test
	public void historyListsNewestFirstAndOpensStampOptions() throws Exception {
		addHistory(STAMP_2);
		later();
		addHistory(STAMP_1);
		later();
		HistoryActivity history = startTab(openTabs(null), "history", HistoryActivity.class);
		assertEquals(STAMP_1, path(grid(history), 0));
		assertEquals(STAMP_2, path(grid(history), 1));

		Dialog dialog = tapStamp(grid(history), 1);
		// The history tab opens the same option dialog as a package grid.
		assertTrue(dialog instanceof StampOptionDialog);
		assertEquals(FIRST_MEDIA, openInOtherApp(dialog));
		// Sending makes it the newest entry.
		assertEquals(STAMP_2, path(grid(history), 0));
	}

	@Test
	public void pickThroughAPackageReturnsTheStampToTheCaller() {
		// The pick action goes through the tabs into the package list and on to the package
		// screen, which the tabs start for a result.
		TabActivity tabs = openTabs(Intent.ACTION_GET_CONTENT);
		CategoryActivity list = startTab(tabs, "list", CategoryActivity.class);
		((ListView) list.findViewById(R.id.list)).getChildAt(2).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

		// The started screen gets its own copy of the intent, as across processes.
		GridActivity package1 = start(GridActivity.class, new Intent(started.intent));
		// In a pick, tapping a cell finishes the package screen with RESULT_OK instead of opening
		// a dialog.
		tap(cell(grid(package1), 0));
		assertTrue(package1.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(package1).getResultCode());
		// Hands the package screen's result to TabActivity.onActivityResult under the request code
		// recorded for that start, which then finishes the tabs with the Uri.
		shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(package1).getResultIntent());

		assertReturnedTheFirstStamp(tabs);
		// A picked stamp is recorded in the history as a sent one is.
		assertEquals(STAMP_1, history().get(0).path);
	}

	@Test
	public void pickFromFavouritesReturnsTheStampAndRenewsIt() throws Exception {
		addFavorite(STAMP_1);
		later();
		addFavorite(STAMP_2);
		later();
		TabActivity tabs = openTabs(Intent.ACTION_PICK);
		FavoriteActivity favorites = startTab(tabs, "favorite", FavoriteActivity.class);
		// Cell 1 is STAMP_1, the older favourite.
		tap(cell(grid(favorites), 1));

		assertReturnedTheFirstStamp(tabs);
		// Picking a favourite makes it the newest favourite.
		assertEquals(STAMP_1, FavoriteManager.getInstance(mContext).getFavorite().get(0).path);
	}

	@Test
	public void pickFromHistoryReturnsTheStampToTheCaller() {
		addHistory(STAMP_2);
		TabActivity tabs = openTabs(Intent.ACTION_GET_CONTENT);
		HistoryActivity history = startTab(tabs, "history", HistoryActivity.class);
		tap(cell(grid(history), 0));

		assertReturnedTheFirstStamp(tabs);
	}

	@Test
	public void sendingOrPickingWithTheCardUnmountedShowsTheAlert() {
		addHistory(STAMP_2);
		TabActivity tabs = openTabs(Intent.ACTION_GET_CONTENT);
		HistoryActivity history = startTab(tabs, "history", HistoryActivity.class);
		// The card goes away after the tabs open, so the check is made when the stamp is tapped;
		// the tabs stay open and the alert shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(cell(grid(history), 0));
		assertFalse(tabs.isFinishing());
		assertEquals("SDカードがマウントされていません。", shadowOf(latestAlert()).getTitle().toString());

		press(android.app.AlertDialog.BUTTON_NEGATIVE);

		// Sending from a package dialog is held back the same way: no chooser starts and the alert
		// stays up.
		tapStamp(grid(openPackage("1")), 0).findViewById(R.id.button_open_other_app).performClick();
		idle();
		assertNull(nextStarted());
		assertTrue(latestAlert().isShowing());
	}

	@Test
	public void aStampNoLongerInThePackagesIsNotSent() {
		// A stamp that is in no package, placed in both lists.
		addFavorite(GONE);
		addHistory(GONE);
		Dialog dialog = tapStamp(grid(startTab(openTabs(null), "favorite", FavoriteActivity.class)), 0);
		dialog.findViewById(R.id.button_open_other_app).performClick();
		idle();
		// The dialog closes but no chooser is started.
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());

		TabActivity tabs = openTabs(Intent.ACTION_PICK);
		tap(cell(grid(startTab(tabs, "favorite", FavoriteActivity.class)), 0));
		assertTrue(tabs.isFinishing());
		// A pick of such a stamp finishes the tabs with RESULT_CANCELED and no Uri.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tabs).getResultCode());

		tabs = openTabs(Intent.ACTION_GET_CONTENT);
		tap(cell(grid(startTab(tabs, "history", HistoryActivity.class)), 0));
		assertTrue(tabs.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tabs).getResultCode());
	}

	@Test
	public void closedListsHearNoMoreChanges() {
		TabActivity tabs = openTabs(null);
		FavoriteActivity favorites = startTab(tabs, "favorite", FavoriteActivity.class);
		HistoryActivity history = startTab(tabs, "history", HistoryActivity.class);
		// Destroyed lists must stop taking updates, so their adapters stay empty after the adds.
		destroy(favorites);
		destroy(history);
		addFavorite(STAMP_1);
		addHistory(STAMP_1);
		idle();
		assertEquals(0, grid(favorites).getAdapter().getCount());
		assertEquals(0, grid(history).getAdapter().getCount());

		// An empty batch changes nothing, and the open list stays as it was.
		favorites = startTab(tabs, "favorite", FavoriteActivity.class);
		history = startTab(tabs, "history", HistoryActivity.class);
		// Empty batches sent to both managers must leave the open lists at one entry.
		FavoriteManager.getInstance(mContext).registList(new ArrayList<Favorite>());
		HistoryManager.getInstance(mContext).registList(new ArrayList<History>());
		idle();
		assertEquals(1, grid(favorites).getAdapter().getCount());
		assertEquals(1, grid(history).getAdapter().getCount());
	}
}
