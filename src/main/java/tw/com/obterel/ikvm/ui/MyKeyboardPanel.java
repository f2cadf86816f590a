package tw.com.obterel.ikvm.ui;

import static java.awt.event.KeyEvent.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KeyDef;
import tw.com.obterel.ikvm.util.KeyMap;

/**
 * The on-screen keyboard. A click on a key sends it to the server through the viewer's
 * RemoteVideo, press then release. Shift, Ctrl, Alt, AltGr and the Windows keys latch: a click
 * presses one, and it is let go after the next key (or at a second click on it). A right click
 * opens the menu of layouts.
 */
public class MyKeyboardPanel extends JPanel {

	private static final long serialVersionUID = -2826145703517414210L;

	public static int syncDelayedTimes = 0;
	public static int syncCounter = 0;

	// layout: 1 English, 3 Chinese (traditional), 4 Japanese, 5 German, 6 French, 7 Spanish,
	// 8 Korean, 9 Italian, 10 United Kingdom, 11 Swiss
	public int m_nLanguage = 1;
	// the key state (DescribeKeyState) of the last drawing
	public int cCurrentKeyState = 0;

	// the layouts 1, 3, 4 ... 11 in turn
	public JRadioButtonMenuItem rb10, rb12, rb13, rb14, rb15, rb16, rb17, rb18, rb19, rb20;

	private static final String[] LAYOUT_NAMES = { "English", "Chinese(traditional)", "Japanese", "German", "French",
			"Spanish", "Korean", "Italian", "United Kingdom", "Swiss" };
	// changeUILanguage: the UI table holds the layout names at 123 to 132, in the order above
	private static final int UI_LAYOUT_NAMES = 123;

	// The physical keys row by row, as Java key codes; util/KeyMap gives their HID codes.
	private static final int[][] ROW_KEYS = {
		{ VK_ESCAPE, VK_F1, VK_F2, VK_F3, VK_F4, VK_F5, VK_F6, VK_F7, VK_F8, VK_F9, VK_F10, VK_F11, VK_F12,
			VK_PRINTSCREEN, VK_SCROLL_LOCK, VK_PAUSE },
		{ VK_BACK_QUOTE, VK_1, VK_2, VK_3, VK_4, VK_5, VK_6, VK_7, VK_8, VK_9, VK_0, VK_MINUS, VK_EQUALS, VK_F24,
			VK_BACK_SPACE, VK_INSERT, VK_HOME, VK_PAGE_UP },
		{ VK_TAB, VK_Q, VK_W, VK_E, VK_R, VK_T, VK_Y, VK_U, VK_I, VK_O, VK_P, VK_OPEN_BRACKET, VK_CLOSE_BRACKET,
			VK_BACK_SLASH, VK_DELETE, VK_END, VK_PAGE_DOWN },
		{ VK_CAPS_LOCK, VK_A, VK_S, VK_D, VK_F, VK_G, VK_H, VK_J, VK_K, VK_L, VK_SEMICOLON, VK_QUOTE, VK_ENTER },
		{ VK_SHIFT, VK_LESS, VK_Z, VK_X, VK_C, VK_V, VK_B, VK_N, VK_M, VK_COMMA, VK_PERIOD, VK_SLASH, VK_F23,
			VK_SHIFT, VK_UP },
		{ VK_CONTROL, VK_WINDOWS, VK_ALT, VK_SPACE, VK_ALT_GRAPH, VK_WINDOWS, VK_CONTEXT_MENU, VK_CONTROL, VK_LEFT,
			VK_DOWN, VK_RIGHT } };
	// Their names: "." a key that the layout labels, "*n" a width of n half keys (else 2), "-n" a
	// gap of n half keys. The main block is 30 half keys wide.
	private static final String[] ROW_NAMES = {
		"Esc -2 F1 F2 F3 F4 -1 F5 F6 F7 F8 -1 F9 F10 F11 F12 -1 Prt Scr Pau",
		". . . . . . . . . . . . . . Bksp -1 Ins Home PgUp",
		"Tab*3 . . . . . . . . . . . . .*3 -1 Del End PgDn",
		"Caps*4 . . . . . . . . . . . Enter*4",
		"Shift*3 . . . . . . . . . . . . Shift*3 -3 \u2191",
		"Ctrl*3 Win Alt*3 *12 AltGr*3 Win Menu Ctrl*3 -1 \u2190 \u2193 \u2192" };

	// The labels of the "." keys of rows 1 to 4, per layout: for each key its normal label, then
	// its shifted one.
	private static final String[] US = { "`~1!2@3#4$5%6^7&8*9(0)-_=+  ", "qQwWeErRtTyYuUiIoOpP[{]}\\|",
			"aAsSdDfFgGhHjJkKlL;:'\"", "\\|zZxXcCvVbBnNmM,<.>/?  " };
	private static final String[][] LABELS = { US, US, US, US,
		{ "半半1!2\"3#4$5%6&7'8(9)0 -=^~¥|", "qQwWeErRtTyYuUiIoOpP@`[{]}", "aAsSdDfFgGhHjJkKlL;+:*",
			"  zZxXcCvVbBnNmM,<.>/?\\_" },
		{ "^°1!2\"3§4$5%6&7/8(9)0=ß?´`  ", "qQwWeErRtTzZuUiIoOpPüÜ+*#'", "aAsSdDfFgGhHjJkKlLöÖäÄ",
			"<>yYxXcCvVbBnNmM,;.:-_  " },
		{ "² &1é2\"3'4(5-6è7_8ç9à0)°=+  ", "aAzZeErRtTyYuUiIoOpP^¨$£*µ", "qQsSdDfFgGhHjJkKlLmMù%",
			"<>wWxXcCvVbBnN,?;.:/!§  " },
		{ "ºª1!2\"3·4$5%6&7/8(9)0='?¡¿  ", "qQwWeErRtTyYuUiIoOpP`^+*çÇ", "aAsSdDfFgGhHjJkKlLñÑ´¨",
			"<>zZxXcCvVbBnNmM,;.:-_  " },
		US,
		{ "\\|1!2\"3£4$5%6&7/8(9)0='?ì^  ", "qQwWeErRtTyYuUiIoOpPèé+*ù§", "aAsSdDfFgGhHjJkKlLòçà°",
			"<>zZxXcCvVbBnNmM,;.:-_  " },
		{ "`¬1!2\"3£4$5%6^7&8*9(0)-_=+  ", "qQwWeErRtTyYuUiIoOpP[{]}#~", "aAsSdDfFgGhHjJkKlL;:'@",
			"\\|zZxXcCvVbBnNmM,<.>/?  " },
		{ "§°1+2\"3*4ç5%6&7/8(9)0='?^`  ", "qQwWeErRtTzZuUiIoOpPüè¨!$£", "aAsSdDfFgGhHjJkKlLöéäà",
			"<>yYxXcCvVbBnNmM,;.:-_  " } };

	private static final Font KEY_FONT = new Font("Dialog", Font.PLAIN, 9);

	KeyDef[] keys;
	private onScreenKeyboard frame;
	private JPopupMenu popMenu;
	private JRadioButtonMenuItem[] layoutItems;
	// the latched keys as a HID modifier byte: bit n is the key of HID code 0xe0 + n
	private int latchedKeys = 0;

	public MyKeyboardPanel(onScreenKeyboard kb, InfoRepository ir) {
		this.frame = kb;
		setLayout(null);

		popMenu = new JPopupMenu();
		ButtonGroup group = new ButtonGroup();
		layoutItems = new JRadioButtonMenuItem[] { rb10 = new JRadioButtonMenuItem(), rb12 = new JRadioButtonMenuItem(),
				rb13 = new JRadioButtonMenuItem(), rb14 = new JRadioButtonMenuItem(), rb15 = new JRadioButtonMenuItem(),
				rb16 = new JRadioButtonMenuItem(), rb17 = new JRadioButtonMenuItem(), rb18 = new JRadioButtonMenuItem(),
				rb19 = new JRadioButtonMenuItem(), rb20 = new JRadioButtonMenuItem() };
		for (int i = 0; i < layoutItems.length; i++) {
			// item 0 is layout 1, item i the layout i + 2
			final int lang = (i == 0) ? 1 : i + 2;
			layoutItems[i].setText(LAYOUT_NAMES[i]);
			layoutItems[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadKeyboard(lang);
					frame.video.setInteranlFrameTitle(frame.getTitle());
				}
			});
			group.add(layoutItems[i]);
			popMenu.add(layoutItems[i]);
		}
		rb10.setSelected(true);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					popMenu.show(MyKeyboardPanel.this, e.getX(), e.getY());
					return;
				}
				for (KeyDef k : keys) {
					if (k.rc.contains(e.getPoint()))
						keyClicked(k);
				}
			}
		});

		loadKeyboard(m_nLanguage);
		new Timer(100, new MyTimerActionListener(this)).start();
	}

	/**
	 * Lays out the keys with the labels of the given layout.
	 */
	public void loadKeyboard(int lang) {
		m_nLanguage = lang;
		List<KeyDef> list = new ArrayList<KeyDef>();
		for (int r = 0; r < ROW_KEYS.length; r++) {
			int x = 0, n = 0, c = 0;
			for (String t : ROW_NAMES[r].split(" ")) {
				if (t.startsWith("-")) {
					x -= Integer.parseInt(t);
					continue;
				}
				String[] p = t.split("\\*");
				int w = (p.length > 1) ? Integer.parseInt(p[1]) : 2;
				int vk = ROW_KEYS[r][n++];
				KeyDef k = new KeyDef();
				// of the twin keys, those right of the middle are the right-hand ones
				k.bNormalCode = k.scankey = KeyMap.VKtoHID(vk, (x < 15) ? KEY_LOCATION_LEFT : KEY_LOCATION_RIGHT);
				k.extended = KeyMap.isExtendedKey(vk) ? 1 : 0;
				if (p[0].equals(".")) {
					k.strDown = LABELS[lang][r - 1].substring(c, c + 1);
					k.strUp = LABELS[lang][r - 1].substring(c + 1, c + 2);
					c += 2;
				} else {
					k.strDown = k.strUp = p[0];
				}
				k.SetRect(1 + x * 21 / 2, 1 + r * 17, (x + w) * 21 / 2 - x * 21 / 2 - 1, 16);
				list.add(k);
				x += w;
			}
		}
		keys = list.toArray(new KeyDef[0]);
		frame.setTitle(LAYOUT_NAMES[(lang == 1) ? 0 : lang - 2] + " keyboard");
		repaint();
	}

	private void keyClicked(KeyDef k) {
		RemoteVideo video = frame.video;
		if (k.bNormalCode >= 0xe0) {
			int bit = k.bNormalCode - 0xe0;
			latchedKeys ^= 1 << bit;
			// sent past the viewer's held keys, which it lets go when the click takes the focus
			video.keyboardAction(k.bNormalCode, k.scankey, k.extended, (latchedKeys >> bit) & 1, 0, 0, 0);
			return;
		}
		video.keyboardActionWithHold(k.bNormalCode, k.scankey, k.extended, 1, 0, 0, 0);
		video.keyboardActionWithHold(k.bNormalCode, k.scankey, k.extended, 0, 0, 0, 0);
		releaseLatchedKeys();
	}

	private void releaseLatchedKeys() {
		for (int bit = 0; bit < 8; bit++) {
			if ((latchedKeys & (1 << bit)) != 0)
				frame.video.keyboardAction(0xe0 + bit, 0xe0 + bit, 0, 0, 0, 0, 0);
		}
		latchedKeys = 0;
	}

	/**
	 * Lets the latched keys go once the keyboard is no longer shown.
	 */
	public void checkDarkKey() {
		if (latchedKeys != 0 && !isShowing())
			releaseLatchedKeys();
	}

	/**
	 * The latched (dark) keys, as a HID modifier byte
	 */
	public int DescribeKeyState() {
		return latchedKeys;
	}

	/**
	 * While the keyboard has the focus, gives it back to the viewer, so that the local keyboard
	 * still types on the server.
	 */
	public void KVMhasFocus() {
		if (frame.isFocused() && !popMenu.isVisible())
			frame.video.requestFocus();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		drawKeyboard(m_nLanguage, g);
	}

	/**
	 * Draws the keys of the layout loaded (lang): latched keys dark, and the shifted labels while
	 * a Shift key is latched.
	 */
	public void drawKeyboard(int lang, Graphics g) {
		boolean shifted = (latchedKeys & 0x22) != 0;
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (KeyDef k : keys) {
			boolean dark = k.bNormalCode >= 0xe0 && (latchedKeys & (1 << (k.bNormalCode - 0xe0))) != 0;
			g.setColor(dark ? Color.DARK_GRAY : Color.WHITE);
			g.fillRect(k.rc.x, k.rc.y, k.rc.width, k.rc.height);
			g.setColor(Color.GRAY);
			g.drawRect(k.rc.x, k.rc.y, k.rc.width - 1, k.rc.height - 1);
			String label = shifted ? k.strUp : k.strDown;
			// a name too long for its key is drawn narrower
			double wide = g.getFontMetrics(KEY_FONT).stringWidth(label) / (k.rc.width - 2.0);
			g.setFont((wide > 1) ? KEY_FONT.deriveFont(AffineTransform.getScaleInstance(1 / wide, 1)) : KEY_FONT);
			g.setColor(dark ? Color.WHITE : Color.BLACK);
			g.drawString(label, k.rc.x + (k.rc.width - g.getFontMetrics().stringWidth(label)) / 2, k.rc.y + 12);
		}
	}

	public void releaseKeyboardPopMenu() {
		popMenu.setVisible(false);
	}

	public void changeUILanguage(String[] calllanguage) {
		for (int i = 0; i < layoutItems.length; i++)
			layoutItems[i].setText(calllanguage[UI_LAYOUT_NAMES + i]);
	}
}
