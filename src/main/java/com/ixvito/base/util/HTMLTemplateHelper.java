package com.ixvito.base.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Fills HTML templates kept on the classpath.
 * <p>
 * A template is the UTF-8 file {@code <baseName>[_<locale>].html}; its placeholders are written
 * {@code ${name}}. The locale variant is looked up first, from the most specific to the plain one
 * (e.g. {@code x_zh_TW.html}, {@code x_zh.html}, {@code x.html}).
 * </p>
 */
public class HTMLTemplateHelper {

	private static final String SUFFIX = ".html";

	/**
	 * Loads the template of baseName for locale and replaces each {@code ${key}} of data with its
	 * value as it is (values may hold HTML, e.g. links); a null value becomes empty.
	 *
	 * @param baseName classpath path of the template without locale part and suffix, e.g.
	 *            "com/ixvito/eip/conf/resetPwdMailTemplate"
	 * @param locale locale of the reader, may be null (plain template)
	 * @param data placeholder values, may be null
	 * @throws FileNotFoundException no template (neither variant nor plain) exists
	 * @throws IOException the template cannot be read
	 */
	public static String getHTML(String baseName, Locale locale, Map<String, String> data) throws IOException {
		URL url = findTemplate(baseName, locale);
		if (url == null) {
			throw new FileNotFoundException("Template not found: " + baseName + SUFFIX);
		}
		String html;
		InputStream in = url.openStream();
		try {
			html = new String(IOUtils.toByteArray(in), "UTF-8");
		} finally {
			in.close();
		}
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				html = html.replace("${" + entry.getKey() + "}", value);
			}
		}
		return html;
	}

	private static URL findTemplate(String baseName, Locale locale) {
		if (locale != null) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if (language.length() > 0 && country.length() > 0) {
				URL url = ResourceUtils.getResource(baseName + "_" + language + "_" + country + SUFFIX);
				if (url != null) {
					return url;
				}
			}
			if (language.length() > 0) {
				URL url = ResourceUtils.getResource(baseName + "_" + language + SUFFIX);
				if (url != null) {
					return url;
				}
			}
		}
		return ResourceUtils.getResource(baseName + SUFFIX);
	}
}
