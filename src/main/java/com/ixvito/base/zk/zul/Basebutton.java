package com.ixvito.base.zk.zul;

/**
 * A framework button drawn by the page style: style class "k0b" (big) or "k0b-s" (small), plus
 * "k0b-&lt;type&gt;" / "k0b-s-&lt;type&gt;" for a predefined icon type such as "close". The tooltip is
 * set apart.
 */
public class Basebutton extends org.zkoss.zul.Button {
	private static final long serialVersionUID = 1L;
	private final String type;
	private boolean bigSize = true;

	public Basebutton() {
		this(null);
	}

	/** @param type a predefined icon type, e.g. "close"; null for none */
	public Basebutton(String type) {
		super();
		this.type = type;
		// Called in the constructor so every button has its style classes from the start.
		updateSclass();
	}

	public boolean isBigSize() {
		return bigSize;
	}

	/** Big (true, the default) or small button. */
	public void setBigSize(boolean bigSize) {
		this.bigSize = bigSize;
		updateSclass();
	}

	private void updateSclass() {
		String base = bigSize ? "k0b" : "k0b-s";
		// Both classes are set: a small close button gets "k0b-s k0b-s-close". setSclass replaces
		// any class set earlier.
		setSclass(type == null ? base : base + " " + base + "-" + type);
	}
}
