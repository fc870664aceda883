/*
 * Publishes send as a web method taking a mail, a server name and a one-recipient-per-mail flag.
 */
package com.ixvito.eip.wsserver.mailws;

import javax.jws.WebMethod;

public class MailSender {

	@WebMethod
	public void send(Mail mail, String mailServer, boolean isOneRecipientInOneMail) {
	}
}
