package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

class UserListTest {

	// a line of the device: "<id> <user> <host>" ending in NUL, 256 bytes
	static byte[] line(String s) {
		return Arrays.copyOf(s.getBytes(), 256);
	}

	@Test
	void theListShowsTheDeviceUsersAndAKickRemovesTheRow() throws Exception {
		Viewer viewer = Session.start();
		RemoteVideo video = viewer.getVideoPane();
		click(viewer.menuBar, "Show user list");
		UserListFrame list = await(() -> RemoteVideo.userListDialog.isShowing() ? RemoteVideo.userListDialog : null);
		JTable table = find(list, JTable.class, x -> true);
		DefaultTableModel rows = (DefaultTableModel) table.getModel();
		assertEquals("[[" + video.sessionID + ", admin, 127.0.0.1]]", rows.getDataVector().toString());
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		// the kick button is hidden, as the frame builds it
		click(list, "Kick user");
		assertEquals("[" + video.sessionID + ", 0, 64 bytes]", calls("sendPrivilegeCtrl").get(0));
		await(() -> rows.getRowCount() == 0 ? true : null);

		// rows come by session id: a duplicate adds a row, a removal takes every row of that id
		onEdt(() -> {
			video.privilegeCtrl(1, 1, line("12 bob pc"));
			video.privilegeCtrl(1, 1, line("12 bob pc"));
			video.privilegeCtrl(1, 1, line("7 alice 10.0.0.2"));
		});
		assertEquals("[[12, bob, pc], [12, bob, pc], [7, alice, 10.0.0.2]]", rows.getDataVector().toString());
		onEdt(() -> {
			video.privilegeCtrl(1, 2, line("12 bob pc"));
			video.privilegeCtrl(1, 2, line("99 carol pc"));
		});
		assertEquals("[[7, alice, 10.0.0.2]]", rows.getDataVector().toString());
		Session.close();
	}
}
