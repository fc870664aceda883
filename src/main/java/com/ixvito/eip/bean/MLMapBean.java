/*
 * Map bean for multi-language columns: a key ending in * becomes the bare column name plus an
 * underscore and the current closest locale, both for reads and for initial puts.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.util.LocaleUtils;

/**
 * 多语言用MB
 */
public class MLMapBean extends MapBean {

    public MLMapBean()
    {
    }
    
    public MLMapBean(Object...colNameAndValues){
        super(colNameAndValues);
    }

    /**
     * Example: with locale zh_TW, get("name*") strips every asterisk, looks up name_zh_TW and, if
     * that is null, falls back to name_en. Keys without a trailing * pass straight through, and a
     * non-String key fails the cast.
     */
    @Override
    public Object get(Object colName) {
    	String col = (String) colName;
    	if (col.endsWith("*")) {//以后缀巴语言代码
    		String realCol = col.replaceAll("\\*", "");
    		String locale = LocaleUtils.getCurrentClosestLocale().toString();
    		Object o = super.get(realCol + '_' + locale);
    		if (o == null) {
    			o = super.get(realCol + "_en");
    		}
    		return o;
    	}
        return super.get(colName);
    }

	/**
	 * Writes only the current-locale column; unlike get, there is no _en fallback here.
	 */
	@Override
	public void putAsInitial(String colName, Object value) {
		String col = colName;
    	if (col.endsWith("*")) {//以后缀巴语言代码
    		String realCol = col.replaceAll("\\*", "");
    		String locale = LocaleUtils.getCurrentClosestLocale().toString();
			super.putAsInitial(realCol + '_' + locale, value);
    	} else {
			super.putAsInitial(colName, value);
		}
	}
}
