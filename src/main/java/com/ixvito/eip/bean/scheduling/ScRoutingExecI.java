/*
 * Models one execution of a scheduling routing as a BaseBean keyed by a String. It holds the
 * routing's identity and type, its delay limits, duplicate and disabled flags, and its status. It
 * also holds the scheduled, sent and actual start and end times, error text, a remark and a list
 * of MtDbConnPool entries. Apart from plain accessors, the only derived value is the elapsed run
 * time. getSpendTime computes it from the actual start and end times through a static helper that
 * handles whole hours apart from the part below one hour.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.eip.bean.MtDbConnPool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 排程流程執行資料檔II(擴充用)
 */
public class ScRoutingExecI extends BaseBean<String> {

    private String sysId;
    private String routingNo; // 排程流程編號
    private String routingName; // 排程流程名稱
    private char routingType; // 流程類型(I:立即，B:批次，R:反復)
    private String corrCode; // 對照碼
    private long delayTime; // 超過此時間執行任務，則此任務不執行;
    private long maxDelayTime; // 超過此時間執行任務，排程不予執行; 若為0表示不限制;
    private boolean duplicate; // 執行中是否允許重復執行(是/否)
    private char status; // 排程流程狀態(I:初始化(Init)，S:已發送(Sent)，W:等待中(Waiting)，P:執行中(Processing)，C:正常完成(Completed)，A:異常完成(Abnormal))
    private boolean disabled; // 此排程是否停用
    private Date scheduledTime; // 排程執行時間
    private Date rescheduledTime; // 排程重新執行時間
    private Date sentTime; // 發送時間
    private Date actualStime; // 實際開始時間
    private Date actualEtime; // 實際結束時間
    private String errorMessage; // 異常執行結果記錄
    private String remark; // 備註
    /**
     * Starts as an empty list, so getCnPools returns a non-null list until setCnPools replaces it.
     */
    private List<MtDbConnPool> cnPools = new ArrayList<>(0);

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getRoutingNo() {
        return routingNo;
    }

    public void setRoutingNo(String routingNo) {
        this.routingNo = routingNo;
    }

    public String getRoutingName() {
        return routingName;
    }

    public void setRoutingName(String routingName) {
        this.routingName = routingName;
    }

    public char getRoutingType() {
        return routingType;
    }

    public void setRoutingType(char routingType) {
        this.routingType = routingType;
    }

    public String getCorrCode() {
        return corrCode;
    }

    public void setCorrCode(String corrCode) {
        this.corrCode = corrCode;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getMaxDelayTime() {
        return maxDelayTime;
    }

    public void setMaxDelayTime(long maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public char getStatus() {
        return status;
    }

    public void setStatus(char status) {
        this.status = status;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getRescheduledTime() {
        return rescheduledTime;
    }

    public void setRescheduledTime(Date rescheduledTime) {
        this.rescheduledTime = rescheduledTime;
    }

    public Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public Date getActualStime() {
        return actualStime;
    }

    public void setActualStime(Date actualStime) {
        this.actualStime = actualStime;
    }

    public Date getActualEtime() {
        return actualEtime;
    }

    public void setActualEtime(Date actualEtime) {
        this.actualEtime = actualEtime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<MtDbConnPool> getCnPools() {
        return cnPools;
    }

    public void setCnPools(List<MtDbConnPool> cnPools) {
        this.cnPools = cnPools;
    }

    @Override
    public char getDataType() {
        return ' ';
    }

    /**
     * Both actualStime and actualEtime must be set; a null in either makes the helper's getTime
     * call throw NullPointerException.
     */
    public String getSpendTime() {
        return getSpendTime(actualStime, actualEtime);
    }

    // 回傳 HH:mm:ss.S 格式的耗用時間，小時數可超過24
    static String getSpendTime(Date s, Date e) {
        // Elapsed milliseconds from s to e; as an example, take a start and end 3,723,400 ms
        // apart.
        long total = e.getTime() - s.getTime();

        // Keeps only the part below one hour (3,600,000 ms) for the formatter; for 3,723,400 ms
        // the remainder is 123,400 ms.
        long remainder = total % (1000 * 60 * 60);
        Date d = new Date(remainder);
        // The remainder is formatted as a Date counted from the epoch to read its minutes, seconds
        // and milliseconds; S prints the raw millisecond count, so 400 ms shows as .400 and 5 ms
        // as .5.
        String minSec = new SimpleDateFormat(":mm:ss.S").format(d);

        // Whole hours come from integer division rather than the formatter, which lets the count
        // exceed 24; 3,723,400 ms gives 1.
        int hours = (int) (total / (1000 * 60 * 60));
        StringBuilder  str = new StringBuilder();
        // Pads single-digit hours to two digits, so 1 becomes 01 while 123 stays 123.
        if (hours < 10) {
            str.append(0);
        }
        // For the 3,723,400 ms example this joins 01 with the :02:03.400 tail.
        str.append(hours).append(minSec);
        return str.toString();
    }

    /**
     * Returns null in this class; the wildcard return type lets an overriding method return a list
     * of any ScNodeExecI subtype.
     */
    public List<? extends ScNodeExecI> getNodes() {
        return null;
    }

    public List<? extends ScNodePathExecI> getNodePaths() {
        return null;
    }

    public List<? extends ScRoutingOwnerI> getOwners() {
        return null;
    }
}
