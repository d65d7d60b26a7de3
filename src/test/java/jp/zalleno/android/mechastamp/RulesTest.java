/*
 * Checks rules that need no host setup: the plist reader, the screen-ratio gcd and the attribute
 * handling of two shared layouts. Each test runs on Robolectric directly, without AppTestBase.
 */
package jp.zalleno.android.mechastamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zalleno.android.mechastamp.dao.plist.Dictionary;
import jp.zalleno.android.mechastamp.manager.PlistManager;
import jp.zalleno.android.mechastamp.view.ReactiveLinearLayout;
import jp.zalleno.android.mechastamp.view.TitleBarLayout;

/** The rules the stamp data, the top screen and the shared views rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Wraps a body in the plist root element and gives it as UTF-8 bytes.
	 */
	private static InputStream plist(String body) {
		return new ByteArrayInputStream(("<plist version=\"1.0\">" + body + "</plist>")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void plistKeepsKeyedValuesAndRejectsAValueWithoutKey() throws Exception {
		Dictionary root = PlistManager.read(plist("<dict><key>payment</key><true/>"
				+ "<key>PackageList</key><array><string>2</string><dict><key>id</key><string>3</string></dict></array>"
				+ "</dict>"));
		// The first parsed dictionary is the outer dict; <true/> reads back as the string "true",
		// and an array becomes an ArrayList that mixes strings and Dictionary values.
		Dictionary dict = root.getDictionaries().get(0);
		assertEquals("true", dict.getValue("payment"));
		ArrayList<?> list = (ArrayList<?>) dict.getValue("PackageList");
		assertEquals("2", list.get(0));
		assertEquals("3", ((Dictionary) list.get(1)).getValue("id"));

		try {
			// A value with no key before it makes the reader throw an Error, not an Exception,
			// with a message that starts with the text checked below.
			PlistManager.read(plist("<dict><string>orphan</string></dict>"));
			fail();
		} catch (Error expected) {
			assertTrue(expected.getMessage().startsWith("keyがありません。"));
		}
	}

	@Test
	public void gcdReducesTheScreenToItsAspectRatio() {
		// 720 by 1280 gives 80, so the screen reduces to 9:16; a negative input still gives 2, and
		// 0 with 7 gives 7.
		assertEquals(80, TopActivity.gcd(720, 1280));
		assertEquals(2, TopActivity.gcd(-4, 6));
		assertEquals(7, TopActivity.gcd(0, 7));
	}

	@Test
	public void layoutAttributesTakeTheirDefaultsOrNameAMissingHandler() {
		Context context = RuntimeEnvironment.getApplication();
		// With no attributes at all, the constructor must not throw.
		new ReactiveLinearLayout(context, Robolectric.buildAttributeSet().build());
		try {
			// bOnClick names a handler method; a name that cannot be found throws
			// IllegalArgumentException with that name as its message.
			new TitleBarLayout(context, Robolectric.buildAttributeSet()
					.addAttribute(R.attr.bOnClick, "onClickNowhere").build());
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("onClickNowhere", expected.getMessage());
		}
	}
}
