/*
 * Orders MapBean rows by their NEW_SEQ string, ignoring case; a null or non-String NEW_SEQ makes
 * compare throw.
 */
package com.ixvito.eip.comparator;

import com.ixvito.base.bean.MapBean;

import java.util.Comparator;

public class MenuSeqComparator implements Comparator<MapBean> {

    @Override
    public int compare(MapBean o1, MapBean o2) {
        return ((String) o1.get("NEW_SEQ")).compareToIgnoreCase((String) o2.get("NEW_SEQ"));
    }
}
