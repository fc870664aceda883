<%@ page contentType="image/png" session="true"
	import="java.awt.Color,java.awt.Font,java.awt.Graphics2D,java.awt.image.BufferedImage,java.security.SecureRandom,java.text.DecimalFormat,javax.imageio.ImageIO"
%><%--
	Captcha of the log-in form: a PNG of 4 random digits, which are kept in the session attribute
	captcha for LoginAndPwdCtrler.login to compare with the posted captcha field.
--%><%
	int width = 100, height = 38, fontSize = 22, digits = 4;
	String code = new DecimalFormat("0000").format(new SecureRandom().nextInt(10000));
	session.setAttribute("captcha", code);
	BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	Graphics2D g = image.createGraphics();
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, width, height);
	g.setColor(Color.BLACK);
	g.drawRect(0, 0, width - 1, height - 1);
	g.setFont(new Font("", Font.BOLD, fontSize));
	g.drawString(code, (width - digits * 15) / 2, (height + fontSize - 4) / 2);
	g.dispose();
	response.setHeader("Cache-Control", "no-cache, no-store");
	response.setDateHeader("Expires", 0);
	ImageIO.write(image, "png", response.getOutputStream());
	// The image went to the output stream; the page writer must not touch the response any more.
	out.clear();
	out = pageContext.pushBody();
%>
