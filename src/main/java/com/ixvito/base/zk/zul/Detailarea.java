package com.ixvito.base.zk.zul;

/**
 * The detail block of a window template: a group box with a title (getTitle/setTitle) whose first child is the detail content, e.g. a Tabbox.
 */
public class Detailarea extends org.zkoss.zul.Groupbox {
	private static final long serialVersionUID = 1L;
}
