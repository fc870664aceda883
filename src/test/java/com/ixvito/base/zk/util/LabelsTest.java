/*
 * Checks the label lookup in Labels and BaseLabels: argument formatting, keys passed as arguments,
 * what an unknown key returns and the fallback for a locale that has no file of its own. The last
 * test loads the base properties file as UTF-8. It then scans every Java source under the main
 * package for getLabel and getLabelWithKeyArgs calls that name a key as a string literal, and
 * fails listing each such key that has no text.
 */
package com.ixvito.base.zk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LabelsTest {

	@Test
	void formatsArguments() {
		assertEquals("Account is required.", Labels.getLabel(Locale.ENGLISH, "base.msg.required", "Account"));
		// The integer argument is formatted into the text, and the expected string keeps its
		// trailing space.
		assertEquals("Failed so far: 3. ", Labels.getLabel(Locale.ENGLISH, "eip.login.msg.loginFailTimes", 3));
		assertEquals("The password was wrong 5 times in a row, so the account is locked. Use \"Forgot password\" to set a new password.",
				Labels.getLabel(Locale.ENGLISH, "eip.login.msg.loginFailAndLockDueToMaxErr",
						new Object[] { 5, Labels.getLabel(Locale.ENGLISH, "eip.login.btn.forgotPwd") }));
	}

	@Test
	void keyArgumentsAreResolvedFirst() {
		// Each array element is looked up as a key first, and its text becomes the argument, so
		// "eip.login.label.captcha" is shown as "Verification code" inside the wrong-value
		// message.
		assertEquals("Verification code is wrong.", Labels.getLabelWithKeyArgs(Locale.ENGLISH, "eip.login.msg.wrongValue",
				new String[] { "eip.login.label.captcha" }));
	}

	@Test
	void missingKeyYieldsTheKey() {
		assertEquals("no.such.key", Labels.getLabel(Locale.ENGLISH, "no.such.key"));
		// An unknown key is returned as is, even when arguments are given.
		assertEquals("no.such.key", Labels.getLabel(Locale.ENGLISH, "no.such.key", "x"));
	}

	@Test
	void localeWithoutOwnFileFallsBackToTheBaseFile() {
		// Traditional Chinese for Taiwan gets the English base text here, so the test expects no
		// separate file for that locale on the test class path.
		assertEquals("Close", Labels.getLabel(Locale.TAIWAN, "base.btn.close"));
		assertEquals("Close", BaseLabels.getButtonLabelOfClose());
	}

	/** Every key that the code names literally has a text. */
	@Test
	void everyKeyTheCodeReadsHasAText() throws IOException {
		Properties texts = new Properties();
		InputStreamReader in = new InputStreamReader(new FileInputStream("src/main/resources/i3-label.properties"),
				StandardCharsets.UTF_8);
		try {
			texts.load(in);
		} finally {
			in.close();
		}
		// Captures the first string-literal argument made of word characters and dots, allowing
		// one dotted name such as Locale.ENGLISH or locale before it; for
		// Labels.getLabel(Locale.ENGLISH, "base.msg.required", ...) group 1 is base.msg.required.
		// Keys built from variables or concatenation are not matched.
		Pattern call = Pattern.compile("getLabel(?:WithKeyArgs)?\\(\\s*(?:[\\w.]+\\s*,\\s*)?\"([\\w.]+)\"");
		// Takes everything from getLabelWithKeyArgs( up to the first brace pair of a new String[]
		// literal, without crossing a semicolon, so group 1 is only the array body; the next
		// pattern then pulls each quoted key out of it.
		Pattern keyArgs = Pattern.compile("getLabelWithKeyArgs\\([^;]*?new String\\[\\]\\s*\\{([^}]*)\\}");
		Pattern quoted = Pattern.compile("\"([\\w.]+)\"");
		List<String> missing = new ArrayList<String>();
		List<File> files = new ArrayList<File>();
		collect(new File("src/main/java/com/ixvito"), files);
		for (File f : files) {
			String src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// A cheap filter: only sources mentioning Labels, which also covers BaseLabels, are
			// scanned with the patterns.
			if (!src.contains("Labels")) {
				continue;
			}
			Matcher m = call.matcher(src);
			while (m.find()) {
				check(m.group(1), texts, f, missing);
			}
			m = keyArgs.matcher(src);
			while (m.find()) {
				Matcher k = quoted.matcher(m.group(1));
				while (k.find()) {
					check(k.group(1), texts, f, missing);
				}
			}
		}
		// The message lists each missing key followed by its source file name, and a key appears
		// once per place it occurs.
		assertTrue(missing.isEmpty(), "keys without text: " + missing);
	}

	/**
	 * Adds the key with its file name unless the properties hold it or it is one of the exempted
	 * keys.
	 */
	private static void check(String key, Properties texts, File f, List<String> missing) {
		// computed keys end with a dot or take a suffix at run time
		if (!texts.containsKey(key) && !key.endsWith(".") && !key.equals("eip.home.title.serverType")
				&& !key.equals("eip.admin.label.mailPriority")) {
			missing.add(key + " (" + f.getName() + ")");
		}
	}

	/**
	 * Walks the tree depth first and gathers only files ending in .java.
	 */
	private static void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		// listFiles returns null when the path is not a readable directory, for example when the
		// tests run from another working directory, and the walk then just stops there.
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, out);
			} else if (f.getName().endsWith(".java")) {
				out.add(f);
			}
		}
	}
}
