/*
 * Holds fixed setting values in an enum. getSetting returns the text tied to each id.
 */
package com.telvezo.util;

/**
 * The trading system's settings the tickets read, as text.
 */
public class SysSettings {

	public enum SysSettingId {
		/** The days a good-till order may be given, today included. */
		GOOD_TILL_DATE("5");

		private final String value;

		SysSettingId(String value) {
			this.value = value;
		}
	}

	public static String getSetting(SysSettingId id) {
		return id.value;
	}
}
