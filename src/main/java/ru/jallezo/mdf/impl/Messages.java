package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the resource bundle named after this class.
 */
public final class Messages {

	private static final ResourceBundle bundle;

	private Messages() {
	}

	static {
		ResourceBundle newRb;
		try {
			newRb = ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException e) {
			// every lookup in this bundle fails, so getString returns the key
			newRb = new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		bundle = newRb;
	}

	/**
	 * Returns the message for the key, or the key itself if the bundle has no entry for it.
	 */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			return key;
		}
	}
}
