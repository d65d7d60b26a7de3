/*
 * Walks from the top screen into the tabs and the package list, then checks package screens opened
 * directly. openStampList taps the top screen's stamp button and starts the recorded intent by
 * hand, because Robolectric only records started activities. The tests cover the tab titles, the
 * order of the package list and its row clicks, saving a free package to the card and the media
 * store, the unmounted-card alert, an unpaid package's preview and failed purchase, and a package
 * counted as bought either through a stored Parchase or through an owned SKU.
 */
package jp.zalleno.android.mechastamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.zalleno.android.mechastamp.billing.IabHelper;
import jp.zalleno.android.mechastamp.entity.Parchase;
import jp.zalleno.android.mechastamp.manager.ParchaseManager;
import jp.zalleno.android.mechastamp.view.BitmapView;
import jp.zalleno.android.mechastamp.view.MyGridView;
import jp.zalleno.android.mechastamp.view.TitledImageView;

/** The stamp list, the package list, and free and paid packages. */
public class CatalogueTest extends AppTestBase {

	/**
	 * Lets 1100 ms of looper time pass so the top screen's delayed work is done before the tap;
	 * the top screen then finishes and asks for TabActivity.
	 */
	private TabActivity openStampList() {
		TopActivity top = start(TopActivity.class, new Intent());
		idleFor(1100);
		tap(top.findViewById(R.id.image_stamp_button));
		assertTrue(top.isFinishing());
		Intent intent = nextStarted();
		assertEquals(TabActivity.class.getName(), intent.getComponent().getClassName());
		return start(TabActivity.class, intent);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Number of stamps the package grid shows, which is fewer than the package's count while it is
	 * unpaid.
	 */
	private static int stamps(GridActivity grid) {
		return ((MyGridView) grid.findViewById(R.id.myGrid)).getAdapter().getCount();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void stampListShowsThreeTabsAndBackReturnsToTop() {
		TabActivity tabs = openStampList();
		// Tag and expected title for each tab, in the order TabActivity.addTab adds them.
		String[][] tabSpecs = { { "list", "スタンプ一覧" }, { "favorite", "お気に入り" }, { "history", "履歴" } };
		for (String[] tab : tabSpecs) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(
					((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tab[0]));
			TitledImageView indicator = (TitledImageView) spec.getIndicatorAsView();
			assertEquals(tab[1], indicator.getTitle());
			// The title keeps its size in sp on a dense screen: 10sp is 20px at xhdpi.
			assertEquals(20f, ((TextView) indicator.getChildAt(1)).getTextSize(), 0.01f);
		}

		CategoryActivity list = startTab(tabs, "list", CategoryActivity.class);
		// Back leaves the list by starting the top screen again and finishing itself.
		list.findViewById(R.id.back).performClick();
		idle();
		assertEquals(TopActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void packageListFollowsTheSortListAndOpensAPackage() throws Exception {
		CategoryActivity list = startTab(openStampList(), "list", CategoryActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.list);
		// Three rows in the order of the sort list: row 1 is package "3" and row 2 is package "1",
		// whatever their ids would give.
		assertEquals(3, rows.getChildCount());
		String[][] expected = { { "まるメカ", "4個" }, { "メカスタンプ プレミアム", "10個" }, { "メカスタンプ", "3個" } };
		for (int i = 0; i < 3; i++) {
			View row = rows.getChildAt(i);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.name)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.count)).getText().toString());
		}
		final BitmapView thumbnail = (BitmapView) rows.getChildAt(0).findViewById(R.id.image);
		// The placeholder bitmap the list shows until a decode thread posts the real thumbnail;
		// waitFor polls until the first row no longer shows it.
		final Bitmap blank = ReflectionHelpers.getField(rows, "mBlank");
		waitFor(() -> thumbnail.getImageBitmap() != blank);
		assertNotSame(blank, thumbnail.getImageBitmap());

		rows.getChildAt(1).performClick();
		// The package screen is started from the parent tabs with request code 9999, the code
		// TabActivity.onActivityResult answers.
		ShadowActivity.IntentForResult started = shadowOf(list.getParent()).getNextStartedActivityForResult();
		assertEquals(9999, started.requestCode);
		assertEquals(GridActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("3", started.intent.getStringExtra(GridActivity.ES_SELECTED_ITEMID));
	}

	@Test
	public void freePackageShowsEveryStampAndSavesThem() {
		// Package "1" is free and holds three stamps, so the grid shows all three.
		GridActivity grid = openPackage("1");
		assertEquals("メカスタンプ", text(grid, R.id.name));
		assertEquals("提供：ザレノ", text(grid, R.id.company));
		assertEquals("無料", text(grid, R.id.price));
		assertEquals("3個", text(grid, R.id.count));
		assertEquals(3, stamps(grid));

		// After the confirm, each of the three stamps lands as a file in MechaStamp on the card
		// and as one row in the media store.
		grid.findViewById(R.id.save_or_parchase).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("保存しました。", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "MechaStamp");
		assertEquals(3, saved.list().length);
		Cursor media = grid.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		assertEquals(3, media.getCount());
	}

	@Test
	public void savingWithTheCardUnmountedShowsTheAlert() {
		GridActivity grid = openPackage("2");
		// The card goes away only after the screen is open, so the check shown here is the one
		// made when saving.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		grid.findViewById(R.id.save_or_parchase).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("SDカードがマウントされていません。", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void unpaidPackageShowsAPreviewAndItsPurchaseFails() {
		// Unpaid, package "3" shows 8 of its 10 stamps as a preview, and its button is clickable
		// and shows the purchased drawable.
		GridActivity grid = openPackage("3");
		assertEquals("10個", text(grid, R.id.count));
		assertEquals(8, stamps(grid));
		View buy = grid.findViewById(R.id.save_or_parchase);
		assertTrue(buy.isClickable());
		assertEquals(R.drawable.purchased, shadowOf(((android.widget.ImageView) buy).getDrawable()).getCreatedFromResId());

		buy.performClick();
		assertEquals("「メカスタンプ プレミアム」を購入します。よろしいですか?",
				shadowOf(latestAlert()).getMessage().toString());
		// Confirming the purchase ends in the failure toast; the grid keeps its 8-stamp preview
		// and the main layout stays visible.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("購入処理に失敗しました。しばらく経ってからリトライして下さい。", ShadowToast.getTextOfLatestToast());
		assertEquals(8, stamps(grid));
		assertEquals(View.VISIBLE, grid.findViewById(R.id.main_layout).getVisibility());
	}

	@Test
	public void boughtPackageShowsEveryStampAndSaves() {
		// A stored Parchase for "3" is enough to count the package as bought when its screen
		// opens.
		Parchase parchase = new Parchase();
		parchase.packageId = "3";
		ParchaseManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).regist(parchase);
		GridActivity grid = openPackage("3");
		assertEquals("購入済み", text(grid, R.id.price));
		assertEquals(10, stamps(grid));

		// For a bought package the button asks to save every stamp, not to buy.
		grid.findViewById(R.id.save_or_parchase).performClick();
		assertEquals("スタンプを一括保存します。よろしいですか?", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void ownedSkuIsRecordedAndShowsEveryStamp() {
		// With the SKU owned, opening the screen stores a Parchase for "3", shows all 10 stamps
		// and hides the large progress bar.
		IabHelper.OWNED_SKUS.add(PAID_SKU);
		GridActivity grid = openPackage("3");
		assertEquals("購入済み", text(grid, R.id.price));
		assertEquals(10, stamps(grid));
		assertNotNull(ParchaseManager.getInstance(grid).get("3"));
		assertFalse(grid.findViewById(R.id.progressbar_large).isShown());
	}
}
