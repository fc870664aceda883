/*
 * Sets up a pair of locale list boxes for a translation panel. On creation the source box selects
 * the current locale, and the target box selects "zh_TW" when the current language is English or
 * "en" otherwise. initListbox relabels each item and settles its selection. onTranslate then reads
 * the locale values of both selections.
 */
package com.ixvito.eip.zk.zul.home.widget;

import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.zk.zul.Window;

import org.zkoss.util.Locales;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;

public class TranslateWindow extends Window {
	private Listbox srcLocaleListbox;
	private Listbox toLocaleListbox;
	
	private Textbox srcTextbox;
	private Textbox toTextbox;
	
	public TranslateWindow() {
		super(false);
	}
	
	public void onCreate() {
		String currLocale = Locales.getCurrent().toString();
		String toLocale;
		// For example, a current locale of "en_US" gives "zh_TW" as the target, while "fr_FR"
		// gives "en".
		if(LocaleUtils.isLanguageEquals(currLocale, "en")) {
			toLocale = "zh_TW";
		} else {
			toLocale = "en";
		}
		
		initListbox(srcLocaleListbox, currLocale);
		initListbox(toLocaleListbox, toLocale);
	}
	
	/**
	 * Each item's value must be a String locale code; it is used both for the label and for
	 * matching. Selection falls through three tiers: exact code, then first same-language item,
	 * then index 0.
	 */
	private void initListbox(Listbox listbox, String selectLocale) {
		for(Object item0 : listbox.getItems()) {
			Listitem item = (Listitem) item0;
			String locale = (String) item.getValue();
			item.setLabel(LocaleUtils.getClosestLocaleLabel(locale));
			if(selectLocale.equals(locale)) {
				item.setSelected(true);
			}
		}
		// No exact match: fall back to the first item with the same language
		if(listbox.getSelectedCount() == 0) {
			for(Object item0 : listbox.getItems()) {
				Listitem item = (Listitem) item0;
				String locale = (String) item.getValue();
				if(LocaleUtils.isLanguageEquals(selectLocale, locale)) {
					item.setSelected(true);
					break;
				}
			}
		}
		// This last resort means a non-empty box always ends with a selection, which onTranslate
		// depends on when it calls getSelectedItem.
		if(listbox.getSelectedCount() == 0) {
			listbox.setSelectedIndex(0);
		}
	}
	
	public void onTranslate() {
		String fromLocale = (String) srcLocaleListbox.getSelectedItem().getValue();
		String toLocale = (String) toLocaleListbox.getSelectedItem().getValue();
	}
}
