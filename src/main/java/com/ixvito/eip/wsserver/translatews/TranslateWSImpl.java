/*
 * Implements TranslateWS as a web method whose execute throws WebServiceException on every call,
 * whatever the arguments, so clients receive a service fault instead of a translation.
 */
package com.ixvito.eip.wsserver.translatews;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import javax.jws.WebMethod;
import javax.xml.ws.WebServiceException;

class TranslateWSImpl implements TranslateWS {
	private static final Logger log = LoggerFactory.getLogger(TranslateWSImpl.class);
	
	@Override
	@WebMethod
	public String execute(String srcContent, String fromLocale, String toLocale) {
		throw new WebServiceException("Not supported yet.");
	}
}
