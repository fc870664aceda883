/*
 * On session end, removes the session's entries from the application-wide users list. If the
 * stored user row still records this session as its last one, it also stamps LAST_LOGOUT_DATE and
 * commits. Sessions without a userMB attribute are ignored. Database errors are logged, the inner
 * block rolls back, and the scope is finalized on every path.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.eip.util.DaoUtils;

import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@WebListener
public class SessionListener implements HttpSessionListener {
    private static final Logger log = LoggerFactory.getLogger(SessionListener.class);

    public SessionListener() {
    }

    public void sessionCreated(HttpSessionEvent event) {
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        MapBean user = (MapBean) session.getAttribute("userMB");
        if (null != user) {
            Scope scope = new Scope();

            try {
                DAO dao = DaoUtils.getDAD(scope);

                try {
                    ServletContext app = session.getServletContext();
                    Vector<MapBean> users = (Vector<MapBean>) app.getAttribute("users");
                    if (null != users) {
                        // An entry is removed only when both its user_id and its session_id match,
                        // so the same user's other sessions stay listed.
                        for (int i = 0; i < users.size(); ++i) {
                            MapBean bean = (MapBean) users.get(i);
                            if (null != bean && ObjectUtils.equals(bean.get("user_id"), user.get("user_id")) && ObjectUtils.equals(bean.get("session_id"), session.getId())) {
                                users.remove(i);
                            }
                        }
                    }

                    if (user.get("user_id")==null) {
                    	//Do nothing
                    } else {
                    	// The user bean itself supplies the :user_id parameter.
                    	MapBean euser = dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", user);
                    	if (euser==null)
                    		log.error("euser={},args={}",new Object[]{euser,user});
                    	else if (!ObjectUtils.equals(euser.get("LAST_SESSIONID"), session.getId())) {
                    		//Do nothing
                    	} else {
                    		euser.put("LAST_LOGOUT_DATE", new Date());
                    		// Writes the whole row back, keyed on user_id, and the commit follows
                    		// after this branch.
                    		dao.update("fwcore.eip_user", euser, new String[]{"user_id"});
                    	}
                    }
                    
                    dao.commit();
                } catch (Exception ex) {
                    dao.rollback();
                    log.error(ex);
                }
            } catch (Exception ex) {
                log.error(ex);
            } finally {
                scope.finalize();
                scope = null;
            }

        }
    }
}
