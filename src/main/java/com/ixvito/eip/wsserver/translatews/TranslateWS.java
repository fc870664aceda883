/*
 * Web service contract that translates srcContent from one locale to another and returns a string.
 */
package com.ixvito.eip.wsserver.translatews;

import javax.jws.WebParam;

interface TranslateWS {
	String execute(@WebParam(name="srcContent") String srcContent, @WebParam(name="fromLocale") String fromLocale, @WebParam(name="toLocale") String toLocale);
}
