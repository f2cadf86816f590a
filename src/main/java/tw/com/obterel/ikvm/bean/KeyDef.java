package tw.com.obterel.ikvm.bean;

import java.awt.Rectangle;

public class KeyDef implements Cloneable{
	public int cNormal;
	public int bNormalCode;			//	Normal Key Code
	public int cShifted;
	public int bShiftedCode;		//	Shifted Key Code
	
	public String strUp;
	public String strDown;
	public String strThird;
	public int  cWidth;
	public Rectangle  rc;
	public int scankey;
	public int extended;
	
	
	public void SetRect(int x,int y,int width,int height) {
		rc = new Rectangle(x,y,width,height);
	}
	
	/**
	 * rc must be set through SetRect before cloning. The copy gets its own Rectangle, so changing
	 * one key's bounds leaves the other unchanged.
	 */
	@Override
	public Object clone() {
		KeyDef d = null;
		try{
			d = (KeyDef)super.clone();
			d.rc = (Rectangle)this.rc.clone();
		}catch (CloneNotSupportedException ex) {
			// cannot happen for a Cloneable class; null is returned
			d = null;
		}
		return d;
	}
	
}
