/*
 * Holds the virtual USB connection settings, which are an address, a port, an enable flag and a VM
 * service value, each read and written through a plain getter and setter.
 */
package tw.com.obterel.bean;

public class VirtualUsbInfo{
	private String vusb_ip = null;
	private int main_port;
	private boolean en_port; 

	private int vm_service;

	public String getIP(){
		return vusb_ip;
	}

	public void setIP(String inip){
		vusb_ip = inip;
	}

	public int getPort(){
		return main_port;
	}

	public void setPort(int inport){
		main_port = inport;
	}


	public boolean getEnPort(){
		return en_port;
	}

	public void setEnPort(boolean enport){
		en_port = enport;

	}

	public int getVMService(){
		return vm_service;
	}

	public void setVMService(int inVMService){
		vm_service = inVMService;
	}

}
