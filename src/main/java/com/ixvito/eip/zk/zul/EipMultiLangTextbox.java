/*
 * A read-only textbox plus a button that together edit one name in several languages. Each name is
 * stored on a bean under properties named fld + "_" + locale code, so fld "name" gives
 * "name_zh_TW", "name_en" and so on. A static block maps the configured locales to positions in
 * multiLangs. The textbox shows the value for the current locale and falls back to "_en". The
 * button opens EipMultiLangTextboxEditWindow, whose close stores the edits in tempDatas.
 * resetTextboxValueToBean later copies tempDatas onto a bean, and setValues or fillFromEntity
 * reset tempDatas to an empty map.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.ArrayUtils;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.FldBound;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.eip.conf.SysConf;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zhtml.Table;
import org.zkoss.zhtml.Td;
import org.zkoss.zhtml.Tr;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Div;
import org.zkoss.zul.Textbox;

public class EipMultiLangTextbox extends Div implements FldBound {
	private static final Logger log=LoggerFactory.getLogger(EipMultiLangTextbox.class);
	/**
	 * Package-visible because the edit window writes the shown text straight into it.
	 */
	Textbox textbox = new Textbox();
	private Basebutton button = new Basebutton();
	private Object bean = null;
	private boolean isOpen=false;
	/**
	 * Edits from the edit window, keyed by full property name. An empty map means no edits since
	 * the last reset.
	 */
	private Map<String,String> tempDatas;
	private boolean isRequlredEng=true;
	/**
	 * A position in multiLangs, not in localesIndex.
	 */
	int currAvailableLocaleIndex = -1;
	static int[] localesIndex=null;
	static String[] multiLangs = new String[]{"zh_TW","zh_CN","en","vi_VN","in_ID","ja_JP","ko_KR"};
	static{
		// Each configured locale is turned into its closest known code and stored as a position in
		// multiLangs; for example, a locale whose closest code is "vi_VN" gets 3.
		String[] localesBuf = SysConf.getMultiLangLocales();
		localesIndex=new int[localesBuf.length];
		for(int i=0;i<localesBuf.length;i++){
			String locale=LocaleUtils.getClosestLocale(localesBuf[i]);
			localesIndex[i]=ArrayUtils.indexOf(multiLangs,locale);
		}
	}
	private String fld;
	public void setFld(String entityPropertyName) {
		this.fld=entityPropertyName;
	}
	public String getFld(){
		return fld;
	}
	public boolean isRequlredEng() {
		return isRequlredEng;
	}
	public void setRequlredEng(boolean isRequlredEng) {
		this.isRequlredEng = isRequlredEng;
	}
	public EipMultiLangTextbox() {
		// textbox
		textbox.setMaxlength(1000);
		textbox.setWidth("100%");
		textbox.setReadonly(true);
		textbox.setStyle("background-color:white;");
		textbox.addEventListener(Events.ON_CHANGE, OnTextboxChangeListener.INSTANCE);
		// button
		button.setSclass("k0b-s k0b-s-multiLang");
		button.setTooltiptext(Labels.getLabel("multilang.label.editMultilang"));
		button.addEventListener(Events.ON_CLICK, OnClickBtnListener.INSTANCE);
		// up-> table layout
		Table tbl=new Table();
		Tr tr=new Tr();
		Td td1=new Td();
		Td td3=new Td();
		tbl.setParent(this);
		tr.setParent(tbl);
		td1.setParent(tr);
		td3.setParent(tr);
		textbox.setParent(td1);
		button.setParent(td3);
		// seting Td align top.
		tbl.setStyle("width:100%");
		tbl.setDynamicProperty("cellspacing", "0");
		tbl.setDynamicProperty("cellpadding", "0");
		tr.setDynamicProperty("valign", "top");
		td1.setDynamicProperty("width", "99%");
		//初始化textbox当前对应值
		String closestLocale=LocaleUtils.getCurrentClosestLocale().toString();
		for(int i=0;i<localesIndex.length;i++){
			if(closestLocale.equals(multiLangs[localesIndex[i]])){
				currAvailableLocaleIndex = localesIndex[i];
				break;
			}
		}
		if(currAvailableLocaleIndex<0){
			currAvailableLocaleIndex=localesIndex[0];
		}
	}
	
	public static class OnTextboxChangeListener implements EventListener {
		private static OnTextboxChangeListener INSTANCE = new OnTextboxChangeListener();
		public void onEvent(Event event) throws Exception {
			Textbox tbox=(Textbox)event.getTarget();
			// Four hops up reach the component: Td, then Tr, then Table, then this Div. The same
			// hops are used at the button, so changing the constructor's layout would break both.
			EipMultiLangTextbox mtbox = (EipMultiLangTextbox)tbox.getParent().getParent().getParent().getParent();
			mtbox.onTextboxChange((InputEvent)event);
		}

	}
	
	private void onTextboxChange(InputEvent event) {
		String oldValue=(String)event.getPreviousValue();
		String newValue=event.getValue();
		// A null previous value counts as "". This change writes only the current locale's
		// property, and the textbox must first be made editable through setTextboxReadonly.
		if(oldValue==null){
			oldValue="";
		}
		if(oldValue.equals(newValue))
			return;
		String value=textbox.getValue();	
		try{
			BeanUtils.setProperty(bean, fld+"_"+multiLangs[currAvailableLocaleIndex], value);
		}catch(Exception e){
			Messagebox.error(log,e);
		}
		
	}

	
	public static class OnClickBtnListener implements EventListener {
		private static OnClickBtnListener INSTANCE = new OnClickBtnListener();

		public void onEvent(Event event) throws Exception {
			Basebutton btn=(Basebutton)event.getTarget();
			EipMultiLangTextbox mtbox = (EipMultiLangTextbox)btn.getParent().getParent().getParent().getParent();
			mtbox.onClickBtn();
		}

	}
	
	private void onClickBtn() {
		String uri= "cp:com/ixvito/eip/zk/zul/EipMultiLangTextboxEditWindow.zul";
		// The window is created as a child of this component because its init reads the parent.
		// init must run before doModal.
		EipMultiLangTextboxEditWindow win=(EipMultiLangTextboxEditWindow)Executions.createComponent(uri, this, null);
		win.init(bean);
		// From here on, getBean skips its empty-text check.
		isOpen=true;
		try {
			win.doModal();
		} catch (Exception e) {
			Messagebox.error(log,e);
		}
	}

	
	public void setValues(Object bean, String idColName){
		this.bean = bean;
		// A non-null id property marks a stored record, whose name is shown. Otherwise the text is
		// cleared. The fresh tempDatas makes the edit window load from the bean.
		if(BeanUtils.getProperty(bean, idColName)!=null){
			resetTextboxValue();
		}else{
			textbox.setRawValue(null);
		}
		tempDatas = new HashMap<String, String>();
	}
	 
	public String getValue() {
		return textbox.getValue();
	}
	
	void setBean(Object bean){
		this.bean = bean;
		resetTextboxValue();
	}
	
	public Object getBean() {
		try{
			// Rejects blank text unless the edit window has been opened. The WrongValueException
			// is passed on to the caller, while any other error is only shown.
			if("".equals(textbox.getValue())&&!isOpen){
				throw new WrongValueException(textbox,"不可空白");
			}
		}catch(WrongValueException e){
			throw e;
		}catch(Exception e){
			Messagebox.error(log,e);
		}
		return this.bean;
	}
	
	String findCurrValue(){
		String localValue=null;
		try{
			// For example, fld "name" at index 1 reads "name_zh_CN", and a blank value falls back
			// to "name_en". On error it shows a message and returns what it has, possibly null.
			localValue=(String)BeanUtils.getProperty(bean, fld+"_"+multiLangs[currAvailableLocaleIndex]);
			if(StringUtils.isBlank(localValue)){
				localValue=(String)BeanUtils.getProperty(bean, fld+"_en");
			}
		}catch(Exception e){
			Messagebox.error(log,e);
		}
		return localValue;
	}
	
	void resetTextboxValue(){
		textbox.setRawValue(findCurrValue());
	}

	/** Shows the entity's name at fld in the current locale (null: nothing). */
	public void fillFromEntity(Object entity){
		this.bean = entity;
		textbox.setRawValue(entity == null ? null : findCurrValue());
		tempDatas = new HashMap<String, String>();
	}

	/** The screens write the names into the entity themselves (resetTextboxValueToBean). */
	public void writeToEntity(Object entity){
	}

	/** The textbox stays read-only; the names are edited in the window of the button. */
	public void setEditable(boolean editable){
	}
	
	public void setTextboxReadonly(boolean readonly){
		textbox.setReadonly(readonly);
	}
	
	public void resetTextboxValueToBean(Object bean){
		// With no edits since the last reset, the bean is left untouched. Otherwise each
		// configured locale's property is written, and blank entries, which the window stores as
		// null, write null.
		if((tempDatas==null)||tempDatas.isEmpty()){
			return ;
		}
		for(int i=0;i<localesIndex.length;i++){
			int index = localesIndex[i];
			String propertyName=fld+"_"+multiLangs[index];
			BeanUtils.setProperty(bean, propertyName, tempDatas.get(propertyName));
		}
	}
	
	public Map<String, String> getTempDatas() {
		return tempDatas;
	}

	public void setTempDatas(Map<String, String> tempDatas) {
		this.tempDatas = tempDatas;
	}
	
	public static int[] getLocalesIndex() {
		return localesIndex;
	}
	/**
	 * Covers all seven codes in multiLangs, whether or not they are configured.
	 */
	public static String[] getPropertyNames(String fld) {
		String[] propertyNames = new String[multiLangs.length];
		for(int i=0; i<multiLangs.length; i++) {
			propertyNames[i] = fld+"_"+multiLangs[i];
		}
		return propertyNames;
	}
	@Override
	public Object clone() {
		// The cloned children are new components, so the fields are pointed at them by walking
		// Div, then Table, then Tr, then Td. The listeners still work because they find their
		// owner from the event target.
		EipMultiLangTextbox clone = (EipMultiLangTextbox) super.clone();
		
		Tr tr=(Tr) clone.getFirstChild().getFirstChild();
		
		clone.textbox=(Textbox) tr.getFirstChild().getFirstChild();
		clone.button=(Basebutton) tr.getLastChild().getFirstChild();
		return clone;
	}
}
