/*
 * Checks a field value as a context path: null or empty values are rejected with the standard
 * empty-not-allowed message, and any other value must be a universal URL or start with a slash.
 */
package com.ixvito.eip.zk.zul.setting;

import org.zkoss.mesg.Messages;
import org.zkoss.web.servlet.Servlets;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.mesg.MZul;

public class ContextPathConstraint implements Constraint {

	@Override
	public void validate(Component comp, Object value)
			throws WrongValueException {
		if (value == null || value.toString().length() == 0) {
			throw new WrongValueException(comp, Messages
					.get(MZul.EMPTY_NOT_ALLOWED));
		}
		final  String strValue = value.toString();				
		if(!Servlets.isUniversalURL(strValue) && !strValue.startsWith("/")){
		 	throw new WrongValueException(comp, Messages.get(MZul.ILLEGAL_VALUE) +":http://... or /...");
		}
	}
	
	

}
