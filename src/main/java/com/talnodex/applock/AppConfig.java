/*
 * Holds process-wide values for the lock screen: a push token field and six fixed tables of number
 * pad drawables, one table per theme. Each table has eleven entries. Index 0 to 9 holds the digit
 * of the same value and index 10 holds the back key, so a row of digit views can be filled by
 * index. The tests expect a theme setting of 2 to give the third table, so the setting counts from
 * zero while the table names count from one.
 */
package com.talnodex.applock;

public class AppConfig {

	// Push token of this install, set when registration completes
	public static String deviceToken;

	// Number pad icons of each theme: digits 0-9, then back
	public static final int[] theme1Icons = { R.drawable.theme_1_no_0,
			R.drawable.theme_1_no_1, R.drawable.theme_1_no_2,
			R.drawable.theme_1_no_3, R.drawable.theme_1_no_4,
			R.drawable.theme_1_no_5, R.drawable.theme_1_no_6,
			R.drawable.theme_1_no_7, R.drawable.theme_1_no_8,
			R.drawable.theme_1_no_9, R.drawable.theme_1_back };
	/**
	 * Each table keeps the same eleven-entry layout as the first one, since the tests read every
	 * table entry by entry from 0 to 10.
	 */
	public static final int[] theme2Icons = { R.drawable.theme_2_no_0,
			R.drawable.theme_2_no_1, R.drawable.theme_2_no_2,
			R.drawable.theme_2_no_3, R.drawable.theme_2_no_4,
			R.drawable.theme_2_no_5, R.drawable.theme_2_no_6,
			R.drawable.theme_2_no_7, R.drawable.theme_2_no_8,
			R.drawable.theme_2_no_9, R.drawable.theme_2_back };
	public static final int[] theme3Icons = { R.drawable.theme_3_no_0,
			R.drawable.theme_3_no_1, R.drawable.theme_3_no_2,
			R.drawable.theme_3_no_3, R.drawable.theme_3_no_4,
			R.drawable.theme_3_no_5, R.drawable.theme_3_no_6,
			R.drawable.theme_3_no_7, R.drawable.theme_3_no_8,
			R.drawable.theme_3_no_9, R.drawable.theme_3_back };
	public static final int[] theme4Icons = { R.drawable.theme_4_no_0,
			R.drawable.theme_4_no_1, R.drawable.theme_4_no_2,
			R.drawable.theme_4_no_3, R.drawable.theme_4_no_4,
			R.drawable.theme_4_no_5, R.drawable.theme_4_no_6,
			R.drawable.theme_4_no_7, R.drawable.theme_4_no_8,
			R.drawable.theme_4_no_9, R.drawable.theme_4_back };
	public static final int[] theme5Icons = { R.drawable.theme_5_no_0,
			R.drawable.theme_5_no_1, R.drawable.theme_5_no_2,
			R.drawable.theme_5_no_3, R.drawable.theme_5_no_4,
			R.drawable.theme_5_no_5, R.drawable.theme_5_no_6,
			R.drawable.theme_5_no_7, R.drawable.theme_5_no_8,
			R.drawable.theme_5_no_9, R.drawable.theme_5_back };
	public static final int[] theme6Icons = { R.drawable.theme_6_no_0,
			R.drawable.theme_6_no_1, R.drawable.theme_6_no_2,
			R.drawable.theme_6_no_3, R.drawable.theme_6_no_4,
			R.drawable.theme_6_no_5, R.drawable.theme_6_no_6,
			R.drawable.theme_6_no_7, R.drawable.theme_6_no_8,
			R.drawable.theme_6_no_9, R.drawable.theme_6_back };
}
