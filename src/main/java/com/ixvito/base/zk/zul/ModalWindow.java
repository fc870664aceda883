package com.ixvito.base.zk.zul;

/**
 * Base of the modal dialogs (created with Executions.createComponent, then shown with doModal()):
 * a closable window with a normal border, centred.
 */
public class ModalWindow extends Window {
	private static final long serialVersionUID = 1L;

	/**
	 * Set in the constructor, so attributes in the page can still override them.
	 */
	public ModalWindow() {
		super();
		setBorder("normal");
		setClosable(true);
		setPosition("center");
	}
}
