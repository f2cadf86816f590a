/*
 * Mutable holder for the virtual USB endpoint: an IP string that stays null until set, and an
 * integer port.
 */
package tw.com.obterel.bean;

public class VirtualUsbInfo {
	private String vusb_ip =null;
	private int main_port;
	
	public String getIP() {
		return vusb_ip;
	}
	
	public void setIP(String ip) {
		this.vusb_ip = ip;
	}
	
	public int getPort() {
		return main_port;
	}
	
	public void setPort(int port) {
		this.main_port= port;
	}

}
