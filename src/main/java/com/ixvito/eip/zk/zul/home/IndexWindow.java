/*
 * Acts as the entry window of the home page: onCreate runs a chain of gates (browser check,
 * spreading requests over numbered servers, SSO locale, logout, SSO account application, disabled
 * or stop-pay account, forced password change or personal questions) and stops at the first that
 * fails or opens a dialog. When all of them pass and the URL has no query string, it records the
 * login, registers the user in an application-wide list and echoes onAfterCreated, which embeds
 * the ZUL named by realZul under a busy mask. A URL with a query string is first parked in the
 * session and reloaded at /, so the home content loads only on a request without a query string.
 * For unsupported browsers the unSupportInfoDiv path fills a language selector instead, and
 * changing it rewrites the session locale and reloads.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.servlets.LoginAndPwdCtrler;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.zkoss.mesg.Messages;
import org.zkoss.util.Locales;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.ClientInfoEvent;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.mesg.MZul;

public class IndexWindow extends Window {

    private static final Logger log = LoggerFactory.getLogger(IndexWindow.class);

    /**
     * Path of the ZUL page that onAfterCreated creates inside this window; it must be set before
     * that event runs.
     */
    private String realZul;
    private DAO dao;
    private Div unSupportInfoDiv;//field injection
    private Select langSel;//field injection
    /**
     * Locale name shown in langSel when it was filled; onSelectLangSel compares the new choice
     * against it.
     */
    private String prelangSelValue;

    public IndexWindow(){
        super(false,false);
    }

    public String getRealZul() {
        return realZul;
    }
    public void setRealZul(String realZul) {
        this.realZul = realZul;
    }

    @SuppressWarnings("unchecked")
    public void onCreate() throws SQLException{
        // A false result means a redirect or the unsupported-browser panel was already triggered,
        // so nothing else may run.
        if(!checkBrowser()){
            return;
        }

        // Only deployments with more than one server spread users over hosts; false means a
        // redirect was already sent.
        if(SysConf.getServerCount()>1 && !checkRedirectedServer()){
            return;
        }

        // Runs before any title or label lookup below, so those lookups use the new locale.
        if(SysConf.isSSOAuth()){//根据SSO传入的locale参数重新设定当前语言
            resetLocal();
        }

        if(super.userMB == null) {//已注销
            Executions.sendRedirect("/logout");
            return;
        }

        // An SSO login with no local user id gets the application dialog instead of the home page.
        if(SysConf.isSSOAuth() && super.userMB.get("user_id")==null) {
            ApplyFromSSOAccountModalWindow win = (ApplyFromSSOAccountModalWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/applyFromSSOAccountModalWin.zul",//don't set parent
                    null, null);
            win.doModal();
            return;
        }

        dao = DaoUtils.getDAD(null);

        String domain = Executions.getCurrent().getServerName();//request.getServerName()
        // Looks up the page title for the host name the request arrived on; a host without a row
        // keeps the default title.
        MLMapBean domainSetting = (MLMapBean) dao.queryUnique("select domain ,title_en ,title_zh_tw ,title_zh_cn ,title_vi_vn ,title_in_id ,title_ja_jp ,title_ko_kr from fwcore.domain_setting where domain=:domain", MapUtils.newHashMap("domain",domain), true, null, MLMapBean.class);
        if(domainSetting != null){
            String title = (String) domainSetting.get("title*");
            if(title != null){
                getPage().setTitle(title);
                setAttribute("title", title);
            }
        }

        // Disabled is checked before stop-pay, so an account with both flags only shows the
        // disabled warning; null flags count as false.
        Boolean isDisabled = (Boolean) super.userMB.get("is_disabled");
        Boolean isStoppay = (Boolean) super.userMB.get("is_stoppay");
        if(isDisabled != null && isDisabled.booleanValue()){
            Messagebox.warn(Labels.getLabel("eip.login.msg.accountDisabled"));
            return;
        }else if(isStoppay != null && isStoppay.booleanValue()){
            Messagebox.warn(Labels.getLabel("eip.home.msg.accountIsStoppay"));
            return;
        }

        String userId = (String)super.userMB.get("user_id");
        DaoUtils.updateUserSetting(dao, userId, "LOCALE", LocaleUtils.getCurrentClosestLocale().toString());//保存当前语言到用户设定
        // Commits at once, so the saved locale is written even when a dialog or redirect below
        // ends this request.
        dao.commit();
        MapBean eipuser = (MapBean) dao.queryUnique("select * from fwcore.eip_user where user_id=:userId", MapUtils.newHashMap("userId",userId));

        Map<String,Object> args = LoginAndPwdCtrler.checkNeedModifyPwd(dao, eipuser);// 获取安全设定的参数，用于判断是否必须修改密码等信息。

        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        // The URL rebuilt here is handed to the password and personal-question dialogs under the
        // key url.
        StringBuffer sb  = request.getRequestURL();
        String qString = request.getQueryString();

        if(qString != null){
            // Drops the leading bookmark pair, e.g. id=7&tab=2 becomes tab=2.
            if(qString.startsWith("id=")){//bookmark
                qString = qString.substring(qString.indexOf("&")+1);
            }

            // Under SSO the string is trimmed around the locale parameter: locale=ja_JP&x=1 keeps
            // only locale=ja_JP, while a=1&locale=ja_JP&x=1 keeps only a=1.
            if(SysConf.isSSOAuth() && qString.contains("locale=")){
                int startIdx = qString.indexOf("locale=");
                if(startIdx > -1){
                    if(startIdx == 0){
                        qString = (qString.indexOf("&", startIdx) > -1) ? qString.substring(startIdx, qString.indexOf("&", startIdx)) : qString.substring(startIdx);
                    }else{
                        qString = qString.substring(0, startIdx - 1);
                    }
                }
            }

            sb.append('?').append(qString);
        }

        String url = sb.toString();
        log.debug(url);

        // Without SSO, a forced password change takes precedence over the personal-question
        // prompt; either opens as a modal child of this window and ends onCreate.
        if(!SysConf.isSSOAuth() && (Boolean) args.get("isMustModifyPwd")){//强制修改密码
            args.put("url", url);
            ModalWindow win = (ModalWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/ModifyPasswordModalWindow.zul",
                    this, args);
            win.setVisible(true);

        }else if(!SysConf.isSSOAuth() && (Boolean) eipuser.get("IS_PROMPT")){//必须填写或确认个人问题
            args.put("url", url);
            ModalWindow win = (ModalWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/PersonalQAModalWindow.zul",
                    this, args);
            win.setVisible(true);
        }else{
            // The query string is parked in the session and the page reloaded at /, so the next
            // request reaches the branch below with the query string held only in the session.
            if(qString != null){
                session.setAttribute("qString", qString);
                Executions.sendRedirect("/"); // reload
            }else{
                HttpSession httpSession = (HttpSession)session.getNativeSession();
                Boolean hadSetLoginDate = (Boolean) session.getAttribute("hadSetLoginDate");
                // Login bookkeeping runs only while the session lacks hadSetLoginDate and its id
                // differs from the user's stored LAST_SESSIONID.
                if(hadSetLoginDate == null && !httpSession.getId().equals(eipuser.get("LAST_SESSIONID"))){
                    LoginAndPwdCtrler.handleLoginSuccess(dao, eipuser, httpSession);
                }

                WebApp app = session.getWebApp();
                // The users list lives on the web application and is shared by every session; it
                // is created on first use.
                Vector<MapBean> users = (Vector<MapBean>) app.getAttribute("users");
                if(users == null){
                    users = new Vector<MapBean>();
                    app.setAttribute("users", users);
                }
                if(super.userMB.get("LAST_LOGIN_DATE")==null){
                    super.userMB.putAsInitial("LAST_LOGIN_DATE", new Date());
                }
                // The session_id key marks a bean already registered, so each user bean is added
                // to the list only once.
                if(!super.userMB.containsKey("session_id")){
                    super.userMB.putAsInitial("session_id", httpSession.getId());
                    users.add(super.userMB);
                }

                qString = (String) session.getAttribute("qString");
                // The stored query string loses its bookmark pair: id=7 alone becomes null and the
                // attribute is removed, while id=7&tab=2 keeps tab=2.
                if(qString != null && qString.startsWith("id=")){//bookmark
                    int pos = qString.indexOf('&');
                    if(pos < 0){
                        qString = null;
                    }else{
                        qString = qString.substring(pos+1);
                    }
                }
                if(qString != null){
                    session.setAttribute("qString", qString);
                }else{
                    session.removeAttribute("qString");
                }

                showBusyAndLoadHome();
            }
        }
    }

    /**
     * Returns true when the request may proceed on this host, and false only after a redirect to
     * another numbered host has been sent.
     */
    private boolean checkRedirectedServer(){
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        HttpServletResponse response = (HttpServletResponse) Executions.getCurrent().getNativeResponse();
        String url = request.getRequestURL().toString();

        // Only requests to the shared domain that are not the container login check are balanced;
        // any other request passes.
        if(url.indexOf("company.example")>0 && url.indexOf("j_security_check")<0){
            String serverName = request.getServerName();
            String serverPrefix = serverName.substring(0,serverName.indexOf("."));//server,server1,server2...serverN
            // Strips digits, e.g. server2 becomes server, so every numbered host maps to one base
            // name.
            serverPrefix = serverPrefix.replaceAll("\\d*","");//server1--server

            Cookie[] cookies = request.getCookies();
            if(cookies == null){
                cookies = new Cookie[0];
            }

            boolean isRedirected = false;
            // The marker cookie means this browser was already placed on a host, so it stays where
            // it is.
            for(Cookie cookie:cookies){//检查是否已重定向过
                if("pcc_redirected".equals(cookie.getName())){
                    isRedirected = true;
                    break;
                }
            }

            // A request that carries no cookies gets a host-only marker and is not redirected.
            if(cookies.length==0){
                Cookie cookie = new Cookie("pcc_redirected","1");
                response.addCookie(cookie);

                if(request.getCookies() == null || request.getCookies().length==0){
                    //当前服务器的session cookie都颁发不下来，说明Domain cookie也可能颁发不下来，所以肯定不能重定向。同时说明客户端禁用了cookie
                    isRedirected = true;
                }
            }

            if(!isRedirected){
                Cookie cookie = new Cookie("pcc_redirected","1");
                // Set on the whole domain with path /, so every numbered host sees the marker
                // after the redirect.
                cookie.setDomain(".company.example");//domain cookie
                cookie.setPath("/");
                response.addCookie(cookie);

                int serverCount = SysConf.getServerCount();
                // Picks the host from the clock: with 3 servers and a time of 1000 ms, 1000 % 3 +
                // 1 = 2 gives server2, while index 1 maps to the bare prefix.
                int siteIdx = (int)(System.currentTimeMillis()%serverCount)+1;
                String newUrl = url.replace(serverName, serverPrefix+(siteIdx==1? "" : siteIdx)+".company.example");//server--server2...serverN
                // If the chosen host is the current one, no redirect is sent and the request
                // proceeds.
                if(!newUrl.equals(url)){
                    Executions.sendRedirect(newUrl);
                }else{
                    isRedirected = true;
                }
            }

            return isRedirected;
        }else{
            return true;
        }
    }

    private void resetLocal(){
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        String qString = request.getQueryString();
        if(qString != null){
            int startIdx = qString.indexOf("locale=");
            if(startIdx >= 0){
                // Skips the 7 characters of locale=, e.g. a=1&locale=zh_TW&b=2 yields zh_TW.
                startIdx += 7;
                int endIdx = qString.indexOf("&",startIdx);
                String ssoLocaleStr = endIdx >= 0 ? qString.substring(startIdx, endIdx) : qString.substring(startIdx);

                Map<String, String> ssoLocaleMap = SysConf.getSsoLocaleToEipLocaleMap();
                String eipLocaleStr = ssoLocaleMap.get(ssoLocaleStr);
                // An SSO value missing from the map falls back to en before the closest locale is
                // looked up.
                String localeStr = LocaleUtils.getClosestLocale(eipLocaleStr != null ? eipLocaleStr : "en");
                String chgLocale = null;
                // The result is used only if it is one of the configured multi-language locales;
                // otherwise en is used.
                for (String eipLocalStr : SysConf.getMultiLangLocales()) {
                    if(eipLocalStr.equals(localeStr)){
                        chgLocale = eipLocalStr;
                        break;
                    }
                }
                Locale locale = LocaleUtils.getLocale(chgLocale != null ? chgLocale : "en");
                // Writes the same three session keys as setSessionLocale, then applies the locale
                // to this request and the ZK thread so later label lookups in onCreate use it.
                session.setAttribute("com.ixvito.base.servlets.BaseFilter.loginLocale",locale);
                session.setAttribute("com.ixvito.base.servlets.BaseFilter.currLocale",locale);
                session.setAttribute("org.zkoss.web.preferred.locale",locale);
                LocaleUtils.setCurrent(locale);
                Locales.setThreadLocal(locale);
            }
        }
    }

    private void showBusyAndLoadHome(){
        // Shows the wait mask first; echoEvent delivers onAfterCreated in a follow-up request, so
        // the mask reaches the browser before the home ZUL is built.
        Clients.showBusy(Messages.get(MZul.PLEASE_WAIT));
        Events.echoEvent("onAfterCreated", this, null);
    }

    //返回true表示浏览器可以正常运行系统; 如果返回false, 表示浏览器不满足要求, 会显示"当前浏览器版本过低"等提示信息
    private boolean checkBrowser(){
        HttpServletRequest request = Executions.getCurrentHttpServletRequest();
        HttpServletResponse hsr = (HttpServletResponse) Executions.getCurrent().getNativeResponse();
        while(hsr instanceof ServletResponseWrapper){
            ServletResponseWrapper rw = (ServletResponseWrapper) hsr;
            hsr = (HttpServletResponse) rw.getResponse();
        }//取得最底层的response
        // Asks Internet Explorer for its newest document mode, or Chrome Frame when present.
        hsr.setHeader("X-UA-Compatible","IE=edge,chrome=1");

        String browser = request.getHeader("User-Agent");
        boolean browserOk = true;
        boolean versionOk = true;
        boolean inCompatibilityView = false;
        int pos;

        if(browser == null){
            log.warn("User-Agent is null,",NetUtils.getRemoteIP(request).toString());
            Executions.sendRedirect("");
            return false;//这里返回还是需要拦截一下，免得下面的代码报错

        }else if((pos = browser.indexOf("Chrome")) > 0 || (pos = browser.indexOf("CriOS")) > 0 || (pos=browser.indexOf("chromeframe")) > 0){
            //browser is chrome

        }else if((pos = browser.indexOf("MSIE")) > 0){
            int pos2 = browser.indexOf(";", pos);
            // Reads from after MSIE and a space up to the next semicolon, e.g. MSIE 7.0; gives 7.
            String version = browser.substring(pos+5, pos2);
            int v = (int)Float.parseFloat(version);
            // IE below 8 that also reports Trident is treated as a newer IE in compatibility view;
            // without Trident the version is rejected. Both lead to the unsupported panel.
            if(v < 8){
                pos = browser.indexOf("Trident");//含"Trident"视为处于兼容性视图
                if(pos > 0){
                    inCompatibilityView = true;
                }else{
                    versionOk = false;
                }
            }

        }else if((pos = browser.indexOf("Firefox")) > 0){
            // Takes everything after Firefox/ and compares it as text with 10.
            String version = browser.substring(pos+8);
            if(version.compareTo("10") < 0){
                versionOk = false;
            }

        }else{
            // Any agent that matches none of the tokens above is rejected.
            browserOk = false;
        }

        if(inCompatibilityView || !versionOk || !browserOk){
            // The event targets the unsupported-browser div, whose handler in this window is
            // onUnsupportBrowser$unSupportInfoDiv under ZK's event$component naming.
            Events.sendEvent("onUnsupportBrowser", unSupportInfoDiv, null);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Runs after the busy mask from showBusyAndLoadHome; creates the realZul page as a child of
     * this window and shows it embedded.
     */
    public void onAfterCreated(){
        log.debug("onAfterCreated");

        Window win = (Window) Executions.createComponents(realZul,
                this, null);

        win.doEmbedded();
    }

    // ZK Event
    @SuppressWarnings("unchecked")
    public void onClientInfo(ClientInfoEvent event) {
        Desktop desktop = getDesktop();

        int w = event.getDesktopWidth();
        int h = event.getDesktopHeight();
        // Keeps the browser's desktop size as the desktop attributes w and h for other code on the
        // same desktop.
        desktop.setAttribute("w", w);
        desktop.setAttribute("h", h);
        log.debug("Desktop w={},h={},x={},y={}", w, h, event.getDesktopXOffset(), event.getDesktopYOffset());
    }

    /**
     * Captured when the window is constructed, so it holds the locale in force before onCreate;
     * onAfterCreatedUnsupportInfoDiv uses it to preselect a language.
     */
    private final Locale currentLocale = LocaleUtils.getCurrentClosestLocale();

    public void onUnsupportBrowser$unSupportInfoDiv() {
        log.debug("onUnsupportBrowser$unSupportInfoDiv()");
        // Posting queues the language-selector setup as a separate event instead of running it
        // inside the current one.
        Events.postEvent("onAfterCreatedUnsupportInfoDiv",this,null);
    }

    public void onAfterCreatedUnsupportInfoDiv() {
        log.debug("onAfterCreatedUnsupportInfoDiv()");
        // langSel must be a fellow in this window's ID space; this lookup fills the field that
        // onSelectLangSel reads.
        langSel = (Select) getFellow("langSel");

        List<MapBean> langs = new ArrayList<MapBean>();
        Map<String, String> localeNames = SysConf.getLocaleSelectOptions2();
        String langSelDefaultValue = null;
        for (String localeName : localeNames.keySet()) {
            String text = localeNames.get(localeName);
            langs.add(new MapBean("text", text, "value", localeName));

            // The option whose key equals the current locale's name, e.g. zh_TW, becomes the
            // default; with no match, en is used.
            if (localeName.equals(currentLocale.toString())) {
                langSelDefaultValue = localeName;
            }
        }
        prelangSelValue = (langSelDefaultValue == null) ? "en" : langSelDefaultValue;
        session.setAttribute("com.ixvito.base.servlets.BaseFilter.loginLocale",LocaleUtils.getLocale(prelangSelValue));//登录表单的语言敏感数据
        // Only the login locale is set here; the page locale changes only after the user picks
        // another language.
        langSel.setModel(new ListModelList(langs));
        langSel.setSelectedValue(prelangSelValue);
    }

    public void onSelectLangSel() {
        log.debug("onSelectLangSel");
        String localeName = langSel.getSelectedStringValue();
        // Choosing the language already shown does nothing; otherwise the session locale changes
        // and the page reloads in it.
        if (!prelangSelValue.equals(localeName)) {//if selected another lang
            setSessionLocale(session, LocaleUtils.getLocale(localeName));
            Executions.getCurrent().sendRedirect("");//重新加载首页
        }
    }

    /**
     * Makes locale the language of the session (log-in form and pages) and of the current request.
     */
    static void setSessionLocale(Session session, Locale locale) {
        // Writes the same three session keys as resetLocal, but does not set the ZK thread-local
        // locale.
        session.setAttribute("com.ixvito.base.servlets.BaseFilter.loginLocale",locale);
        session.setAttribute("com.ixvito.base.servlets.BaseFilter.currLocale",locale);
        session.setAttribute("org.zkoss.web.preferred.locale",locale);
        LocaleUtils.setCurrent(locale);
    }
}
