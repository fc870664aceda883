/*
 * Builds CSS for per-domain login and home-page backgrounds from images stored in
 * fwcore.domain_setting. initBgFile empties the login/domainBg folder under the web app, writes
 * each row's image there, and records domain, repeat flag and public URL in three static parallel
 * lists. updateImage later adds, replaces or drops one domain's entry, and it throws if
 * contextPath was never set by initBgFile. getBgStyleInLogin and getBgStyleInHome look a domain up
 * in those lists and turn its URL and repeat flag into CSS rules. Of these methods only
 * updateImage is synchronized.
 */
package com.ixvito.eip.zk.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.FileUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.eip.util.DaoUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

public class BgUtils {
	
	private static final Logger log = LoggerFactory.getLogger(BgUtils.class);
	
	/**
	 * The three lists are parallel: index i of each describes the same domain, so every add or
	 * remove must touch all three together.
	 */
	private static List<String> domains = new ArrayList<>();
	private static List<Boolean> isRepeats = new ArrayList<>();
	private static List<String> paths = new ArrayList<>();;
	/**
	 * Both paths are set by initBgFile; a null contextPath is how updateImage detects that
	 * initialization never ran.
	 */
	private static String bgFolderPath;
	private static String contextPath;
	
	
	public static void initBgFile(ServletContext ctx) throws SQLException {
		Scope scope = new Scope();
		DAO dao = DaoUtils.getDAD(scope);
		try {
			//Prepare dir "login/domainBg"
			bgFolderPath = ctx.getRealPath("./login/domainBg/");
			contextPath = ctx.getContextPath();
			
			File bgFolder = new File(bgFolderPath);
			// Existing files are deleted so the folder holds only what this run writes.
			if (bgFolder.exists()) {
				//Delete the previous bg
				for (File file : bgFolder.listFiles()) {
					file.delete();
				}
			} else {
				bgFolder.mkdirs();
			}
			
			List<MapBean> beans = dao.query("select * from fwcore.domain_setting", null);
			for (MapBean bean : beans) {

				String oriFileNm = bean.get("bg_file_nm");
				byte[] fileContent = bean.get("bg_file");
				
				// Rows missing a name or content get no entry, so those domains fall back to the
				// default login style.
				if (oriFileNm == null || fileContent == null) continue;
				
				String domain = bean.get("domain");
				long time = ((Date) bean.get("update_date")).getTime();
				
				// For domain "abc", update time 1000 ms and file "bg.png" this gives
				// "abc-1000-bg.png"; each update of the row yields a different name and URL.
				String realFileNm = new StringBuilder(String.valueOf(domain)).append('-').append(time).append('-').append(oriFileNm).toString();
				// A stored name containing separators could resolve outside bgFolderPath, so such
				// rows are logged and skipped rather than written.
				if (!isInBgFolder(realFileNm)) {
					log.warn("Invalid background file name: " + oriFileNm);
					continue;
				}
				FileUtils.saveTo(fileContent, new StringBuilder(String.valueOf(bgFolderPath)).append('/').append(realFileNm).toString());
				
				domains.add(domain);
				isRepeats.add((Boolean) bean.get("is_repeat"));
				paths.add(new StringBuilder(String.valueOf(contextPath)).append("/login/domainBg/").append(realFileNm).toString());
			}
			
		} catch (Exception e) {
			log.error(e);
		} 
		
		scope.finalize();
		scope = null;
	}
	
	public synchronized static void updateImage(MapBean bean) throws IOException {
		
		if (contextPath == null) {
			throw new RuntimeException("This context may not be initialized successfully.");
		}
		
		String domain = bean.get("domain");
		String oriFileNm = bean.get("bg_file_nm");
		byte[] fileContent = bean.get("bg_file");
		
		int i = domains.indexOf(domain);
		
		// A cleared name or content removes the domain from all three lists; its file stays on
		// disk.
		if (oriFileNm == null || fileContent == null) {
			
			if (i >= 0) {//remove the record
				domains.remove(i);
				isRepeats.remove(i);
				paths.remove(i);
			}
			
			return;
		}
		
		long time = ((Date) bean.get("update_date")).getTime();
		Boolean isRepeat = bean.get("is_repeat");
		String realFileNm = new StringBuilder(String.valueOf(domain)).append('-').append(time).append('-').append(oriFileNm).toString();
		// Unlike initBgFile, a bad name here is reported to the caller instead of being skipped.
		if (!isInBgFolder(realFileNm)) {
			throw new IOException("Invalid background file name: " + oriFileNm);
		}
		FileUtils.saveTo(fileContent, new StringBuilder(String.valueOf(bgFolderPath)).append('/').append(realFileNm).toString());
		String path = new StringBuilder(String.valueOf(contextPath)).append("/login/domainBg/").append(realFileNm).toString();
		
		// A new domain is appended to every list; a known one keeps its index and only its flag
		// and URL change.
		if (i < 0) {
			domains.add(domain);
			isRepeats.add(isRepeat);
			paths.add(path);
		} else {
			isRepeats.set(i, isRepeat);
			paths.set(i, path);
		}
	}
	
	
	public static String getBgStyleInLogin(String domain) {
		
		Boolean isRepeat;
		String bgUrl = null;
		String pccBg;
		
		// An unknown domain gets the first default image and no body rule; a known one gets a
		// second image plus a body rule with its own background.
		int i = domains.indexOf(domain);
		if (i < 0) {
			isRepeat = false;
			pccBg = Executions.encodeURL("~./pcc/eip/login/background.png");
		} else {
			isRepeat = isRepeats.get(i);
			bgUrl = paths.get(i);
			pccBg = Executions.encodeURL("~./pcc/eip/login/background2.png");
		}
		
		StringBuilder style = new StringBuilder();
		style.append(".z-page{")
			.append("background-image:url(").append(pccBg).append(");")
			.append("background-repeat:no-repeat;")
			.append("background-position:center 100px;")
			.append("}");
		
		if (i >= 0) {
			style.append("body{")
				.append("background-image:url(").append(bgUrl).append(");")
				.append("background-repeat:").append(isRepeat ?  "repeat;" : "no-repeat;")
				.append("background-position:").append(isRepeat ?  "0px 0px;" : "center;")
				.append("}");
		}

		return style.toString();
	}
	
	/**
	 * Both paths are canonicalized and compared, so the name passes only if it resolves directly
	 * inside the folder; "a-1-sub/x.png" fails because its parent is the subfolder a-1-sub.
	 */
	private static boolean isInBgFolder(String realFileNm) throws IOException {
		File base = new File(String.valueOf(bgFolderPath)).getCanonicalFile();
		File target = new File(base, realFileNm).getCanonicalFile();
		return base.equals(target.getParentFile());
	}
	
	public static String getBgStyleInHome(String domain) {
		
		// Unlike the login variant, an unknown domain yields null rather than a default style.
		int i = domains.indexOf(domain);
		if (i < 0) {
			return null;
		}
		
		Boolean isRepeat = isRepeats.get(i);
		String bgUrl = paths.get(i);
		
		String style = new StringBuilder("body{")
			.append("background-image:url(").append(bgUrl).append(");")
			.append("background-repeat:").append(isRepeat ?  "repeat;" : "no-repeat;")
			.append("background-position:").append(isRepeat ?  "0px 0px;" : "center;")
			.append("}").toString();

		return style;
	}
}
