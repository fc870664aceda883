package com.ixvito.eip.bean.scheduling;

/**
 * 歷史排程流程設定人員紀錄檔
 */
public class ScRoutingOwnerHis extends ScRoutingOwnerI {

}
