/*
 * Carries factory search criteria from an AddFactoryWindow to whichever listener handles
 * EVENT_NAME, and holds the matches that listener sets. The criteria are area number and name,
 * factory number and name, and the comp_no and fact_no pairs already picked. All fields start
 * null. Every accessor just stores or returns a field, with no checks or copies.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.AddFactoryWindow;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddFactoryWindowQueryEvent.java <strong>檔案說明：</strong>
 * AddFactoryWindow 查詢可選的工廠的事件。
 * </pre>
 */
public class AddFactoryWindowQueryEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public final static String EVENT_NAME = "onAddFactoryWindowQuery";
    private String areaNm;
    private String areaNo;
    private String factNo;
    private String factNm;
    /** 挑選出來的的工廠 comp_no, fact_no, 以","分隔. */
    private String rightLboxFactNos;
    /**
     * This is a raw Collection with an unchecked element type. It stays null until a handler calls
     * setResultEntities.
     */
    private Collection resultEntities;

    /**
     * The window is the event target, so the name and target are fixed once the event is created.
     */
    public AddFactoryWindowQueryEvent(AddFactoryWindow target) {
        super(EVENT_NAME, target);
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }

    public String getAreaNm() {
        return areaNm;
    }

    public void setAreaNm(String areaNm) {
        this.areaNm = areaNm;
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

    public String getRightLboxFactNos() {
        return rightLboxFactNos;
    }

    public void setRightLboxFactNos(String rightLboxFactNos) {
        this.rightLboxFactNos = rightLboxFactNos;
    }
}
