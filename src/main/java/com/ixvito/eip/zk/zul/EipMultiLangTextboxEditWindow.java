/*
 * Modal editor for the names of one EipMultiLangTextbox, created as that component's child. init
 * takes the parent's tempDatas map and adds one grid row per configured locale, with a label and a
 * textbox. onClose copies every row into that map, updates the parent's shown text, hands the map
 * back and detaches. The grid must be set before init runs.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.zk.zul.Cell;
import com.ixvito.base.zk.zul.Coltitle;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Griditem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Textbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.zkoss.zk.ui.WrongValueException;

public class EipMultiLangTextboxEditWindow extends ModalWindow {
	private static final Logger log = LoggerFactory.getLogger(EipMultiLangTextboxEditWindow.class);
	private Grid grid;
	private EipMultiLangTextbox parent;
	private final Map<Integer,Textbox> textboxs=new HashMap<Integer,Textbox>();
	private Map<String,String> tempDatas;
	private Object bean;
	
	void init(Object bean){
		try{
			this.bean=bean;	
			parent = (EipMultiLangTextbox) getParent();
			// This is the parent's own map, so the writes in onClose change it directly. setValues
			// or fillFromEntity must have run first so the map is not null.
			tempDatas = parent.getTempDatas();
			
			for(int i=0;i<EipMultiLangTextbox.localesIndex.length;i++){
				final int index=EipMultiLangTextbox.localesIndex[i];
				addRow(index);
			}
		}catch(Exception e){
			Messagebox.error(log,e);
		}
	}
	
	private void addRow(final int index) {
		String propertyName = parent.getFld()+"_"+EipMultiLangTextbox.multiLangs[index];
		String localeValue = (String) BeanUtils.getProperty(bean, propertyName);
    	
		Griditem row = new Griditem();
		row.setValue(propertyName);
        
        Coltitle cell1=new Coltitle();
        cell1.setParent(row);
        cell1.setLabel(LocaleUtils.getLocaleLabel(EipMultiLangTextbox.multiLangs[index]));
        
        Cell cell2=new Cell();
        cell2.setParent(row);
        
        Textbox textbox=new Textbox();
        textbox.setParent(cell2);
        // When English is required, its row is marked and gets a "no empty" constraint.
        if(parent.isRequlredEng()){
        	if("en".equals(EipMultiLangTextbox.multiLangs[index])){
        		cell1.setRequired(true);
        		textbox.setConstraint("no empty");
        	}
        }
        textbox.setWidth("100%");
        // A non-empty map means the window was closed after the last reset, so those edits win
        // over the bean, including null entries.
        if(!tempDatas.isEmpty()){
        	textbox.setRawValue(tempDatas.get(propertyName));
        }else if(localeValue!=null){
        	textbox.setRawValue(localeValue);
        }
        
        row.setParent(grid);
        // Keyed by position in multiLangs, so onClose can find the current-locale and English
        // boxes.
        textboxs.put(index, textbox);
        
	}
	
	public void onClose(){
		try{
			Iterator<?> itGrid=grid.getItems().iterator();
			while(itGrid.hasNext()){
				Griditem row=(Griditem)itGrid.next();
				String propertyName=(String)row.getValue();
				Textbox textbox=(Textbox)(((Cell)row.getChildren().get(1)).getFirstChild());
				String textboxValue = textbox.getValue();
				// Blank input is stored as null rather than as an empty string.
				tempDatas.put(propertyName,StringUtils.isBlank(textboxValue)?
						null:textboxValue);
			}
		}catch(WrongValueException e){
			// A "no empty" failure is thrown on, so the user sees it and detach is not reached.
			throw e;
		}catch(Exception e){
			Messagebox.error(log,e);
		}
		
		// If the current locale's text is blank, the English box is shown instead. Key 2 is "en"
		// in multiLangs, so English must be among the configured locales.
		String value = textboxs.get(parent.currAvailableLocaleIndex).getValue();
		if(StringUtils.isBlank(value)){
			//英文為必填的
			parent.textbox.setRawValue(textboxs.get(2).getValue());
		}else{
			parent.textbox.setRawValue(value);
		}
		
		parent.setTempDatas(tempDatas);
		detach();
	}
}
