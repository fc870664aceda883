/*
 * Changes the CAS login redirect URL so that its service parameter names the server supplied
 * through PrepareSSOParamFilter, and adds a system or systemKey parameter when a system value is
 * present. When PrepareSSOParamFilter.serverName holds no value, the parent filter's redirect is
 * used unchanged.
 */
package com.ixvito.eip.servlets;

import com.pcg.sso.cas.client.authentication.AuthenticationFilter;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.conf.SysConf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jasig.cas.client.util.CommonUtils;

public class CustomAuthenticationFilter extends AuthenticationFilter{
	private static final Logger log = LoggerFactory.getLogger(CustomAuthenticationFilter.class);
	@Override
	public String getRedirectUrl(String url) {
		if(PrepareSSOParamFilter.serverName.get() == null){
			return super.getRedirectUrl(url);
		}
		
		if (CommonUtils.isBlank(url)) {
            return url;
        }else {
        	try {
	        	// Expects url to contain "service="; without it indexOf returns -1 and substring
	        	// throws.
	        	String serviceUrlPart = url.substring(url.indexOf("service="),url.length());
	        	// the encoded server name ends at the first "%2F" after the "%2F%2F" of the service URL
	        	int startServiceName = serviceUrlPart.indexOf("%2F%2F") + "%2F%2F".length();
	        	int endServiceName = serviceUrlPart.indexOf("%2F",startServiceName);
	        	// The text taken runs from after "service=" to that "%2F", so for
	        	// "service=http%3A%2F%2Fhost%3A8080%2Fapp" it is "http%3A%2F%2Fhost%3A8080",
	        	// covering scheme, host and port.
	        	String encodedServerName =  serviceUrlPart.substring("service=".length(),endServiceName);
				// Every occurrence of that encoded prefix is replaced by the URL-encoded server
				// name.
				url = url.replaceAll(encodedServerName, URLEncoder.encode(PrepareSSOParamFilter.serverName.get(),"UTF-8"));
				
				if(PrepareSSOParamFilter.system.get() != null){
					// SysConf decides whether the parameter is called systemKey or system.
					url = url.concat(SysConf.isUseSsoSystemKey() ? "&systemKey=" : "&system=")
							.concat(URLEncoder.encode(PrepareSSOParamFilter.system.get(),"UTF-8"));
				}
	        	
	        }catch(UnsupportedEncodingException ex){throw new RuntimeException(ex);}
        }
		return url;
	}
}
