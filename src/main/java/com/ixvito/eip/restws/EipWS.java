/*
 * Serves JSON endpoints under /rws/EipWS for user records, user locale, resolving a URL to a
 * registered system and menu, menu permissions, CF settings and company or factory permissions.
 * Each endpoint follows the same pattern: it creates a Scope, gets a DAO from DaoUtils.getDAD,
 * fills a JSONObject, and finalizes the Scope in a finally block. On any exception, handleEx
 * writes error fields into that same JSONObject. URL-based lookups go through getSystemAndMenu,
 * which uses splitURL to extract the context path and getEipSysMenu to match the page path.
 * checkPermission is the only method that calls commit; it writes visit counts and logs.
 */
package com.ixvito.eip.restws;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MenuUrlEncoder;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.xml.ws.WebServiceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/rws/EipWS")
public class EipWS extends BaseWS {

	private static final Logger log = LoggerFactory.getLogger(EipWS.class);
	
	public EipWS(){
		log.debug("Creating EipWS instance");
	}
	
	/**
	 * Returns the SSO flag from SysConf unchanged.
	 */
	@GET
	@Path("/ssoAuth")
	public boolean isSSOAuth(){
		return SysConf.isSSOAuth();
	}
	
	/**
	 * Joins the user with its factory so the factory's CLOSE_MK comes back as is_fact_disabled. An
	 * unknown login leaves json empty, so the response is "{}". A null column leaves its key out,
	 * because org.json's put with a null value removes the key.
	 */
	@GET
	@Path("/user/{loginId}")
	public String getUserInfo(@PathParam("loginId") String loginId){
		log.debug("getUserInfo:{}", loginId);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		
		try {
			DAO dao = DaoUtils.getDAD(s);
			
			MapBean user = dao.queryUnique("select u.*,f.CLOSE_MK is_fact_disabled from fwcore.eip_user u left outer join fwcore.fa_fact f on u.fact_no=f.fact_no where login_id=:loginId", MapUtils.newHashMap("loginId",loginId));
			
			if(user!=null){
				json.put("user_id", user.get("user_id"));
				json.put("login_id", user.get("login_id"));
				json.put("name", user.get("name"));
				json.put("name_en", user.get("name_en"));
				json.put("email", user.get("email"));
				json.put("fact_id", user.get("fact_id"));
				json.put("fact_no", user.get("fact_no"));
				json.put("dept_id", user.get("dept_id"));
				json.put("pnl_no", user.get("pnl_no"));
				json.put("is_disabled", user.get("is_disabled"));
				json.put("is_fact_disabled", user.get("is_fact_disabled"));
				json.put("super_manager", user.get("super_manager"));
				json.put("tel", user.get("tel"));
				json.put("sex", user.get("sex"));
				json.put("id_ghr", user.get("id_ghr"));
				json.put("is_stoppay", user.get("is_stoppay"));
			}
			
		} catch (Exception e) {
			// When handleEx returns null, the error fields are already in json and are serialized
			// below. A non-null result is a hand-built fallback string that is returned directly.
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			// The Scope is finalized on every path, including the early return from the catch
			// block.
			if(s!=null) s.finalize();
			s=null;
		}
		
		
		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	
	/**
	 * Returns the same fields as getUserInfo, but looks the user up by id_ghr instead of login_id.
	 */
	@GET
	@Path("/gUserInfo/{gHrId}")
	public String getGlobalUserInfo(@PathParam("gHrId") String gHrId){
		log.debug("getUserInfo:{}", gHrId);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		
		try {
			DAO dao = DaoUtils.getDAD(s);
			
			MapBean user = dao.queryUnique("select u.*,f.CLOSE_MK is_fact_disabled from fwcore.eip_user u left outer join fwcore.fa_fact f on u.fact_no=f.fact_no where id_ghr=:gHrId", MapUtils.newHashMap("gHrId",gHrId));
			
			if(user!=null){
				json.put("user_id", user.get("user_id"));
				json.put("login_id", user.get("login_id"));
				json.put("name", user.get("name"));
				json.put("name_en", user.get("name_en"));
				json.put("email", user.get("email"));
				json.put("fact_id", user.get("fact_id"));
				json.put("fact_no", user.get("fact_no"));
				json.put("dept_id", user.get("dept_id"));
				json.put("pnl_no", user.get("pnl_no"));
				json.put("is_disabled", user.get("is_disabled"));
				json.put("is_fact_disabled", user.get("is_fact_disabled"));
				json.put("super_manager", user.get("super_manager"));
				json.put("tel", user.get("tel"));
				json.put("sex", user.get("sex"));
				json.put("id_ghr", user.get("id_ghr"));
				json.put("is_stoppay", user.get("is_stoppay"));
			}
			
		} catch (Exception e) {
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}
		
		
		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	
	
	/**
	 * Reads the user's LOCALE setting row. If there is no row, locale is null, the key is dropped,
	 * and the response is "{}".
	 */
	@GET
	@Path("/userLocale/{userId}")
	public String getUserLocale(@PathParam("userId") String userId){
		log.debug("getUserLocale:{}", userId);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		
		try {
			DAO dao = DaoUtils.getDAD(s);
			
			// The single-column result is cast straight to String, so any other type ends in the
			// error path.
			String locale = (String)dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:userId and var_name='LOCALE'", MapUtils.newHashMap("userId",userId));
			json.put("locale", locale);
			
		} catch (Exception e) {
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}
		
		
		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	
	/**
	 * The body must be JSON with userId and url, because getString throws if either is missing.
	 * did is optional. The response sets needCF only when the system resolved from url has rows in
	 * eip_cf_user. If the user has a stored CF setting for that system and desktop, it is parsed
	 * and returned under cf.
	 */
	@POST
	@Path("/currentOpCF")
	public String getCurrnttOpCF(String in){
		log.debug("getCurrnttOpCF:{}", in);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		DAO dao = null;
		
		try {
			JSONObject jsonIn = new JSONObject(in);
			String userId = jsonIn.getString("userId");
			String url = jsonIn.getString("url");
			String desktopId = jsonIn.optString("did");
			
			dao = DaoUtils.getDAD(s);
			
			MapBean[] sysAndMenu = getSystemAndMenu(dao,url);
			MapBean system = sysAndMenu[0];
			String systemId = system==null?null:(String)system.get("sys_id");

			int cfCount = 0;
			if(system!=null){
				// The system bean doubles as the parameter map, so :sys_id binds from its own
				// sys_id. The map requests column c as Integer, which is unboxed into cfCount.
				cfCount = dao.queryUnique("select count(*) c from fwcore.eip_cf_user where sys_id=:sys_id",system,true,MapUtils.newHashMap("c",Integer.class));
			}

			if(cfCount>0){
				json.put("needCF", true);

				// For example, sys_id "S1" with did "D2" reads the user setting "CF_S1_D2".
				String key = "CF_"+systemId+"_"+desktopId;
				String value = DaoUtils.getUserSetting(dao, userId, key);
				if(value!=null){
					JSONObject cf = new JSONObject(value);
					json.put("cf", cf);
				}
			}else{
				json.put("needCF", false);
			}

		} catch (Exception e) {
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}
		
		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	
	/**
	 * The body must supply userId, url, sessionId, remoteIpInfo, writeMenuLog and writeUrlLog,
	 * each read with a throwing getter. The method checks in order: the account, then the system,
	 * then the menu, then permission. It records visits on the way and commits only when a system
	 * was resolved.
	 */
	@POST
	@Path("/checkPermission")
	public String checkPermission(String in){
		log.debug("checkPermission:{}", in);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		DAO dao = null;
		
		try {
			JSONObject jsonIn = new JSONObject(in);
			String userId = jsonIn.getString("userId");
			String url = jsonIn.getString("url");
			String sessionId = jsonIn.getString("sessionId");
			String remoteIpInfo = jsonIn.getString("remoteIpInfo");
			boolean writeMenuLog = jsonIn.getBoolean("writeMenuLog");
			boolean writeUrlLog = jsonIn.getBoolean("writeUrlLog");
			jsonIn.optString("did");
			
			boolean canAccess = false;
			dao = DaoUtils.getDAD(s);
			
			
					
			MapBean eipUser = (MapBean)dao.queryUnique("select * from fwcore.eip_user u where u.user_id=:userId",MapUtils.newHashMap("userId",userId));
			
			log.debug("eipUser={}",eipUser);
			// A disabled account, system or menu raises IllegalAccessException. The catch block
			// reports it through handleEx without rolling back.
			if((Boolean)eipUser.get("is_disabled")){
				throw new IllegalAccessException("This account is disabled.\r\nSo you cannot use this system.");
			}
			boolean isSuperManager = (Boolean)eipUser.get("super_manager");
			
			
			
			MapBean[] sysAndMenu = getSystemAndMenu(dao,url);
			MapBean system = sysAndMenu[0];
			// A URL that maps to no registered system is allowed without logging or committing.
			if(system==null){
				canAccess = true;
			}else {
				if((Boolean)system.get("is_disabled")){
					throw new IllegalAccessException("This system is disabled.\r\nSo you cannot use this system.");
				}
				String systemId = (String)system.get("sys_id");
				
						
				
				MapBean menu = sysAndMenu[1];
				// A URL inside a known system but matching no menu is allowed. It is recorded in
				// the URL log only when writeUrlLog is set.
				if(menu==null){
					if(writeUrlLog){
						saveURLLog(dao,systemId,url,remoteIpInfo,(String)eipUser.get("user_id"),sessionId);
					}

					canAccess = true;
					
					
				}else{
					if((Boolean)menu.get("is_disabled")){
						throw new IllegalAccessException("This program is disabled.\r\nSo you cannot use this system.");
					}
					String menuId = (String)menu.get("sys_menu_id");
					
					// Super managers bypass the check on this one system id, and public menus skip
					// it for everyone. All other cases ask PermissionUtils.
					if((isSuperManager && "SYS-1112-001-TW".equals(systemId)) || (Boolean)menu.get("IS_PUBLIC")){
						// No need to check permission
						canAccess = true;
					}else{
						canAccess = PermissionUtils.checkPermission(dao, systemId, menuId, eipUser);
					}
					
					if(canAccess){
						// The visit counter is always updated on access. writeMenuLog controls
						// only the extra detail row.
						saveVisitLog(dao,menuId,remoteIpInfo,userId,sessionId,writeMenuLog);
					}

					json.put("menuId", menuId);
					
					// menu is non-null here, so getDirectAccessURL can read the menu id from
					// sysAndMenu[1].
					String dUrl = getDirectAccessURL(sysAndMenu);
					json.put("dUrl", dUrl);
					
					
				}
			
				// Makes the URL log, visit counter and visit log writes permanent in one commit.
				dao.commit();
			}
			
			json.put("canAccess", canAccess);
		} catch (Exception e) {
			// Each IllegalAccessException thrown in this method is raised before any write, so
			// skipping the rollback leaves nothing pending from this request.
			if(dao!=null && !(e instanceof IllegalAccessException)){
				dao.rollback();
			}
			
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}
		
		

		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	
	
	/**
	 * Query parameter m (a menu id) takes precedence over v (a URL). The response has one entry
	 * per limit_no, each holding five boolean flags. For example, a row with limit_no "M", can_add
	 * 1 and can_modify 0 yields {"M":{"add":true,"modify":false,...}}.
	 */
	@GET
	@Path("/userPermission/{userId}")
	public String getUserPermission(@PathParam("userId") String userId, @QueryParam("m") String menuId, @QueryParam("v") String url){
		log.debug("getUserPermission:{},{}", userId, url);
		
		JSONObject json = new JSONObject();
		Scope s = new Scope();
		DAO dao = null;
		
		try {
			dao = DaoUtils.getDAD(s);
			
			MapBean[] sysAndMenu = menuId!=null?getSystemAndMenuById(dao, menuId):getSystemAndMenu(dao,url);
			MapBean system = sysAndMenu[0];
			MapBean menu = sysAndMenu[1];
			
			
			// Either lookup failing gives "{}". The finally block still finalizes the Scope on
			// this early return.
			if(system==null || menu==null){
				return "{}";
			}
			String systemId = (String)system.get("sys_id");
			// Overwritten from the row so that URL-based lookups also have a menu id for the
			// permission query.
			menuId = (String)menu.get("sys_menu_id");
			
			MapBean eipUser = (MapBean)dao.queryUnique("select * from fwcore.eip_user u where u.user_id=:userId",MapUtils.newHashMap("userId",userId));
			
			if((Boolean)menu.get("IS_PUBLIC")){
				// No need to check permission
				json.put("M", getJSONObject(true,true,true,true,true));
			}else{
				List<MapBean> limits = PermissionUtils.getPermission(dao, systemId, menuId, eipUser);
				if(!limits.isEmpty()){
					for(MapBean limitVO : limits){
						json.put((String)limitVO.get("limit_no"), getJSONObject(
								((Integer)limitVO.get("can_add"))>0,
								((Integer)limitVO.get("can_modify"))>0,
								((Integer)limitVO.get("can_delete"))>0,
								((Integer)limitVO.get("can_topdf"))>0,
								((Integer)limitVO.get("can_toods"))>0
						)
					)	;
					}
				}
			}
			
		} catch (Exception e) {
			if(dao!=null && !(e instanceof IllegalAccessException)){
				dao.rollback();
			}
			
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}
		
		
		String rtn = json.toString();
		log.debug("rtn={}", rtn);
		
		return rtn;
	}
	/**
	 * Builds a single permission entry by chaining put calls, since each one returns the same
	 * object. canToODS is written under the key toXls.
	 */
	private JSONObject getJSONObject(boolean canAdd, boolean canModify, boolean canDelete, boolean canToPDF, boolean canToODS) throws JSONException{
		JSONObject rtn = new JSONObject();
		rtn.put("add", canAdd).put("modify", canModify).put("delete", canDelete).put("toPdf", canToPDF).put("toXls", canToODS);
		return rtn;
	}

	/**
	 * Returns a pair [system, menu]. A slot stays null when its lookup finds no row. The menu must
	 * be enabled and have a non-empty url, and its system is then looked up with :sys_id bound
	 * from the menu bean. Errors are rethrown as WebServiceException, which is unchecked, so
	 * callers need no throws clause.
	 */
	private MapBean[] getSystemAndMenuById(DAO dao, String menuId) {
		try{
			log.debug(menuId);
			
			MapBean[] rtn = new MapBean[2];
			
			MapBean menu = dao.queryUnique("select * from fwcore.eip_sys_menu where is_disabled='N' and url is not null and length(url)>0 and sys_menu_id=:sys_menu_id", MapUtils.newHashMap("sys_menu_id",menuId));
			
			if(menu==null){
				return rtn;
			}
			
			rtn[1] = menu;
			
			MapBean system = dao.queryUnique("select * from fwcore.eip_system where is_disabled='N' and sys_id=:sys_id", menu);
			
			if(system==null){
				return rtn;
			}
			
			rtn[0] = system;
			
			return rtn;
		}catch(Exception e){
			log.error(e);
			
			if(e instanceof WebServiceException){
				throw (WebServiceException)e;
			}else{
				throw new WebServiceException(e);
			}
			
		}
	}
	/**
	 * Returns [system, menu] for a full or context-relative URL. The system is the single enabled
	 * row whose context_path ends with the URL's context path: no match returns both slots null,
	 * and several matches raise an error. The menu is then matched against the page path plus the
	 * query string.
	 */
	private MapBean[] getSystemAndMenu(DAO dao, String url) {
		try{
			log.debug(url);
			
			MapBean[] rtn = new MapBean[2];
			
			// parse url
			String[] urlParts = splitURL(url);
			
			log.debug(Arrays.toString(urlParts));
			
			List<MapBean> systems = dao.query("select * from fwcore.eip_system where context_path like '%'||:contextPath and is_disabled='N'", MapUtils.newHashMap("contextPath",urlParts[1]));
			
			if(systems.size()==0){
				String msg = StringUtils.format("Cannot find system by {}", urlParts[1]);
				log.debug(msg);
				return rtn;
			}
			
			if(systems.size()>1){
				String msg = StringUtils.format("More than one system was found by {}", urlParts[1]);
				throw new RuntimeException(msg);
			}
			
			MapBean system = systems.get(0);
			rtn[0] = system;
			String systemId = (String)system.get("sys_id");
			log.debug("systemId={}",systemId);
			
			MapBean menu = getEipSysMenu(dao, systemId,urlParts[2]+urlParts[3]);
			
			if(menu==null){
				return rtn;
			}
			
			rtn[1] = menu;
			return rtn;
		}catch(Exception e){
			log.error(e);
			
			if(e instanceof WebServiceException){
				throw (WebServiceException)e;
			}else{
				throw new WebServiceException(e);
			}
			
		}
	}
	/**
	 * Finds enabled menus of the system whose url is a prefix of pagePath. When several match, the
	 * longest url wins, and the earliest one wins a tie because the comparison is strict. For
	 * example, for "/page/x.jsp?a=1", "/page/x.jsp" is chosen over "/page".
	 */
	private MapBean getEipSysMenu(DAO dao, String sysId,String pagePath) throws SQLException {
		LocaleUtils.setCurrent(Locale.ENGLISH);
		
		List<MapBean> menus = dao.query("select * from fwcore.eip_sys_menu where is_disabled='N' and sys_id=:sysId and url is not null and length(url)>0 and :url like url||'%'", MapUtils.newHashMap("sysId",sysId,"url",pagePath));

		if(menus.size()>1){
			// choose the menu with the longest matching url
			int index = -1;
			int maxLen = 0;
			for(int i=0;i<menus.size();i++){
				MapBean menu = menus.get(i);
				String url = (String)menu.get("url");
				log.debug("{} {}",menu.get("name_zh_TW"), url);
				if(url.length()>maxLen){
					index = i;
					maxLen = url.length();
				}
			}
			
			if(index>=0){
				return menus.get(index);
			}else{
				return null;
			}
		}else{
			if(menus.size()==0){
				return null;
			}else{
				return menus.get(0);
			}
		}
	}
	private String[] splitURL(String fullURL) {
		String[] datas = new String[4];
		
		int contextPathPos = 0;
		if(fullURL.startsWith("/")){
			// start with context path
			contextPathPos = 0;
		}else{
			// Starting the search at index 10 skips the two slashes after the scheme. In the
			// example, the search finds the "/" at index 16 that begins "/app".
			contextPathPos = fullURL.indexOf("/", 10);
		}
		int pagePathPos = fullURL.indexOf("/", contextPathPos+1);
		int queryStringPos = fullURL.indexOf("?", contextPathPos+1);
		
		if(queryStringPos<0){
			// Without a "?", the query string part becomes the tail of length zero at the end of
			// the URL.
			queryStringPos=fullURL.length();
		}
		if(pagePathPos<0){
			pagePathPos=queryStringPos;
		}else if(queryStringPos>0 && pagePathPos>queryStringPos){
			pagePathPos=queryStringPos;
		}
		
		datas[0] = fullURL.substring(0, contextPathPos);
		datas[1] = fullURL.substring(contextPathPos,pagePathPos);
		datas[2] = fullURL.substring(pagePathPos, queryStringPos);
		datas[3] = fullURL.substring(queryStringPos);
		
		return datas;
	}
	
	
	/**
	 * Upserts the per-user, per-menu counter: a missing row is inserted with 1, and an existing
	 * row is incremented and updated by sys_menu_id and user_id. When writeLog is set, a detail
	 * row is also added with an id taken from a sequence.
	 */
	private void saveVisitLog(DAO dao, String menuId, String remoteIpInfo, String userId, String sessionId, boolean writeLog) throws SQLException {
		MapBean bean = dao.queryUnique("select * from fwcore.EIP_USER_VISIT_COUNT where sys_menu_id=:menuId and user_id=:userId", MapUtils.newHashMap("menuId",menuId,"userId",userId), true, MapUtils.newHashMap("VISIT_COUNT",Integer.class));
		
		if(bean==null){
			bean = new MapBean();
			bean.put("user_id", userId);
			bean.put("sys_menu_id", menuId);
			bean.put("VISIT_COUNT", 1);
			dao.create("fwcore.EIP_USER_VISIT_COUNT", bean);
			
		}else{
			int count = (Integer)bean.get("VISIT_COUNT");
			bean.put("VISIT_COUNT", count+1);
			
			dao.update("fwcore.EIP_USER_VISIT_COUNT", bean, new String[]{"sys_menu_id", "user_id"});
			
		}
		
		// Save log
		if(writeLog){
			log.debug("saving visit log");
			Long logId = dao.getNextSequence("fwcore.eip_user_visit_log$id");
			
			bean = new MapBean();
			bean.put("VISIT_LOG_ID", logId);
			bean.put("USER_ID", userId);
			bean.put("SYS_MENU_ID", menuId);
			bean.put("VISIT_DATE", new Date());
			bean.put("IP", remoteIpInfo);
			bean.put("SESSION_ID", sessionId);
			
			dao.create("fwcore.EIP_USER_VISIT_LOG", bean);
			
			log.debug("saved visit log");
		}
	}
	/**
	 * Inserts one URL visit row, with its id taken from a sequence.
	 */
	private void saveURLLog(DAO dao, String sysId, String url,String remoteIpInfo, String userId, String sessionId) throws SQLException {
		
		// Save log
		log.debug("saving url log");
		Long logId = dao.getNextSequence("fwcore.eip_user_visit_url_log$id");
		
		MapBean bean = new MapBean();
		bean.put("URL_LOG_ID", logId);
		bean.put("url", url);
		bean.put("sys_id", sysId);
		bean.put("user_id", userId);
		bean.put("VISIT_DATE", new Date());
		bean.put("ip", remoteIpInfo);
		bean.put("SESSION_ID", sessionId);
		
		dao.create("fwcore.EIP_USER_VISIT_URL_LOG", bean);
		
		log.debug("saved url log");
	}

	/**
	 * Resolves the URL and returns its short link under url. The URL must resolve to a menu for
	 * the id to be read.
	 */
	@GET
	@Path("/getDirectAccessURL")
	public String getDirectAccessURL(@QueryParam("v") String url){
		JSONObject json = new JSONObject();
		Scope s = new Scope();

		try {
			DAO dao = DaoUtils.getDAD(s);
			MapBean[] sm = getSystemAndMenu(dao, url);
			String dUrl = getDirectAccessURL(sm);
			json.put("url", dUrl);

		} catch (Exception e) {
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}

		String rtn = json.toString();
		log.debug("rtn={}", rtn);

		return rtn;
	}
	/**
	 * Builds "/?m=" followed by the encoded menu id of sm[1].
	 */
	private String getDirectAccessURL(MapBean[] sm){
		String encoded = "/?m="+MenuUrlEncoder.encode((String)sm[1].get("SYS_MENU_ID"));
		return encoded;
	}


	/**
	 * The company and factory endpoints share getCFPermission and differ only by the isComp flag.
	 */
	@GET
	@Path("/compPermission/{userId}")
	public String getCompPermission(@PathParam("userId") String userId, @QueryParam("v") String contextPath){
		return getCFPermission(userId, contextPath, true);
	}
	

	@GET
	@Path("/factPermission/{userId}")
	public String getFactPermission(@PathParam("userId") String userId, @QueryParam("v") String contextPath){
		return getCFPermission(userId,contextPath,false);
	}
	/**
	 * Resolves the system from its context path and fetches company or factory permission rows for
	 * the user. Each row is returned as an object in the array under d.
	 */
	private String getCFPermission(String userId, String contextPath,boolean isComp){
		JSONObject json = new JSONObject();
		Scope s = new Scope();

		try {
			JSONArray json2 = new JSONArray();
			
			DAO dao = DaoUtils.getDAD(s);

			MapBean system = DaoUtils.getSystemByContextPath(dao, contextPath);
			
			List<MapBean> beans = null;
			if(isComp){
				beans = PermissionUtils.getCompPermission(dao, (String)system.get("sys_id"),userId);
			}else{
				beans = PermissionUtils.getFactPermission(dao, (String)system.get("sys_id"),userId);
			}
			
			for(MapBean bean:beans){
				json2.put(mapBeanToJSON(bean));
			}
			
			json.put("d", json2);

		} catch (Exception e) {
			String msg = handleEx(json, e);
			if(msg!=null){
				return msg;
			}
		}finally{
			if(s!=null) s.finalize();
			s=null;
		}


		String rtn = json.toString();
		log.debug("rtn={}", rtn);

		return rtn;
	}
	
	/**
	 * Copies every column of the bean into a JSON object under its column name.
	 */
	private static JSONObject mapBeanToJSON(MapBean bean) throws JSONException{
		JSONObject json = new JSONObject();
		for(String col:bean.getColNames()){
			json.put(col, bean.get(col));
		}
		
		return json;
	}
	
	
	
	/**
	 * Echoes v, or "x" when it is absent, together with the current time in milliseconds.
	 */
	@GET
	@Path("/testGet")
	public String testGet(@QueryParam("v") @DefaultValue("x") String in) {
		log.debug("Call testGet(),in={}",in);
		return "Hello get "+System.currentTimeMillis()+",in="+in;
	}
	/**
	 * Echoes the raw request body together with the current time in milliseconds.
	 */
	@POST
	@Path("/testPost")
	public String testPost(String in) {
		log.debug("Call testPost(),in={}",in);
		return "Hello post "+System.currentTimeMillis()+",in="+in;
	}
}
