/*
 * Holds the address, port and host name that KVMMain fills from its arguments before the native
 * keepActive check reads them. With the tunnel on, ip is a loopback end, while serverIp keeps the
 * raw first argument.
 */
package tw.com.obterel.bean;

/**
 * Connection to the management controller; the native library reads it through getters.
 */
public class ConnInfo {
	private String ip;
	private String serverIp;
	private int port;
	private String hostName;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
