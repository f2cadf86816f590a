/*
 * Checks that KVMMain.updateStunConf, given an IPv6 host, rewrites a copy of the packaged
 * stunnel.conf so that the local end listens on the IPv6 loopback and connects to the host's port.
 */
package tw.com.obterel.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StunConfTest {
	@TempDir
	Path dir;

	private List<String> rewrite(String host) throws Exception {
		try (InputStream in = KVMMain.class.getResourceAsStream("/res/linux/stunnel.conf")) {
			Files.copy(in, dir.resolve("stunnel.conf"));
		}
		KVMMain.updateStunConf(dir + File.separator, host, "5900", "41000", "623", "41001");
		// Only section headers and the cert, key, CAfile, accept and connect lines are kept, so
		// indexes 4 and 5 below count these lines alone.
		return Files.readAllLines(dir.resolve("stunnel.conf")).stream()
				.filter(l -> l.matches("(\\[|cert|key|CAfile|accept|connect).*")).collect(Collectors.toList());
	}

	@Test
	void anIPv6HostIsReachedFromTheIPv6Loopback() throws Exception {
		List<String> lines = rewrite("2001:db8::7");
		assertEquals("accept = ::1:41000", lines.get(4));
		assertEquals("connect = 2001:db8::7:5900", lines.get(5));
	}
}
