/*
 * Carries the search criteria for selectable groups from an AddCompanyWindow to whichever listener
 * handles EVENT_NAME, and holds the matches that listener sets. The criteria are area number and
 * name, company number and name, and the comp_no values already picked. All fields start null.
 * Every accessor just stores or returns a field, with no checks or copies.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.AddCompanyWindow;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddCompanyWindowQueryEvent.java
 * <strong>檔案說明：</strong>查詢可選的集團別的事件。
 * </pre>
 */
public class AddCompanyWindowQueryEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public final static String EVENT_NAME = "onAddCompanyWindowQuery";
    private String areaNm;
    private String areaNo;
    private String compNo;
    private String compNm;
    /** 挑選出來的集團別的 comp_no, 以","分隔. */
    private String rightLboxCompNos;
    /**
     * This is a raw Collection, so the element type is unchecked. It stays null until
     * setResultEntities is called.
     */
    private Collection resultEntities;

    /**
     * The window is the event target, so the name and target are fixed once the event is created.
     */
    public AddCompanyWindowQueryEvent(AddCompanyWindow target) {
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

    public String getCompNo() {
        return compNo;
    }

    public void setCompNo(String compNo) {
        this.compNo = compNo;
    }

    public String getCompNm() {
        return compNm;
    }

    public void setCompNm(String compNm) {
        this.compNm = compNm;
    }

    public String getRightLboxCompNos() {
        return rightLboxCompNos;
    }

    public void setRightLboxCompNos(String rightLboxCompNos) {
        this.rightLboxCompNos = rightLboxCompNos;
    }
}
