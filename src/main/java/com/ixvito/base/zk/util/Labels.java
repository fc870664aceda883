package com.ixvito.base.zk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.ixvito.base.util.LocaleUtils;

/**
 * The program's texts, kept as ZK label properties on the class path: i3-label.properties (English,
 * the base) and i3-label_&lt;locale&gt;.properties beside it (UTF-8). A text is looked up in the
 * file of the full locale (zh_TW), then of its language (zh), then in the base file; a key found
 * nowhere yields the key itself, so a missing text shows which key lacks.
 * <p>
 * Arguments are formatted into the text with {@link MessageFormat} ({0}, {1} ...; a single quote
 * in such a text is written twice). Without arguments the text is returned as it stands.
 * <p>
 * Not ZK's Labels: there getLabel(String,String) means a default value; here every argument after
 * the key is a format argument.
 */
public class Labels {
	/** Base name of the label files on the class path. */
	public static final String BASE_NAME = "i3-label";

	/**
	 * One Properties per locale suffix, loaded once; a suffix with no file is cached empty, so its
	 * file is not searched again. Two threads may load the same suffix at once, and the later put
	 * keeps an equal copy.
	 */
	private static final Map<String, Properties> FILES = new ConcurrentHashMap<String, Properties>();

	/** The text of key in the current locale, formatted with args. */
	public static String getLabel(String key, Object... args) {
		return getLabel(LocaleUtils.getCurrentClosestLocale(), key, args);
	}

	/** The text of key in locale, formatted with args. */
	public static String getLabel(Locale locale, String key, Object... args) {
		String text = lookup(locale, key);
		if (text == null) {
			// A key found in no file comes back as itself, so the result is never null.
			return key;
		}
		// Without arguments MessageFormat is skipped, so quotes and braces stay as written: "It's
		// {0}" comes back unchanged.
		if (args == null || args.length == 0) {
			return text;
		}
		// The locale also formats numbers and dates: "Total {0}" with 1234 under Locale.US gives
		// "Total 1,234".
		return new MessageFormat(text, locale).format(args);
	}

	/**
	 * The text of key in locale, formatted with the texts of argKeys (each argument is itself a
	 * label key, e.g. "eip.login.msg.required" with {"eip.login.label.account"}).
	 */
	public static String getLabelWithKeyArgs(Locale locale, String key, String[] argKeys) {
		Object[] args = new Object[argKeys.length];
		for (int i = 0; i < argKeys.length; i++) {
			// Each argument key is looked up in the same locale; an unknown one shows as its key.
			args[i] = getLabel(locale, argKeys[i]);
		}
		return getLabel(locale, key, args);
	}

	private static String lookup(Locale locale, String key) {
		if (locale != null) {
			// For zh_TW the files tried are zh_TW, then zh, then the base file; a locale with only
			// a language skips the first step.
			if (locale.getCountry().length() > 0) {
				String text = file(locale.getLanguage() + "_" + locale.getCountry()).getProperty(key);
				if (text != null) {
					return text;
				}
			}
			if (locale.getLanguage().length() > 0) {
				String text = file(locale.getLanguage()).getProperty(key);
				if (text != null) {
					return text;
				}
			}
		}
		// A null locale goes straight to the base file.
		return file("").getProperty(key);
	}

	/** The label file of a locale suffix ("" = the base file), empty when there is none. */
	private static Properties file(String suffix) {
		Properties props = FILES.get(suffix);
		if (props == null) {
			props = new Properties();
			String name = BASE_NAME + (suffix.length() > 0 ? "_" + suffix : "") + ".properties";
			// The context class loader sees the web application's resources; the class's own
			// loader is used when the thread has none.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = Labels.class.getClassLoader();
			}
			InputStream in = cl.getResourceAsStream(name);
			if (in != null) {
				try {
					try {
						// Read as UTF-8, unlike Properties.load(InputStream), which reads
						// ISO-8859-1.
						props.load(new InputStreamReader(in, "UTF-8"));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// A file that exists but cannot be read fails here and is not cached as empty.
					throw new IllegalStateException("Cannot read " + name, e);
				}
			}
			FILES.put(suffix, props);
		}
		return props;
	}
}
