package tw.com.obterel.ikvm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MyTimerActionListener implements ActionListener
{
	private static int count = 0;
	
	public MyKeyboardPanel sender;
	
	public MyTimerActionListener(MyKeyboardPanel kbpanel)
	{
		super();
		this.sender = kbpanel;
	}
	
	
	public void actionPerformed(ActionEvent e) 
	{
		/* If the KVM lost focus, focus should go back to the KVM */
		if (count++ > 2)
		{
			count = 0;
			this.sender.KVMhasFocus();//若KVM没有获得焦点，则获得焦点
		}
		
		if(MyKeyboardPanel.syncDelayedTimes > 0)
		{
		}
		
		// Below 100 the counter resets every tick; from 100 it counts up to 105 and then wraps to
		// 0.
		if(++MyKeyboardPanel.syncCounter >= 100) 
		{
			if(MyKeyboardPanel.syncCounter >= 105) 
			{
				MyKeyboardPanel.syncCounter = 0;
			}	
		}
		else
		{
			MyKeyboardPanel.syncCounter = 0;
		}
		
		this.sender.checkDarkKey();
		int nKeyState = this.sender.DescribeKeyState();
		
		// Redraw the keyboard only when the key state changed
		if(nKeyState != this.sender.cCurrentKeyState)
		{
		  this.sender.cCurrentKeyState = nKeyState;	
			if(this.sender.getGraphics() != null)			{
			  this.sender.drawKeyboard(this.sender.m_nLanguage, this.sender.getGraphics());
			}			
		}

	}
	
	

}
