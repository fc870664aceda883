/*
 * Builds the login page when the window is created: it chooses a redirect target, may redirect on
 * scheme rules or a reset link, reads the User-Agent to show browser notices or hide the form,
 * prefills the account box, shows any shutdown notice, reports earlier login errors and may log in
 * automatically. onCreate runs these steps in a fixed order, and they share the session, the
 * request parameters and the component fields declared at the end, which this class reads but
 * never assigns. onLogin checks the two text boxes, replaces the typed password with its MD5 hex
 * unless isAutoLogin is "Y", and submits the client form named loginForm.
 */
package com.ixvito.eip.zk.zul.login;

import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Script;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.servlets.JSecurityCheckServlet;
import com.ixvito.eip.servlets.LoginAndPwdCtrler;
import com.ixvito.eip.zk.zul.admin.ShutdownNoticeWindow;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringEscapeUtils;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Html;

public class LoginWindow extends BaseWindow{

    private static final Logger log = LoggerFactory.getLogger(LoginWindow.class);

    /**
     * Only the exact value "Y" turns on auto login in checkAutoLogin and skips password hashing in
     * onLogin; this class never assigns it.
     */
    private String isAutoLogin;

    public void onCreate() throws Exception
    {
        super.onCreate();
        // prepareUrl must run before checkEnterUrl, because checkEnterUrl may redirect to the
        // session attribute "url" that prepareUrl stores.
        prepareUrl();

        // Under SSO the scheme and reset-link redirects are skipped entirely.
        if(!SysConf.isSSOAuth())
            checkEnterUrl();
        checkBrowser();
        defaultColumnValue();
        checkShutdownNotice();
        loginErrorCheck();
        // Runs last so that an account taken from login_info overrides the values filled from "id"
        // and "j_username" just before.
        checkAutoLogin();
    }

    private void checkAutoLogin() throws SQLException
    {
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        String loginInfo = request.getParameter("login_info");
        if(!StringUtils.isBlank(loginInfo))
        {
            // login_info is Base64 text, and only the part before the first colon becomes the
            // account, e.g. decoded "user1:x" gives "user1".
            loginInfo = StringUtils.decodeBase64(loginInfo);
            String[] logins = loginInfo.split(":");
            // The guard is needed because a decoded value of just ":" splits into an empty array.
            if(logins.length > 0)
                accountTbox.setValue(logins[0]);
        }

        if(isAutoLogin != null && isAutoLogin.equals("Y"))
        {
            // Looks up the stored password of an enabled user with this login_id; if one is found,
            // it goes into the password box and onLogin submits it unhashed, because isAutoLogin
            // is "Y".
            dao = new DAO(SysConf.getDsName());
            Map map = new HashMap();
            map.put("login_id", accountTbox.getValue());
            String password = (String)dao.queryUnique("select password from eip_user where login_id=:login_id and is_disabled='N'",
                map);
            if(password != null){
                passwordTbox.setValue(password);
                onLogin();
            }
        }

    }

    private void prepareUrl() throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException,
            NullPointerException, MBeanException, ReflectionException,
            IOException
    {
        String url = null;
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        url = request.getParameter("url");
        // A "url" parameter is kept only when isLocalUrl accepts it; otherwise the controller's
        // default redirect URL is used.
        if(url != null && !JSecurityCheckServlet.isLocalUrl(url, request))
            url = null;


        if(url == null)
        {
            url = LoginAndPwdCtrler.getRedirectURL(request);
        }

        // A target ending in /j_security_check is not stored in the text box or the session, but
        // it is still written to the page script.
        if(!url.endsWith("/j_security_check"))
        {
            urlTbox.setValue(url);
            session.setAttribute("url", url);
        }
        // Escaping keeps quotes in the URL from ending the JavaScript string literal early.
        script.setContent(new StringBuilder("var url = '").append(StringEscapeUtils.escapeJavaScript(url)).append("'").toString());
    }

    private void checkEnterUrl() throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException,
            NullPointerException, MBeanException, ReflectionException,
            IOException
    {
        String url = null;
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();

        String login = request.getParameter("j_username");
        // A reset URL with no j_username goes back to the "url" that prepareUrl saved in the
        // session.
        if(LoginAndPwdCtrler.checkResetURL(request) && login == null)
        {
            Executions.sendRedirect((String)session.getAttribute("url"));
            return;
        }

        // forceHttp wins over forceHttps; e.g. with forceHttp off, forceHttps on and a request
        // over http, the window is hidden and the user is redirected.
        if(BaseConf.isForceHttp() && !"http".equals(request.getScheme())
                || !BaseConf.isForceHttp() && BaseConf.isForceHttps()
                && !"https".equals(request.getScheme()))
        {
            setVisible(false);
            url = LoginAndPwdCtrler.getRedirectURL(request);
            Executions.sendRedirect(url);
        }
    }

    private void checkBrowser()
    {
        HttpServletRequest request = (HttpServletRequest)Executions.getCurrentHttpServletRequest();
        HttpServletResponse response= (HttpServletResponse)Executions.getCurrent().getNativeResponse();
        // unwrap to the raw response
        while(response instanceof ServletResponseWrapper){
            ServletResponseWrapper wrapper = (ServletResponseWrapper)response;
            response = (HttpServletResponse)wrapper.getResponse();
        }
        response.setHeader("X-UA-Compatible","IE=edge,chrome=1");

        String browser = request.getHeader("User-Agent");
        boolean isIE = false;
        boolean browserOk = true;
        boolean versionOk = true;
        boolean inCompatibilityView = false;
        boolean needHideLoginForm = false;
        // With no User-Agent the user is redirected and the browser checks are skipped, though
        // onCreate goes on with its other steps.
        if(browser == null)
        {
            log.warn("User-Agent is null,", NetUtils.getRemoteIP(request).toString());
            Executions.sendRedirect("");
            return;
        }else {
            int pos;

            // If Chrome, CriOS or chromeframe appears past index 0, every flag keeps its default
            // and the browser counts as supported; a match at index 0 counts as not found.
            if((pos = browser.indexOf("Chrome")) <= 0
                    && (pos = browser.indexOf("CriOS")) <= 0//Chrome on iOS
                    && (pos = browser.indexOf("chromeframe")) <= 0
            ){
                if((pos = browser.indexOf("MSIE")) > 0){
                    //IE
                    isIE = true;
                    int endPos = browser.indexOf(";", pos);
                    // The version runs from 5 characters past "MSIE" up to the next semicolon,
                    // e.g. "MSIE 7.0;" gives "7.0" and then 7.
                    String version = browser.substring(pos + 5, endPos);
                    int ieVersion = (int) Float.parseFloat(version);
                    // IE below 8 that also reports Trident is treated as compatibility view rather
                    // than as an unsupported version.
                    if(ieVersion < 8)
                        if((pos = browser.indexOf("Trident")) > 0){
                            //in compatibility view mode
                            inCompatibilityView = true;
                        }else {
                            versionOk = false;
                        }
                }else if((pos = browser.indexOf("Firefox")) > 0){
                    //FireFox
                    String version = browser.substring(pos +  8);
                    if(version.compareTo("10")< 0)
                        versionOk = false;
                }else
                    browserOk = false;
            }
        }
        // Becomes false only for an unsupported browser or version, which blocks the SSO redirect
        // below so the warning stays visible.
        boolean supportStats = true;
        // Notices take priority in this order: compatibility view, then unsupported browser, then
        // the Chrome suggestion for a supported IE.
        if(inCompatibilityView){
            inCompatibilityViewMsgDiv.setVisible(true);
            Html html = (Html)inCompatibilityViewMsgDiv.getFirstChild();
            html.setContent(Labels.getLabel("eip.login.msg.inCompatibilityView",
                    new Object[]{Executions.getCurrent().getContextPath() + getHelpLink()}));
            needHideLoginForm = true;
        }else if(!versionOk || !browserOk){
            unSupportedBrowserDiv.setVisible(true);
            supportedBrowserDiv.setVisible(true);
            needHideLoginForm = true;
            supportStats = false;
        }else if(isIE)
            suggestChromeMsgDiv.setVisible(true);

        if(needHideLoginForm || SysConf.isSSOAuth())
        {
            Clients.evalJavaScript("jq('#loginForm').hide()");
            linksDiv.setVisible(false);
        }
        // Under SSO a supported browser is sent to "/", and the children and style are detached so
        // nothing of the login page is drawn.
        if(SysConf.isSSOAuth() && supportStats) {
            //dont draw page
            Executions.sendRedirect("/");
            getChildren().clear();
            style.setPage(null);
        }
    }

    private void defaultColumnValue() {
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        // An "id" request parameter prefills the account box; loginErrorCheck and checkAutoLogin
        // may overwrite it later.
        String account = request.getParameter("id");
        if(account != null)
            accountTbox.setValue(account);
    }

    private void checkShutdownNotice() throws ConfigurationException,
            IOException, ParseException {
        ServletContext application = session.getWebApp().getServletContext();
        StringBuilder sb = new StringBuilder();
        ShutdownNoticeWindow.NoticeVO bean = ShutdownNoticeWindow.getNoticeVO(false, application);
        boolean isShowShutdownNotice = ShutdownNoticeWindow.beforeShutdown(bean);
        String showdownPeriod = null;
        String showdownMemo = null;
        if(isShowShutdownNotice)
        {
            showdownPeriod = ShutdownNoticeWindow.getShutdownPeriod(bean);
            showdownMemo = bean.getMemo();
            // The message is built only when a memo exists, so a notice without a memo leaves the
            // div hidden.
            if(showdownMemo != null)
            {
                // Escapes "<" and turns each line break, with any carriage returns before it, into
                // <BR/>, e.g. "a\r\nb" becomes "a<BR/>b".
                showdownMemo = showdownMemo.replaceAll("<", "&lt;").replaceAll("\\\r*\\\n", "<BR/>");
                sb.append(Labels.getLabel(currentLocale, "eip.login.msg.shutdownNotice", new Object[]{
                    showdownPeriod
                }));
                sb.append(Labels.getLabel(currentLocale, "eip.login.msg.shutdownReason", new Object[]{
                    showdownMemo
                }));
                shutdownMsgLbl.setValue(sb.toString());
            }
        }
        shutdownMsgDiv.setVisible(!StringUtils.isBlank(sb.toString()));
    }

    private void loginErrorCheck() throws SQLException
    {
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        String login = request.getParameter("j_username");
        String msg = (String)session.getAttribute("login_errmsg");
        // A message saved in the session takes precedence; otherwise one is derived from the
        // request only when a j_username was posted back.
        if(msg == null && login != null)
            msg = LoginAndPwdCtrler.handleLoginError(request);
        if(msg != null)
        {
            msg = StringEscapeUtils.escapeJavaScript(msg);
            Clients.evalJavaScript(new StringBuilder("alert('").append(msg).append("');").toString());
        }
        // After a failed attempt the account is refilled and the focus goes to the password box.
        if(login != null)
        {
            accountTbox.setValue(login);
            passwordTbox.focus();
        } else
        {
            accountTbox.focus();
        }
    }

    public void onLogin()
    {
        String login = accountTbox.getValue(), password = passwordTbox.getValue(), msg = null;
        // The placeholder texts "Account" and "Password" count as empty, and the account is
        // checked first, so at most one message is shown.
        if(StringUtils.isBlank(login) || "Account".equals(login))
        {
            msg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.required", new String[] {
                "eip.login.label.account"
            });
            accountTbox.focus();
        } else
        if(StringUtils.isBlank(password) || "Password".equals(password))
        {
            msg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.required", new String[] {
                "eip.login.label.password"
            });
            passwordTbox.focus();
        }
        if(msg != null)
        {
            Clients.evalJavaScript(new StringBuilder("alert('").append(StringEscapeUtils.escapeJavaScript(msg)).append("');").toString());
            return;
        }

        if(isAutoLogin == null || !isAutoLogin.equals("Y"))
        {
            // The typed password is replaced by its MD5 hex before submission, so the form posts
            // the hash instead of the plain text.
            String md5Pwd = StringUtils.toMD5Hex(password);
            passwordTbox.setValue(md5Pwd);
        }

        Clients.submitForm("loginForm");
    }

    @SuppressWarnings("unused")
    private Textbox accountTbox;
    @SuppressWarnings("unused")
    private Label loginErrMsgLbl;
    @SuppressWarnings("unused")
    private Label shutdownMsgLbl;
    @SuppressWarnings("unused")
    private Textbox passwordTbox;
    @SuppressWarnings("unused")
    private Textbox urlTbox;
    @SuppressWarnings("unused")
    private Script script;
    @SuppressWarnings("unused")
    private Div shutdownMsgDiv;
    @SuppressWarnings("unused")
    private Div suggestChromeMsgDiv;
    @SuppressWarnings("unused")
    private Div inCompatibilityViewMsgDiv;
    @SuppressWarnings("unused")
    private Div unSupportedBrowserDiv;
    @SuppressWarnings("unused")
    private Div linksDiv;
    @SuppressWarnings("unused")
    private Div supportedBrowserDiv;
}
