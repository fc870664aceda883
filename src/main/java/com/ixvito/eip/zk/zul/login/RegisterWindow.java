/*
 * A two-step self-registration window for employee accounts. Step one (onClick$nextBtn) copies the
 * identity form into bean and checks the captcha. It then looks the person up through
 * getUserFromHRDC and refuses anyone who is missing, has a leave date, has stopped pay or already
 * has a login. Step two (onClick$submitBtn) adds the account form and validates it, then
 * createAccount inserts or updates the EIP_USER row, sends an activation mail and commits. The two
 * steps share bean and hrdc, so submit depends on a successful next having run first.
 */
package com.ixvito.eip.zk.zul.login;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.RESTUtils;
import com.ixvito.eip.util.Tools;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.util.Clients;

public class RegisterWindow extends BaseWindow{

    private static final Logger log = LoggerFactory.getLogger(RegisterWindow.class);


    /**
     * One DAO per window serves both the lookups and the commit or rollback in createAccount.
     */
    private DAO dao;
    /**
     * bean collects form values for the account row, and hrdc holds the person record found in
     * step one.
     */
    private MapBean bean, hrdc;
    private List<MapBean> depts;
    private String factId;

    public RegisterWindow() throws SQLException
    {
        dao = new DAO(SysConf.getDsName());
    }

    public void onCreate() throws Exception
    {
        super.onCreate();
        String userAgent = Executions.getCurrentHttpServletRequest().getHeader("User-Agent");
        log.debug("userAgent={}", userAgent);
        // indexOf greater than zero means "MSIE" appears somewhere after the first character of
        // the User-Agent, as in an Internet Explorer string that begins with "Mozilla".
        if(userAgent.indexOf("MSIE") > 0){
            ieMsgDiv.setVisible(true);
        }
        Clients.evalJavaScript("jq('$countrySel').focus()");
    }

    public void onClick$nextBtn() throws SQLException
    {
        // A fresh bean on each click discards values left from an earlier attempt.
        bean = new MapBean();
        compToBean(form1, bean);
        String pnlId = (String)bean.get("PNL_ID");
        if(pnlId != null)
            pnlId = pnlId.toUpperCase();
        // PNL_ID is stored upper-cased with putAsInitial, the same call compToBean uses for
        // '#'-prefixed fields.
        bean.putAsInitial("PNL_ID", pnlId);
        // The stored captcha is read before generateCaptcha replaces it, and it is replaced
        // whether or not the match succeeds. Each value therefore serves a single attempt, and the
        // input box is cleared either way.
        String captcha = (String)session.getAttribute("captcha");
        boolean captchaMatched = captcha != null && captcha.equals(captchaTbox.getValue());
        generateCaptcha();
        captchaTbox.setValue(null);
        if(!captchaMatched){
            Messagebox.warn(Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.wrongValue", new String[]{"eip.login.label.captcha"}));
            return;
        }
        // getUserFromHRDC throws when the lookup fails, so a null here means the lookup ran but
        // found nobody.
        hrdc = getUserFromHRDC(bean);
        if(hrdc == null){
            Messagebox.warn(Labels.getLabel("eip.login.msg.hrdcNotFound"));
            return;
        }
        if(hrdc.get("LEAVE_DT") != null){
            Messagebox.warn(Labels.getLabel("eip.login.msg.hrdcDisabled"));
            return;
        }
        if("Y".equals(hrdc.get("IS_STOPPAY"))){
            Messagebox.warn(Labels.getLabel("eip.home.msg.accountIsStoppay"));
            return;
        }
        // EMPLOYEE_ID is bound from hrdc, and any existing login for this employee stops the
        // registration.
        String loginId =  (String)dao.queryUnique("select login_id from fwcore.eip_user where id_ghr=:EMPLOYEE_ID", hrdc);
        if(loginId != null){
            Messagebox.warn(Labels.getLabel("eip.login.msg.alreadyHadAccount", new Object[]{loginId}));
            return;
        }
        form1.setVisible(false);
        form2.setVisible(true);
        emailBox.select();
        Clients.clearBusy();
    }

    public void onClick$eqBtn(){
        accoutTBox.setValue(emailBox.getValue());
    }

    /**
     * bean and hrdc are left as they are; the next click on nextBtn rebuilds both.
     */
    public void onClick$previousBtn() {
        form1.setVisible(true);
        form2.setVisible(false);
        countrySel.focus();
    }

    public void onClick$submitBtn() throws Exception
    {
        // An EMPLOYEE_ID of 0 comes only from the test record that getUserFromHRDC returns, and
        // that record is never saved.
        if(((Long)hrdc.get("EMPLOYEE_ID")).longValue() == 0){
            Messagebox.warn("This person is just for test. Cannot be submit");
            return;
        }


        // onClick$nextBtn stopped if this employee's row had a login_id, so a row found here has a
        // null login_id. It is reused, and the form-one values in bean are replaced by the stored
        // ones.
        if(bean.get("user_id") == null)
        {
            //reuse an existing account record of this employee
            MapBean oldBean = (MapBean)dao.queryUnique("select * from fwcore.eip_user where id_ghr=:EMPLOYEE_ID", hrdc);
            if(oldBean != null)
                bean = oldBean;
        }
        compToBean(form2, bean);

        String question = (String)bean.get("AUX_QUESTION");
        String answer = (String)bean.get("QUESTION_ANSER");
        // Question and answer must be both blank or both filled; a question with a blank answer
        // flags the answer box, and the reverse flags the question box.
        if(!StringUtils.isBlank(question) && StringUtils.isBlank(answer))
            throw new WrongValueException(answerTbox, Labels.getLabel("eip.home.msg.requirePA"));
        if(StringUtils.isBlank(question) && !StringUtils.isBlank(answer))
            throw new WrongValueException(questionTbox, Labels.getLabel("eip.home.msg.requirePQ"));
        // The comparison ignores case, so "Alice" clashes with an existing "alice"; the type map
        // reads column c as an Integer.
        Integer count = (Integer)dao.queryUnique("select count(*) c from fwcore.eip_user where lower(login_id)=lower(:login_id)",
                bean, true, MapUtils.newHashMap(new Object[] {"c", Integer.class}));
        if(count.intValue() > 0)
            throw new WrongValueException(accoutTBox, Labels.getLabel("eip.setting.msg.loginIdExisted",
                    new Object[]{accoutTBox.getValue()}));

        createAccount();
        Clients.clearBusy();
    }

    private void createAccount() throws Exception
    {
        try{
            HttpServletRequest request = Executions.getCurrentHttpServletRequest();
            String userId = (String)bean.get("user_id");
            boolean isNew = false;
            // When bean has no user_id, a new id is generated and isNew selects an insert instead
            // of an update.
            if(userId == null){
                userId = DaoUtils.generateId("EIP_USER", "USER_ID", SysConf.getIdEncodeVer());
                bean.put("USER_ID", userId);
                isNew = true;
            }
            Date now = new Date();
            bean.put("PASSWORD", "0");
            bean.put("MUST_MODIFY_PWD", "Y");
            // Name, employee, factory, department, branch and type fields always come from hrdc,
            // overwriting any form or stored values.
            bean.put("NAME", hrdc.get("LOCAL_PNL_NM"));
            bean.put("NAME_EN", hrdc.get("ENGLISH_NM"));
            bean.put("ID_GHR", hrdc.get("EMPLOYEE_ID"));
            bean.put("fact_id", hrdc.get("fact_id"));
            bean.put("fact_no", hrdc.get("fact_no"));
            bean.put("lo_dept_no", hrdc.get("lo_dept_no"));
            bean.put("lo_dept_nm", hrdc.get("lo_dept_nm"));
            bean.put("lo_dept_enm", hrdc.get("lo_dept_enm"));

            bean.put("lo_branch_no", hrdc.get("lo_branch_no"));
            bean.put("lo_branch_nm", hrdc.get("lo_branch_nm"));

            bean.put("PNL_NO", hrdc.get("PNL_NO"));
            bean.put("SEX", hrdc.get("SEX"));
            bean.put("UP_TYPE", hrdc.get("UP_TYPE"));
            bean.put("AVAIL_DATE", now);
            // Self-registration records the user as their own updater.
            bean.put("UPDATE_USER_ID", userId);
            bean.put("UPDATE_DATE", now);
            bean.put("IS_PROMPT", "N");
            bean.put("LAST_IP", NetUtils.getRemoteIP(request).toString());


            if(isNew)
                dao.create("FWCORE.EIP_USER", bean);
            else
                dao.update("FWCORE.EIP_USER", bean, new String[]{"user_id"});

            // The mail is sent before the commit, so a mail failure rolls back the new or updated
            // row.
            String requestLocale = request.getLocale().toString();
            Tools.sendActiveMail(dao, null, bean,
                requestLocale, request);

            dao.commit();
            msgLbl.setValue(Labels.getLabel("eip.login.msg.applySuccess"));
            mainDiv.setVisible(false);
            msgDiv.setVisible(true);
        }catch(Exception e){
            // The rollback undoes the insert or update, and rethrowing hands the error back to
            // onClick$submitBtn.
            dao.rollback();
            throw e;
        }
    }

    /**
     * Walks the component tree depth-first and copies each Textbox, Select and Datebox value into
     * entity under its fld key. Components without a fld are skipped, and any other component is
     * searched through its children. A fld such as "#PNL_ID" is stored with putAsInitial under
     * "PNL_ID", while a plain fld goes through put.
     */
    @SuppressWarnings("rawtypes")
    private void compToBean(Component comp, MapBean entity)
    {
        if(comp instanceof Textbox)
        {
            Textbox tbox = (Textbox)comp;
            String fld = tbox.getFld();
            if(fld == null)
                return;
            // The trimmed text is also written back, so the box shows exactly what was stored; a
            // null value becomes an empty string.
            String value = StringUtils.trimToEmpty(tbox.getValue());
            tbox.setValue(value);
            if(fld.charAt(0) == '#')
                entity.putAsInitial(fld.substring(1), value);
            else
                entity.put(fld, value);
        } else if(comp instanceof Select)
        {
            Select sel = (Select)comp;
            String fld = sel.getFld();
            if(fld == null)
                return;
            if(fld.charAt(0) == '#')
                entity.putAsInitial(fld.substring(1), sel.getSelectedValue());
            else
                entity.put(fld, sel.getSelectedValue());
        } else if(comp instanceof Datebox)
        {
            Datebox dbox = (Datebox)comp;
            String fld = dbox.getFld();
            if(fld == null)
                return;
            if(fld.charAt(0) == '#')
                entity.putAsInitial(fld.substring(1), dbox.getValue());
            else
                entity.put(fld, dbox.getValue());
        } else
        {
            for(Iterator iterator = comp.getChildren().iterator(); iterator.hasNext();)
            {
                Object obj = iterator.next();
                compToBean((Component) obj, entity);
            }

        }
    }

    private MapBean getUserFromHRDC(MapBean tmpBean)
    {
        // Entering "1" and "JUST FOR TEST" returns a stub record with EMPLOYEE_ID 0, which step
        // one accepts and submit later refuses.
        if("1".equals(tmpBean.get("nat_no")) && "JUST FOR TEST".equals(tmpBean.get("pnl_id")))
            return new MapBean(new Object[] {
                            "EMPLOYEE_ID", Long.valueOf(0L), "FACT_NO", "K0"
                        });
        try
        {
            // Any exception from the REST lookup is logged and turned into a RuntimeException with
            // a localized message. A null result is returned as it is.
            return RESTUtils.getPnlFromHRDC((String)tmpBean.get("nat_no"), (String)tmpBean.get("pnl_id"), (Date)tmpBean.get("BIRTHDAY"));
        }
        catch(Exception e)
        {
            log.error(e);
        }
        throw new RuntimeException(Labels.getLabel("eip.login.msg.esbError"));
    }

    /**
     * None of these component fields is assigned in this class, yet the handlers use them, so they
     * must be set from the page before any event arrives.
     */
    @SuppressWarnings("unused")
    private Form form1;
    @SuppressWarnings("unused")
    private Form form2;
    @SuppressWarnings("unused")
    private Select countrySel;
    @SuppressWarnings("unused")
    private Textbox idTbox;
    @SuppressWarnings("unused")
    private Textbox emailBox;
    @SuppressWarnings("unused")
    private Textbox accoutTBox;
    @SuppressWarnings("unused")
    private Textbox telTBox;
    @SuppressWarnings("unused")
    private Textbox questionTbox;
    @SuppressWarnings("unused")
    private Textbox answerTbox;
    @SuppressWarnings("unused")
    private Textbox captchaTbox;
    @SuppressWarnings("unused")
    private Datebox birthdayDtbox;
    @SuppressWarnings("unused")
    private Div containerDiv;
    @SuppressWarnings("unused")
    private Div mainDiv;
    @SuppressWarnings("unused")
    private Div msgDiv;
    @SuppressWarnings("unused")
    private Div ieMsgDiv;
    @SuppressWarnings("unused")
    private Label msgLbl;
    @SuppressWarnings("unused")
    private Button nextBtn, submitBtn;
}
