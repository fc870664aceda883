package com.ixvito.base.zk.zul;

/**
 * A hyperlink (ZK's A); its content is the label or, when the label is null, its children.
 */
public class Link extends org.zkoss.zul.A {
	private static final long serialVersionUID = 1L;

	public Link() {
		super();
	}

	public Link(String label, String href) {
		// With a null label, the children are the content.
		super(label);
		setHref(href);
	}
}
