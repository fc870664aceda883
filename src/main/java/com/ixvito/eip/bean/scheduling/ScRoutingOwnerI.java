package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 排程流程設定人員紀錄檔II型別
 */
public class ScRoutingOwnerI extends BaseBean<ScRoutingOwnerId> {

}
