/*
 * Opens the user list from the menu and reads its JTable model. It checks the rows against device
 * events raised with Session.event and against a kick. The list starts with only the own session's
 * row. Guest rows for id 99 come with each login and all go with one logout. Kicking the selected
 * own row sends sendPrivilegeCtrl and empties the table.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

class UserListTest {

	@Test
	void theListShowsTheDeviceUsersAndAKickRemovesTheRow() throws Exception {
		Viewer viewer = Session.start();
		RemoteVideo video = viewer.getVideoPane();
		click(viewer.menuBar, "Show user list");
		// The dialog is a static field of RemoteVideo, not a member of this viewer's pane.
		UserListFrame list = await(() -> RemoteVideo.userListDialog.isShowing() ? RemoteVideo.userListDialog : null);
		JTable table = find(list, JTable.class, x -> true);
		DefaultTableModel rows = (DefaultTableModel) table.getModel();
		String own = "[" + video.sessionID + ", admin, 127.0.0.1]";
		assertEquals("[" + own + "]", rows.getDataVector().toString());

		// another user logs in twice and out: rows come by session id, a removal takes every row
		// of that id
		Session.event("login");
		await(() -> rows.getRowCount() == 2 ? true : null);
		Session.event("login");
		await(() -> rows.getRowCount() == 3 ? true : null);
		assertEquals("[" + own + ", [99, guest, 192.0.2.10], [99, guest, 192.0.2.10]]", rows.getDataVector().toString());
		Session.event("logout");
		await(() -> rows.getRowCount() == 1 ? true : null);
		assertEquals("[" + own + "]", rows.getDataVector().toString());

		onEdt(() -> table.setRowSelectionInterval(0, 0));
		// the kick button is hidden, as the frame builds it
		click(list, "Kick user");
		// The request carries the selected row's session id, then 0 and a 64-byte buffer.
		assertEquals("[" + video.sessionID + ", 0, 64 bytes]", calls("sendPrivilegeCtrl").get(0));
		await(() -> rows.getRowCount() == 0 ? true : null);
		Session.close();
	}
}
