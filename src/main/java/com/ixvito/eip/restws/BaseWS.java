/*
 * Puts error details into a JSON response object for the REST endpoints and logs the exception.
 */
package com.ixvito.eip.restws;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import org.json.JSONObject;

class BaseWS {
	
	private static final Logger log = LoggerFactory.getLogger(BaseWS.class);
	
	String handleEx(JSONObject json, Exception e){
		log.error(e);
		
		try {
			json.put("pcck0base_ex_json", true);
			json.put("pcck0base_ex_class", e.getClass().getName());
			json.put("pcck0base_ex_msg", e.getLocalizedMessage());
		} catch (Exception e2) {
			return "{pcck0base_ex_class:\""+e.getClass().getName()+"\",pcck0base_ex_msg=\""+e.getLocalizedMessage()+"\"}";
		}
		
		// Null tells the caller that the error fields were written into its JSON object, so it
		// should return that object.
		return null;
		
	}
}
