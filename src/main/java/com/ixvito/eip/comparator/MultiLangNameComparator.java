/*
 * Orders MLMapBean entries by the string under NAME*, ignoring case; a null or non-String value
 * makes compare throw.
 */
package com.ixvito.eip.comparator;

import com.ixvito.eip.bean.MLMapBean;

import java.util.Comparator;

public class MultiLangNameComparator implements Comparator<MLMapBean> {

    @Override
    public int compare(MLMapBean o1, MLMapBean o2) {
        return ((String) o1.get("NAME*")).compareToIgnoreCase((String) o2.get("NAME*"));
    }
}
