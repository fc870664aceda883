/*
 * Shows and edits the current user's auxiliary question and answer in a modal window. onCreate
 * loads the EipUser, turns off its prompt flag and commits at once, so the prompt stays off even
 * if the user leaves without saving. onSave stores the new pair, commits, then redirects to url,
 * which onClose also does.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipUserDAO;

import java.util.Date;
import java.util.Map;

import org.zkoss.zk.ui.event.CreateEvent;
import org.zkoss.zul.Textbox;

/**
 * 添加个人问题与回答
 * 
 */
public class PersonalQAModalWindow extends ModalWindow {
	private static final Logger log = LoggerFactory
			.getLogger(PersonalQAModalWindow.class);

	public void onCreate(CreateEvent event) {
		Map<String, Object> args = (Map) event.getArg();
		url = (String) args.get("url");
		String userId = super.user.getId();
		try {
			bean = (EipUser) dao.findByPK(userId);
			bean.setPrompt(false);// 设置本次登陆系统，不在提示填写个人问题与答案。
			dao.update(bean);
			DAOHelper.getDAOF().commit();
			questionTextbox.setValue(bean.getAuxQuestion());
			answerTextbox.setValue(bean.getQuestionAnser());
		} catch (DAOException e) {
			// Rollback goes through the shared DAO factory, undoing the prompt-flag update if the
			// commit failed.
			DAOHelper.getDAOF().rollback();
			Messagebox.error(log, e);
		}
	}

	public void onOK() {
		this.onSave();
	}

	public void onSave() {
		if (bean == null) {
			Messagebox.error("Cannot find your data");
			return;
		}
		String question = questionTextbox.getValue();
		String answer = answerTextbox.getValue();
		try {
			bean.setAuxQuestion(question); // 用户辅助问题
			bean.setQuestionAnser(answer); // 用户辅助问题答案
			bean.setUpdateDate(new Date());
			bean.setUpdateUserId(super.user.getId());
			dao.update(bean);
			DAOHelper.getDAOF().commit();
			// The redirect is reached only when the update and commit succeed; otherwise the
			// window stays open with the error.
			Executions.sendRedirect(url);
		} catch (Exception e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(log, e);
		}

	}

	public void onClose() {
		Executions.sendRedirect(url);
	}

	private Textbox questionTextbox;
	private Textbox answerTextbox;
	/**
	 * Static, so one DAO fetched at class load is shared by every window instance.
	 */
	private static EipUserDAO dao = DAOHelper.getDAOF().getEipUserDAO();
	private EipUser bean;
	private String url;

}
