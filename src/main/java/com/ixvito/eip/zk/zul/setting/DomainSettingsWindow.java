/*
 * Maintains the rows of FWCORE.DOMAIN_SETTING, each holding a domain name, a multilingual title
 * and an optional background image. onInit loads the list only for super managers, while others
 * see a warning and a form without buttons, and the DAO stays unset. On save the form fires
 * before-save, which checks the title and that a new domain is unique. It then fires save, which
 * copies the uploaded image, audit fields and title into the bean, writes the row keyed by DOMAIN
 * and commits before calling BgUtils.updateImage. Delete removes the row by DOMAIN and passes the
 * bean, with its image cleared, to BgUtils.updateImage.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Constraint;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.Formcell;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Image;
import com.ixvito.base.zk.zul.IndexAndFormWindow;
import com.ixvito.base.zk.zul.ListModel;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.base.zk.zul.Uploadbutton;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.util.BgUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.zkoss.image.AImage;
import org.zkoss.mesg.Messages;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.mesg.MZul;

public class DomainSettingsWindow extends IndexAndFormWindow {

	private final static Logger log = LoggerFactory.getLogger(EipSysMenuWindow.class);

	private DAO dao;
	private Textbox domainTbox;
	private Textbox ssoSysKeyTbox;
	private EipMultiLangTextbox titleEipMLTbox;
	private Uploadbutton bgImageUploadBtn;
	private Image bgImg;
	private Form form;
	private Formcell imgCell;
	private Formrow titleFormrow, ssoSysKeyFormrow;
	private Listbox indexLbox;

	//-- Instance Methods --//

	public void onInit() throws IOException, SQLException {
		// Without super-manager rights the form gets an empty button set, and the DAO, list model
		// and domain constraint are never set up.
		if (!isSuperManager) {
			form.setBtns("");
			Messagebox.warn(Labels.getLabel("base.msg.noPermission"));
		} else {
			dao = new DAO(SysConf.getDsName());
			List<MLMapBean> datas = dao.query("SELECT * FROM FWCORE.DOMAIN_SETTING", null, -1, -1, true, null, MLMapBean.class);
			ListModel model = new ListModelList(datas);
			indexLbox.setModel(model);
			domainTbox.setConstraint(new DomainConstraint());
		}
		// The SSO key row is shown whenever SSO authentication is on, whatever the user's rights.
		if (SysConf.isSSOAuth()) {
			ssoSysKeyFormrow.setVisible(true);
		}
	}

	public void onUpload$bgImageUploadBtn() {
		List imgs = bgImageUploadBtn.getFiles();
		// Only the first uploaded file is used. An empty list clears the preview, and a media that
		// is not an image fails the AImage cast.
		if (imgs.isEmpty()) {
			bgImg.setContent((AImage)null);
		} else {
			Media media = (Media) imgs.get(0);
			AImage aImg = (AImage) media;
			bgImg.setContent(aImg);
		}
	}

	public void onAddEntity$form(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		event.setNewEntity(new MLMapBean());
	}

	public void onRenderEntity$form(ForwardEvent forwardEvent) throws IOException {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean statusMB = (MLMapBean) event.getEntity();
		// A stored BG_FILE_NM rebuilds the image from the BG_FILE bytes into the upload button, so
		// a save without a new upload keeps the old image. Otherwise the button's file list is
		// emptied.
		if (statusMB != null && statusMB.get("BG_FILE_NM") != null) {
			String fileName = ((String) statusMB.get("BG_FILE_NM"));
			byte[] file = ((byte[]) statusMB.get("BG_FILE"));
			AImage img = new AImage(fileName, file);
			List<Media> imgs = new ArrayList<Media>();
			imgs.add(img);
			bgImageUploadBtn.setFiles(imgs);
		} else {
			bgImageUploadBtn.getFiles().clear();
		}
		// Title textboxes are filled from the DOMAIN row only in editable mode.
		if (statusMB != null && event.isEditableMode()) {
			titleEipMLTbox.setValues(statusMB, "DOMAIN");
		}
	}

	public void onBeforeSaveEntity$form(ForwardEvent forwardEvent) throws SQLException {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean statusMB = (MLMapBean) event.getTempEntityForValidate();
		String titleEn = (String) titleEipMLTbox.getTempDatas().get("TITLE_EN");
		// The title passes if either the main value or the English temp value is non-empty. For
		// example, an empty main title with TITLE_EN set still continues.
		if (StringUtils.isEmpty(titleEipMLTbox.getValue()) && StringUtils.isEmpty(titleEn)) {
			Messagebox.warn(Labels.getLabel("base.msg.required", new Object[]{Labels.getLabel("eip.setting.label.domainTitle")}));
			event.setContinuable(false);
			return;
		}

		String domainName = (String) statusMB.get("DOMAIN");
		// A new domain must not exist yet.
		int cnt = ((Integer) dao.queryUnique("SELECT COUNT(*) C FROM FWCORE.DOMAIN_SETTING WHERE DOMAIN = :DOMAIN_NAME", MapUtils.newHashMap("DOMAIN_NAME", domainName), true, MapUtils.newHashMap("C", Integer.class)));
		// The count runs for edits too, but only a new entity is blocked: editing an existing
		// domain gives cnt 1 and passes.
		if (cnt > 0 && event.isNewEntity()) {
			Messagebox.warn(Labels.getLabel("eip.setting.msg.domainNameExisted", new Object[]{domainName}));
			domainTbox.focus();
			event.setContinuable(false);
			return;
		}
	}

	public void onSaveEntity$form(ForwardEvent forwardEvent) throws IOException {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean statusMB = (MLMapBean) event.getEntity();
		try {
			// Save image.
			List<Media> imgs = bgImageUploadBtn.getFiles();
			// An empty upload list nulls both image columns, which removes any stored background.
			if (imgs.isEmpty()) {
				statusMB.put("BG_FILE", null);
				statusMB.put("BG_FILE_NM", null);
			} else {
				Media img = imgs.get(0);
				statusMB.put("BG_FILE", img.getByteData());
				statusMB.put("BG_FILE_NM", img.getName());
			}

			// Save other attribute.
			statusMB.put("UPDATE_USER_ID", userMB.get("USER_ID"));
			statusMB.put("UPDATE_DATE", new Date());
			// Copies the multilingual title values into the bean before the write.
			titleEipMLTbox.resetTextboxValueToBean(statusMB);

			// Update DB.
			if (event.isNewEntity()) {
				dao.create("FWCORE.DOMAIN_SETTING", statusMB);
			} else {
				// Updates match on DOMAIN, so the domain value picks the row that changes.
				dao.update("FWCORE.DOMAIN_SETTING", statusMB, new String[]{"DOMAIN"});
			}
			// Commit comes before the background refresh, so a failed write rolls back and skips
			// BgUtils.updateImage.
			dao.commit();

			// Update background image.
			BgUtils.updateImage(statusMB);
		} catch (SQLException e) {
			dao.rollback();
			Messagebox.error(log, e);
		}
	}

	public void onDeleteEntity$form(ForwardEvent forwardEvent) throws IOException {

		DeleteEntityEvent event = (DeleteEntityEvent) forwardEvent.getOrigin();
		MLMapBean setMB = (MLMapBean) event.getEntity();
		try {
			dao.delete("FWCORE.DOMAIN_SETTING", setMB, new String[]{"DOMAIN"});
			dao.commit();

			// Clear background image.
			setMB.put("BG_FILE_NM", null);
			// Both image fields are nulled after the delete commits, so the image update sees no
			// background for this domain.
			setMB.put("BG_FILE", null);
			BgUtils.updateImage(setMB);
		} catch (SQLException e) {
			dao.rollback();
			Messagebox.error(log, e);
		}
	}

	//-- Sub Class --//

	private class DomainConstraint implements Constraint {

		public void validate(Component comp, Object rawValue) throws WrongValueException {
			String value = ((String) rawValue);
			// Empty input gets ZK's standard not-empty message.
			if (StringUtils.isEmpty(value)) {
				throw new WrongValueException(comp, Messages.get(MZul.EMPTY_NOT_ALLOWED));
			} else if (!Pattern.matches("^[\\w.\\-_]+\\.[a-z]+$", value)) {
				// The pattern needs word characters, dots or hyphens, then a dot and a lowercase
				// ending: abc.de passes, while abc.DE and abc fail.
				throw new WrongValueException(comp, Labels.getLabel("eip.setting.msg.domainFormat"));
			}
		}
	}

}
