/*
 * A read-only combobox that lists the image files in one web folder, plus a first "None" item
 * whose value is "". The component must be attached to a desktop, because the folder is resolved
 * to a real path through it. setSelectedValue selects by stored path.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.zkoss.image.AImage;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;

public class MenuIconCombobox extends Combobox {
	
	private static final Logger log = LoggerFactory.getLogger(MenuIconCombobox.class);
	
	public MenuIconCombobox() {
		this.setReadonly(true);
	}
	
	public void reloadIcon(String webPath) {
		getChildren().clear();
		Comboitem itemNone=new Comboitem("None");
		itemNone.setValue("");
		itemNone.setParent(this);
		
		String realPath=this.getDesktop().getWebApp().getRealPath(webPath);
		log.debug("icon folder path={}",realPath);
		File iconFldr=new File(realPath);
		if(iconFldr.exists()) {
			// Each item's label is the file name with its size, as in "a.png (16x16)". Its value
			// is webPath plus the name, so webPath must end with "/". Files that AImage cannot
			// read are logged and skipped.
			File[] files=iconFldr.listFiles();
			log.debug("file count={}",files.length);
			for(File icon:files) {
				try {
					AImage img=new AImage(icon);
					String text=icon.getName()+" ("+img.getWidth()+"x"+img.getHeight()+")";
					String imgWebPath=webPath+icon.getName();
					Comboitem item=new Comboitem(text,imgWebPath);
					item.setValue(imgWebPath);
					item.setParent(this);
				} catch (IOException e) {
					log.error(e);
				}
			}	
		}else {
			log.error("Menu Icon Folder not found:{}",realPath);
		}
	}
	
	public void setSelectedValue(Object value) {
		// Selects the first item with an equal value. When nothing matches, or when the value is
		// null, the selection is cleared. A value of "" selects "None".
		if(value!=null) {
			for(Object obj:this.getItems()) {
				Comboitem item=(Comboitem)obj;
				if(value.equals(item.getValue())) {
					this.setSelectedItem(item);
					return;
				}
			}
			this.setSelectedItem(null);
		}else {
			this.setSelectedItem(null);
		}
	}
}
