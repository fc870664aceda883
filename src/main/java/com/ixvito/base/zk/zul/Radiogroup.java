package com.ixvito.base.zk.zul;

/**
 * A ZK Radiogroup that is read and set by the values of its radios.
 */
public class Radiogroup extends org.zkoss.zul.Radiogroup {
	private static final long serialVersionUID = 1L;

	/** The value of the selected radio, or null when none is selected. */
	public String getSelectedValue() {
		org.zkoss.zul.Radio radio = getSelectedItem();
		// Radio values must be strings; a value of another type throws ClassCastException.
		return radio == null ? null : (String) radio.getValue();
	}

	/** Selects the radio whose value equals value; none when no radio has it. */
	public void setSelectedValue(String value) {
		for (org.zkoss.zul.Radio radio : getItems()) {
			// A null value never matches, so null clears the selection.
			if (value != null && value.equals(radio.getValue())) {
				setSelectedItem(radio);
				return;
			}
		}
		setSelectedItem(null);
	}
}
