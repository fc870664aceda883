/*
 * Provides the tab where a user picks their locale. onCreate fills the select with the configured
 * locales and binds the form to a one-row model holding the current locale, or English when the
 * current locale is not offered. Saving a different locale inserts or updates the LOCALE user
 * setting, commits, sets the session locale and calls each domain system's clearUserLocale
 * address. It then asks whether to reload the page.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.RESTUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

public class UserSettingLocaleTabDiv extends UserSettingTabDiv {

	private static final Logger log = LoggerFactory.getLogger(UserSettingLocaleTabDiv.class);

	private Form form;

	private Select localeSelect;

	/**
	 * Locale shown when the tab was created; saving compares against it.
	 */
	private String oldLocale;


	@Override
	public void onCreate() throws SQLException {
		super.onCreate();

		List<MapBean> langs = new ArrayList<MapBean>();

		Map<String, String> localeNames = SysConf.getLocaleSelectOptions2();
		// Compared by exact string with the option keys, so for example "zh_TW" matches only a
		// "zh_TW" key.
		String userLocaleStr = LocaleUtils.getCurrent().toString();

		MapBean defaultLang = null;
		for (String localeName : localeNames.keySet()) {
			String text = localeNames.get(localeName);
			MapBean bean = new MapBean("text", text, "value", localeName);
			langs.add(bean);

			if (localeName.equals(userLocaleStr)) {
				defaultLang = bean;
			}
		}

		localeSelect.setModel( new ListModelList(langs) );

		if (defaultLang == null) {
			defaultLang = new MapBean("text", localeNames.get("en"), "value", "en");
		}
		// With the fallback, oldLocale is "en", so saving "en" later counts as no change.
		userLocaleStr = (String) defaultLang.get("value");
		oldLocale = userLocaleStr;

		// The form edits a single row: the locale bean.
		List<MapBean> datas = CollectionUtils.newArrayList(defaultLang);
		ListModelList model = new ListModelList(datas);
		form.setModel(model);
	}

	public void onSaveEntity$form(ForwardEvent forwardEvent) throws Exception {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MapBean bean = (MapBean) event.getEntity();

		String newLocale = (String) bean.get("value");
		if (!newLocale.equals(oldLocale)) {
			try {
				// Looks the setting up by user and var_name; a new row is created with is_public
				// true, an existing one is updated keyed on user_id and var_name.
				MapBean userSetting = (MapBean) dao.queryUnique(
						"select * from fwcore.eip_user_setting where user_id=:user_id and var_name=:var_name",
						MapUtils.newHashMap("user_id", userId, "var_name", "LOCALE"));
				boolean isNew = false;
				if (userSetting == null) {
					isNew = true;
					userSetting = new MapBean("user_id", userId, "var_name", "LOCALE");
				}

				userSetting.put("value", newLocale);
				if (isNew) {
					userSetting.put("is_public", true);

					dao.create("fwcore.eip_user_setting", userSetting);
				} else {
					dao.update("fwcore.eip_user_setting", userSetting, new String[] { "user_id", "var_name" });
				}

				// The commit comes before the session and remote updates, so a failure in those
				// leaves the new value saved even though rollback is still called.
				dao.commit();
				IndexWindow.setSessionLocale(Executions.getCurrent().getSession(), LocaleUtils.getLocale(newLocale));

				clearUserLocale();
			} catch (Exception e) {
				dao.rollback();
				log.error(e);
				throw e;
			}

			EventListener listener = new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					// Only a result of 1 redirects to "", reloading the page.
					int result = (Integer) event.getData();
					if (result == 1) {
						Executions.sendRedirect("");
					}
				}
			};

			// Shown only after the save succeeds.
			Messagebox.confirm(Labels.getLabel("eip.home.msg.confirmReloadByChangeLocale"), false, listener);
		}
	}

	/**
	 * Same pattern as the company/factory clear: each domain system's CONTEXT_PATH plus
	 * "/clearUserLocale" is called with the user id.
	 */
	private void clearUserLocale() throws IOException {
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];

		List<MapBean> systems = RESTUtils.getAvailableSystemsByDomain(dao, domain);
		for (MapBean system : systems) {
			StringBuilder fullUrlSB = new StringBuilder(baseUrl);
			fullUrlSB.append((String) system.get("CONTEXT_PATH")).append("/clearUserLocale");
			RESTUtils.clearAPSession(fullUrlSB.toString(), userId);
		}
	}
}
