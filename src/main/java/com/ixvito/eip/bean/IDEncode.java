/*
 * Describes one ID-numbering rule for a table and column as a plain bean. The id is made of a
 * prefix, a year-month part, a sequence number and an extra identity part, each stored as text
 * with a separate int length, plus the last id handed out. The class only holds these values and
 * nothing here assembles or pads them. getUniqueFields reports the table name and column name as
 * the identifying pair.
 */
package com.ixvito.eip.bean;

/**
 * ID编码表
 */
public class IDEncode extends BaseBeanEx<String>{

	private String usedTableName;//'ID编码使用的表名称'

	private String usedColumnName;//'ID编码使用的字段'

	private String usedDesc;//'ID编码使用的描述'

	private String idName;//'ID编码前缀'

	/**
	 * Each length is an int that starts at 0 and is stored apart from its text; nothing here
	 * checks that the text has that length, so code that builds ids must keep the two in step.
	 */
	private int idNameLength;//'ID编码前缀长度'

	private String idYM;//'ID编码年月'

	private int idYMLength;//'ID编码年月长度'

	private String idNumber;//'ID编码顺序号'

	private int idNumberLength;//'ID编码顺序号长度'

	private String idVer;//'ID编码加身份因子组成标识码'

	private int idVerLength;//'ID编码加身份因子组成标识码长度'

	/**
	 * Only the last generated id is kept, as text, so producing the next id depends on the code
	 * that reads and rewrites this field.
	 */
	private String lastId;//'最后的ID'


	public String getUsedTableName() {
		return usedTableName;
	}

	public void setUsedTableName(String usedTableName) {
		this.usedTableName = usedTableName;
	}

	public String getUsedColumnName() {
		return usedColumnName;
	}

	public void setUsedColumnName(String usedColumnName) {
		this.usedColumnName = usedColumnName;
	}

	public String getUsedDesc() {
		return usedDesc;
	}

	public void setUsedDesc(String usedDesc) {
		this.usedDesc = usedDesc;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public int getIdNameLength() {
		return idNameLength;
	}

	public void setIdNameLength(int idNameLength) {
		this.idNameLength = idNameLength;
	}

	public String getIdYM() {
		return idYM;
	}

	public void setIdYM(String idYM) {
		this.idYM = idYM;
	}

	public int getIdYMLength() {
		return idYMLength;
	}

	public void setIdYMLength(int idYMLength) {
		this.idYMLength = idYMLength;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public int getIdNumberLength() {
		return idNumberLength;
	}

	public void setIdNumberLength(int idNumberLength) {
		this.idNumberLength = idNumberLength;
	}

	public String getIdVer() {
		return idVer;
	}

	public void setIdVer(String idVer) {
		this.idVer = idVer;
	}

	public int getIdVerLength() {
		return idVerLength;
	}

	public void setIdVerLength(int idVerLength) {
		this.idVerLength = idVerLength;
	}

	public String getLastId() {
		return lastId;
	}

	public void setLastId(String lastId) {
		this.lastId = lastId;
	}

	@Override
	protected String[] getUniqueFields() {
		return new String[]{"usedTableName","usedColumnName"};
	}
}
