/*
 * History bean typed by ScDbconnExecHisId that adds one timestamp, historyTime.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 执行工序数据库连接池档配置历史
 */
public class ScDbconnExecHis extends BaseBean<ScDbconnExecHisId> {
    /**
     * Stored as the given object, so later changes to that mutable Date show through this bean.
     */
    private Date historyTime;
    public Date getHistoryTime() {
        return historyTime;
    }
    
    public void setHistoryTime(Date historyTime) {
        this.historyTime = historyTime;
    }
    
}
