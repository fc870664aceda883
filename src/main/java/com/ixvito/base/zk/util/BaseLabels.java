package com.ixvito.base.zk.util;

/**
 * The framework's common messages and button texts (keys base.*), in the current locale.
 */
public class BaseLabels {

	/** "{value} already exists." */
	public static String getMsgOfDataExisted(String value) {
		// The value is formatted in with MessageFormat, so a single quote in this text must be
		// written twice.
		return Labels.getLabel("base.msg.dataExisted", value);
	}

	/** "{field} is required." */
	public static String getMsgOfFieldRequired(String field) {
		return Labels.getLabel("base.msg.required", field);
	}

	public static String getMsgOfMustSelectOne() {
		return Labels.getLabel("base.msg.mustSelectOne");
	}

	/**
	 * No arguments, so the text comes back as written, quotes included.
	 */
	public static String getMsgOfSaveSuccess() {
		return Labels.getLabel("base.msg.saveSuccess");
	}

	public static String getButtonLabelOfClose() {
		return Labels.getLabel("base.btn.close");
	}
}
