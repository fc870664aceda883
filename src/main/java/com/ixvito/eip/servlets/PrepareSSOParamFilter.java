/*
 * Builds the scheme-host-port base URL and an SSO system value for each request, stores both in
 * static thread-locals, runs the rest of the filter chain, then clears them. The system value is
 * either one key from fwcore.domain_setting (or the configured default) or a pipe-joined list of
 * locale:title pairs built from the domain's title columns, with localized labels as the fallback.
 * Because the chain call and the cleanup sit in finally, they run on every path, including the
 * early return and a failed query.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PrepareSSOParamFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(PrepareSSOParamFilter.class);
    /**
     * Read during chain.doFilter on the same thread, then removed so that a pooled thread never
     * carries one request's values into the next.
     */
    static ThreadLocal<String> serverName = new ThreadLocal<>();
    static ThreadLocal<String> system = new ThreadLocal<>();

    public PrepareSSOParamFilter() {
    }

    public void init(FilterConfig fConfig) throws ServletException {

    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        String domain = request.getServerName();
        StringBuilder serverNameSB = new StringBuilder(scheme).append("://").append(domain);
        if (("http".equals(scheme) && port!=80) || ("https".equals(scheme) && port!=443))
        	serverNameSB.append(":").append(port);
        serverName.set(serverNameSB.toString());

        Scope scope = new Scope();

        try {
        	StringBuilder systemSB = new StringBuilder();
        	DAO dao = DaoUtils.getDAD(scope);
        	if (SysConf.isUseSsoSystemKey()) {
        		//use single sso system key
                String ssoSysKey = (String) dao.queryUnique("select sso_sys_key  from fwcore.domain_setting where domain=:domain", MapUtils.newHashMap(new Object[]{"domain", domain}));
                if (null != ssoSysKey) {
                    system.set(ssoSysKey);
                } else {
                    // With no sso_sys_key for this domain, the configured EIP system key is used
                    // instead.
                    system.set(SysConf.getEipSystemKey());
                }
        	} else {
        		//use multiple locale system keys
        		MLMapBean bean = dao.queryUnique("select domain ,title_en ,title_zh_tw ,title_zh_cn ,title_vi_vn ,title_in_id ,title_ja_jp ,title_ko_kr from fwcore.domain_setting where domain=:domain", MapUtils.newHashMap(new Object[]{"domain", domain}), true, null, MLMapBean.class);
        		Map<String, String> ssoLocalesMap = SysConf.getSsoLocaleToEipLocaleMap();
        		if (bean!=null) {
        			for (String ssoLocaleStr : ssoLocalesMap.keySet()) {
            			if (systemSB.length()>0)
            				systemSB.append("|");
            			// The column read is title_ followed by the mapped EIP locale, and a null
            			// title falls back to title_en, giving pairs such as ssoLocale:title
            			// joined by a pipe.
            			String title = bean.get("title_"+ssoLocalesMap.get(ssoLocaleStr));
            			systemSB.append(ssoLocaleStr).append(":").append(title==null?bean.get("title_en"):title);
            		}
        			
        			if (systemSB.length()>0)
                		system.set(systemSB.toString());
        		}
        		
        		// Reached when the domain has no row or the locale map is empty. Each SSO locale
        		// gets the eip.home.title.eip label in Taiwan Chinese when it maps to zh_TW, and
        		// in US English otherwise.
        		if (systemSB.length()==0) {
        			for (String ssoLocaleStr : ssoLocalesMap.keySet()) {
            			if (systemSB.length()>0)
            				systemSB.append("|");
            			if (Locale.TAIWAN.toString().equals(ssoLocalesMap.get(ssoLocaleStr)))
            				systemSB.append(ssoLocaleStr).append(":").append(Labels.getLabel(Locale.TAIWAN,"eip.home.title.eip"));
            			else
            				systemSB.append(ssoLocaleStr).append(":").append(Labels.getLabel(Locale.US,"eip.home.title.eip"));
            		}
        			system.set(systemSB.toString());
        			// Returning here still runs the finally block, so the chain is not skipped.
        			return;
        		}
        	}
        } catch (SQLException ex) {
            // The finally block runs before this propagates, so the request still goes down the
            // chain with whatever values were set.
            throw new RuntimeException(ex);

        } finally {
            scope.finalize();
            
            chain.doFilter(request,response);
            
            serverName.remove();
            system.remove();
        }
        
    }
}
