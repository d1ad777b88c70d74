/*
 * A "modSettings" message holding settings as pairs of string keys and values.
 */
package com.telvezo.nstd.msg;

import java.util.HashMap;
import java.util.Map;

/** Sets the client's settings on the trade server, e.g. "lang". */
public class ModSettingsRequest extends MsgBase {

	private static final long serialVersionUID = 1L;
	private HashMap<String, String> settings = new HashMap<String, String>();

	public ModSettingsRequest() {
		super("modSettings");
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	/**
	 * The map is copied, so later changes to the caller's map don't reach the request. getSettings
	 * returns the live map, where entries can be put directly.
	 */
	public void setSettings(Map<String, String> settings) {
		this.settings = new HashMap<String, String>(settings);
	}
}
