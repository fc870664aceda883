<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
%><%--
	Loads a program into a desktop window's frame: EipWindow.loadPage keeps the real address (with
	the desktopId) in the session under the key v and points the frame here. The key is used once.
	The address may step out of this context ("/../<context path>/..."), so the browser resolves it.
--%><%
	String key = request.getParameter("v");
	String url = key == null ? null : (String) session.getAttribute(key);
	if (url != null) {
		session.removeAttribute(key);
		response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		response.setHeader("Location", url);
		return;
	}
%><!DOCTYPE html>
<html>
<body>
<p>Cannot load a real program. This may be caused because you press the [Back] button of browser.<br>
Please click the menu on the left side again. Thanks!</p>
</body>
</html>
