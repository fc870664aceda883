/*
 * Bean whose BaseBean type argument is ScDbconnId (routing number plus pool number) and which
 * holds one MtDbConnPool reference; ScRouting keeps these in cnPools.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.eip.bean.MtDbConnPool;

/**
 * 工序数据库连接池档配置
 */
public class ScDbconn extends BaseBean<ScDbconnId> {
    private MtDbConnPool pool;
    
    public MtDbConnPool getPool() {
        return pool;
    }
    
    public void setPool(MtDbConnPool pool) {
        this.pool = pool;
    }
    
}
