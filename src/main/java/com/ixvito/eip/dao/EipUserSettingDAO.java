package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUserSetting;
import com.ixvito.eip.bean.EipUserSettingId;

import java.util.List;

/**
 * 用户设定表DAO接口
 */
public interface EipUserSettingDAO extends GenericDAO<EipUserSetting, EipUserSettingId> {
    /**
     * 根据使用者ID和变量名称查询相应的属性值
     */
    public String getValue(String userId, String varName) throws DAOException;
    /**
     * 根据用户登录账号和变量名称查询相应的属性值
     */
    public String getValueByLogin(String loginId, String varName) throws DAOException;
    /**
     * 更新属性值，encrypt指定是否加密保存
     */
    public void updateValue(String id, String varName,String varValue,boolean encrypt) throws DAOException;
    /**
     * 根据使用者ID和变量名称查询出相应的设定
     */
    public EipUserSetting queryByUserIdAndVarName(String userId, String varName) throws DAOException;
    /**
     * 根据用户登录账号和变量名称查询出相应的设定
     */
    public EipUserSetting queryByUserLoginAndVarName(String loginId, String varName) throws DAOException;
    /**
     * 根据重设密码代码查询设定
     */
    public List<EipUserSetting> queryByResetPwdCode(String resetPwdCode) throws DAOException;

}
