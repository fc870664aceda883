package com.ixvito.eip.bean.scheduling;

/**
 * 排程流程設定人員紀錄檔
 */
public class ScRoutingOwner extends ScRoutingOwnerI {

}
