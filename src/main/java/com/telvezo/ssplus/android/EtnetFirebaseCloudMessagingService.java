/*
 * Keeps the price-alert topic in a static field and renames it from the current language each time
 * the language changes.
 */
package com.telvezo.ssplus.android;

import common.AppConstants;
import common.AppLog;

/**
 * A plain stand-in of the push-message service: this build has no push service. It keeps the
 * topic of price-alert pushes, one per language, and moves it when the language changes.
 */
public class EtnetFirebaseCloudMessagingService {

	public static String topic = "alerts_en";

	/** The language was previousLanguage: subscribe to the topic of the new one. */
	public static void onLanguageChanged(String previousLanguage) {
		// The new topic is "alerts_" plus AppConstants.getLanguageParam(), so a param of X gives
		// "alerts_X". The old and new topics are logged before the field is replaced.
		String next = "alerts_" + AppConstants.getLanguageParam();
		AppLog.info("push", "topic " + topic + " -> " + next + " (language was " + previousLanguage + ")");
		topic = next;
	}
}
