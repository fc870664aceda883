/*
 * Shows and saves two per-user menu options, auto-close and auto-restore of work-item menus, as a
 * single form entity. onCreate reads whichever of the two rows exist in FWCORE.eip_user_setting
 * and fills any missing option with a default of true. It also records, for each option, whether a
 * row exists. onSaveEntity$form updates existing rows, inserts a row only when a missing option is
 * turned off, commits, and caches the close setting in the session. The inherited userId and dao
 * must already be set by the base class.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;

import java.sql.SQLException;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

public class UserSettingOtherTabDiv extends UserSettingTabDiv{

  private static final Logger log = LoggerFactory.getLogger(UserSettingOtherTabDiv.class);

  private Form form;

  @Override
  public void onCreate() throws SQLException{
    // super.onCreate must run first because it creates the dao that the query below uses.
    super.onCreate();
    /*
     * 根據使用者userId查詢使用者設定檔中的自動關閉/自動還原工作項目選單設定,
     * 資料庫中不存在的設定以預設值顯示, 等修改完畢後再寫入db
     */
    List<MapBean> orgDatas = dao.query(""
        + "SELECT us.var_name,trim(us.value) as value FROM FWCORE.eip_user_setting US "
        + "WHERE US.USER_ID=:userId AND (us.var_name='AUTO_CLOSE_MENU' OR us.var_name='AUTO_RESTORE_MENU')",
        MapUtils.newHashMap("userId", userId),0,0,true,
        MapUtils.newHashMap("value",Boolean.class));
    // The row count decides which options came from the database: counts 0, 1 and 2 are handled,
    // and any other count leaves bean as an empty MapBean.
    int orgDatasSize = orgDatas.size();
    MapBean bean = new MapBean();
    switch(orgDatasSize){
      case 0:
        // No rows: both options default to true and are flagged as absent from the database.
        bean = getOtherSettingBean(true,false,true,false);
        break;
      case 1:
        // One row: the matched option takes its stored value and is flagged present, and the other
        // defaults to true and absent. For example, a single AUTO_RESTORE_MENU row holding false
        // gives close=true/absent and restore=false/present.
        String varName = (String)orgDatas.get(0).get("var_name");
        if("AUTO_CLOSE_MENU".equalsIgnoreCase(varName)){
          bean = getOtherSettingBean((Boolean)orgDatas.get(0).get("value"),true,true,false);
        }else{
          bean = getOtherSettingBean(true,false,(Boolean)orgDatas.get(0).get("value"),true);
        }
        break;
      case 2:
        // Two rows: the query sets no row order, so the first row's var_name decides which value
        // belongs to which option.
        String varName1 = (String)orgDatas.get(0).get("var_name");
        if("AUTO_CLOSE_MENU".equalsIgnoreCase(varName1)){
          bean = getOtherSettingBean((Boolean)orgDatas.get(0).get("value"),true,(Boolean)orgDatas.get(1).get("value"),true);
        }else{
          bean = getOtherSettingBean((Boolean)orgDatas.get(1).get("value"),true,(Boolean)orgDatas.get(0).get("value"),true);
        }
        break;
    }
    // The form is bound to a one-element list holding this bean, which the save handler then
    // receives as its entity.
    List<MapBean> datas = CollectionUtils.newArrayList(bean);
    form.setModel(new ListModelList(datas));
  }

  /**
   * @param autoCloseValue, 工作項目是否要自動關閉選項
   * @param autoCloseValueExistDb, 值是否存在資料庫中
   * @param autoRestoreValue, 工作項目還原是否要自動選項
   * @param autoRestoreValueExistDb, 值是否存在資料庫中
   */
  private MapBean getOtherSettingBean(boolean autoCloseValue,boolean autoCloseValueExistDb,boolean autoRestoreValue,boolean autoRestoreValueExistDb){
    // Builds the single form entity: user_id plus the two option values and their
    // exists-in-database flags, which onSaveEntity$form reads to choose between update and insert.
    MapBean bean = new MapBean();
    bean.putAsInitial("user_id", userId);
    bean.putAsInitial("autoCloseValue", autoCloseValue);
    bean.putAsInitial("autoCloseValueExistDb", autoCloseValueExistDb);
    bean.putAsInitial("autoRestoreValue", autoRestoreValue);
    bean.putAsInitial("autoRestoreValueExistDb", autoRestoreValueExistDb);
    return bean;
  }


  public void onSaveEntity$form(ForwardEvent forwardEvent){
    SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();
    MapBean bean = (MapBean)event.getEntity();
    // The exists flags are captured before any write so the catch block can restore them if a
    // write fails.
    boolean tempIsCloseMenuExistDb = (boolean)bean.get("autoCloseValueExistDb");
    boolean tempIsRestoreMenuExistDb = (boolean)bean.get("autoRestoreValueExistDb");
    try {
      boolean closeValue = (boolean)bean.get("autoCloseValue");
      // A row is written only when the option already has one or is being turned off. An option
      // still at true with no row stays unstored, since onCreate reads a missing row as true.
      if(closeValue==false || tempIsCloseMenuExistDb==true){
        MapBean eusBeanForClose = new MapBean();
        if(tempIsCloseMenuExistDb==true){
          eusBeanForClose.putAsInitial("USER_ID", userId);
          eusBeanForClose.putAsInitial("VAR_NAME", "AUTO_CLOSE_MENU");
          // Existing row: it is matched on USER_ID and VAR_NAME, and only VALUE is changed, to Y
          // or N.
          eusBeanForClose.put("VALUE", closeValue?"Y":"N");
          dao.update("FWCORE.eip_user_setting", eusBeanForClose, new String[]{"USER_ID","VAR_NAME"});
        }else{
          // New row: the value can only be N here, because this branch is reached only when
          // closeValue is false and no row exists.
          eusBeanForClose.put("USER_ID", userId);
          eusBeanForClose.put("VAR_NAME", "AUTO_CLOSE_MENU");
          eusBeanForClose.put("VALUE", "N");
          eusBeanForClose.put("IS_PUBLIC", "N");
          dao.create("FWCORE.eip_user_setting", eusBeanForClose);
        }
        // Marks the option as stored, so a later save from the same form updates the row instead
        // of inserting it again.
        bean.putAsInitial("autoCloseValueExistDb", true);
      }
      // The restore option follows the same update-or-insert rule as the close option above.
      boolean restoreValue = (boolean)bean.get("autoRestoreValue");
      if(restoreValue==false || tempIsRestoreMenuExistDb==true){
        MapBean eusBeanForRestore = new MapBean();
        if(tempIsRestoreMenuExistDb==true){
          eusBeanForRestore.putAsInitial("USER_ID", userId);
          eusBeanForRestore.putAsInitial("VAR_NAME", "AUTO_RESTORE_MENU");
          eusBeanForRestore.put("VALUE", restoreValue?"Y":"N");
          dao.update("FWCORE.eip_user_setting", eusBeanForRestore, new String[]{"USER_ID","VAR_NAME"});
        }else{
          eusBeanForRestore.put("USER_ID", userId);
          eusBeanForRestore.put("VAR_NAME", "AUTO_RESTORE_MENU");
          eusBeanForRestore.put("VALUE", "N");
          eusBeanForRestore.put("IS_PUBLIC", "N");
          dao.create("FWCORE.eip_user_setting", eusBeanForRestore);
        }
        bean.putAsInitial("autoRestoreValueExistDb", true);
      }

      // Both writes are committed together, and a failure in either one rolls both back in the
      // catch block.
      dao.commit();
      // Only the close setting is cached in the session under this attribute; the restore setting
      // is not.
      Executions.getCurrent().getSession().setAttribute("com.ixvito.eip.HomePageV2.autoCloseMenu", closeValue);
    } catch (Exception e) {
      dao.rollback();
      // After rollback the flags return to their pre-save values, so a retry picks update or
      // insert from the real database state.
      bean.putAsInitial("autoCloseValueExistDb", tempIsCloseMenuExistDb);
      bean.putAsInitial("autoRestoreValueExistDb", tempIsRestoreMenuExistDb);
      Messagebox.error(log,e);
    }
  }
}
