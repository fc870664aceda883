/*
 * Accepts a JSON mail request over REST, checks its required fields, and turns it into the bean
 * shapes that MailUtils.sendNew takes. Message fields go into one MapBean under upper-case keys.
 * Each recipient becomes its own MapBean in a list. Each attachment's Base64 content is decoded
 * into bytes. Any missing or invalid field stops the request with an exception before anything is
 * sent.
 */
package com.ixvito.eip.restws;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.mailmodule.util.MailUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/rws/MailWS")
public class MailWS extends BaseWS {
	
	@POST
	@Path("/send")
	public void send(String in) throws Exception{
		JSONObject mail = new JSONObject(in);
		
		// With a null default, an absent key gives null rather than an empty string, so the check
		// below can tell "missing" apart from "present".
		String contextPath = mail.optString("contextPath", null);
		if (contextPath == null) {
			throw new NullPointerException("mail.contextPath cannot be null. please set this with the contextPath of your system in EIP.");
		}
		
		MapBean msg = new MapBean();
		
		msg.put("FROM_NAME", mail.optString("fromName"));
		msg.put("FROM_ADDR", mail.optString("fromAddr"));
		msg.put("SUBJECT", mail.optString("subject"));
		msg.put("CONTENT", mail.optString("content"));
		// Priority defaults to 3 when absent or not numeric.
		msg.put("PRIORITY", mail.optInt("priority", 3));
		msg.put("CHARSET", mail.optString("charset", "UTF-8"));
		// A true "each" maps to send type 1 and false or absent maps to 2; the meaning of these
		// codes lies with MailUtils.
		int sendType = mail.optBoolean("each", false) ? 1 : 2;
		msg.put("SEND_TYPE", sendType); 
		
		if (StringUtils.isBlank((String)msg.get("FROM_ADDR"))) {
			throw new NullPointerException("mail.fromAddr cannot be null");
		}
		String subject = (String)msg.get("SUBJECT");
		if (StringUtils.isBlank(subject)) {
			throw new NullPointerException("mail.subject cannot be null");
		}
		// The trimmed subject replaces the stored one, so "  Hi " is sent as "Hi".
		subject = subject.trim();
		msg.put("SUBJECT", subject);
		if (msg.get("CONTENT") == null) {
			throw new NullPointerException("mail.content cannot be null");
		}
		
		// An absent array, a non-array value or an empty array all fail here, so at least one
		// recipient is always passed on.
		JSONArray recipients = mail.optJSONArray("recipients");
		if (recipients == null || recipients.length() == 0) {
			throw new NullPointerException("please add Recipient to mail");
		}
		
		List<MapBean> recipientBeans = new ArrayList<MapBean>();
		for (int i = 0; i < recipients.length(); i++) {
			// getJSONObject throws a JSONException if an element is not an object.
			JSONObject recipient = recipients.getJSONObject(i);
			String type = recipient.optString("type", null);
			if (type == null) {
				throw new NullPointerException("recipient.type cannot be null");
			}
			String addr = recipient.optString("addr", null);
			if (addr == null) {
				throw new NullPointerException("recipient.addr cannot be null");
			}
			// Only "T", "C" and "B" are accepted; matching is exact, so "t" is rejected.
			if (!ObjectUtils.equalsAny(type, new Object[]{"T", "C", "B"})) {
				throw new RuntimeException(new StringBuilder("unsupported type : \"").append(type).append("\"").toString());
			}
			
			MapBean bean = new MapBean();
			bean.put("RECIPIENT_TYPE", type);
			bean.put("TO_ADDR", addr);
			// The display name is optional and may be stored as null.
			bean.put("TO_NAME", recipient.optString("name", null));
			recipientBeans.add(bean);
		}
		
		// Attachments are optional; without them an empty list is passed, not null.
		JSONArray attachs = mail.optJSONArray("attachs");
		List<MapBean> attachBeans = new ArrayList<MapBean>();
		if (attachs != null) {
			for (int i = 0; i < attachs.length(); i++) {
				JSONObject attach = attachs.getJSONObject(i);
				String name = attach.optString("name", null);
				if (name == null) {
					throw new NullPointerException("attach.name cannot be null");
				}
				String fileContent = attach.optString("content", null);
				if (fileContent == null) {
					throw new NullPointerException("attach.content cannot be null");
				}

				MapBean bean = new MapBean();
				bean.put("name", name);
				// The content is stored as raw bytes decoded from Base64.
				bean.put("content", StringUtils.decodeBase64ToByteArray(fileContent));
				
				attachBeans.add(bean);
			}
		}
		
		// Validation is finished before this call, so nothing is sent if any field above failed.
		MailUtils.sendNew(null, contextPath, msg, recipientBeans, attachBeans);
	}
}
