/*
 * A layout of Portalchildren columns that hold panels. setPanel puts a panel at column x, row y,
 * and appends it when y is past the column's end. getPosition returns a panel's column and row, or
 * -1 for both when the panel is not in one of these columns.
 */
package com.ixvito.eip.zk.zul.draft;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Div;
import org.zkoss.zul.Panel;

public class Portallayout extends Div{
	public void setMaximizedMode(String position){
		
	}

	public boolean setPanel(Panel p,int x,int y){
		Component c;
		Portalchildren pc;
		if(x>=0&&y>=0&&p!=null&&(this.getChildren().size()>x)){
			c=(Component)this.getChildren().get(x);
			pc=(Portalchildren)c;
			if(pc.getChildren().size()<=y)
				return c.appendChild(p);
			else
				return c.insertBefore(p,pc.getChildren().get(y));
		}
		return false;
	}
	/**@return length 2 [] of column, row, -1 if not find**/
	public int[] getPosition(Panel p){
		int[] pos={-1,-1};
		if(p==null||p.getParent()==null)
			return pos;
		pos[0]=this.getChildren().indexOf(p.getParent());
		if(pos[0]<0)
			pos[1]=pos[0];
		else
			pos[1]=p.getParent().getChildren().indexOf(p);
		return pos;
	}
}
