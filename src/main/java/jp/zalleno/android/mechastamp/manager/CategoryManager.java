/*
 * Maps category keys to fixed Japanese display names.
 */
package jp.zalleno.android.mechastamp.manager;

public class CategoryManager {
	public static String getCategoryNameJa(String name) {
		// Keys must match exactly, prefix included, because two series reuse the numbers 1 to 7;
		// an unknown or null name returns null.
		return "1_clazy".equals(name) ? "はじける系" : 
				"2_cool".equals(name) ? "かっこいい系" :
				"3_funny".equals(name) ? "面白い系" : 
				"4_pretty".equals(name) ? "かわいい系" :
				"5_sorrow".equals(name) ? "悲しい系" : 
				"6_wild".equals(name) ? "ワイルド系" : 
				"7_wild2".equals(name) ? "うさぎのぴょん太" : 
				"1_kobaka".equals(name) ? "こばか" :
				"2_arts".equals(name) ? "ぺんきん１" :
				"3_colorguy".equals(name) ? "カラーガイ" :
				"4_sticker".equals(name) ? "うさぎスタンプ" :
				"5_text".equals(name) ? "うさきテキスト" :
				"6_pesogin".equals(name) ? "ぺそぎん" :
				"7_muki".equals(name) ? "むきたまご" :
				"8_panda".equals(name) ? "パンダ" : null;
	}
}
