/*
 * Holds one compile-time debug flag, set true, for utility code.
 */
package com.garravan.android.utility;

public final class Consts {
	public static final boolean DEBUG = true;
}
