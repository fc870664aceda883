/*
 * Calls ESB REST services over HttpURLConnection and turns their JSON replies into lists of
 * MapBean. get resolves a relative path against the eip.esb.url setting and sends an optional JSON
 * body. It returns the body on status 200, or throws a RuntimeException condensed from the fault
 * reply. jsonToMapBean then unwraps the {"d":{"r":...}} envelope into rows. The two getPnlFromHRDC
 * overloads chain these steps: a first lookup yields an employee record, and its employee_id
 * drives a stop-pay lookup whose flag is merged into the same bean.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.IOUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.eip.conf.SysConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 呼叫ESB服務的小工具<br>
 * 
 * 
 */
public class RESTUtils {

	private static Logger log = LoggerFactory.getLogger(RESTUtils.class);

	/**
	 * Method to call ESB service uri
	 * 
	 * @param uri
	 *            完整URL 或 絕對路徑 ex. /services/ZK_PNLM_PRO_HRDC
	 * @param jsonString
	 *            ex. json字串
	 *            {nat_no:'...',pnl_id:'...',birth_dt:'yyyy-MM-ddTHH:mm:ss'}
	 * @return the result of response, or null if there is no response body.
	 *         (if the status is not OK, a RuntimeException is thrown)
	 * @throws IOException
	 */
	public static String get(String uri, String jsonString) throws IOException {

		String realUri;

		// Absolute URLs pass through unchanged. Anything else is appended to the configured ESB
		// base, with a slash added when missing, so "services/X" becomes base + "/services/X".
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			realUri = uri;
		} else {
			realUri = SysConf.I.getString("eip.esb.url")
					+ (uri.startsWith("/") ? "" : "/") + uri;
		}

		URL url = new URL(realUri);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");

		// A body is written only when one is given, so a null jsonString sends a request with no
		// body and no Content-Type header.
		if (jsonString != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");

			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(jsonString);
			wr.flush();
		}

		conn.connect();

		int status = conn.getResponseCode();
		InputStream is;
		// Only 200 counts as success; any other status reads the error stream, whose body is
		// parsed below as a fault.
		if (status == 200) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}
		// When the server sends no body at all, null is returned whatever the status, so the
		// caller gets null rather than an exception here.
		if (is == null)
			return null;
		byte[] bytes = IOUtils.toByteArray(is);
		// The body is always decoded as UTF-8, whatever charset the response headers name.
		String s = new String(bytes, "UTF-8");
		conn.disconnect();

		// to handling not OK situation.
		if (status != 200) {
			String msg = null;
			String params = "\nRESTUtils: Get ESB URL=" + uri + ", Params="
					+ jsonString;

			try {
				// The expected fault shape is {"Fault":{"faultstring":"..."}}. A reply that is not
				// JSON or lacks Fault lands in the catch, which throws the whole body plus the
				// request.
				JSONObject json0 = new JSONObject(s);

				String faultstring = json0.getJSONObject("Fault").optString(
						"faultstring");
				// unescapeJava turns escaped sequences such as \n inside faultstring into real
				// newlines, so the split below sees separate lines. Because params starts with a
				// newline, the request details always form their own line.
				msg = StringEscapeUtils.unescapeJava(faultstring) + params;
				log.error(msg);
			} catch (Exception e) {
				log.error(e, e.getLocalizedMessage() + params);
				// 如果 Exception拋出, 丟出error stream的內容
				throw new RuntimeException(s + params);
			}

			if (msg == null)
				throw new RuntimeException(s + params);

			// 僅取出重要關鍵的訊息集中顯示
			String[] lines = StringUtils.splitAndTrim(msg, "\n");
			StringBuilder sb = new StringBuilder();
			for (String line : lines) {
				if (StringUtils.isBlank(line))
					continue;

				// Keeps only the key lines. For example, "DS Fault Message: X\nat
				// a.B\njava.sql.SQLException: Y" plus params becomes "DS Fault Message:
				// X\r\njava.sql.SQLException: Y\r\nRESTUtils: Get ESB URL=..., Params=...", and
				// the stack frame line is dropped.
				if (line.startsWith("DS Fault Message:")
						|| line.contains("Exception:")
						|| line.startsWith("RESTUtils")) {
					if (sb.length() > 0)
						sb.append("\r\n");
					sb.append(line);
				}
			}

			if (sb.length() > 0) {
				throw new RuntimeException(sb.toString());
			} else
				throw new RuntimeException(s + params);
		}

		return s;
	}

	/**
	 * Parse json string to list of map bean
	 * 
	 * @param jsonStr
	 *            sample 1: {"d" : ""} --return blank list sample 2: {"d"
	 *            : { "r" : { "employee_id" : 1,
	 *            "applied_post":"123","id":"..." } }} --return a list of
	 *            MapBean, and the key cotain employee_id, applied_post, id
	 * @return MapBean的List
	 * @throws JSONException
	 */
	public static List<MapBean> jsonToMapBean(String jsonStr)
			throws JSONException {

		try {

			List<MapBean> beans = new ArrayList<MapBean>();

			// A null input, which get returns when there is no body, yields an empty list rather
			// than an error.
			if (jsonStr == null) {
				return beans;
			}

			// An XML reply is rejected early with a readable message instead of an obscure parse
			// error.
			if (jsonStr.startsWith("<")) {
				throw new JSONException(
						"Data is not a JSON, it seems to be a XML.");
			}

			JSONArray json;
			// A top-level array is used as the rows directly. Any other text must parse as an
			// object holding the proxy envelope under "d".
			if (jsonStr.startsWith("[")) {
				json = new JSONArray(jsonStr);
			} else {

				// optString("d") is blank for {"d":""} or a missing d, which gives an empty list.
				// An object in d stringifies to non-blank text, so processing continues.
				JSONObject json0 = new JSONObject(jsonStr);

				// 若是Proxy, 其回傳是字串, -- {"d" : "string"}
				if (StringUtils.isBlank((String) json0.optString("d")))
					return beans;

				// 若是Proxy, 其回傳是Object, -- {"d" : {"r":...}}
				Object r = json0.getJSONObject("d").opt("r");
				if (r == null) // 沒有 r 時回傳空List
					return beans;

				// A single row object under r is wrapped in a one-element array, so one result and
				// many results go through the same loop.
				if (r instanceof JSONArray)
					json = (JSONArray) r;
				else {
					json = new JSONArray();
					json.put(r);
				}
			}

			for (int i = 0; i < json.length(); i++) {

				// Each row must be a JSON object; otherwise getJSONObject throws a JSONException,
				// which the catch logs with the input and rethrows.
				JSONObject data = json.getJSONObject(i);

				MapBean bean = new MapBean();

				for (String name : JSONObject.getNames(data)) {

					Object value = data.opt(name);

					if (value instanceof JSONObject) {
						JSONObject jsonV = (JSONObject) value;

						// A nested {"@nil":true} marks a null field, so {"leave_dt":{"@nil":true}}
						// stores leave_dt as null. Other nested objects are kept as JSONObject
						// values.
						if (jsonV.optBoolean("@nil", false)) {
							bean.putAsInitial(name, null);
						} else {
							bean.putAsInitial(name, value);
						}
					} else {
						bean.putAsInitial(name, value);
					}

				}

				beans.add(bean);
			}

			return beans;
		} catch (JSONException e) {
			log.error(e.getMessage() + ":\r\n" + jsonStr);
			throw e;
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each use of this shared instance is wrapped in
	 * synchronized(sdf). Its output looks like 2000-01-31T00:00:00.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * 從HRDC系統取得員工資料 <br>
	 * 
	 * 做法:<br>
	 * <ol>
	 * <li>先用輸入的資料透過ZK_PNLM_PRO_HRDC去HRDC拿員工編號</li>
	 * <li>再用員工編號去拿取止付公告資料</li>
	 * </ol>
	 * @param natNo
	 *            國籍
	 * @param idCardNo
	 * @param birthday
	 * @return 員工資料, 取不到員工編號時回傳null
	 */
	public static MapBean getPnlFromHRDC(String natNo, String idCardNo,
			Date birthday) {

		try {

			JSONObject json = new JSONObject();
			json.put("nat_no", natNo);
			json.put("pnl_id", idCardNo);
			synchronized (sdf) {
				json.put("birth_dt",
								sdf.format(birthday));
			}

			// First call: the identity triple goes to ZK_PNLM_PRO_HRDC, and only the first
			// returned row is used.
			String jsonStr = RESTUtils.get(
					"/services/ZK_PNLM_PRO_HRDC", json.toString());

			if (jsonStr == null)
				return null;

			List<MapBean> beans = RESTUtils.jsonToMapBean(jsonStr);

			if (beans.isEmpty())
				return null;

			MapBean bean = beans.get(0);

			Object empId0 = bean.get("employee_id");

			long empId = 0l;
			if (empId0 != null) {
				// employee_id may arrive as a number or a string, so its text form is parsed in
				// base 10. For example, "00123" gives 123, and a missing field leaves 0.
				empId = Long.parseLong(empId0.toString(), 10);
			}

			if (empId == 0) // employee_id欄位為nil時, 此處需避免
				return null;

			// The parsed long replaces the raw value. sex is trimmed because the source leaves
			// trailing blanks in it.
			bean.putAsInitial("employee_id", empId);
			// 略去sex欄位殘留空白的問題
			bean.putAsInitial("sex",
										StringUtils
														.trim((String) bean
																		.get("sex")));

			// The same request object is reused, so the stop-pay call carries nat_no, pnl_id and
			// birth_dt alongside employee_id.
			json.put("employee_id",
							empId);

			jsonStr = RESTUtils.get("/services/ZK_PNL_IS_STOPPAY",
							json.toString());

			beans = RESTUtils.jsonToMapBean(jsonStr);

			// IS_STOPPAY is copied as-is from the first stop-pay row into the HRDC bean, which is
			// returned as the merged result.
			MapBean stopPayBean = beans.get(0);
			// 不分轉換，沿用HRDC栏位
			bean.putAsInitial(
					"IS_STOPPAY",
					stopPayBean
					.get("IS_STOPPAY"));

			return bean;

		} catch (RuntimeException e) {
			// RuntimeExceptions from get, including condensed fault messages, pass through
			// unchanged. Only checked exceptions such as IOException or JSONException are wrapped.
			throw e; // do not again-wrap
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 從HRDC系統取得員工資料 <br>
	 * 
	 * 做法:<br>
	 * <ol>
	 * <li>先用pccuid透過ZK_PNLM_PRO_HRDC_PCCUID去HRDC拿員工編號</li>
	 * <li>再用員工編號去拿取止付公告資料</li>
	 * </ol>
	 * @param idGhr 經由HRDC系統產生的GHR值
	 * @return 員工資料, 取不到員工編號時回傳null
	 */
	public static MapBean getPnlFromHRDC(Long idGhr) {

		try {

			JSONObject json = new JSONObject();
			// This follows the same two-step flow as the identity overload, but the first lookup
			// is keyed by pccuid via ZK_PNLM_PRO_HRDC_PCCUID.
			json.put("pccuid", idGhr);

			String jsonStr = RESTUtils.get(
					"/services/ZK_PNLM_PRO_HRDC_PCCUID", json.toString());

			if (jsonStr == null)
				return null;

			List<MapBean> beans = RESTUtils.jsonToMapBean(jsonStr);

			if (beans.isEmpty())
				return null;

			MapBean bean = beans.get(0);

			Object empId0 = bean.get("employee_id");

			long empId = 0l;
			if (empId0 != null) {
				empId = Long.parseLong(empId0.toString(), 10);
			}

			if (empId == 0) // employee_id欄位為nil時, 此處需避免
				return null;

			bean.putAsInitial("employee_id", empId);
			// 略去sex欄位殘留空白的問題
			bean.putAsInitial("sex",
										StringUtils
														.trim((String) bean
																		.get("sex")));

			// Here the stop-pay request carries pccuid plus employee_id.
			json.put("employee_id",
							empId);

			jsonStr = RESTUtils.get("/services/ZK_PNL_IS_STOPPAY",
							json.toString());

			beans = RESTUtils.jsonToMapBean(jsonStr);

			MapBean stopPayBean = beans.get(0);
			// 不分轉換，沿用HRDC栏位
			bean.putAsInitial(
					"IS_STOPPAY",
					stopPayBean
					.get("IS_STOPPAY"));

			return bean;

		} catch (RuntimeException e) {
			throw e; // do not again-wrap
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * POSTs an optional JSON body to a full URL, with no ESB base applied. A 404, meaning there is
	 * no session, is only logged as a warning, while any other non-200 status throws with the
	 * response body as its message.
	 */
	public static void clearAPSession(String urlString, String paramString)
			throws IOException {
		URL url = new URL(urlString);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");

		if (paramString != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");

			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(paramString);
			wr.flush();
		}

		conn.connect();

		int status = conn.getResponseCode();
		InputStream is;
		if (status == 200) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}
		// the error stream is null when the server sends no body
		byte[] bytes = is == null ? new byte[0] : IOUtils.toByteArray(is);
		String s = new String(bytes, "UTF-8");
		conn.disconnect();

		// 錯誤(僅處理非200/404的例外)
		// 200: OK
		// 404: 404 Error (無session)
		// 其他: non-expected exception handle
		if (status != 200) {
			if (status != 404)
				throw new RuntimeException(s);

			log.warn(
					"The requested URL {} was not found on this server.",
					new Object[] { urlString });
		}
	}

	/**
	 * urlBase and domain
	 * 
	 * @return [0]:domain, [1]:urlBase
	 */
	public static String[] getRequestURLInfo() {
		String scheme = Executions.getCurrent().getScheme();
		int port = Executions.getCurrent().getServerPort();
		String domain = Executions.getCurrent().getServerName();

		StringBuilder urlBaseSB = new StringBuilder(scheme).append("://")
				.append(domain);

		if (("http".equals(scheme) && port != 80)
				|| ("https".equals(scheme) && port != 443)) {
			urlBaseSB.append(":").append(port);
		}

		String urlBase = urlBaseSB.toString();

		return new String[] { domain, urlBase };
	}

	/**
	 * @param dao
	 * @param domain
	 *            入口网域
	 * @return 未停用且site_domain為空或包含domain的systems
	 */
	public static List<MapBean> getAvailableSystemsByDomain(DAO dao,
			String domain) {
		try {

			// Returns enabled rows whose site_domain is null or lists the domain. A comma is
			// prefixed so that the first entry matches like later ones: "a.com,b.com" becomes
			// ",a.com,b.com", which matches both '%,a.com%' and '%,b.com%'. Any exception from the
			// query is wrapped in a RuntimeException.
			List<MapBean> systems = dao
					.query("select * from fwcore.eip_system where is_disabled='N' and (site_domain is null or ','|| site_domain like '%,' ||:domain|| '%' )",
							MapUtils.newHashMap(new Object[] { "domain", domain }), -1, -1, true,
							null, MapBean.class);

			return systems;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Manual entry point that runs the pccuid lookup against a fixed service URL and prints the
	 * raw reply.
	 */
	public static void main(String[] args) throws JSONException, IOException {

		testGetPnlM(Long.valueOf("20141230001595"));
		System.out.println("finish");

	}

	@SuppressWarnings("unused")
	private static void testGetPnlM(String natNo, String id, String birthDate)
			throws JSONException, IOException {

		// birthDate is sent exactly as the caller typed it, unlike getPnlFromHRDC, which formats a
		// Date with sdf.
		JSONObject json = new JSONObject();
		json.put("nat_no", natNo);
		json.put("pnl_id", id);
		json.put("birth_dt", birthDate);
		System.out.println(json.toString());
		String jsonStr = RESTUtils.get(
				"http://esb-01.example:8280/services/ZK_PNLM_PRO_HRDC",
				json.toString());
		System.out.println("return:" + jsonStr);

	}

	private static void testGetPnlM(Long idGhr)
			throws JSONException, IOException {

		JSONObject json = new JSONObject();
		json.put("pccuid", idGhr);
		System.out.println(json.toString());
		String jsonStr = RESTUtils.get(
				"http://esb-01.example:8280/services/ZK_PNLM_PRO_HRDC",
				json.toString());
		System.out.println("return:" + jsonStr);

	}

	@SuppressWarnings("unused")
	private static void testGetNat() throws IOException {

		String jsonStr = RESTUtils.get(
				"http://esb-01.example:8280/services/ZK_NAT_HRDC/",
				"{op_nat:''}");
		System.out.println("return:" + jsonStr);
	}

	@SuppressWarnings("unused")
	private static void testOther() throws IOException, JSONException {

		// {"d":""} yields an empty list, so the loop body prints nothing for this input.
		String jsonStr = "{\"d\":\"\"}";
		System.out.println("return:" + jsonStr);
		List<MapBean> beans = jsonToMapBean(jsonStr);
		for (MapBean bean : beans) {
			System.out.println("employee_id='0'?"
					+ ("0".equals(bean
							.get("employee_id"))));
			System.out.println("leave_dt="
					+ bean.get("leave_dt"));
		}

	}
}
