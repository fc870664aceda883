package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 排程流程執行資料檔型別
 */
public class ScRoutingRuntime extends BaseBean<String> {
    /**
     * 主鍵：排程流程編號
     */
    private String routingNo;

    /**
     * 未來要執行的任務,若此欄位有值,則系統不會直接判斷是否要主動排程
     */
    private Date sroutingRuntime;

    /**
     * 設定人員帳號
     */
    private String droutingRuntime;

    /**
     * 下次開始時間
     */
    private Date rroutingStime;

    /**
     * 執行週期數
     */
    private Integer rroutingCycle;

    /**
     * 執行週期單位(M/D/H,S/M)
     */
    private Character rroutingUnits;

    /**
     * 排程執行截止時間
     */
    private Date rroutingEtime;

    /**
     * 取得 排程流程編號
     *
     * @return 排程流程編號 當前物件的 routingNo
     */
    public String getRoutingNo() {
        return routingNo;
    }

    /**
     * 設置 排程流程編號
     *
     * @param routingNo
     *            排程流程編號 物件的 routingNo
     */
    public void setRoutingNo(String routingNo) {
        this.routingNo = routingNo;
    }

    /**
     * 取得 未來要執行的任務,若此欄位有值,則系統不會直接判斷是否要主動排程
     *
     * @return 未來要執行的任務,若此欄位有值,則系統不會直接判斷是否要主動排程 當前物件的
     *         sroutingRuntime
     */
    public Date getSroutingRuntime() {
        return sroutingRuntime;
    }

    /**
     * 設置 未來要執行的任務,若此欄位有值,則系統不會直接判斷是否要主動排程
     *
     * @param sroutingRuntime
     *            未來要執行的任務,若此欄位有值,則系統不會直接判斷是否要主動排程 物件的 sroutingRuntime
     */
    public void setSroutingRuntime(Date sroutingRuntime) {
        this.sroutingRuntime = sroutingRuntime;
    }

    /**
     * 取得 設定人員帳號
     *
     * @return 設定人員帳號 當前物件的 droutingRuntime
     */
    public String getDroutingRuntime() {
        return droutingRuntime;
    }

    /**
     * 設置 設定人員帳號
     *
     * @param droutingRuntime
     *            設定人員帳號 物件的 droutingRuntime
     */
    public void setDroutingRuntime(String droutingRuntime) {
        this.droutingRuntime = droutingRuntime;
    }

    /**
     * 取得 下次開始時間
     *
     * @return 下次開始時間 當前物件的 rroutingStime
     */
    public Date getRroutingStime() {
        return rroutingStime;
    }

    /**
     * 設置 下次開始時間
     *
     * @param rroutingStime
     *            下次開始時間 物件的 rroutingStime
     */
    public void setRroutingStime(Date rroutingStime) {
        this.rroutingStime = rroutingStime;
    }

    /**
     * 取得 執行週期數
     *
     * @return 執行週期數 當前物件的 rroutingCycle
     */
    public Integer getRroutingCycle() {
        return rroutingCycle;
    }

    /**
     * 設置 執行週期數
     *
     * @param rroutingCycle
     *            執行週期數 物件的 rroutingCycle
     */
    public void setRroutingCycle(Integer rroutingCycle) {
        this.rroutingCycle = rroutingCycle;
    }

    /**
     * 取得 執行週期單位(M/D/H,S/M)
     *
     * @return 執行週期單位(M/D/H,S/M) 當前物件的 rroutingUnits
     */
    public Character getRroutingUnits() {
        return rroutingUnits;
    }

    /**
     * 設置 執行週期單位(M/D/H,S/M)
     *
     * @param rroutingUnits
     *            執行週期單位(M/D/H,S/M) 物件的 rroutingUnits
     */
    public void setRroutingUnits(Character rroutingUnits) {
        this.rroutingUnits = rroutingUnits;
    }

    /**
     * 取得 排程執行截止時間
     *
     * @return 排程執行截止時間 當前物件的 rroutingEtime
     */
    public Date getRroutingEtime() {
        return rroutingEtime;
    }

    /**
     * 設置 排程執行截止時間
     *
     * @param rroutingEtime
     *            排程執行截止時間 物件的 rroutingEtime
     */
    public void setRroutingEtime(Date rroutingEtime) {
        this.rroutingEtime = rroutingEtime;
    }
}
