/*
 * Carries the member search criteria from an AddMemberWindow to whichever listener handles
 * EVENT_NAME, and holds the matches that listener sets. The criteria are member name, email, login
 * id, and factory, department and branch numbers. It also carries the comma-separated user ids
 * already picked. All fields start null. Every accessor just stores or returns a field, with no
 * checks or trimming.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.AddMemberWindow;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddMemberWindowQueryEvent.java <strong>檔案說明：</strong>
 * 查詢可選的成員的事件
 * </pre>
 */
public class AddMemberWindowQueryEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public final static String EVENT_NAME = "onAddMemberWindowQuery";
    private String memberName;
    private String email;
    private String loginId;
    /**
     * The factory, department and branch numbers hold the organisational criteria. Each is a
     * separate nullable field with its own setter.
     */
    private String factNo;
    private String deptNo;
    private String branchNo;
    /** 挑選出來的工號, 以","分隔. */
    private String rightLboxUserIds;
    /**
     * This is a raw Collection with an unchecked element type. It stays null until a handler calls
     * setResultEntities.
     */
    private Collection resultEntities;

    /**
     * The window is the event target, so the name and target are fixed once the event is created.
     */
    public AddMemberWindowQueryEvent(AddMemberWindow target) {
        super(EVENT_NAME, target);
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }


    public String getFactNo() {
        return factNo;
    }

    public void setFactNo(String factNo) {
        this.factNo = factNo;
    }

    public String getDeptNo() {
        return deptNo;
    }

    public void setDeptNo(String deptNo) {
        this.deptNo = deptNo;
    }

    public String getBranchNo() {
        return branchNo;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }

    public String getRightLboxUserIds() {
        return rightLboxUserIds;
    }

    public void setRightLboxUserIds(String rightLboxUserIds) {
        this.rightLboxUserIds = rightLboxUserIds;
    }
}
