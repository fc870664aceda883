/*
 * Sent from an AddMemberWindow when a factory is chosen, carrying that factory number. It returns
 * two separate result sets, one for department options and one for branch options. The factory
 * number is fixed in the constructor and has no setter. Both result collections start null, and
 * each is filled on its own through its setter.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.AddMemberWindow;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddMemberWinSeletedFactBboxQEvent.java
 * <strong>檔案說明：</strong>設定時選定工廠要查詢相關部門與單位的事件。
 * </pre>
 */
public class AddMemberWinSeletedFactBboxQEvent extends Event {
    public static final String EVENT_NAME = "onAddMemberWinSeletedFactBboxQEvent";
    /**
     * This is set only by the constructor, so it keeps the factory number the event was created
     * with.
     */
    private String factNo;
    /**
     * Department and branch results are kept apart, so a handler can fill one without touching the
     * other. This one holds the department options.
     */
    private Collection resultDeptSelectEntities;
    private Collection resultBranchSelectEntities;

    public AddMemberWinSeletedFactBboxQEvent(AddMemberWindow target, String factNo) {
        super(EVENT_NAME, target);
        this.factNo = factNo;
    }

    public Collection getResultDeptSelectEntities() {
        return resultDeptSelectEntities;
    }

    public void setResultDeptSelectEntities(Collection resultDeptSelectEntities) {
        this.resultDeptSelectEntities = resultDeptSelectEntities;
    }

    public Collection getResultBranchSelectEntities() {
        return resultBranchSelectEntities;
    }

    public void setResultBranchSelectEntities(Collection resultBranchSelectEntities) {
        this.resultBranchSelectEntities = resultBranchSelectEntities;
    }

    public String getFactNo() {
        return factNo;
    }
}
