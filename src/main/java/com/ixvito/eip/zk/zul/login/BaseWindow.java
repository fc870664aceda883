/*
 * Runs a ZK login window. On creation it gets a DAO, applies the login background style and any
 * title stored for the requesting host name, fills the language picker and puts the chosen locale
 * in the session, shows a server-type label, and draws a four-digit captcha. Each step after the
 * domain setting runs only when its component field is non-null. Choosing a language writes the
 * locale to the session and reloads the page, and the captcha button draws a new image and
 * replaces the session's "captcha" value.
 */
package com.ixvito.eip.zk.zul.login;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Include;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Style;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.zk.util.BgUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.zkoss.image.AImage;
import org.zkoss.zk.ui.HtmlNativeComponent;
import org.zkoss.zul.Image;

public class BaseWindow extends Window {
	private static final Logger log = LoggerFactory.getLogger(BaseWindow.class);
	
	protected Label serverTypeLbl;
	protected Select langSel;
	protected Link helpLink;
	protected String langSelDefaultValue;
	/**
	 * Fixed when the window is built, so checkLocale and getHelpLink always see the locale of the
	 * request that built it; a new choice only takes effect after the reload in onSelect$langSel.
	 */
	protected final Locale currentLocale = LocaleUtils.getCurrentClosestLocale();
	protected Image captchaImg;
	protected Button captchaBtn;
	/**
	 * Shared by all instances and used only for the captcha digits.
	 */
	private static Random random = new SecureRandom();
	protected DAO dao;
	private Include titleInclude;
	private Div titleDiv;
	
	protected Style style = new Style();

	public void onCreate() throws Exception {
		// This must run first because prepareDomainSetting queries through dao.
		dao = DaoUtils.getDAD(null);
		prepareDomainSetting();
		if(langSel != null) {
			checkLocale();
		}
		if (serverTypeLbl != null) {
			checkServerType();
		}
		if (captchaImg != null) {
			generateCaptcha();
		}
	}
	
	private void prepareDomainSetting() throws SQLException {
		String domain = Executions.getCurrent().getServerName();
		style.setContent(BgUtils.getBgStyleInLogin(domain));
		style.setPage(getPage());
		if(titleInclude == null) {
			return;
		}
		// If no row matches the host name, or its title is null, the page keeps its default title.
		MLMapBean bean = (MLMapBean) dao.queryUnique("select domain ,title_en ,title_zh_tw ,title_zh_cn ,title_vi_vn ,title_in_id ,title_ja_jp ,title_ko_kr from fwcore.domain_setting where domain=:domain", MapUtils.newHashMap("domain",domain), true, null, MLMapBean.class);
		if(bean != null) {
			String title = (String) bean.get("title*");
			if(title != null) {
				titleDiv = (Div) titleInclude.getFellow("titleDiv");
				// The div is cleared first so that it ends up holding only the one span with the
				// new title.
				titleDiv.getChildren().clear();
				new HtmlNativeComponent("span", title, null).setParent(titleDiv);
				getPage().setTitle(title);
			}
		}
	}

	private void checkLocale() {
		List<MapBean> langs = new ArrayList<MapBean>();
		Map<String, String> localeNames = SysConf.getLocaleSelectOptions2();
		for (String localeName : localeNames.keySet()) {
			String text = localeNames.get(localeName);
			langs.add(new MapBean("text", text, "value", localeName));
			// This only matches when the current locale string equals a key exactly, for example
			// "zh_TW". If nothing matches, the value stays null and "en" is used below.
			if (localeName.equals(currentLocale.toString())) {
				langSelDefaultValue = localeName;
			}
		}
		String localeStr = langSelDefaultValue == null? "en" : langSelDefaultValue;
		session.setAttribute("com.ixvito.base.servlets.BaseFilter.loginLocale", LocaleUtils.getLocale(localeStr));
		langSel.setModel(new ListModelList(langs));
		langSel.setSelectedValue(localeStr);
		if(helpLink != null) {
			helpLink.setHref(getHelpLink());
		}
	}
	
	String getHelpLink() {
		// Only the language part is compared, and Locale.TAIWAN's language is "zh", so zh_CN also
		// gets the Chinese help page.
		if(currentLocale.getLanguage().equals(Locale.TAIWAN.getLanguage())) {
			return "/login/jsp/unSupportedBrowserHelp/help_zh.jsp";
		} else {
			return "/login/jsp/unSupportedBrowserHelp/help.jsp";
		}
	}

	private void checkServerType() {
		// Type 'F' shows no label. Any other type selects a label key with the type character
		// appended, so type 'T' gives "eip.home.title.serverTypeT".
		if (SysConf.getServerType() != 'F') {
			serverTypeLbl.setValue(Labels.getLabel(new StringBuilder("eip.home.title.serverType").append(SysConf.getServerType()).toString()));
		}
	}
	
	public void onSelect$langSel() {
		String localeName = langSel.getSelectedStringValue();
		if(localeName != null) {
			Locale locale = LocaleUtils.getLocale(localeName);
			session.setAttribute("com.ixvito.base.servlets.BaseFilter.loginLocale", locale);
			session.setAttribute("com.ixvito.base.servlets.BaseFilter.currLocale", locale);
			session.setAttribute(org.zkoss.web.Attributes.PREFERRED_LOCALE, locale);
			LocaleUtils.setCurrent(locale);
			// Sending a redirect to an empty URL reloads the current page, so it is drawn again in
			// the new locale.
			Executions.getCurrent().sendRedirect("");
		}
	}
	
	protected void generateCaptcha() {
		// The value is parsed only after "px" is removed. Any other unit makes parseInt throw, and
		// the catch below handles that. A missing size falls back to 100 by 38.
		String w = captchaImg.getWidth() == null ? null : captchaImg.getWidth().replaceAll("px", "");
	    String h = captchaImg.getHeight() == null ? null : captchaImg.getHeight().replaceAll("px", "");
	    try {
	        int width = w==null?100:Integer.parseInt(w);
	        int height = h==null?38:Integer.parseInt(h);
	        double numCount = 4;
	        int fontSize = 22;
	        // Each digit is taken to be about 15 px wide. For 100 by 38 this gives x = (100 - 60)
	        // / 2 = 20 and y = (38 + 22 - 4) / 2 = 28.
	        int stringBaseLinePosX = (width - (int)(numCount*15))/2;
	        int stringBaseLinePosY = (height+fontSize-4)/2;
	        BufferedImage bufferedImage = new BufferedImage(width, height,
	            BufferedImage.TYPE_INT_RGB);
	        Graphics2D bufferedGraphics = bufferedImage.createGraphics();
	        bufferedGraphics.setColor(Color.WHITE);
	        bufferedGraphics.fillRect(0, 0, width, height);
	        bufferedGraphics.setColor(Color.BLACK);
	        bufferedGraphics.drawRect(0, 0, width - 1, height - 1);
	        // The result is between 0 and 9999. The "0000" pattern pads it, so 42 becomes "0042"
	        // and the text always has four digits.
	        int randomResult = random.nextInt((int) Math.pow(10, numCount));
	        DecimalFormat df = new DecimalFormat("0000");
	        String randomString = df.format(randomResult);
	        // This replaces any earlier code in the session, so only the newest image's digits are
	        // kept.
	        session.setAttribute("captcha", randomString);
	        bufferedGraphics.setFont(new Font("", Font.BOLD, fontSize));
	        bufferedGraphics.drawString(randomString, stringBaseLinePosX, stringBaseLinePosY);
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        Iterator<ImageWriter> ite = ImageIO.getImageWritersByFormatName("png"); //$NON-NLS-1$
	        ImageWriter imageWriter=ite.next();
	        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
	        imageWriter.setOutput(ios);
	        imageWriter.write(bufferedImage);
	        // The stream is flushed so that every PNG byte reaches os before toByteArray copies
	        // it.
	        ios.flush();
	        AImage aImg = new AImage("captcha", os.toByteArray()); //$NON-NLS-1$
	        captchaImg.setContent(aImg);
	        imageWriter.dispose();
	        ios.close();
	    } catch(Exception e) {
	    	Messagebox.error(log, e);
	        log.error(e.getLocalizedMessage());
	    }   
	}
	
	public void onClick$captchaBtn() {
		generateCaptcha();
	}
}
