package com.ixvito.base.zk.zul;

import com.ixvito.base.zk.util.Labels;

/**
 * A text box for an e-mail address: a non-empty value must look like name@domain.
 */
public class Emailbox extends Textbox {
	private static final long serialVersionUID = 1L;

	public Emailbox() {
		super();
		setConstraint("/^$|^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$/: " + Labels.getLabel("base.msg.invalidEmail"));
	}
}
