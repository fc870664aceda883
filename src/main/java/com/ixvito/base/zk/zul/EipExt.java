/*
 * Groups empty nested subclasses of layout components from com.ixvito.base.zk.zul and of ZK menu
 * components from org.zkoss.zul under one holder class. None of them adds fields or methods, so
 * each behaves exactly as its superclass and differs from it only in its type name.
 */
package com.ixvito.base.zk.zul;

public class EipExt {
	/*layout*/
	
	public static class Borderlayout extends com.ixvito.base.zk.zul.Borderlayout {	}

	public static class Caption extends com.ixvito.base.zk.zul.Caption {	}

	public static class Center extends com.ixvito.base.zk.zul.Center {	}

	public static class East extends com.ixvito.base.zk.zul.East {	}

	public static class Floatbar extends com.ixvito.base.zk.zul.Floatbar {	}

	public static class North extends com.ixvito.base.zk.zul.North {	}

	public static class Panel extends com.ixvito.base.zk.zul.Panel {	}

	public static class Panelchildren extends com.ixvito.base.zk.zul.Panelchildren {	}

	public static class South extends com.ixvito.base.zk.zul.South {	}

	public static class West extends com.ixvito.base.zk.zul.West {	}
	
	
	/*menu*/
	public static class Menubar extends org.zkoss.zul.Menubar {
		
	}
	
	public static class Menu extends org.zkoss.zul.Menu {
		
	}
	
	public static class Menupopup extends org.zkoss.zul.Menupopup {
		
	}
	
	public static class Menuitem extends org.zkoss.zul.Menuitem {
		
	}
}
