/*
 * Carries factory search criteria from a FactBandbox to whichever listener handles EVENT_NAME, and
 * holds the matches that listener sets. The criteria are factory number and name, area number and
 * name, and a showDisabled flag. The string fields start null and showDisabled starts false. The
 * accessors just store or return fields. AddMemberWindowFactBandboxQueryEvent wraps an instance of
 * this event.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.FactBandbox;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>FactBandboxQueryEvent.java <strong>檔案說明：</strong>
 * FactBandbox 查詢工廠的事件
 * </pre>
 */
public class FactBandboxQueryEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public final static String EVENT_NAME = "onFactBandboxQuery";
    private String factNo;
    private String factNm;
    /** 要執行回傳 Entity 的 method 名稱. */
    private String returnEntitiesMethodNm;
    private String areaNo;
    private String areaNm;
    /**
     * This is a primitive boolean, so it is false unless setShowDisabled(true) is called.
     */
    private boolean showDisabled; // 是否要顯示已停用的資料
    /**
     * This is a raw Collection with an unchecked element type. It stays null until a handler calls
     * setResultEntities.
     */
    private Collection resultEntities;

    public FactBandboxQueryEvent(FactBandbox target) {
        super(EVENT_NAME, target);
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
    }

    public String getFactNo() {
        return factNo;
    }

    public void setFactNo(String factNo) {
        this.factNo = factNo;
    }

    public String getFactNm() {
        return factNm;
    }

    public void setFactNm(String factNm) {
        this.factNm = factNm;
    }

    public boolean isShowDisabled() {
        return showDisabled;
    }

    public void setShowDisabled(boolean showDisabled) {
        this.showDisabled = showDisabled;
    }

    public String getAreaNm() {
        return areaNm;
    }

    public void setAreaNm(String areaNm) {
        this.areaNm = areaNm;
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }
}
