/*
 * Starts a remote KVM viewer session from command-line arguments, with an optional stunnel tunnel
 * in front of the connection. main reads the tunnel flag, builds the instance, and, when the
 * tunnel is on, unpacks stunnel, its config and certificates from classpath resources into a new
 * temp directory, rewrites the config and launches stunnel. It then queues run on the Swing event
 * thread, which retries the native connection, checks the user and opens the Viewer. The static
 * fields stunEnable, process and stunExecFile are set in main and read by the constructor and
 * stopStunnlClient, so main must set stunEnable before it constructs the instance.
 */
package tw.com.obterel.ikvm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tw.com.obterel.bean.ConnInfo;
import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.UserInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.ui.Viewer;
import tw.com.obterel.ikvm.util.Converter;

public class KVMMain implements Runnable
{     
    /**
     * The native libraries must load before RMConnection.init, which hands the bean classes to
     * native code. Any os.arch containing "64" (amd64, aarch64) picks the 64-bit pair. If either
     * library fails to load, an error dialog is shown and the process exits with status 1.
     */
    static
    {
    	UIManager.getSystemLookAndFeelClassName();
        String osArch = System.getProperty("os.arch");
        try
        {
        	if(osArch.indexOf("64") != -1) {
                System.loadLibrary("iKVM" + "64");
                System.loadLibrary("SharedLibrary" + "64");            	
        	}
            else  {
                System.loadLibrary("iKVM" + "32");
                System.loadLibrary("SharedLibrary" + "32");
            }
            RMConnection.init(ConnInfo.class, UserInfo.class);
        }
        catch (UnsatisfiedLinkError error) {
        	JOptionPane.showMessageDialog(null, error.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        	
            System.exit(1); 
        }
    }
    
    /**
     * Built once in the constructor; run passes it to RMConnection and the Viewer.
     */
    private InfoRepository infoRepository;
    /**
     * The single instance created by main; run hands it to the Viewer.
     */
    private static KVMMain main;
    /**
     * Holds the last process main launched: the chmod on Linux and Mac, then stunnel itself. On
     * Windows only stunnel is assigned, and destroy uses it there.
     */
    private static Process process;
    /**
     * 1 turns the tunnel on; any other value means a direct connection.
     */
    private static int stunEnable = 0;
    /**
     * The extracted stunnel file name, with the launch timestamp as prefix, so killall matches
     * this launch's executable by name.
     */
    private static String stunExecFile;
    
    /**
     * Does nothing unless the tunnel is on. Mac and Linux kill the process by executable name,
     * while other systems destroy the kept Process handle.
     */
    public void stopStunnlClient() {
    	String osName = System.getProperty("os.name");
    	
    	if(1 == stunEnable) {
	    	if(osName.startsWith("Mac")) {
	    		try {
	    			Runtime.getRuntime().exec("killall -9 "+stunExecFile);
	    		} catch (Exception e) {
	                e.printStackTrace();
	            }
	    	}
	    	else if(osName.startsWith("Linux")) {
	    		try {
	    			Runtime.getRuntime().exec("killall "+stunExecFile);
	    		} catch (Exception e) {
	                e.printStackTrace();
	            }
	    	}
	    	else {
	    		process.destroy();
	    	}
    	}
    }
    
    /**
     * Reports true only when the address resolves to an Inet6Address; a lookup failure prints the
     * trace and counts as IPv4.
     */
    private static boolean isIPv6 (String ipAddr) {
    	try {
    		InetAddress ia = InetAddress.getByName(ipAddr);
    		
    		if(ia instanceof Inet6Address){
    			return true;
    		}
    		else{
    			return false;
    		}
    	} catch (Exception e) {
            e.printStackTrace();
        }
    	
    	return false;
    } 
    
    /**
     * Binding port 0 lets the operating system pick a free ephemeral port, which is read and then
     * released. Any IOException yields -1, which main treats as no free port.
     */
    private static int findFreePort()
    {
        ServerSocket socket = null;
        
        try
        {
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            
            int freePort = socket.getLocalPort();
            
            try
            {
                socket.close();
            }
            catch (IOException e) {
            	return -1;
            }
            
            return freePort;
        }
        catch (IOException e) {
        	return -1;
        }
        finally
        {
            if (socket != null)
                try
                {
                    socket.close();
                }
                catch (IOException e) {
                }
        }
    }    
    
    /**
     * Rewrites stunnel.conf in tmpPath, which must end with a separator, replacing whole lines by
     * prefix. Lines starting with cert, key or CAfile point at the extracted files, accept listens
     * on loopback at vkvmport, and connect targets ip:ikvmServerPort. Other lines are kept, and
     * every line is rewritten with CRLF endings.
     */
    public static void updateStunConf (String tmpPath, String ip, String ikvmServerPort, String vkvmport) {
    	FileWriter fileWriter = null;
    	FileReader fileReader = null;
    	BufferedWriter writer = null;
    	BufferedReader reader = null;
    	
    	try {
    		fileReader = new FileReader(tmpPath+"stunnel.conf");
    		reader = new BufferedReader(fileReader);
    		String line = "";
    		StringBuffer inputBuffer = new StringBuffer();
    		
    		while ((line = reader.readLine()) != null) {
    			// Prefix matching replaces any line that begins with the word, including lines
    			// with no space before the equals sign.
    			if (line.startsWith("cert")) {
    				line = "cert = ".concat(tmpPath+"client.crt");
    			}
    			else if (line.startsWith("key")) {
    				line = "key = ".concat(tmpPath+"client.key");
    			}
    			else if (line.startsWith("CAfile")) {
    				line = "CAfile = ".concat(tmpPath+"server.crt");
    			}
    			else if (line.startsWith("accept")) {
    				if(true==isIPv6(ip))
    					line = "accept = ".concat("::1:").concat(vkvmport);

    				else    					
    					line = "accept = ".concat("127.0.0.1:").concat(vkvmport);
    			}
    			else if (line.startsWith("connect")) {
    				line = "connect = ".concat(ip.concat(":"+ikvmServerPort));
    			}
    			
    			inputBuffer.append(line);
    			inputBuffer.append("\r\n");
    		}
    		
    		reader.close();
    		fileReader.close();
    		
    		// The whole file is buffered first because the same path is truncated when it is
    		// reopened for writing.
    		fileWriter = new FileWriter(tmpPath+"stunnel.conf");
    		writer = new BufferedWriter(fileWriter);
    		writer.write(inputBuffer.toString());
    		writer.close();
    		fileWriter.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Copies the stream into temp using a 4 MiB buffer, then closes both streams and schedules the
     * file for deletion when the JVM exits. Errors are only printed, so a failed copy can leave a
     * partial or missing file.
     */
    public static void doCreateTempFile(InputStream inStream, File temp) {
        try {
        	byte[] buffer = new byte[4194304];
        	int bytesRead;
        	FileOutputStream output = new FileOutputStream(temp);

            // The loop ends when read returns 0 or -1.
            while ((bytesRead = inStream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            inStream.close();
            output.close();
            temp.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expected args are 0 server address, 1 user, 2 password, 3 host name and 4 port. The optional
     * ones are 5 virtual USB port (default 623), 6 company ID, 7 board ID and 10 language (default
     * ENG); a non-numeric 6 or 7 throws NumberFormatException.
     */
    public KVMMain(String[] args)
    {
    	String portNum = "";
    	int companyID = 0;
    	int boardID = 0;
    	
        String ip = Converter.toIP(args[0]);
        
        // With the tunnel on, the KVM connection goes to the local stunnel listener, so the
        // loopback address matching the server's family replaces the server address.
        if (1 == stunEnable) {
        	if (true == isIPv6(ip))
        		ip = "::1";
        	else 
        		ip = "127.0.0.1";
        }
        
        String userName = args[1];
        String password = args[2];
        String hostName = args[3];
        String port = args[4];
        
        if(args.length > 5) 
        	portNum = args[5];
        else
        	portNum = "623";
        
        if(args.length > 6) 
        	companyID = Integer.parseInt(args[6]);
        
        if(args.length > 7) 
        	boardID = Integer.parseInt(args[7]);

        String lang = "ENG";
        if(args.length > 10) 
        	lang = args[10];
        
        this.infoRepository = new InfoRepository();
        
        this.infoRepository.getConnInfo().setIp(ip);
        // The raw args[0] is stored as the server IP, separately from the possibly loopback
        // connection IP.
        this.infoRepository.getConnInfo().setServerIp(args[0]);
        this.infoRepository.getConnInfo().setPort(Integer.parseInt(port));
        this.infoRepository.getConnInfo().setHostName(hostName);
        
        this.infoRepository.getUserInfo().setUserName(userName);
        this.infoRepository.getUserInfo().setPassword(password);
        this.infoRepository.getUserInfo().setLanguage(lang);
        
        // Virtual USB always uses the raw server address and its own port, so it does not go
        // through the loopback tunnel.
        this.infoRepository.getVirtualUsbInfo().setIP(args[0]);	//virtual usb
        this.infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(portNum));	//virtual usb
        
        this.infoRepository.getPlatformInfo().setCompanyId(companyID);
        this.infoRepository.getPlatformInfo().setBoardId(boardID);
    }

    public static void main(String[] args)
    {
        // The constructor reads up to args[4].
        if (args.length < 5)
        {
            JOptionPane.showMessageDialog(null, "Usage: IP USER_NAME PASSWORD PORT", "Error", JOptionPane.ERROR_MESSAGE);
            
            return;
        }
        
        // stunEnable must be set here, before the constructor reads it to choose the loopback
        // address.
        if (args.length > 8) {
        	stunEnable = Integer.parseInt(args[8]);
        } else {
        	stunEnable = 0;
        }
        
        if(1 == stunEnable) {
	        int localPort = -1;
	        
	        localPort = findFreePort();
	        
	        if(localPort == -1) {
	        	JOptionPane.showMessageDialog(null, "Cannot find a free TCP/IP port in client.", "Error", JOptionPane.ERROR_MESSAGE);
	        	return;
	        }
	        
	        // The free local port replaces the user's port, so ConnInfo dials loopback:localPort
	        // and stunnel accepts on that same port.
	        args[4] = Integer.toString(localPort);
        }
        
        main = new KVMMain(args);
        
        Class c = main.getClass();
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String tmpPath = System.getProperty("java.io.tmpdir");
        String[] command = null;	
        File stunnelxec = null;
        InputStream inStream = null;
        File certCtemp = null;
        File keyCtemp = null;
        File resCtemp = null;
        String stunnelConfPath = null;
        
        stunExecFile = null;
        command = null;
        // args[9] is there only when the tunnel is on.
        String enc_port = (1 == stunEnable) ? args[9] : null;
       
        if(1 == stunEnable) {
	        try {	    
	            // The millisecond timestamp names both the temp directory prefix and the
	            // executable, so concurrent launches do not collide.
	            String str = Long.toString(System.currentTimeMillis());
	        	File tempPath = Files.createTempDirectory(Paths.get(tmpPath), str).toFile();
	     
	        	/* Certificate */          	      	     	        	
	        	inStream = c.getResource("/res/client.crt").openStream();
	        	certCtemp = new File(tempPath, "client.crt");
	        	doCreateTempFile(inStream, certCtemp);
	
	        	inStream = c.getResource("/res/client.key").openStream();
	        	keyCtemp = new File(tempPath, "client.key");
	        	doCreateTempFile(inStream, keyCtemp);
	        	
	        	inStream = c.getResource("/res/server.crt").openStream();
	        	resCtemp = new File(tempPath, "server.crt");
	        	doCreateTempFile(inStream, resCtemp);	
	                     
	            if(osName.startsWith("Windows")) {
	            	inStream = c.getResource("/res/win/stunnel.exe").openStream();
	            	stunnelxec = new File(tempPath,str.concat("_stunnel.exe"));
	            	doCreateTempFile(inStream, stunnelxec);
	            	
	            	inStream = c.getResource("/res/win/stunnel.conf").openStream();
	                stunnelConfPath = new File(tempPath,"stunnel.conf").toString();
	                doCreateTempFile(inStream, new File(tempPath,"stunnel.conf"));
	                
	                inStream = c.getResource("/res/win/libeay32.dll").openStream();
	                doCreateTempFile(inStream, new File(tempPath,"libeay32.dll"));
	                
	                inStream = c.getResource("/res/win/ssleay32.dll").openStream();
	                doCreateTempFile(inStream, new File(tempPath,"ssleay32.dll"));                
	                
	                command = new String[] { stunnelxec.toString(), stunnelConfPath };
	                
	            }
	            else if(osName.startsWith("Linux")) {
	            	// Any os.arch containing 64 selects the 64-bit Linux stunnel binary.
	            	if (osArch.indexOf("64") != -1) {
	            		inStream = c.getResource("/res/linux/stunnel64").openStream();
	            	} else {
	            		inStream = c.getResource("/res/linux/stunnel").openStream();
	            	}
	            	stunnelxec = new File(tempPath,str.concat("_stunnel"));
	            	doCreateTempFile(inStream, stunnelxec);
	            	
	            	inStream = c.getResource("/res/linux/stunnel.conf").openStream();
	            	stunnelConfPath = new File(tempPath,"stunnel.conf").toString();
	                doCreateTempFile(inStream, new File(tempPath,"stunnel.conf"));
	                
	            	// Extracted files carry no execute permission, so chmod 700 runs and waitFor
	            	// blocks before the binary is started.
	            	command = new String[] { "chmod", "700", stunnelxec.toString() };
	               	process = Runtime.getRuntime().exec(command);
	               	process.waitFor();
	                command = new String[] { stunnelxec.toString(), stunnelConfPath };
	
	            }
	            else if(osName.startsWith("Mac")) {
	            	inStream = c.getResource("/res/mac/stunnel").openStream();
	            	stunnelxec = new File(tempPath,str.concat("_stunnel"));
	            	doCreateTempFile(inStream, stunnelxec);
	            	
	                inStream = c.getResource("/res/mac/stunnel.conf").openStream();
	                stunnelConfPath = new File(tempPath,"stunnel.conf").toString();
	                doCreateTempFile(inStream, new File(tempPath,"stunnel.conf"));
	            	
	            	command = new String[] { "chmod", "700", stunnelxec.toString() };
	               	process = Runtime.getRuntime().exec(command);
	               	process.waitFor();
	                command = new String[] { stunnelxec.toString(), stunnelConfPath };
	            }
	            else
	            	System.out.println("Not support OS type");
	            
	            // An unsupported OS leaves stunnelxec null, so getName throws; the exception is
	            // caught below and stunnel is never started.
	            stunExecFile = stunnelxec.getName();
	            
	            if(command != null) {
	            	// The config is rewritten so that stunnel connects to the raw server address
	            	// on args[9] and accepts on the local port put in args[4].
	            	updateStunConf(tempPath.toString()+File.separator, args[0], enc_port, args[4]);
	            
	            	process = Runtime.getRuntime().exec(command);
	            	
	               	// On non-Windows systems main blocks here until the launched stunnel process
	               	// exits, and only then queues the viewer. On Windows it continues at once and
	               	// keeps the handle for destroy.
	               	if (!osName.startsWith("Windows")) {
	                    process.waitFor();
	   	            }   
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }   
        
        // run executes on the Swing event thread, so the connection retries and dialogs happen
        // there.
        SwingUtilities.invokeLater(main);
    }

    public void run()
    {
        int retry = 0;
        
        // The connection is polled once a second. Success on attempt k leaves retry at k-1; ten
        // failures bring retry to 10, and an eleventh failure takes the branch below.
        while (!RMConnection.keepActive(this.infoRepository.getConnInfo()))
        {
            if (retry == 10)
            {
            	// The increment makes retry 11, so the retry <= 10 check below separates this
            	// failure from a success.
            	retry++;
                JOptionPane.showMessageDialog(null, "Connection failed", "Error", JOptionPane.ERROR_MESSAGE);
                stopStunnlClient();
                break;
            }
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ie)
            {
                // Restoring the interrupt flag makes later sleeps throw at once, so the remaining
                // retries run without delay.
                Thread.currentThread().interrupt();
            }
            retry++;
            System.out.println("Retry ="+retry);
        }
        
        if (retry <= 10)
        {
            // Authentication runs only after the connection succeeds; on failure the tunnel is
            // stopped and no Viewer is created.
            if (!RMConnection.checkValidUser(this.infoRepository.getUserInfo()))
            {
                JOptionPane.showMessageDialog(null, "Authentication failed", "Error", JOptionPane.ERROR_MESSAGE);
                stopStunnlClient();
            }
            else
            {
                KVMInfoRepository kvmInfoRepository = new KVMInfoRepository();
                // The OpenGL pipeline property is set before the Viewer is built so that its
                // windows are created with it.
                System.setProperty("sun.java2d.opengl", "true");
                new Viewer(this.infoRepository, kvmInfoRepository, main);
            }
            
            return;
        }
    }
 
}
