/*
 * Checks a password-reset link when the window is created and, if it is valid, opens the modal
 * password change window as a child of this window. The code comes from request parameter "a" and
 * is matched against the user setting RequestForResetPwd, whose value is the code, a comma and a
 * millisecond timestamp. Each failure ends in a warning message box.
 */
package com.ixvito.eip.zk.zul.login;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Window;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ResetPwdWindow extends BaseWindow{

    private static final Logger log = LoggerFactory.getLogger(LoginWindow.class);

    public void onCreate() throws Exception
    {
        super.onCreate();
        checkUrlCode();
    }

    private void checkUrlCode() throws SQLException
    {
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        String code = request.getParameter("a");
        String msg = null;
        if(code == null){
            msg = Labels.getLabel(currentLocale, "eip.login.msg.illegalAction", new Object[] {"code not found"});
        }else{
            // LIKE narrows the rows to values that start with the code followed by a comma.
            List<MapBean> settings = dao.query("SELECT us.* FROM fwcore.eip_user u LEFT OUTER JOIN fwcore.eip_user_setting us ON u.user_id = us.user_id " +
                    "WHERE us.var_name='RequestForResetPwd' "+
                    "  AND us.value LIKE :code||',%'",
                    MapUtils.newHashMap("code", code));
            // More than one match gets a fixed English message, and no match gets the not-found
            // label.
            if(settings.size() > 1){
                msg = "Internal exception [more the one], Please go to the login page and request for reset password again.";
            }else if(settings.size() == 0){
                msg = Labels.getLabel(currentLocale, "eip.login.msg.resetCodeNotFound");
            }else{
                MapBean setting = settings.get(0);
                String value = (String) setting.get("value");
                // A limit of -1 keeps trailing empty parts, so "abc,123," yields three parts and
                // counts as already done.
                String[] parts = value.split(",", -1); //code+","+System.currentTimeMillis()
                // An exact comparison is needed because % or _ in the code would act as LIKE
                // wildcards and could match other codes.
                if(!code.equals(parts[0])){
                    msg = Labels.getLabel(currentLocale, "eip.login.msg.resetCodeNotFound");
                }else if(parts.length > 2){
                    msg = Labels.getLabel(currentLocale, "eip.login.msg.resetCodeHasDone");
                }else{
                    long time = Long.parseLong(parts[1]);
                    // The link expires 86,400,000 ms, that is 24 hours, after the stored
                    // timestamp.
                    if(System.currentTimeMillis() - time > 1 * 24 * 3600 * 1000L){
                        msg = Labels.getLabel(currentLocale, "eip.login.msg.resetPwdExpired");
                    }else{
                        String url = "/";
                        // The modal opens in forgotten-password mode with the user id, forces a
                        // new password and returns to "/".
                        Map args = MapUtils.newHashMap(new Object[]{
                            "isForgotPwd", true,
                            "userId",setting.get("user_id"),
                            "msg", Labels.getLabel("eip.home.msg.mustSetNewPwd"),
                            "isMustModifyPwd", true,
                            "url", url
                        });
                        Window win = (Window)Executions.createComponent(
                                "cp:com/ixvito/eip/zk/zul/home/ModifyPasswordModalWindow.zul"
                                , this, args);
                        win.doModal();
                    }
                }
            }
        }
        if(msg != null)
            Messagebox.warn(msg);
    }
}
