package com.ixvito.eip.wsserver.mailws;

import java.io.Serializable;

/**
 * The mail passed to the SOAP method {@link MailSender#send(Mail, String, boolean)}, whose body is
 * empty: nothing publishes it and no member is read or written.
 */
public class Mail implements Serializable {
	/**
	 * Fixed version number; keep it while serialized forms must stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
