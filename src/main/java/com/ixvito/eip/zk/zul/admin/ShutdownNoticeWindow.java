/*
 * Edits and publishes a planned shutdown notice (start time, end time and memo). The notice is
 * kept in a properties file under the web app and cached as the servlet-context attribute
 * "ShutdownNoticeVO". The static getNoticeVO returns the cached bean and rereads the file when no
 * bean is cached or when a reload is forced. onInit forces a reload and shows the single notice in
 * the list. Saving the form writes the three properties, replaces the cached attribute and saves
 * the file. The static helpers test whether a notice is still pending and format its period.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.IndexAndFormWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Messagebox;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.ForwardEvent;

public class ShutdownNoticeWindow extends IndexAndFormWindow {
	// ------------------------------------------------------------------------
	private static final Logger log = LoggerFactory
			.getLogger(ShutdownNoticeWindow.class);
	// ------------------------------------------------------------------------
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");
	// ------------------------------------------------------------------------
	private Listbox lbox;
	private Form form;
	private Datebox startDbox;
	private Datebox endDbox;
	// ------------------------------------------------------------------------
	private static PropertiesConfiguration conf;

	// ------------------------------------------------------------------------
	public void onInit() {
		try {
			HttpSession httpSession = (HttpSession) super.session
					.getNativeSession();
			// TRUE forces the file to be reread each time the window initialises, so the list
			// shows what is on disk.
			NoticeVO bean = this.getNoticeVO(Boolean.TRUE,
					httpSession.getServletContext());
			List<NoticeVO> datas = CollectionUtils.newArrayList(bean);
			ListModelList model = new ListModelList(datas, true);
			this.lbox.setModel(model);
		} catch (Exception e) {
			Messagebox.error(ShutdownNoticeWindow.log, e);
		}
	}

	// ------------------------------------------------------------------------
	public static NoticeVO getNoticeVO(boolean forceLoadFromConf,
			ServletContext servletContext) throws IOException,
			ConfigurationException, ParseException {

		NoticeVO bean = (NoticeVO) servletContext
				.getAttribute("ShutdownNoticeVO");
		boolean isNewBean = false;
		if (bean == null) {
			bean = new NoticeVO();
			isNewBean = true;
		}
		if (isNewBean || forceLoadFromConf) {
			// The configuration is opened once and reused on later calls, so a forced reload reads
			// from this same object.
			if (conf == null) {
				String confFilePath = servletContext
						.getRealPath("/eip/admin/shutdownNotice.properties");
				File confFile = new File(confFilePath);
				if (!confFile.exists()) {
					// An empty file is created when none exists, so opening the configuration
					// finds a file even on first use.
					confFile.createNewFile();
				}

				conf = new PropertiesConfiguration(confFile);
			}

			String startDate = conf.getString("startDate");
			if (!StringUtils.isBlank(startDate)) {
				try {
					synchronized (ShutdownNoticeWindow.sdf) {
						bean.setStartDate(ShutdownNoticeWindow.sdf
								.parse(startDate));
					}
				} catch (ParseException e) {
					ShutdownNoticeWindow.log.error("{}: date={},offset={}",
							new Object[] { e.getLocalizedMessage(), startDate,
									e.getErrorOffset() });
					throw e;
				}
			}

			String endDate = conf.getString("endDate");
			if (!StringUtils.isBlank(endDate)) {
				try {
					synchronized (ShutdownNoticeWindow.sdf) {
						bean.setEndDate(ShutdownNoticeWindow.sdf.parse(endDate));
					}
				} catch (ParseException e) {
					ShutdownNoticeWindow.log.error("{}: date={},offset={}",
							new Object[] { e.getLocalizedMessage(), endDate,
									e.getErrorOffset() });
					throw e;
				}
			}
			String memo = conf.getString("memo");
			// Blank values leave the bean's field as it was, so on a forced reload of the cached
			// bean a property that was cleared does not clear the old value.
			if (!StringUtils.isBlank(memo)) {
				bean.setMemo(memo);
			}

			servletContext.setAttribute("ShutdownNoticeVO", bean);
		}
		return bean;
	}

	/**
	 * Returns true whenever both dates are set and the end is still ahead, which covers the time
	 * before the start as well as the shutdown itself. The start date is checked only for null.
	 */
	public static boolean beforeShutdown(NoticeVO bean) {
		Date now = new Date();
		if (bean.getStartDate() != null && bean.getEndDate() != null
				&& now.before(bean.getEndDate())) {
			return true;
		}
		return false;
	}

	public static String getShutdownPeriod(NoticeVO bean) {
		synchronized (ShutdownNoticeWindow.sdf) {
			return new StringBuilder(ShutdownNoticeWindow.sdf.format(bean
					.getStartDate())).append(" \u223c ").append(
					ShutdownNoticeWindow.sdf.format(bean.getEndDate())).toString();
		}
	}

	// ------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void onChange$startDbox() {
		Date ds = (Date) startDbox.getRawValue();
		Date de = (Date) endDbox.getRawValue();
		if (ds != null && de != null) {
			if (ds.after(de)) {
				// If the start moves past the end, the end is pushed to start plus 5 minutes
				// (1000*60*5 = 300000 ms). For example, a start of 10:00 with an end of 09:00
				// gives an end of 10:05.
				endDbox.setValue(new Date(ds.getTime() + (1000 * 60 * 5)));
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void onChange$endDbox() {
		Date ds = (Date) startDbox.getRawValue();
		Date de = (Date) endDbox.getRawValue();
		if (ds != null && de != null) {
			if (ds.after(de)) {
				// This mirrors the start-box handler: an end earlier than the start pulls the
				// start back to 5 minutes before the end.
				startDbox.setValue(new Date(de.getTime() - (1000 * 60 * 5)));
			}
		}
	}

	// ------------------------------------------------------------------------
	public void onSaveEntity$form(ForwardEvent forwardEvent) {
		try {
			// Saving depends on getNoticeVO having opened the configuration first, which onInit
			// does.
			if (conf != null) {
				SaveEntityEvent event = (SaveEntityEvent) forwardEvent
						.getOrigin();
				NoticeVO bean = (NoticeVO) event.getEntity();

				synchronized (ShutdownNoticeWindow.sdf) {
					// Both dates must be non-null here, because each one is formatted.
					conf.setProperty("startDate", ShutdownNoticeWindow.sdf
							.format(bean.getStartDate()));
					conf.setProperty("endDate", ShutdownNoticeWindow.sdf
							.format(bean.getEndDate()));
				}
				conf.setProperty("memo", bean.getMemo());

				// The bean is cached under the same key that getNoticeVO reads, so readers see the
				// new notice without rereading the file.
				super.session.getWebApp().setAttribute("ShutdownNoticeVO", bean);

				// The cache is updated before the file is saved, so if save fails the cached
				// notice already holds the new values. The failure is rethrown as UiException.
				conf.save();
			}
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	// ------------------------------------------------------------------------
	public static class NoticeVO extends BaseBean<Boolean> {

		// ---------------------------------------------------------------------
		private Date startDate;
		/**
		 * Null dates mean that no shutdown time is set, and beforeShutdown treats that as no
		 * pending shutdown.
		 */
		private Date endDate;
		private String memo;

		// ---------------------------------------------------------------------
		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}
	}
}
