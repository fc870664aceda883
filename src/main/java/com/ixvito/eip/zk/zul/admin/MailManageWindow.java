/*
 * Lets an administrator browse and resend stored mail. onCreate loads the systems the current user
 * may manage and sets a default date range. onQuery lists messages for the chosen system, subject,
 * recipient and dates. Selecting a message refreshes it and lists its recipients, and selecting a
 * recipient lists its send logs. A resend goes through a confirmation dialog: onResend stores the
 * clicked row's value in resendObj, and ResendListener later calls resend, which converts the
 * beans to MapBeans for MailUtils.resend.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.mailmodule.bean.Attach;
import com.ixvito.eip.mailmodule.bean.Message;
import com.ixvito.eip.mailmodule.bean.Recipient;
import com.ixvito.eip.mailmodule.bean.SentLog;
import com.ixvito.eip.mailmodule.dao.MessageDAO;
import com.ixvito.eip.mailmodule.util.MailUtils;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

public class MailManageWindow extends Window {
	private static final Logger log = LoggerFactory.getLogger(MailManageWindow.class);

	private Select systemSelect;
	private Textbox subjectTextbox;
	private Textbox recipientTbox;
	private Datebox startDbox;
	private Datebox endDbox;
	private Listbox messageListbox;
	private Listbox rcptListbox;
	private Grid logGrid;

	private final MessageDAO mdao = DAOHelper.getDAOF().getMessageDAO();
	/**
	 * Set in onCreate and used there only to look up the systems the user may manage.
	 */
	private DAO dao;
	/* longest allowed query range: 30 days in milliseconds */
	private static long maxPeriod = 2592000000L;
	/**
	 * Written by onResend and read by resend after the confirmation dialog closes. It holds either
	 * a Message or a Recipient, depending on which list's row was clicked.
	 */
	private Object resendObj;

	/* indexed by mail priority value; index 0 is unused */
	private static final String[] priorities = { null, "Highest", "High", "Normal", "Low", "Lowest" };
	/**
	 * Parallel to priorities: slot i holds the localized text for priority value i, and slot 0
	 * stays null.
	 */
	private final String[] localePrioritys = new String[priorities.length];

	public MailManageWindow() {
		// Starts at 1 because slot 0 has no name. For example, i = 3 reads the label key
		// "eip.admin.label.mailPriorityNormal".
		for (int i = 1; i < priorities.length; i++) {
			this.localePrioritys[i] = Labels.getLabel("eip.admin.label.mailPriority" + priorities[i]);
		}
	}

	public void onCreate() throws SQLException {
		this.dao = DaoUtils.getDAD(null);
		// The user id comes from the inherited userMB map; the returned systems become the choices
		// in systemSelect.
		List<MLMapBean> systems = (List<MLMapBean>) PermissionUtils.getSystemsToMailMgForSysAdmAndSuperAdm(this.dao, (String) this.userMB.get("user_id"), false);
		this.systemSelect.setModel(new ListModelList(systems));
		Date endDate = DateUtils.getToday();
		java.util.Date startDate = new java.util.Date(endDate.getTime() - maxPeriod);
		this.startDbox.setValue(startDate);
		this.endDbox.setValue(endDate);
		// Each of the three lists starts with an empty model, so the later setModel calls always
		// replace an existing model.
		this.messageListbox.setModel(new ListModelList(new ArrayList(), true));
		this.rcptListbox.setModel(new ListModelList(new ArrayList(), true));
		this.logGrid.setModel(new ListModelList(new ArrayList(), true));
	}

	/**
	 * A start change that makes the range longer than maxPeriod pulls the end to start plus 30
	 * days; a start after the end makes the end a copy of the start.
	 */
	public void onChange$startDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			endDate = new Date(startDate.getTime() + maxPeriod);
			this.endDbox.setValue(endDate);
		} else if (endDate.before(startDate)) {
			this.endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	/**
	 * Mirror of onChange$startDbox, moving the start instead so the end the user picked is kept.
	 */
	public void onChange$endDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			startDate = new Date(endDate.getTime() - maxPeriod);
			this.startDbox.setValue(startDate);
		} else if (endDate.before(startDate)) {
			this.startDbox.setValue(new Date(endDate.getTime()));
		}
	}

	public void onQuery() throws DAOException {
		Date startDate = this.startDbox.getValue();
		// last millisecond of the selected end day
		Date endDate = new Date(this.endDbox.getValue().getTime() + 86399999L);
		// A system must be selected: its "sys_id" entry is read from the selected MapBean.
		String systemId = (String) ((MapBean) this.systemSelect.getSelectedValue()).get("sys_id");
		String subject = subjectTextbox.getValue();
		String recipient = recipientTbox.getValue();
		List<Message> datas = mdao.queryBySystemAndSubjectAndDate(systemId, startDate, endDate, subject, recipient);
		this.messageListbox.setModel(new ListModelList(datas, true));
		// Only an empty result clears the recipient and log lists; otherwise they keep their
		// previous contents until a message is selected.
		if (datas.isEmpty()) {
			this.rcptListbox.setModel(new ListModelList(new ArrayList(), true));
			this.logGrid.setModel(new ListModelList(new ArrayList(), true));
		}
		log.debug("datas.size={}", datas.size());
	}

	public void onSelectMessage() {
		try {
			Message bean = (Message) this.messageListbox.getSelectedItem().getValue();
			// The message is refreshed through the DAO before its recipients are read, and the
			// recipient list is built from the refreshed bean.
			mdao.refresh(bean);
			List<Recipient> datas = bean.getRecipients();
			this.rcptListbox.setModel(new ListModelList(datas, true));
			// A message with no recipients also clears the log grid, since no recipient can be
			// selected to replace it.
			if (datas.isEmpty()) {
				this.logGrid.setModel(new ListModelList(new ArrayList(), true));
			}
		} catch (Exception e) {
			Messagebox.error(log, e);
		}
	}

	public void onSelectRcpt() {
		try {
			Listitem item = this.rcptListbox.getSelectedItem();
			log.debug("item={},item index={},value={}", item, item.getIndex(), item.getValue());
			Recipient bean = (Recipient) this.rcptListbox.getSelectedItem().getValue();
			mdao.refresh(bean);
			// Send logs come from the recipient bean after it is refreshed through the DAO.
			List<SentLog> datas = bean.getSentLogs();
			this.logGrid.setModel(new ListModelList(datas, true));
		} catch (Exception e) {
			Messagebox.error(log, e);
		}
	}

	public void onResend(ForwardEvent event) {
		// The clicked control sits two component levels below its list row, so the row is reached
		// through two getParent calls from the event target.
		Listitem item = (Listitem) event.getOrigin().getTarget().getParent().getParent();
		this.resendObj = item.getValue();

		String msg;
		// Rows from messageListbox hold a Message and get the resend-to-all prompt; any other
		// value gets the single-recipient prompt.
		if (this.resendObj instanceof Message) {
			msg = "eip.admin.msg.resendToAllRecipients";
		} else {
			msg = "eip.admin.msg.resendToThisRecipient";
		}

		Messagebox.confirm(Labels.getLabel(msg), new ResendListener(this));
	}

	/**
	 * Static listener that holds the window explicitly and forwards the dialog's close event to
	 * resend.
	 */
	private static class ResendListener implements EventListener {
		private final MailManageWindow win;

		public ResendListener(MailManageWindow win) {
			this.win = win;
		}

		@Override
		public void onEvent(Event event) {
			win.resend(event);
		}
	}

	private void resend(Event event) {
		// Acts only when the dialog's event data equals 1; any other value does nothing.
		int choice = (Integer) event.getData();
		if (choice == 1) {
			try {
				if (this.resendObj instanceof Message) {
					// Resending a whole message sends the full recipient list and passes null as
					// the single recipient.
					Message bean = (Message) resendObj;
					mdao.refresh(bean);
					MapBean mailMsg = toMapBean(bean);
					List<MapBean> attachments = toAttachMapBeans(bean);
					List<MapBean> recepients = toRcptMapBeans(bean);
					MailUtils.resend(null, mailMsg, attachments, recepients, null);
				} else {
					// Any non-Message value is treated as a Recipient. Its parent message supplies
					// the content and attachments, and only this recipient's map is passed, with
					// the recipient list left null.
					Recipient bean = (Recipient) resendObj;
					mdao.refresh(bean);
					MapBean mailMsg = toMapBean(bean.getMessage());
					MapBean rcpt = toMapBean(bean);
					List<MapBean> attachments = toAttachMapBeans(bean.getMessage());
					MailUtils.resend(null, mailMsg, attachments, null, rcpt);
				}
				// Reloads the selected recipient's send log, if a recipient row is selected.
				if (this.rcptListbox.getSelectedItem() != null) {
					this.onSelectRcpt();
				}
				Messagebox.info(Labels.getLabel("eip.setting.msg.sentSuccess"));
			} catch (Exception e) {
				Messagebox.error(log, e);
			}
		}
	}

	/**
	 * Copies the refreshed message fields into a MapBean keyed by upper-case names, which is the
	 * form MailUtils.resend takes.
	 */
	private MapBean toMapBean(Message bean) {
		MapBean mailMsg = new MapBean();
		mailMsg.put("MESSAGE_ID", bean.getId());
		mailMsg.put("SYS_ID", bean.getSysId());
		mailMsg.put("MAIL_SERVER", bean.getMailServer());
		mailMsg.put("FROM_NAME", bean.getFromName());
		mailMsg.put("FROM_ADDR", bean.getFromAddr());
		mailMsg.put("SUBJECT", bean.getSubject());
		mailMsg.put("CONTENT", bean.getContent());
		mailMsg.put("PRIORITY", bean.getPriority());
		mailMsg.put("CHARSET", bean.getCharset());
		mailMsg.put("SEND_TYPE", bean.getSendType());
		mailMsg.put("CREATE_DATE", bean.getCreateDate());
		return mailMsg;
	}

	/**
	 * Builds one recipient map; MESSAGE_ID is read from the recipient's parent message.
	 */
	private MapBean toMapBean(Recipient rcpt) {
		MapBean recipient = new MapBean();
		recipient.put("RECIPIENT_ID", rcpt.getId());
		recipient.put("MESSAGE_ID", rcpt.getMessage().getId());
		recipient.put("TO_NAME", rcpt.getToName());
		recipient.put("TO_ADDR", rcpt.getToAddr());
		recipient.put("RECIPIENT_TYPE", rcpt.getType());
		return recipient;
	}

	private List<MapBean> toRcptMapBeans(Message bean) {
		List<MapBean> recipients = new ArrayList<MapBean>();
		for (Recipient rcpt : bean.getRecipients()) {
			MapBean recipient = toMapBean(rcpt);
			recipients.add(recipient);
		}
		return recipients;
	}

	/**
	 * Builds one map per attachment, carrying its content and name along with the ids that link it
	 * to the message.
	 */
	private List<MapBean> toAttachMapBeans(Message bean) {
		List<MapBean> attachments = new ArrayList<MapBean>();
		for (Attach attach : bean.getAttachs()) {
			MapBean attachment = new MapBean();
			attachment.put("ATTACH_ID", attach.getId());
			attachment.put("MESSAGE_ID", attach.getMessage().getId());
			attachment.put("CONTENT", attach.getContent());
			attachment.put("NAME", attach.getName());
			attachments.add(attachment);
		}
		return attachments;
	}

	public void onRenderEntity$messageListbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Listitem item = (Listitem) event.getContainer();
		Message bean = (Message) event.getEntity();
		Label priorityLbl = (Label) item.getComponent("priorityLbl");
		// The bean's priority is used as an index into localePrioritys: values 1 to 5 give a
		// localized name, and 0 gives null.
		priorityLbl.setValue(this.localePrioritys[bean.getPriority()]);
	}

}
