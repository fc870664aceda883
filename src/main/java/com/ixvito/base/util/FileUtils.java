package com.ixvito.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 檔案工具.
 */
public class FileUtils {

	private FileUtils() {
	}

	/** 將內容寫入檔案 (覆寫) */
	public static void saveTo(byte[] content, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	/** @return 檔案內容 */
	public static byte[] toByteArray(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}
}
