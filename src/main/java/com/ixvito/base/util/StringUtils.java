/*
 * String helpers built on commons-lang, SLF4J formatting, MessageDigest and java.util.Base64. All
 * of them share one UTF-8 charset and one SecureRandom. The trim helpers differ only in how null
 * and empty results are mapped.
 */
package com.ixvito.base.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.helpers.MessageFormatter;

/**
 * 字串工具.
 */
public class StringUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Created once and shared by every call to getRandomAlphanumeric.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtils() {
	}

	/** null, 空字串或只有空白時為 true */
	public static boolean isBlank(String str) {
		return org.apache.commons.lang.StringUtils.isBlank(str);
	}

	/** null 或空字串時為 true */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 去除前後空白; null 傳回 null */
	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/** 去除前後空白; null 傳回空字串 */
	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}

	/** 去除前後空白; 結果為空字串或 null 時傳回 null */
	public static String trimToNull(String str) {
		String s = trim(str);
		// Trimming first means whitespace-only input such as "  " also comes back as null.
		return isEmpty(s) ? null : s;
	}

	/**
	 * 以 separator (字面值) 分割字串, 每段去除前後空白.
	 */
	public static String[] splitAndTrim(String str, String separator) {
		// Adjacent separators keep an empty token, so "a, ,b" split by "," gives "a", "", "b"
		// after trimming; null input yields null.
		String[] parts = org.apache.commons.lang.StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
		if (parts == null) {
			return null;
		}
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * 以參數依序取代 pattern 中的 {}.
	 */
	public static String format(String pattern, Object... args) {
		return MessageFormatter.arrayFormat(pattern, args).getMessage();
	}

	/**
	 * @return 字串 (UTF-8) 的 MD5 值, 小寫十六進位
	 */
	public static String toMD5Hex(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two digits, high nibble first. Masking with 0xF drops the sign
				// extension, so byte -1 becomes "ff", and 0x0A keeps its leading zero as "0a".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return 長度為 length 的隨機英數字串
	 */
	public static String getRandomAlphanumeric(int length) {
		// A start and end of 0 let the library choose its default range, narrowed to letters and
		// digits.
		return RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);
	}

	/**
	 * Base64 解碼為字串 (UTF-8).
	 */
	public static String decodeBase64(String base64) {
		byte[] bytes = decodeBase64ToByteArray(base64);
		return bytes == null ? null : new String(bytes, UTF8);
	}

	/**
	 * Base64 解碼.
	 */
	public static byte[] decodeBase64ToByteArray(String base64) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as the line breaks
		// in wrapped input.
		return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
	}
}
