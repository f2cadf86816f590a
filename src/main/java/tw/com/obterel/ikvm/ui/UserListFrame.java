/*
 * Shows connected sessions in a three-column table of session id, user name and IP address, with
 * rows added by addNewRow and removed by session id through removeRow. The Kick and Close buttons
 * dispatch on their component names, so changeUILanguage can relabel them without affecting
 * dispatch. Kick sends a privilege control for the selected row's session id through RemoteVideo.
 * Close hides a container four levels above the table panel rather than this frame, so the panels
 * returned by the getters are expected to be embedded elsewhere.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import tw.com.obterel.bean.InfoRepository;

public class UserListFrame extends JFrame implements WindowListener, KeyListener, ActionListener, MouseListener, ListSelectionListener
{
	private boolean DEBUG = false;
	private JFrame parent;
	
	private InfoRepository infoRepository;

	private JPanel tablePanel;
	private JPanel buttonPanel;

	private JTable userTable;
	private JScrollPane scrollPane;
	
	private JButton kickButton;
	private JButton updateButton;
	private JButton closeButton;
	
	private DefaultTableModel model;
	
	public UserListFrame(JFrame parent, InfoRepository infoRepository)
	{
		this.parent = parent;
		this.infoRepository = infoRepository;

		this.tablePanel = new JPanel();
		this.tablePanel.setBorder(BorderFactory.createTitledBorder(null,"User list", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.BOLD, 12), new java.awt.Color(51, 51, 51))); // NOI18N

		this.model = new DefaultTableModel()
		{
			@Override
			public Class getColumnClass(int column)
			{
				// Each column's type comes from the value in row 0, so the renderer follows
				// whatever type addNewRow stored there.
				return (getValueAt(0, column).getClass());
			}
			
			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Columns 0 to 2 are read-only, and the table defines only these three, so no cell
				// can be edited.
				if(column < 3)
					return false;
				else
					return true;
			}
			
		};
		Vector columns = new Vector();
		columns.add("Session ID");
		columns.add("User Name");
		columns.add("IP Address");
		Vector rows = new Vector();
		this.model.setDataVector(rows, columns);
		this.userTable = new JTable(this.model);
		this.scrollPane = new JScrollPane(this.userTable);
		this.userTable.setFillsViewportHeight(true);
		this.tablePanel.add(this.scrollPane);

		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 20, 5));
		this.buttonPanel.setBorder(BorderFactory.createTitledBorder(null,"Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.BOLD, 12), new java.awt.Color(51, 51, 51))); // NOI18N
		this.kickButton = new JButton("Kick user");
		this.updateButton = new JButton("Update user privilege");
		this.closeButton = new JButton("Close");
		// actionPerformed compares these names rather than the button labels, which
		// changeUILanguage rewrites.
		this.kickButton.setName("Kick user");
		this.updateButton.setName("Update user privilege");
		this.closeButton.setName("Close");
		this.kickButton.addActionListener(this);
		this.closeButton.addActionListener(this);
		this.buttonPanel.add(this.kickButton);
		// The Kick button is in the layout but hidden; kickUserDisable only disables it and never
		// shows it.
		this.kickButton.setVisible(false);
		this.buttonPanel.add(this.closeButton);

		this.add("North", this.tablePanel);
		this.add("Center", this.buttonPanel);
		this.pack();
		this.setTitle("User list");
		this.setLocationRelativeTo(null);
		this.setAlwaysOnTop(true);
		this.setResizable(false);
	}

	public void changeUILanguage(String[] userStrings)
	{
		// userStrings needs at least 74 entries, because index 73 is read: 10 and 12 title the
		// panels, 50, 51 and 73 name the columns, and 18 labels Close.
		this.tablePanel.setBorder(BorderFactory.createTitledBorder(null, userStrings[10], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
		this.buttonPanel.setBorder(BorderFactory.createTitledBorder(null, userStrings[12], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.BOLD, 12), new java.awt.Color(51, 51, 51))); // NOI18N

		Vector columns = new Vector();
		columns.add(userStrings[50]);
		columns.add(userStrings[51]);
		columns.add(userStrings[73]);
		// setColumnIdentifiers renames the columns and keeps the existing rows.
		this.model.setColumnIdentifiers(columns);
		
		this.closeButton.setText(userStrings[18]);
		this.setTitle(userStrings[10]);
	}

	/**
	 * rowData must hold an Integer session id first, because removeRow and Kick cast column 0 to
	 * Integer.
	 */
	public void addNewRow(Vector rowData)
	{
		DefaultTableModel model = (DefaultTableModel)this.userTable.getModel();
		model.addRow(rowData);
	}
	
	public void removeRow(int sessionId)
	{
		boolean isExist = false;
		DefaultTableModel model = (DefaultTableModel)this.userTable.getModel();
		// Walks from the last row to the first so a removal doesn't shift rows not yet checked,
		// and every matching row goes. Example: in a four-row table where rows 1 and 3 match, row
		// 3 is removed first and then row 1.
		for(int row = model.getRowCount()-1 ; 0<=row ; row--)
		{
			if(((Integer)model.getValueAt(row,0)).intValue() == sessionId)
			{
				System.out.println(((Integer)model.getValueAt(row, 0)));
				model.removeRow(row);
				isExist = true;
			}
		}
		
		if(isExist == false)
			System.out.println("Target session is not exist");
	}
	
	public void kickUserDisable()
	{
		this.kickButton.setEnabled(false);
		this.validate();
	}

	public JPanel getTablePanel()
	{
		return this.tablePanel;
	}

	public JPanel getButtonPanel()
	{
		return this.buttonPanel;
	}

	private void closeUserListPanelContainer()
	{
		// Hides the ancestor four parent levels up, so this depends on how deeply the table panel
		// is nested in its host.
		this.tablePanel.getParent().getParent().getParent().getParent().setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Casts the source to JButton; only Kick and Close register this listener.
		String buttonName = ((JButton)e.getSource()).getName(); 
		byte[] vKey = new byte[64];
		if(buttonName.equals("Kick user"))
		{
			int selectedRow = this.userTable.getSelectedRow();
			
			// getSelectedRow returns -1 when nothing is selected, and then nothing is sent.
			if(selectedRow>=0)
			{
				// Sends the session id from column 0 with 0 and a fresh 64-byte buffer.
				RemoteVideo.sendPrivilegeCtrl((Integer)this.userTable.getValueAt(selectedRow, 0), 0, vKey);
			}
		}
		else if(buttonName.equals("Close"))
		{
			this.closeUserListPanelContainer();
		}
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		// Releases the frame's native resources when the user closes the window.
		this.dispose();
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
	}

	@Override
	public void windowIconified(WindowEvent e)
	{
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Discards typed characters delivered to this listener.
		e.consume();
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}
	
}
