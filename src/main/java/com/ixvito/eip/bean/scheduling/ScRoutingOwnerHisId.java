/*
 * Composite key for the history routing-owner records, pairing an execution number with a user ID;
 * the no-argument constructor leaves both null for later setter calls, while the two-argument one
 * sets both at once.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 歷史排程流程設定人員紀錄檔主鍵型別
 */
public class ScRoutingOwnerHisId extends BaseId {

    /**
     * 排程流程執行編號
     */
    private String executionNo;

    /**
     * 人員ID，由'EIP系統使用者資料檔'來
     */
    private String userId;

    public ScRoutingOwnerHisId() {
    }

    public ScRoutingOwnerHisId(String executionNo, String userId) {
        this.executionNo = executionNo;
        this.userId = userId;
    }

    public String getExecutionNo() {
        return executionNo;
    }

    public void setExecutionNo(String executionNo) {
        this.executionNo = executionNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
