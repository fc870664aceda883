/*
 * Turns a Mail object into a MIME message, sends it through the configured mail host and returns
 * the Message-ID the send assigned. The single send method checks required fields and defaults the
 * charset to UTF-8. It then sets the sender and the TO, CC and BCC recipients, and builds either a
 * plain HTML body or a multipart body with attachments. The only state is the mail server name
 * given at construction, which never changes.
 */
package com.ixvito.eip.mailmodule.util;

import com.ixvito.base.mail.Mail;
import com.ixvito.base.mail.MailAttachment;
import com.ixvito.base.mail.MailRecipient;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * JavaMailを使いメール送信する。
 */
class JavaMailSender{


	/**
	 * Written into mail.host before each send; the constructor ensures it is never null.
	 */
	private final String mailServer;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param mailServer JavaMailの mail.host に設定するメールサーバー。
	 * @throws NullPointerException {@code mailServer}がnullの場合。
	 */
	JavaMailSender(String mailServer){

		if (mailServer == null) {
			throw new NullPointerException("mailServer cannot be null");
		}
		this.mailServer = mailServer;
	}
	
	/**
	 * Throws NullPointerException on a missing from address, subject or content, or on an empty
	 * recipient list, before any message is built; it may also fill in the charset on the caller's
	 * Mail, and that value stays after the call.
	 */
	String send(Mail mail) throws UnsupportedEncodingException, MessagingException{
		if(mailServer == null){
			throw new NullPointerException("mailServer cannot be null");
		}
		if(mail.getFromAddr() == null){
			throw new NullPointerException("mail.fromAddr cannot be null");
		}
		if(mail.getRecipients().size() == 0){
			throw new NullPointerException("please add Recipient to mail");
		}
		if(mail.getSubject() == null){
			throw new NullPointerException("mail.subject cannot be null");
		}
		if(mail.getContent() == null){
			throw new NullPointerException("mail.content cannot be null");
		}
		// The default charset is set on the Mail itself, so the sender name, recipient names,
		// subject, body and attachment file names all use the same charset.
		if(mail.getCharset() == null){
			mail.setCharset("UTF-8");
		}
		
		//JavaMail用セッション設定
		Properties props = System.getProperties();
		// The host is written into the JVM-wide system properties, which the default session then
		// reads.
		props.put("mail.host", mailServer);
		Session mailSession = Session.getDefaultInstance(props, null);
		mailSession.setDebug(false);
		
		//Message作成
		MimeMessage msg = new MimeMessage(mailSession);

		//add sender
		if(mail.getFromAddr() == null){
			String name = MimeUtility.encodeWord(mail.getFromName(), mail.getCharset(),
					null);
			
			msg.setFrom(new InternetAddress(name + "<>"));
		}else{
			// The sender display name is encoded in the mail charset.
			msg.setFrom(new InternetAddress(mail.getFromAddr(), mail.getFromName(),
					mail.getCharset()));
		}

		//add Recipients
		Message.RecipientType type;
		// Each recipient needs a type and an address; its name is encoded in the mail charset.
		for(MailRecipient recipient : mail.getRecipients()){
			if(recipient.getType() == null){
				throw new NullPointerException("recipient.type cannot be null");
			}
			if(recipient.getAddress() == null){
				throw new NullPointerException("recipient.address cannot be null");
			}
			InternetAddress iaddr =
					new InternetAddress(recipient.getAddress(), recipient.getName(),
							mail.getCharset());
			
			// Type codes map T to TO, C to CC and B to BCC; any other code throws before
			// Transport.send, so a mail with one bad recipient goes to nobody.
			if(recipient.getType().equals("T")){
				type = Message.RecipientType.TO;
			}else if(recipient.getType().equals("C")){
				type = Message.RecipientType.CC;
			}else if(recipient.getType().equals("B")){
				type = Message.RecipientType.BCC;
			}else{
				throw new RuntimeException("unsupported type : " + recipient.getType());
			}
			msg.addRecipient(type, iaddr);
		}

		msg.setSubject(mail.getSubject(), mail.getCharset());
		
		// With attachments the body becomes a multipart whose first part is the HTML text and each
		// following part one attachment; without them the HTML text is the whole content.
		if(!mail.getAttachments().isEmpty()){
			//Multipart
			Multipart mp = new MimeMultipart(); 
			
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setContent(mail.getContent(), "text/html;charset=" + mail.getCharset());
			mp.addBodyPart(mbp1);
			
			//add Attachment
			for(MailAttachment attach : mail.getAttachments()){
				if(attach.getFileName() == null){
					throw new NullPointerException("mailAttachment.fileName cannot be null");
				}
				if(attach.getContent() == null){
					throw new NullPointerException("mailAttachment.content cannot be null");
				}
				MimeBodyPart mbp = new MimeBodyPart();
				// Attachment bytes are always sent as application/octet-stream, whatever the file
				// type.
				DataSource source =
						new ByteArrayDataSource(attach.getContent(),
								"application/octet-stream");
				mbp.setDataHandler(new DataHandler(source));
				
				// File names are MIME-encoded in the mail charset so that non-ASCII names can be
				// carried in the header.
				String encodedName = MimeUtility.encodeWord(attach.getFileName(),
						mail.getCharset(), null);
				mbp.setFileName(encodedName);
				
				//Boundaryを含ませるためにBodyPartを作ってMultipartに追加する
				mp.addBodyPart(mbp);
			}
			msg.setContent(mp); 
		}else{
			msg.setContent(mail.getContent(), "text/html;charset=" + mail.getCharset()); 
		}
		
		//if this method call failed, Exception is occured.
		Transport.send(msg);
		// Transport.send saves the message changes, which sets the Message-ID header read here;
		// callers store this value as the real mail id.
		return msg.getMessageID();
	}
}
