<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
	import="com.ixvito.eip.servlets.LoginAndPwdCtrler"
%><%--
	Bridge between the log-in page's form (/login/zul/login.zul) and the container's FORM log-in:
	LoginAndPwdCtrler.login checks the captcha once it is required and answers a page that posts
	j_username, j_password and url on to j_security_check (or, on a wrong captcha, sends the browser
	back to url with the message in the session attribute login_errmsg).
--%><%
	// The message of an earlier wrong captcha belongs to that attempt; login sets it again if this
	// one fails, and the log-in page otherwise counts the failure that j_security_check reports.
	session.removeAttribute("login_errmsg");
	LoginAndPwdCtrler.login(request, out);
%>
