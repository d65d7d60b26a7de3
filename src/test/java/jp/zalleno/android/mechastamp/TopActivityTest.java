/*
 * Robolectric tests that launch TopActivity from the package's launch intent and drive it through
 * the splash, the help pages, the review link, purchase restore and the exit prompt. Every screen
 * after the splash is a child of the webview_switcher flipper, so shown reads its current child to
 * tell where the user is. Each test waits with idleFor after an action before checking, such as
 * 1100 after start so the splash has given way.
 */
package jp.zalleno.android.mechastamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.zalleno.android.mechastamp.billing.IabHelper;
import jp.zalleno.android.mechastamp.dao.PackageDAO;
import jp.zalleno.android.mechastamp.manager.ParchaseManager;

/** The top screen: start, help, review, restore purchases and exit. */
public class TopActivityTest extends AppTestBase {

	private TopActivity startTop() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launch entry resolves to TopActivity, so the tests start the
		// screen a user would.
		assertEquals(TopActivity.class.getName(), launch.getComponent().getClassName());
		return start(TopActivity.class, launch);
	}

	private static View shown(TopActivity top) {
		return ((ViewFlipper) top.findViewById(R.id.webview_switcher)).getCurrentView();
	}

	private static void back(TopActivity top) {
		// A full press needs both edges, so a handler that acts on either one sees it.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleFor(300);
	}

	private static ListView openHelp(TopActivity top) {
		tap(top.findViewById(R.id.image_help_button));
		idleFor(800);
		ListView list = (ListView) shown(top).findViewById(R.id.help_top_listview);
		assertNotNull(list);
		return list;
	}

	private static void openHelpItem(ListView list, int position) {
		// getChildAt counts laid-out rows from the first visible one, so this matches the adapter
		// position only while the list sits at its top.
		list.getChildAt(position).performClick();
		idleFor(300);
	}

	@Test
	public void startShowsSplashThenFadesToTopScreenOverBuiltDatabase() {
		TopActivity top = startTop();
		ViewFlipper switcher = (ViewFlipper) top.findViewById(R.id.layoutswitcher);
		assertEquals(R.id.image_splash, switcher.getCurrentView().getId());
		// The database already holds three packages here, before the splash delay has run.
		assertEquals(3, PackageDAO.selectAll(top).size());

		idleFor(1100);
		assertEquals(R.id.webview_switcher, switcher.getCurrentView().getId());
		assertEquals(R.id.top_view, shown(top).getId());
		assertTrue(top.findViewById(R.id.image_stamp_button).isShown());
		assertTrue(top.findViewById(R.id.myCell4).isShown());
	}

	@Test
	public void helpPagesOpenAndStepBack() {
		TopActivity top = startTop();
		idleFor(1100);
		ListView list = openHelp(top);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("スタンプの送り方", ((TextView) list.getChildAt(0)).getText().toString());

		// ImageViews expected on help pages 0 to 3, in order: 5, 3, 3 and 2.
		int[] captures = { 5, 3, 3, 2 };
		for (int item = 0; item < 4; item++) {
			openHelpItem(list, item);
			View page = shown(top);
			assertEquals(captures[item], count(page, ImageView.class));
			// The title bar's back button steps back one page.
			page.findViewById(R.id.back).performClick();
			idleFor(300);
			// Stepping back shows the same ListView instance again, not a new one.
			assertEquals(list, shown(top).findViewById(R.id.help_top_listview));
		}

		openHelpItem(list, 3);
		// The first back returns from page 3 to the list and the second goes to the top view; no
		// dialog means back on the help list does not ask to exit.
		back(top);
		back(top);
		assertEquals(R.id.top_view, shown(top).getId());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void reviewOpensTheMarketPage() {
		TopActivity top = startTop();
		idleFor(1100);
		openHelpItem(openHelp(top), 4);
		press(AlertDialog.BUTTON_POSITIVE);

		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.zalleno.android.mechastamp", intent.getDataString());
	}

	private PurchaseRestoreActivity restoreFromHelp() {
		TopActivity top = startTop();
		idleFor(1100);
		openHelpItem(openHelp(top), 5);
		press(AlertDialog.BUTTON_POSITIVE);
		// Robolectric records the request-for-result instead of running it, so the test starts
		// PurchaseRestoreActivity itself with the recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
		assertEquals(9999, started.requestCode);
		return start(PurchaseRestoreActivity.class, started.intent);
	}

	@Test
	public void restoreWithoutPurchasesSaysSoAndCloses() {
		PurchaseRestoreActivity restore = restoreFromHelp();
		assertEquals("購入情報はありませんでした。", ShadowToast.getTextOfLatestToast());
		assertTrue(restore.isFinishing());
		// OWNED_SKUS is empty here, so the stub inventory holds no purchase and nothing is
		// recorded.
		assertEquals(0, ParchaseManager.getInstance(restore).count());
	}

	@Test
	public void restoreRecordsOwnedPackages() {
		// OWNED_SKUS is static in the stub, so the inventory the restore queries reports PAID_SKU
		// as owned; it is then recorded under package id "3".
		IabHelper.OWNED_SKUS.add(PAID_SKU);
		PurchaseRestoreActivity restore = restoreFromHelp();
		assertEquals("復元が完了しました。", ShadowToast.getTextOfLatestToast());
		assertNotNull(ParchaseManager.getInstance(restore).get("3"));
		assertTrue(restore.isFinishing());
	}

	@Test
	public void backOnTheTopScreenAsksThenFinishes() {
		TopActivity top = startTop();
		idleFor(1100);
		back(top);
		// The first back only opens the question; the activity finishes after the positive button.
		assertTrue(!top.isFinishing());
		assertEquals("アプリを終了しますか?",
				shadowOf(latestAlert()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(top.isFinishing());
	}

	/**
	 * Counts the view itself when it is of the type, plus matches in all descendants; a layout
	 * holding two ImageViews gives 2.
	 */
	private static int count(View view, Class<?> type) {
		int n = type.isInstance(view) ? 1 : 0;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) n += count(group.getChildAt(i), type);
		}
		return n;
	}
}
