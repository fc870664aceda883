/*
 * Carries unit search criteria from an AddUnitWindow to whichever listener handles EVENT_NAME, and
 * holds the matches that listener sets. The criteria are factory, department, branch and area
 * values, plus an int data filter. Units already picked are held as a list of MapBean rather than
 * a delimited string. The string fields start null and dataFilter starts at 0.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.base.bean.MapBean;
import com.ixvito.eip.zk.zul.setting.AddUnitWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddUnitWindowQueryEvent.java <strong>檔案說明：</strong>
 * AddUnitWindow 查詢單位的事件
 * </pre>
 */
public class AddUnitWindowQueryEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public final static String EVENT_NAME = "onAddUnitWindowQuery";

    private String factNo;
    private String factNm;
    private String deptNm;
    private String branchNm;
    private String areaNm;
    private String areaNo;
    /**
     * This is a primitive int, so it starts at 0 and can never be null. The shown code gives no
     * meaning to its values.
     */
    private int dataFilter;
    /**
     * The list starts empty, so getRightLboxUnits is non-null unless a caller passes null to the
     * setter. The getter returns this same list, so items added through it change the event's
     * state.
     */
    private List<MapBean> rightLboxUnits = new ArrayList<>();
    /**
     * This is a raw Collection that stays null until setResultEntities is called.
     */
    private Collection resultEntities;

    public AddUnitWindowQueryEvent(AddUnitWindow target) {
        super(EVENT_NAME, target);
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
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

    public List<MapBean> getRightLboxUnits() {
        return rightLboxUnits;
    }

    public int getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(int dataFilter) {
        this.dataFilter = dataFilter;
    }

    /**
     * This replaces the list reference without copying, so later changes made by the caller to
     * that list show through this event.
     */
    public void setRightLboxUnits(List<MapBean> rightLboxUnits) {
        this.rightLboxUnits = rightLboxUnits;
    }

    public String getDeptNm() {
        return deptNm;
    }

    public void setDeptNm(String deptNm) {
        this.deptNm = deptNm;
    }

    public String getBranchNm() {
        return branchNm;
    }

    public void setBranchNm(String branchNm) {
        this.branchNm = branchNm;
    }
}
