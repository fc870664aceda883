/*
 * Stores an outgoing mail with its recipients and attachments through a DAO, sends it with
 * JavaMailSender, and records a sent-log row for each recipient. sendNew validates the mail,
 * recipient and attachment maps and saves them in one transaction. It then calls resend once for
 * all recipients or once per recipient, depending on SEND_TYPE. resend calls send, which builds a
 * Mail from the maps, and then writes sent logs keyed by the RECIPIENT_ID values that saveMailToDB
 * wrote back into the recipient maps, so saving must come before resending. When no DAO is passed,
 * each public method opens its own Scope and finalizes it on exit.
 */
package com.ixvito.eip.mailmodule.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.mail.Mail;
import com.ixvito.base.mail.MailAttachment;
import com.ixvito.base.mail.MailRecipient;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

public class MailUtils {

	private final static Logger log = LoggerFactory.getLogger(MailUtils.class);

	/**
	 * Stored in the MAIL_SERVER column of each saved message; the host actually used for sending
	 * comes from SysConf.getMailServer() in send.
	 */
	public final static String DEFAULT_MAIL_SERVER = "Use EIP Setting";

	/**
	 * 新しくメールを送信する。
	 * 
	 * @param dao
	 *            {@link DAO オブジェクト}<br/>
	 *            null を指定する場合はライブラリの中でDAOを作ってEIPのDatabaseに接続する。
	 * @param contextPath
	 *            fwcore.EIP_SYSTEMテーブルを参照して{@code SYS_ID}を取得する。
	 *            <p>
	 *            ※null の場合、例外をスロー
	 *            </p>
	 * @param mail
	 *            メインデータ<br/>
	 *            <table border="1" width="100%">
	 *            <tr bgcolor="#e8e8e8">
	 *            <td>項目名</td>
	 *            <td>書式</td>
	 *            <td>例</td>
	 *            <td>詳細</td>
	 *            </tr>
	 *            <tr>
	 *            <td>SYS_ID</td>
	 *            <td align="right">Any</td>
	 *            <td></td>
	 *            <td>指定する必要はない。（指定しても無視）</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>MAIL_SERVER</td>
	 *            <td align="right">Any</td>
	 *            <td></td>
	 *            <td>指定する必要はない。（指定しても無視）</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>FROM_ADDR</td>
	 *            <td align="right">{@code *@*.*}</td>
	 *            <td>system@mail.example</td>
	 *            <td>送信者のMailAddress<br/>
	 *            ※null の場合、例外をスロー
	 *            </td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>FROM_NAME</td>
	 *            <td align="right">String</td>
	 *            <td>Sample-System</td>
	 *            <td>送信者の名前</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>SUBJECT</td>
	 *            <td align="right">String</td>
	 *            <td>ワークフロー完了通知</td>
	 *            <td>メールの件名<br/>
	 *            ※null の場合、例外をスロー</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>CONTENT</td>
	 *            <td align="right">String</td>
	 *            <td>申請が完了しました。</td>
	 *            <td>メールの本文<br/>
	 *            ※null の場合、例外をスロー</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>PRIORITY</td>
	 *            <td align="right">{@code 1~5}</td>
	 *            <td>3</td>
	 *            <td>メールのpriority<br/>
	 *            ※未指定の場合、3をセット</td>
	 *            </tr>
	 *
	 *            <tr>
	 *            <td>CHARSET</td>
	 *            <td align="right">{@code *}</td>
	 *            <td>Shift_JIS</td>
	 *            <td>メール送信時に使われるCharset<br/>
	 *            ※未指定の場合、UTF-8をセット</td>
	 *            </tr>
	 *
	 *            </table>
	 * 
	 * @param recipients
	 *            関連データ<br/>
	 *            <table border="1" width="100%">
	 * 
	 *            <tr bgcolor="#e8e8e8">
	 *            <td>項目名</td>
	 *            <td>書式</td>
	 *            <td>例</td>
	 *            <td>詳細</td>
	 *            </tr>
	 * 
	 *            <tr>
	 *            <td>MESSAGE_ID</td>
	 *            <td align="right">{@code mail#message_id}</td>
	 *            <td></td>
	 *            <td>指定する必要はない。（指定しても無視）</td>
	 *            </tr>
	 * 
	 *            <tr>
	 *            <td>TO_ADDR</td>
	 *            <td align="right">{@code *@*.*}</td>
	 *            <td>accountant@mail.example</td>
	 *            <td>受信者のメールアドレス<br/>
	 *            ※null の場合、例外をスロー</td>
	 *            </tr>
	 * 
	 *            <tr>
	 *            <td>TO_NAME</td>
	 *            <td align="right">String</td>
	 *            <td>Mr Accountant director</td>
	 *            <td>受信者の名前</td>
	 *            </tr>
	 * 
	 *            <tr>
	 *            <td>RECIPIENT_TYPE</td>
	 *            <td align="right">String[1], {@code T|C|B}</td>
	 *            <td></td>
	 *            <td>受信者の属性<br/>
	 *            --to:T<br/>
	 *            --cc:C<br/>
	 *            --bcc:B<br/>
	 *            ※RECIPIENT_TYPEには {@code *} を指定してはいけない</td>
	 *            </tr>
	 * 
	 *            </table>
	 * 
	 * @param attachments
	 *            添付ファイル（name, content）。null 可
	 * 
	 * @throws Exception
	 */
	public static void sendNew(DAO dao, String contextPath, MapBean mail,
			List<MapBean> recipients, List<MapBean> attachments) throws Exception {
		// Non-null only when this call created its own DAO, which tells the finally block it must
		// release it.
		Scope scope = null;

		try {
			if (dao == null) {
				scope = new Scope();
				dao = DaoUtils.getDAD(scope);
			}

			// mail server 情報セット
			String mailServer = DEFAULT_MAIL_SERVER;

			// contextPath チェック
			if (contextPath == null) {
				// Checked before anything is saved, because saveMailToDB needs it to look up the
				// system id.
				String msg = "contextPath cannot be null. please set this with the contextPath of your system in EIP.";
				throw new NullPointerException(msg);
			}
			// Any MAIL_SERVER supplied by the caller is overwritten with the default marker.
			mail.put("MAIL_SERVER", mailServer);

			// 検証
			if (StringUtils.isBlank((String) mail.get("FROM_ADDR"))) {
				// A blank from address is rejected, not only a null one.
				throw new NullPointerException("mail.from_addr cannot be null");
			}
			String subject = (String) mail.get("SUBJECT");
			if (StringUtils.isBlank(subject)) {
				throw new NullPointerException("mail.subject cannot be null");
			}
			// The trimmed subject is written back so the stored row and the sent header carry the
			// same text; for example "  Done " becomes "Done".
			subject = subject.trim();
			mail.put("SUBJECT", subject);
			// Content is checked only for null, so an empty body is accepted.
			if (mail.get("CONTENT") == null) {
				throw new NullPointerException("mail.content cannot be null");
			}

			if (mail.get("PRIORITY") == null) {
				// Stored as an Integer because prepareMailMainPart casts PRIORITY to Integer.
				mail.put("PRIORITY", Integer.valueOf(3));
			}

			if (mail.get("CHARSET") == null) {
				// The charset default is kept in the map so the saved row and the MIME encoding
				// agree.
				mail.put("CHARSET", "UTF-8");
			}

			// 受信者チェック
			if (recipients == null || recipients.size() == 0) {
				// A missing or empty recipient list stops the call before anything is saved.
				throw new NullPointerException("recipients required");
			}
			for (MapBean recipient : recipients) {
				String type = (String) recipient.get("RECIPIENT_TYPE");
				if (type == null) {
					throw new NullPointerException("recipient.recipient_type cannot be null");
				}
				if (recipient.get("TO_ADDR") == null) {
					throw new NullPointerException("recipient.to_addr cannot be null");
				}

				// Only T, C and B pass, the same codes JavaMailSender maps to TO, CC and BCC, so a
				// bad type is caught before the mail is stored.
				if (!ObjectUtils.equalsAny(type, "T", "C", "B")) {
					throw new RuntimeException("unsupported type : \"" + type + "\"");
				}
			}

			// Attachment maps use the lower-case keys name and content; content is later cast to
			// byte[], so any other value type fails only at send time.
			if (attachments != null) {
				for (MapBean attach : attachments) {
					if (attach.get("name") == null) {
						throw new NullPointerException("attachment.name cannot be null");
					}
					if (attach.get("content") == null) {
						throw new NullPointerException("attachment.content cannot be null");
					}
				}
			}

			// mail send db に保存
			try {
				// Saving writes SYS_ID, MESSAGE_ID and CREATE_DATE into mail, and RECIPIENT_ID and
				// MESSAGE_ID into each recipient map; resend later reads RECIPIENT_ID from those
				// same maps, so this step must come first.
				saveMailToDB(dao, contextPath, mail, recipients, attachments);
			} catch (Exception e) {
				// The exception is logged with the subject and rethrown unchanged; nothing has
				// been sent at this point.
				String errmsg = StringUtils.format("Mail not be sent:subject={}\r\n{}", subject,
						e.getLocalizedMessage());
				log.error(e, errmsg);
				throw e;
			}

			// SEND_TYPE
			// 1 : recipient ごとに個別に送信
			// それ以外 : 全 recipient に一括送信
			Integer sendTypeObj = (Integer) mail.get("SEND_TYPE");
			// SEND_TYPE, if present, must be an Integer; a missing value counts as 0, which means
			// one message to all recipients.
			int sendType = (sendTypeObj != null) ? sendTypeObj.intValue() : 0;
			if (sendType == 1) {
				StringBuilder sbErr = new StringBuilder();
				StringBuilder sbOk = new StringBuilder();
				for (MapBean rcpt : recipients) {
					try {
						// Each recipient gets its own message, Message-ID and sent-log row, and a
						// failure is collected while the loop goes on; with three recipients where
						// the second fails, the first and third are still sent, and the thrown
						// message lists one error followed by two OK lines.
						resend(dao, mail, attachments, (List<MapBean>) null, rcpt);
						if (sbOk.length() > 0) {
							sbOk.append("\r\n");
						}
						String okMsg = StringUtils.format("Recipient={}<{}>：OK",
								rcpt.get("TO_NAME"), rcpt.get("TO_ADDR"));
						sbOk.append(okMsg);
					} catch (Exception e) {
						if (sbErr.length() > 0) {
							sbErr.append("\r\n");
						}
						sbErr.append(e.getLocalizedMessage());
					}
				}
				if (sbErr.length() > 0) {
					String errsg = StringUtils.format("Subject={}\r\n{}\r\n{}", subject, sbErr.toString(),
							sbOk.toString());
					throw new RuntimeException(errsg);
				}

			} else {
				// Bulk mode sends one message carrying all recipients, and any failure propagates
				// directly.
				resend(dao, mail, attachments, recipients, null);
			}
		} finally {
			// Only a Scope created here is finalized; a DAO passed in by the caller is left for
			// the caller to manage.
			if (scope != null) {
				scope.finalize();
			}
			scope = null;
		}
	}

	/**
	 * 既に保存したメールを送信し、送信ログを保存する。
	 * 
	 * @param dao
	 *            {@link DAO オブジェクト}<br/>
	 *            null を指定する場合はライブラリの中でDAOを作ってEIPのDatabaseに接続する。
	 * @param mailMsg
	 *            送信するメールのメインデータ
	 * @param attachments
	 *            添付ファイル。null 可
	 * @param recipients
	 *            送信対象者List
	 * @param rcpt
	 *            recipients が null の場合の送信対象 recipient
	 * @throws Exception
	 */
	public static void resend(DAO dao, MapBean mailMsg, List<MapBean> attachments,
			List<MapBean> recipients, MapBean rcpt) throws Exception {
		Scope scope = null;

		try {
			// Same ownership rule as sendNew: a DAO is created, and later released, only when none
			// is passed.
			if (dao == null) {
				scope = new Scope();
				dao = DaoUtils.getDAD(scope);
			}
			String realMailId = null;
			// send mail
			try {
				// If sending fails, the exception is logged and rethrown and no sent-log row is
				// written; message rows saved earlier stay in place.
				realMailId = send(mailMsg, attachments, recipients, rcpt);
			} catch (Exception e) {
				String errmsg = StringUtils.format(
						"Mail not be sent:subject={},recipient={},message.id={}\r\n{}",
						mailMsg.get("SUBJECT"), (recipients != null ? "all" : rcpt.get("RECIPIENT_ID")),
						mailMsg.get("MESSAGE_ID"), e.getLocalizedMessage());
				log.error(e, errmsg);
				throw e;
			}

			// save sent log
			if (realMailId != null) {
				// All recipients got the same message, so every sent-log row shares one real
				// Message-ID; each row commits on its own, and failures are gathered and thrown
				// together after the loop, when the mail has already gone out.
				if (recipients != null) {
					StringBuilder sbErr = new StringBuilder();
					// 複数の recipient
					for (MapBean recipient : recipients) {
						// RECIPIENT_ID must be present as a Long, as saveMailToDB sets it; a
						// missing value fails on unboxing.
						long rcptId = (Long) recipient.get("RECIPIENT_ID");
						try {
							saveSentLog(dao, rcptId, realMailId, new Date());
						} catch (Exception e) {
							String errmsg = StringUtils
									.format("{}. Mail had been sent, but log had not be saved.\r\nsubject={},recipient={}<{}>,message.id={},recipient.id={}",
											e.getLocalizedMessage(), mailMsg.get("SUBJECT"),
											recipient.get("TO_NAME"), recipient.get("TO_ADDR"),
											mailMsg.get("MESSAGE_ID"), rcptId);
							log.error(e, errmsg);
							if (sbErr.length() > 0) {
								sbErr.append("\r\n");
							}
							sbErr.append(errmsg);
						}
					}
					if (sbErr.length() > 0) {
						throw new RuntimeException(sbErr.toString());
					}
				} else {
					// 一つの recipient
					long rcptId = (Long) rcpt.get("RECIPIENT_ID");
					// In single-recipient mode a log failure is wrapped at once, with the original
					// exception kept as the cause.
					try {
						saveSentLog(dao, rcptId, realMailId, new Date());
					} catch (Exception e) {
						String errmsg = StringUtils
								.format("{}. Mail had been sent, but log had not be saved.\r\nsubject={},recipient={}<{}>,message.id={},recipient.id={}",
										e.getLocalizedMessage(), mailMsg.get("SUBJECT"),
										rcpt.get("TO_NAME"), rcpt.get("TO_ADDR"),
										mailMsg.get("MESSAGE_ID"), rcptId);
						log.error(e, errmsg);
						throw new RuntimeException(errmsg, e);
					}
				}
			}
		} finally {
			if (scope != null) {
				scope.finalize();
			}
			scope = null;
		}
	}

	/**
	 * Builds one Mail from the stored maps and sends it; a non-null recipients list is used and
	 * rcpt is ignored, otherwise rcpt is the only recipient. Returns the Message-ID from
	 * JavaMailSender.
	 */
	private static String send(MapBean mailMsg, List<MapBean> attachments, List<MapBean> recipients,
			MapBean rcpt) throws UnsupportedEncodingException, MessagingException {
		Mail mail = new Mail();

		// main part
		prepareMailMainPart(mail, mailMsg, attachments);

		// recipient part
		if (recipients != null) {
			// 複数の recipient
			for (MapBean recepient : recipients) {
				prepareMailRecipientPart(mail, recepient);
			}
		} else {
			// 一つの recipient
			prepareMailRecipientPart(mail, rcpt);
		}

		// send
		JavaMailSender sender = new JavaMailSender(SysConf.getMailServer());
		// The server name is read from SysConf on every send; JavaMailSender repeats the field
		// checks and throws if that name is null.
		String realMailId = sender.send(mail);

		// The log names the recipient as all in bulk mode, otherwise by its RECIPIENT_ID.
		log.info("Mail had been sent：message.id={},recipient.id={},real_mail_message_id={}",
				mailMsg.get("MESSAGE_ID"), (recipients != null ? "all" : rcpt.get("RECIPIENT_ID")),
				realMailId);
		return realMailId;
	}

	/**
	 * Copies the main map fields into the Mail and converts each attachment map into a
	 * MailAttachment.
	 */
	private static void prepareMailMainPart(Mail mail, MapBean msg, List<MapBean> attachments) {
		mail.setFromAddr((String) msg.get("FROM_ADDR")); // 送信者のMailAddress
		mail.setFromName((String) msg.get("FROM_NAME")); // 送信者の名前
		mail.setSubject((String) msg.get("SUBJECT")); // メールの件名
		mail.setContent((String) msg.get("CONTENT")); // メールの本文
		mail.setCharset((String) msg.get("CHARSET")); // メール送信時に使われるCharset
		// PRIORITY must be an Integer, or this cast fails.
		mail.setPriority((Integer) msg.get("PRIORITY")); // メールのpriority

		List<MailAttachment> attachs = new ArrayList<MailAttachment>();
		if (attachments != null) {
			for (MapBean attach : attachments) {
				attachs.add(new MailAttachment((String) attach.get("name"), (byte[]) attach
						.get("content")));
			}
		}
		// The attachment list is set even when empty, because JavaMailSender calls isEmpty on it
		// to choose between plain and multipart content.
		mail.setAttachments(attachs);
	}

	private static void prepareMailRecipientPart(Mail mail, MapBean rcpt) {
		List<MailRecipient> recipients = mail.getRecipients();
		// Creates the recipient list on first use, so recipients are appended in call order.
		if (recipients == null) {
			recipients = new ArrayList<MailRecipient>();
			mail.setRecipients(recipients);
		}
		MailRecipient recipient = new MailRecipient();
		recipient.setType((String) rcpt.get("RECIPIENT_TYPE")); // 受信者の属性
		recipient.setName((String) rcpt.get("TO_NAME")); // 受信者の名前
		recipient.setAddress((String) rcpt.get("TO_ADDR")); // 受信者のメールアドレス
		recipients.add(recipient);
	}

	/**
	 * Inserts the message, its recipients and its attachments, then commits; any exception,
	 * including a failed system lookup, triggers a rollback and is rethrown.
	 */
	private static void saveMailToDB(DAO dao, String contextPath, MapBean mailMsg,
			List<MapBean> recipients, List<MapBean> attachments) throws Exception {
		try {
			// The pattern matches context paths that end with the given value, so "/app" matches
			// "/portal/app"; a short value such as "app" can match several systems and then fails
			// below.
			String sql = "select sys_id from fwcore.eip_system "
					+ "where context_path like '%'||:contextPath and is_disabled='N'";
			List<MapBean> systems = dao.query(sql, MapUtils.newHashMap("contextPath", contextPath));
			// Zero or several matches raise SQLException, which the catch below turns into a
			// rollback.
			if (systems.size() == 0) {
				String msg = StringUtils.format("Cannot find system by {}", contextPath);
				throw new SQLException(msg);
			} else if (systems.size() > 1) {
				String msg = StringUtils.format("More than one system was found by {}", contextPath);
				throw new SQLException(msg);
			}
			// The query result key is lower-case sys_id, copied into the upper-case SYS_ID field.
			mailMsg.put("SYS_ID", systems.get(0).get("sys_id"));

			// MAIL_MESSAGE
			long mailMsgId = dao.getNextSequence("fwcore.eip_mailmodule_message$id");
			// The new message id is also stamped on each recipient and attachment row as their
			// link back to this message.
			mailMsg.put("MESSAGE_ID", Long.valueOf(mailMsgId));
			mailMsg.put("CREATE_DATE", new Date());
			dao.create("fwcore.EIP_MAILMODULE_MESSAGE", mailMsg);

			// MAIL_RECIPIENT
			for (MapBean recipient : recipients) {
				long recipientId = dao.getNextSequence("fwcore.eip_mailmodule_recipient$id");
				recipient.put("RECIPIENT_ID", Long.valueOf(recipientId));
				recipient.put("MESSAGE_ID", Long.valueOf(mailMsgId));
				dao.create("fwcore.EIP_MAILMODULE_RECIPIENT", recipient);
			}

			// attachments
			if (attachments != null) {
				for (MapBean attachment : attachments) {
					long attachId = dao.getNextSequence("fwcore.eip_mailmodule_attach$id");
					attachment.put("ATTACH_ID", Long.valueOf(attachId));
					attachment.put("MESSAGE_ID", Long.valueOf(mailMsgId));
					dao.create("fwcore.EIP_MAILMODULE_ATTACH", attachment);
				}
			}
			// Commit is reached only after every insert has succeeded.
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		}
	}

	/**
	 * Writes one sent-log row linking a recipient id to the real Message-ID and send date, commits
	 * it on its own, and rolls back and rethrows on failure.
	 */
	private static void saveSentLog(DAO dao, long rcptId, String realMailId, Date date)
			throws Exception {
		try {
			MapBean sentLog = new MapBean();
			long id = dao.getNextSequence("fwcore.eip_mailmodule_sent_log$id");
			sentLog.put("SENT_LOG_ID", Long.valueOf(id));
			sentLog.put("RECIPIENT_ID", Long.valueOf(rcptId));
			sentLog.put("SENT_DATE", date);
			sentLog.put("MAIL_MESSAGE_ID", realMailId);
			dao.create("fwcore.EIP_MAILMODULE_SENT_LOG", sentLog);
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		}
	}

}
