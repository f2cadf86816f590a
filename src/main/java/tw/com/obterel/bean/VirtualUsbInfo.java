/*
 * Mutable holder for a virtual USB endpoint: an address (null until set), a main port and a
 * service number, with unchecked getters and setters.
 */
package tw.com.obterel.bean;

public class VirtualUsbInfo
{
    private String vusb_ip=null;
    private int main_port;
    private int vm_service;

	public String getIP() {
		return vusb_ip;
	}

	public void setIP(String vusb_ip) {
		this.vusb_ip = vusb_ip;
	}

	public int getPort() {
		return main_port;
	}

	public void setPort(int main_port) {
		this.main_port = main_port;
	}

	public int getVMService() {
		return vm_service;
	}

	public void setVMService(int vm_service) {
		this.vm_service = vm_service;
	}	
}
