/*
 * Shows a fixed-size, always-on-top window holding a MyKeyboardPanel for the given RemoteVideo and
 * InfoRepository. The frame uses absolute positioning, so the constructor sizes the panel and the
 * frame by hand. Closing the window only hides it, after calling the video's releasePressedKeys,
 * so the same frame can be shown again.
 */
package tw.com.obterel.ikvm.ui;

import tw.com.obterel.bean.InfoRepository;

public class onScreenKeyboard extends javax.swing.JFrame {
    public RemoteVideo video;
    public MyKeyboardPanel keyboard;

	private static final long serialVersionUID = 6434200005921718677L;

	/** Creates new form onScreenKeyboard keyboard layout */
    public onScreenKeyboard(RemoteVideo video, InfoRepository ir) {
    	initComponents();

        this.video = video;

		keyboard = new MyKeyboardPanel(this, ir);
		this.add(keyboard);
		// set keyboard size and location
		keyboard.setSize (410, 160);
		this.setLocation(550, 550);
		if (System.getProperty("os.name").equals("Mac OS X"))
		    this.setSize(405, 138);
		else
		    this.setSize(410, 145);
	}

    private void initComponents() {
        getContentPane().setLayout(null);
        // Close clicks do not dispose the frame; formWindowClosing handles them by hiding it
        // instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        setAlwaysOnTop(true);

        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        pack();
    }

    public void changeUILanguage(String[] calllanguage) {
        keyboard.changeUILanguage(calllanguage);
    }

private void formWindowClosing(java.awt.event.WindowEvent evt) {

    video.releasePressedKeys();
    setVisible(false);

}

private void formKeyPressed(java.awt.event.KeyEvent evt) {
}

private void formWindowClosed(java.awt.event.WindowEvent evt) {
}

}
