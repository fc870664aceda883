/*
 * Lets the signed-in user edit their own eip_user record. onCreate loads the user into the form.
 * It shows either the SSO note with an external password link or the security question rows,
 * depending on SysConf.isSSOAuth. Before saving, login_id uniqueness and question/answer pairing
 * are checked. Saving updates the row and commits, copies display fields into the session user,
 * and asks the enclosing HomePageV2Window to refresh the shown name.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.Formcell;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.ForwardEvent;

public class UserSettingPersonalDataTabDiv extends UserSettingTabDiv{

  private static final Logger log = LoggerFactory.getLogger(UserSettingPersonalDataTabDiv.class);

  private Form form;

  private Textbox loginIdTbox;

  private Textbox questionTbox;

  private Textbox answerTbox;

  private Formcell loginIdFormcell;

  private Formcell emailFormcell;

  private Formrow personalDataMemoFormrow;

  private Formrow personalQAFormrow;

  private Formrow personalQFormrow;

  private Formrow personalAFormrow;

  private Link modifyPwdLink;

  @Override
  public void onCreate() throws SQLException{
    super.onCreate();
    MapBean bean = DaoUtils.getUser(dao, userId);
    List<MapBean> datas = CollectionUtils.newArrayList(bean);
    ListModelList model = new ListModelList(datas,true);
    form.setModel(model);
    // Under SSO the memo row and external password link are shown and the three question/answer
    // rows are hidden; without SSO it is the reverse.
    personalDataMemoFormrow.setVisible(SysConf.isSSOAuth());
    if(SysConf.isSSOAuth()){
      modifyPwdLink.setHref(SysConf.getModifyPwdUrl());
    }
    personalQAFormrow.setVisible(!SysConf.isSSOAuth());
    personalQFormrow.setVisible(!SysConf.isSSOAuth());
    personalAFormrow.setVisible(!SysConf.isSSOAuth());
  }

  public void onBeforeSaveEntity$form(ForwardEvent forwardEvent) throws SQLException{
    BeforeSaveEntityEvent event = (BeforeSaveEntityEvent)forwardEvent.getOrigin();
    MapBean rbean = (MapBean)event.getEntity();
    // Validation runs on a temporary copy of the edited values. user_id is copied in from the real
    // entity because this copy serves as the parameter map for :user_id in the query below.
    MapBean bean = (MapBean)event.getTempEntityForValidate();
    bean.put("user_id", rbean.get("user_id"));
    // Counts other users whose login_id matches ignoring case. For example, changing to "Admin"
    // while another user holds "admin" gives 1, and the save is stopped.
    int count = (int)dao.queryUnique("select count(*) c from fwcore.eip_user where lower(login_id)=lower(:login_id) and user_id<>:user_id"
        , bean, true, MapUtils.newHashMap("c",Integer.class));
    if(count>0){
      // setContinuable(false) together with the WrongValueException stops the save and shows the
      // message on the login id box.
      event.setContinuable(false);
      loginIdTbox.focus();
      throw new WrongValueException(loginIdTbox, Labels.getLabel("eip.setting.msg.loginIdExisted", loginIdTbox.getValue()));
    }
    // trimToNull turns blank input into null. Question and answer must be both filled or both
    // empty: a question with no answer flags the answer box, and an answer with no question flags
    // the question box.
    String question = StringUtils.trimToNull((String)bean.get("AUX_QUESTION"));
    String answer = StringUtils.trimToNull((String)bean.get("QUESTION_ANSER"));
    if(question!=null && answer==null){
      event.setContinuable(false);
      answerTbox.focus();
      throw new WrongValueException(answerTbox, Labels.getLabel("eip.home.msg.requirePA"));
    }
    if(question==null && answer!=null){
      event.setContinuable(false);
      questionTbox.focus();
      throw new WrongValueException(questionTbox, Labels.getLabel("eip.home.msg.requirePQ"));
    }
  }

  public void onSaveEntity$form(ForwardEvent forwardEvent){
    SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();
    MapBean bean = (MapBean)event.getEntity();
    try {
      // Updates the eip_user row keyed by user_id; on any exception the transaction is rolled back
      // and the error is shown in a message box.
      dao.update("fwcore.eip_user", bean, new String[]{"user_id"});
      dao.commit();
    } catch (Exception e) {
      dao.rollback();
      Messagebox.error(log, e);
    }
    // Name, English name, email and phone are copied into the session's user bean so other parts
    // of the page see the new values.
    MapBean user = (MapBean)Executions.getCurrent().getSession().getAttribute("userMB");
    BeanUtils.copyProperties(bean, user,new String[]{"name","name_en","email","tel"});

    // 往上尋找首頁視窗以更新顯示的使用者名稱
    Component parent = (Component)this.getParent().getSpaceOwner();
    // Climbs from one ID space owner to the next until reaching a component with no parent. The
    // first HomePageV2Window found gets its user name display reset, and the walk stops there.
    while(parent.getParent()!=null){
      if(parent instanceof HomePageV2Window){
        HomePageV2Window layoutWin = (HomePageV2Window)parent;
        layoutWin.resetUserName();
        break;
      }
      parent = (Component)parent.getParent().getSpaceOwner();
    }
  }

  /**
   * 在單點登入的情況下, 不允許修改LOGIN_ID, email則依設定決定是否可修改
   */
  public void onRenderEntity$form(ForwardEvent forwardEvent){
    RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
    // Nothing changes unless the form renders in editable mode while SSO is on.
    if(event.isEditableMode() && SysConf.isSSOAuth()){
      loginIdFormcell.doReadOnlyMode();
      if(!SysConf.isEmailModifiable()){
        emailFormcell.doReadOnlyMode();
      }
    }
  }
}
