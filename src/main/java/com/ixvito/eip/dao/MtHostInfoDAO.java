/*
 * Declares data access for MtHostInfo records: String id generation, searches by type number, host
 * name and IP, existence checks on name and IP, and a delete of a host's related data.
 * deleteAllHostRelationData declares no DAOException, unlike the other methods, so callers see its
 * failures only as unchecked exceptions.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtHostInfo;

import java.util.List;

public interface MtHostInfoDAO extends GenericDAO<MtHostInfo, String> {
    public String generateId() throws DAOException;

	/**
	 * 依據指定的類別編號、主機名稱、IP來查詢，取得基本主機資訊<br>
	 * 如主機名稱與IP為部份比對
	 */
	public List<MtHostInfo> queryByTypeAndNameAndIp(String typeNo, String hostName, String IP, boolean disabled) throws DAOException;

	/**驗證主機名稱在資料表中是否存在
	 * @param hostId 
	 * @param hostName 
	 * */
	public boolean isHostNameExisted(String hostId, String hostName) throws DAOException;

	/**驗證 Host IP在資料表中是否存在
	 * @param hostId */
	public boolean isHostIPExisted(String hostId, String IP) throws DAOException;

	/**
	 * 执行自定义的，删除Host的所有关联数据表内容的内建sql
	 * @param hostInfo
	 */
	public void deleteAllHostRelationData(MtHostInfo hostInfo);

    public List<MtHostInfo> queryByTypeAndName(String typeNo, String hostName) throws DAOException;

}
