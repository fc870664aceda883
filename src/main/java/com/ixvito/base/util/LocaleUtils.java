package com.ixvito.base.util;

import java.util.Locale;

import com.ixvito.base.conf.BaseSysConf;

/**
 * 語系工具. 系統支援的語系: en, zh_TW, zh_CN, vi_VN, in_ID, ja_JP, ko_KR.
 */
public class LocaleUtils {

	public static final Locale VI = new Locale("vi", "VN");

	/** 支援的語系, 第一個為預設 */
	private static final String[] SUPPORTED = { "en", "zh_TW", "zh_CN", "vi_VN", "in_ID", "ja_JP", "ko_KR" };

	/**
	 * Each thread keeps its own value. A pooled thread keeps it across requests until
	 * setCurrent(null) removes it.
	 */
	private static final ThreadLocal<Locale> current = new ThreadLocal<Locale>();

	private LocaleUtils() {
	}

	/** @return 目前執行緒 (請求) 的語系; 未設定時為 null */
	public static Locale getCurrent() {
		return current.get();
	}

	/** 設定目前執行緒 (請求) 的語系; null 表示清除 */
	public static void setCurrent(Locale locale) {
		if (locale == null) {
			// Calling remove drops the thread's entry instead of storing null in it.
			current.remove();
		} else {
			current.set(locale);
		}
	}

	/** @return 與目前語系最接近的支援語系; 未設定目前語系時為 en */
	public static Locale getCurrentClosestLocale() {
		Locale locale = getCurrent();
		// With nothing set, the result is the first entry of SUPPORTED, "en".
		return locale == null ? getLocale(SUPPORTED[0]) : getClosestLocale(locale);
	}

	/**
	 * @param locale 例如 zh_TW, zh-TW, zh_HK, en_US
	 * @return 最接近的支援語系名稱 (同語言時依國別挑選, 中文以 TW/HK/MO 為繁體, 其他為簡體); 無相同語言時為 en
	 */
	public static String getClosestLocale(String locale) {
		if (locale == null) {
			return SUPPORTED[0];
		}
		// Both "_" and "-" separate parts. For example, "zh-hk" gives language "zh" and country
		// "HK", so the result is "zh_TW".
		String[] parts = locale.split("[_-]");
		// "id" is normalized to "in", so "id_ID" matches "in_ID".
		String language = normalizeLanguage(parts[0]);
		String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ENGLISH) : "";
		if ("zh".equals(language)) {
			return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "zh_TW" : "zh_CN";
		}
		// Only the language is compared, and the first entry with that language wins. So "ja" and
		// "ja_XX" both give "ja_JP".
		for (String supported : SUPPORTED) {
			if (supported.split("_")[0].equals(language)) {
				return supported;
			}
		}
		return SUPPORTED[0];
	}

	/** @return 最接近的支援語系 */
	public static Locale getClosestLocale(Locale locale) {
		return getLocale(getClosestLocale(locale == null ? null : locale.toString()));
	}

	/**
	 * @param locale 例如 zh_TW, en
	 */
	public static Locale getLocale(String locale) {
		// locale must not be null. It gives at most language, country and variant: "zh_TW" gives
		// Locale("zh", "TW", "").
		String[] parts = locale.split("[_-]");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** @return 語系的顯示名稱 (組態 lang.label.&lt;locale&gt;) */
	public static String getLocaleLabel(String locale) {
		return BaseSysConf.getInstance().getString("lang.label." + locale);
	}

	/** @return 最接近的支援語系的顯示名稱 */
	public static String getClosestLocaleLabel(String locale) {
		return getLocaleLabel(getClosestLocale(locale));
	}

	/** @return 兩語系的語言是否相同 */
	public static boolean isLanguageEquals(String locale1, String locale2) {
		// Neither argument may be null. Only the normalized language is compared, so "id_ID"
		// equals "in".
		return normalizeLanguage(locale1.split("[_-]")[0]).equals(normalizeLanguage(locale2.split("[_-]")[0]));
	}

	/** 語言代碼轉小寫, 印尼文的 id 與 in 視為相同 (in) */
	private static String normalizeLanguage(String language) {
		String lang = language.toLowerCase(Locale.ENGLISH);
		return "id".equals(lang) ? "in" : lang;
	}
}
