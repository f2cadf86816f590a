/*
 * Holds a mutable key code and modifier mask that is matched against AWT key events.
 */
package tw.com.obterel.ikvm.bean;

import java.awt.event.KeyEvent;

public class HotKey {

	private int keyCode;
	private int modifier;
	
	public HotKey(int keyCode, int modifier) {
		super();
		this.keyCode = keyCode;
		this.modifier = modifier;
	}

	
	
	@Override
	public boolean equals(Object obj) {
       // Matches only a KeyEvent whose key code and getModifiers mask both equal the stored pair;
       // any other object, even a HotKey, returns false.
       if (obj instanceof KeyEvent ) {
    	   KeyEvent keyEvent = (KeyEvent) obj; 
		   if((keyCode == keyEvent.getKeyCode())&&(modifier==keyEvent.getModifiers())) {
			   return true;		
		   }
       }
	   return false;
	}



	public int getKeyCode() {
		return keyCode;
	}
	public int getModifier() {
		return modifier;
	}
	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}
	public void setModifier(int modfier) {
		this.modifier = modfier;
	}
	
	
}
