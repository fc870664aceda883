/*
 * Computes tree paths for menus and resolves menu icons to URLs and image bytes. A tree path is
 * the parent's path plus the entry's own id and a slash, so a parent's path must be set before its
 * children's. Icon URLs are the row's picture path with a prefix from getMenuIconContextPath, or a
 * configured default icon when no picture is set. getMenuIconAImage maps such a URL to a file in
 * this web app's folder or a sibling app's folder and loads its bytes, falling back to null or a
 * transparent gif.
 */
package com.ixvito.eip.zk.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.FileUtils;
import com.ixvito.base.util.IOUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ResourceUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.eip.bean.EipModMenu;
import com.ixvito.eip.conf.SysConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;

import org.zkoss.image.AImage;
import org.zkoss.zk.ui.WebApp;

public class MenuUtils {
	
	private static final Logger log = LoggerFactory.getLogger(MenuUtils.class);
	
	/**
	 * Top-level entries start from "/SYS_ID/", others from the parent's stored TREE_PATH, so the
	 * parent must be saved first; SYS_ID 3 with menu 7 gives "/3/7/", and its child 9 gives
	 * "/3/7/9/".
	 */
	public static void setSysMenuTreePath(DAO dao, MapBean bean) throws SQLException {
		String parentPath;
		
		if (bean.get("PARENT_ID") == null) {
			parentPath = new StringBuilder()
				.append('/')
				.append((Object) bean.get("SYS_ID"))
				.append('/')
				.toString();
		} else {
			parentPath = (String) dao.queryUnique(
					"SELECT TREE_PATH FROM FWCORE.EIP_SYS_MENU WHERE SYS_MENU_ID=:SYS_MENU_ID "
					, MapUtils.newHashMap(
							new Object[] {"SYS_MENU_ID", bean.get("PARENT_ID")}
					)
					, true
					, MapUtils.newHashMap(new Object[]{"TREE_PATH", String.class})
			);
		}
		
		String newPath = new StringBuilder()
				.append(parentPath)
				.append((Object) bean.get("SYS_MENU_ID"))
				.append('/')
				.toString();
		
		bean.put("TREE_PATH", newPath);
	}
	
	/**
	 * Same scheme with the module id as root, reading the parent's path from the parent object,
	 * which must already have one.
	 */
	public static void setModMenuTreePath(EipModMenu bean) {
		String parentPath;
		
		if (bean.getParent() == null) {
			parentPath = new StringBuilder()
				.append('/')
				.append(bean.getModule().getId())
				.append('/')
				.toString();
		} else {
			parentPath = bean.getParent().getTreePath();
		}
		
		String newPath = new StringBuilder()
				.append(parentPath)
				.append(bean.getId())
				.append('/')
				.toString();
		
		bean.setTreePath(newPath);
	}
	
	/**
	 * Expects lowercase keys; with no picture, a row with a url gets the program icon, one with a
	 * sys_menu_id the folder icon, any other the system icon.
	 */
	public static String getMenuIconPath(MapBean node) {
		if (node == null) return null;
		String picPath = node.get("pic_path");
		if (StringUtils.isBlank(picPath)) {
			if (!StringUtils.isBlank((String) node.get("url"))) {
				return SysConf.I.getString("eip.defaultMenuIcon.prog");
			} else if (node.get("sys_menu_id") != null){
				return SysConf.I.getString("eip.defaultMenuIcon.folder");
			} else {
				return SysConf.I.getString("eip.defaultMenuIcon.sys");
			}
		}
		return new StringBuilder(getMenuIconContextPath((String) node.get("context_path"))).append(picPath).toString();
	}
	
	/**
	 * Expects uppercase keys; a row with MAX_WINDOW uses its own CONTEXT_PATH, while others look
	 * up the system's context path by SYS_ID, queried only when PIC_PATH is set.
	 */
	public static String getMenuIconPath(DAO dao, MapBean bean) throws SQLException {
		if (bean == null) return null;
		
		boolean isPicPathNull = StringUtils.isBlank((String) bean.get("PIC_PATH"));
		
		if (bean.containsKey("MAX_WINDOW")) {
			
			if (isPicPathNull) {
				return SysConf.I.getString("eip.defaultMenuIcon.sys");
			}
			
			return new StringBuilder(getMenuIconContextPath((String) bean.get("CONTEXT_PATH"))).append((String) bean.get("PIC_PATH")).toString();
			
		} else {//Module
			
			if (isPicPathNull) {
				if (StringUtils.isBlank((String) bean.get("URL"))) {
					return SysConf.I.getString("eip.defaultMenuIcon.folder");
				} else {
					return SysConf.I.getString("eip.defaultMenuIcon.prog");
				}
			}
			
			String systemContexPath = (String) dao.queryUnique("SELECT CONTEXT_PATH FROM FWCORE.EIP_SYSTEM WHERE SYS_ID=:SYS_ID"
					, MapUtils.newHashMap(new Object[] {"SYS_ID", bean.get("SYS_ID")})
			);
			
			return new StringBuilder(getMenuIconContextPath(systemContexPath)).append((String) bean.get("PIC_PATH")).toString();
		}
	}
	
	public static String getMenuIconPath(String picPath) {
		if (StringUtils.isBlank(picPath)) return null;
		
		return picPath;
	}
	
	/**
	 * With current context "/eip": null or "/eip" gives "", "/hr" gives "/../hr", and a value
	 * without a leading slash is returned as is.
	 */
	public static String getMenuIconContextPath(String contextPath) {
		if (contextPath == null || Executions.getCurrent().getContextPath().equals(contextPath)) {
			return "";
		} else if (contextPath.startsWith("/")) {
			return new StringBuilder().append("/..").append(contextPath).toString();
		} else {
			return contextPath;
		}
	}
	
	public static AImage getMenuIconAImage(MapBean menu, boolean nullWhenNotFound) throws IOException {
		String path = getMenuIconPath(menu);
		
		byte[] content;
		try {
			String originPicPath = menu.get("pic_path");
			// Rejecting a raw "/../" prefix means that form can only come from the context-path
			// prefix.
			if (originPicPath != null && originPicPath.startsWith("/../")) {
				throw new RuntimeException("path cannot start with '/../'");
			}
			
			File vfsFolder = null;
			File apFolder = null;
			
			int pos = 0;
			WebApp app = Executions.getCurrent().getSession().getWebApp();
			String eipRealPath = app.getRealPath(".");
			
			// For "/../hr/img/a.png", pos is 6, apName is "hr", a sibling folder named "hr" or
			// starting with "hr.war" is used, and "/img/a.png" is appended to it.
			if (path.startsWith("/../")) { //other AP or AP context path start with '/../'
				pos = path.indexOf('/', 4);
				String apName = path.substring(4, pos);
				String apWarName = new StringBuilder(apName).append(".war").toString();
				
				vfsFolder = new File(eipRealPath + "/..");
				for (File file : vfsFolder.listFiles()) {
					if (file.isDirectory() && (file.getName().equals(apName) || file.getName().startsWith(apWarName))) {
						apFolder = file;
						break;
					}
				}
			} else if (path.startsWith("/")) {
				pos = 0;
				apFolder = new File(eipRealPath);
			}
			
			// Relative paths, and "/../" paths with no matching sibling folder, end here as not
			// found.
			if (apFolder == null) {
				log.debug("vfs folder:{}", vfsFolder == null ? null : vfsFolder.getPath());
				throw new FileNotFoundException(path);
			}
			
			File imgFile = new File(new StringBuilder(apFolder.getPath()).append(path.substring(pos)).toString());
			content = FileUtils.toByteArray(imgFile);
		} catch (Exception e) {
			log.warn(e.getLocalizedMessage());
			if (nullWhenNotFound) {
				return null;
			}
			
			URL url = ResourceUtils.getResource("web/js/pcc/base/zul/img/1pxTransparent.gif");
			InputStream stream = url.openStream();
			content = IOUtils.toByteArray(stream);
		}
		
		// The name is taken from the last path segment even when the content is the fallback gif.
		int pos = path.lastIndexOf('/');
		String fileName = path.substring(pos + 1);
		return new AImage(fileName, content);
	}
}
