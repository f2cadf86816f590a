package tw.com.obterel.ikvm.ui;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Locale;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.OptionInfo;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener{

	private int quickCursorRate=0;
	private boolean isDrawCursor=false;
	private boolean replayRecord=false;
	private static final int[] BAND_MASK = { 0xFF, 0xFF00, 0xFF0000 };
	private Viewer parent;
	private RemoteVideo self;
	private Dimension resolution;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private int[] rawData;
	private int[] mergeRawData;
	private int cursorWidth;
	private int cursorHeight;
	private int[] cursorPosition;
	private int[] cursorPositionClone;
	private int[] cursorData;
	private DataBuffer cursorDBInt;
	private WritableRaster cursorWriteableRaster;
	private ColorModel cursorDirectCM;
	private BufferedImage cursorBI;
	private ByteBuffer frameBuffer;
	private ByteBuffer cursorBuffer;
	private int refreshRate;
	private boolean noSignal;
	private boolean doDecode;
	private int dirtyCursorW=0;
	private int dirtyCursorH=0;
	private int dirtyCursorPosX=0;
	private int dirtyCursorPosY=0;
	
	public OptionFrame optionDialog;
	public onScreenKeyboard kb;
	private JInternalFrame kbInFrame;
	private keyInfo pressedKey;
	private repeatKeyTask rKeyTask;
	private boolean stepFrame=false;
	private boolean stopRender=false;

	public List<Rectangle> arrayList;
	public boolean fullFrameUpdate;
	
	private List<Integer> pressedKeys;

	private Object protocolLock;
	private boolean resStable=false;

	public void getScreenUILangConf(int lang, int keyboardLayout) {
		optionDialog.SetLangTypeIdxFromServer(lang, keyboardLayout);

		String[] s = infoRepository.getUIString(lang);
		optionDialog.updateLangSelect(lang);
		SetUILanguage(s, lang);

		OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
		switch(keyboardLayout) {
			case 0:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x01;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb10.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 1:
				optinoInfo.setKbLayout(Locale.ENGLISH);
				kb.keyboard.m_nLanguage = 0x03;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb12.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 2:
				optinoInfo.setKbLayout(Locale.JAPAN); // japan
				kb.keyboard.m_nLanguage = 0x04;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb13.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 3:
				optinoInfo.setKbLayout(Locale.GERMANY); // german
				kb.keyboard.m_nLanguage = 0x05;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb14.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 4:
				optinoInfo.setKbLayout(Locale.FRENCH); // french
				kb.keyboard.m_nLanguage = 0x06;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb15.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 5:
				optinoInfo.setKbLayout(Locale.SIMPLIFIED_CHINESE); // zh-CN
				kb.keyboard.m_nLanguage = 0x07;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb16.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 6:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x08;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb17.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 7:
				optinoInfo.setKbLayout(Locale.ENGLISH);
				kb.keyboard.m_nLanguage = 0x09;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb18.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 8:
				optinoInfo.setKbLayout(Locale.UK); // uk
				kb.keyboard.m_nLanguage = 0x0A;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb19.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 9:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x0B;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb20.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			// Unknown layout indexes leave the keyboard unchanged, but the UI language above is
			// already applied.
			default:
				break;
		}

	}

	public void sendScreenUILang(int lang, int layout) {
		setScreenUILang(lang, layout);
	}
	public void setQosEvent(int upload, int download, int state) {
		System.out.println("outgo : " + upload + ", income : " + download
				+ ", sensitiveness : " + state);
		
		setQosParameter(upload, download, state);
	}

	public void getQuickCursorUpdate() {		
		// Skipped while the previous cursor draw is still pending; this method sets the flag and
		// does not clear it.
		if(isDrawCursor){
			return;
		}
		
		Dimension appS = this.getSize();
		Dimension s = this.getPreferredSize();
		
		OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
		double scale = optinoInfo.getImageScale() / 100.0D;
		int diffSizeW = (int) (appS.getWidth() - s.getWidth());
		int diffSizeH = (int) (appS.getHeight() - s.getHeight());
		// offset that centres the image inside the panel
		int diffW = (diffSizeW < 0) ? 0 : diffSizeW / 2;
		int diffH = (diffSizeH < 0) ? 0 : diffSizeH / 2;
		
		IntBuffer cursorB = cursorBuffer.asIntBuffer();
		cursorB.get(cursorPosition);
		
		cursorPositionClone = cursorPosition.clone();
		// Header ints: [0] update flag, [1],[2] position, [3],[4] size. The pixel data follows in
		// the same buffer.
		if (cursorPosition[0] == 1) {
			if(replayRecord){
				return;
			}
			cursorB.get(cursorData);
			// Width times height must fit in cursorData, computed as long so large sizes cannot
			// wrap.
			if (cursorPosition[3] <= 0 || cursorPosition[4] <= 0
					|| (long) cursorPosition[3] * cursorPosition[4] > cursorData.length) {
				return;
			}
			// The raster wraps cursorData itself, so it is rebuilt only when the size changes; new
			// pixels are seen without rebuilding.
			if (cursorWidth != cursorPosition[3] || cursorHeight != cursorPosition[4]) {
				cursorWidth = cursorPosition[3];
				cursorHeight = cursorPosition[4];
				cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
				cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight, cursorWidth, BAND_MASK, null);
				// Pixels are 0x00BBGGRR: red in the low byte and blue in bits 16-23, matching
				// BAND_MASK.
				cursorDirectCM = new DirectColorModel(32, 0x000000FF, 0x0000FF00, 0x00FF0000);
				cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
			}
			quickCursorRate++;
			isDrawCursor=true;
			// The old cursor area is repainted first so the previous image is erased, then the new
			// area is painted.
			self.repaint(dirtyCursorPosX + diffW, dirtyCursorPosY + diffH, dirtyCursorW, dirtyCursorH);
			self.repaint(cursorPositionClone[1] + diffW, cursorPositionClone[2] + diffH, cursorPositionClone[3], cursorPositionClone[4]);
		}
		// The header position is recorded even when no cursor was drawn.
		dirtyCursorPosX = cursorPositionClone[1];
		dirtyCursorPosY = cursorPositionClone[2];
		dirtyCursorW = cursorPositionClone[3];
		dirtyCursorH = cursorPositionClone[4];
	}
	public void setLEDstatus() {
		setLEDstate();
	}
	public int getLEDstatus() {
		return getLEDstate();
	}
	// updates the local LED state
	public void changeLEDstatus(int capStatus, int capAuto, int numStatus, int numAuto, int scrollStatus, int scrollAuto, int isLocate) {
		changeLEDstate(capStatus, capAuto, numStatus, numAuto, scrollStatus, scrollAuto, isLocate);
	}

	// release the held repeat key and all other pressed keys
	public void releasePressedKeys() {
		// The repeat task is cancelled first so it cannot resend the held key during the release.
		rKeyTask.cancel();
		// A virtualKey of -1 means no key is held.
		if( pressedKey.virtualKey != -1)
			keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1, 0, 0, 0);
		pressedKey.virtualKey = -1;
		pressedKey.isFired = true;
		for( Integer key : pressedKeys) {
			   keyboardAction(key, key, 0, 0, 0, 0, 0);
			}
		pressedKeys.clear();
	}
	
    public void setInteranlFrameTitle (String s) {  
    	kbInFrame.setTitle(s);
    }
	
	private class CatchThread implements Runnable {
		public void run() {
			// The block call runs before the loop starts.
			BlockThreadWithAbnormalConnect();
			catchLoop();
		}
	}
	
	public static class CopyFile{
		private static void copyfile(File srFile, File dtFile){
		        try{
			      InputStream is = new FileInputStream(srFile);
			      OutputStream out = new FileOutputStream(dtFile);
			      byte[] buf = new byte[1024];
			      int len;
		          while ((len = is.read(buf)) > 0) {
	                 out.write(buf, 0, len);
		          }
		          is.close();
		          out.close();
		        } catch (FileNotFoundException e){	 
		        	System.out.println(e.getMessage() +" in the specified directory.");
		        	// A missing file ends the whole JVM, not just the copy.
		        	System.exit(0);
		        } catch (IOException e){
		        	System.out.println(e.getMessage());
		        }
		    }		
	}
	
	private class DecodeThread implements Runnable{
		private boolean fitsFrame(Rectangle rect, int stride, int capacity) {
			if (rect.x < 0 || rect.y < 0 || rect.width < 0 || rect.height < 0 || stride < 0)
				return false;
			// A zero-height rectangle copies nothing, so it always fits.
			if (rect.height == 0)
				return true;
			long start = (long) rect.y * rect.width * stride + (long) rect.x * rect.width;
			// Rectangles arrive in block units, with the row stride in pixels. For x=2, y=3,
			// width=16, height=16 and stride 1024, the first pixel is 3*16*1024 + 2*16 = 49184 and
			// the last is 49184 + 15*1024 + 16 = 64560, which must not exceed capacity. Long
			// arithmetic keeps large values from wrapping.
			long end = start + (long) (rect.height - 1) * stride + rect.width;
			return end <= capacity;
		}

		public void run() {
			int frameTime = 1;
			long count = 0;
			int prev = -1;
			int lock = 0;
			refresh();
			updateInfo();
			updateImage();
			while (doDecode) {
				if (stepFrame)
				{
					stopRender=true;
					stepFrame=false;
				}
				long startTime = System.currentTimeMillis();
				int ret=0;
				int debug_count =0;
				boolean DirtyBit = false;
				if (replayRecord) {
					synchronized(protocolLock) {
						ret = runImage();
						if(ret == 0){
							DirtyBit = true;
						}else{
							DirtyBit = false;
						}
					}
					
				} else {
					synchronized(protocolLock) {
						// Decoding repeats while runImage returns 4, at most 4000 times, all under
						// protocolLock.
						do {
							ret = runImage();
							if (cursorPosition[0] == 1) {
								if (ret == 4) {
									if (debug_count == 10) {
										getDecodeImage(-2);
									}					
								}
							} else {
								if(parent.menuRecording != null)
									parent.menuRecording.setEnabled(true);
							}
							debug_count++;
						} while (4 == ret && debug_count < 4000);
					}

					// The cursor header is read again after decoding, because its first int
					// decides whether getDecodeImage must run.
					cursorBuffer.asIntBuffer().get(cursorPosition);
					if (cursorPosition[0] == 1) {
						if (0 == ret || -1 == ret) {
							ret = getDecodeImage(ret);
							DirtyBit = true;
						}else{
							DirtyBit = false;
						}
					} else {
						if (0 == ret)
							DirtyBit = true;
						if (-1 == ret)
							DirtyBit = false;
					}
				}

				// Without a signal, queued rectangles are dropped so stale regions are not drawn
				// later.
				if(noSignal){
					arrayList.clear();
				} else if(fullFrameUpdate) {
						fullFrameUpdate=false;
						// The frame buffer is copied only while the resolution is stable;
						// otherwise the existing rawData is repainted.
						if( resStable == true )
							frameBuffer.asIntBuffer().get(rawData, 0, resWidth * resHeight);
						System.arraycopy(rawData, 0, mergeRawData, 0, rawData.length);
						self.repaint();
				}
					
				
				if (!noSignal && DirtyBit) {
					if(fullFrameUpdate) {
						fullFrameUpdate=false;
						if( resStable == true ) 
							frameBuffer.asIntBuffer().get(rawData, 0, resWidth * resHeight);
						System.arraycopy(rawData, 0, mergeRawData, 0, rawData.length);
						self.repaint();
					} else {
						IntBuffer frameB = frameBuffer.asIntBuffer();
						Rectangle dirtyRect = null;
						while(!arrayList.isEmpty()){
							Rectangle rect = arrayList.remove(0);
							int w = resolution.width;
							if ( infoRepository.getPlatformInfo().getPlatformVer() == 0x59 )
								if ( w > 1280 ) w = 1280;
							// The row copy writes into rawData and mergeRawData and reads frameB,
							// so the bound is the smallest of the three.
							int capacity = Math.min(Math.min(rawData.length, mergeRawData.length), frameB.limit());
							if( rect.y * rect.width > resolution.height || rect.x * rect.height > resolution.width
									|| !fitsFrame(rect, w, capacity) ) {
								// One out-of-range rectangle discards every rectangle still queued
								// for this frame, and the loop then ends.
								arrayList.clear();
								continue;
							}
								
							// rectangle coordinates are in block units
							int startOffset = rect.y * rect.width * w + rect.x * rect.width;								
							for (int h = 0; h < rect.height; h++) {
								frameB.position(startOffset);
								frameB.get(rawData, startOffset, rect.width);								
								System.arraycopy(rawData, startOffset, mergeRawData, startOffset, rect.width);		
								startOffset += w;
							}
							// Converts block coordinates to pixels so the union below is a pixel
							// region; x=2 with width 16 becomes 32.
							rect.x *= rect.width;
							rect.y *= rect.height;
							if (dirtyRect == null) {
								dirtyRect = ((Rectangle) rect.clone());
							} else {
								dirtyRect = dirtyRect.union(rect);
							}
						}
						if (dirtyRect != null) {
							double scale=kvmInfoRepository.getOptinoInfo().getImageScale();
                            if(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()!=null)
                            	scale=100;
							scale = scale / 100.0;
							Dimension appS = getSize();
							Dimension s = getPreferredSize();
							int diffSizeW = (int) (appS.getWidth() - s.getWidth());
							int diffSizeH = (int) (appS.getHeight() - s.getHeight());
							int diffW = (diffSizeW < 0) ? 0 : diffSizeW / 2;
							int diffH = (diffSizeH < 0) ? 0 : diffSizeH / 2;
							// Maps the pixel region to panel coordinates. At 150% a block at 32 is
							// repainted at 48 plus the centring offset. Full-screen mode always
							// uses 100%.
							dirtyRect.setLocation((int) (dirtyRect.x * scale) + diffW,(int) (dirtyRect.y * scale) + diffH);
							dirtyRect.setSize((int) (dirtyRect.width * scale),(int) (dirtyRect.height * scale));
							self.repaint(dirtyRect);
						}else{ 
							refreshRate++;
						}
					}
				} else {
					refreshRate++;
				}
				
				long endTime = System.currentTimeMillis();
				long dur = endTime - startTime;//one frame cost time
				long sleepTime = 0;
					if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
						 // Playback is held to at most 10 frames per second (a 100 ms budget).
						 sleepTime = (1000 / 10) - dur;//ms		
						 if(sleepTime > 0){
							 try {
								 Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								 e.printStackTrace();
							}
						 }
					 }else if (kvmInfoRepository.getOptinoInfo().isFpsControl()) {
							 // The budget per frame is 1000/fps ms, so getFps() must be nonzero.
							 // At 25 fps a 15 ms frame sleeps 25 ms.
							 sleepTime = (1000 / kvmInfoRepository.getOptinoInfo().getFps()) - dur;//ms		
							 if(sleepTime > 0){
								 try {
									 Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
									 e.printStackTrace();
								}
							 }
					}
				// After a stepFrame request one more iteration runs, then the thread parks in 500
				// ms steps until stopRender is cleared.
				while(stopRender) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}



}
