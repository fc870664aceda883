/*
 * Logs out in two GET steps so the user's language survives. The first request, without v,
 * invalidates the session and redirects to /logout with the current locale as v; the second stores
 * that locale in the new session and for the current thread, then redirects to the context root,
 * and redirect failures surface as ServletException.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.util.LocaleUtils;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(urlPatterns="/logout")
public class LogoutServlet extends HttpServlet{

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try{
			HttpSession session = request.getSession();
			String localeStr = request.getParameter("v");
			if(localeStr==null){
				session.invalidate();
				response.sendRedirect(request.getContextPath()+"/logout?v="+LocaleUtils.getCurrent());
			}else{
				Locale locale = LocaleUtils.getLocale(localeStr);
				session.setAttribute("com.ixvito.base.servlets.BaseFilter.currLocale",locale);
				LocaleUtils.setCurrent(locale);
				response.sendRedirect(request.getContextPath());
			}
		}catch(IOException e){
			throw new ServletException(e);
		}
	}
}
