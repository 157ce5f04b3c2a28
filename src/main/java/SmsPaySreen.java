/*
 * Shows a confirmation screen for an SMS-billed payment, sends the messages on a background
 * SmsSendThread, and keeps progress in a record store named per payId, so a partly paid purchase
 * resumes where it stopped. The constructor reads the stored records and then loads pack data from
 * SmsPackTable, restores the counters from the records, or treats the payment as done. The host
 * calls paint repeatedly. Each call first handles one soft-key press for the current state, then
 * draws that state and asks for another repaint. setState swaps the labels and rebuilds the info
 * text. The static helpers let the sending thread read the number, update the counters and copy
 * them into the records before saveRecords writes them.
 */
import com.downjoy.j2me.smspack.util.SMSPackInfoReader;
import com.downjoy.j2me.smspack.util.SMSPackInfoVO;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPaySreen 
{
	final static int STATE_INFO = 0;
	final static int STATE_SENDING = 1;
	final static int STATE_SEND_FAILED = 2;
	final static int STATE_UNPAID = 3;
	private static PayScreenHost host;
	boolean dirty = false;
	private boolean locked = false;
	private boolean hasFreeSms = true;
	/**
	 * When true, startSend is asked for a fee message even if the free message has not been sent
	 * yet.
	 */
	boolean sendBlocked = false;
	private int screenWidth;
	private int screenHeight;
	private int charGap = 4;
	private int charWidth = 13;
	private int lineHeight = 12;
	SMSPackInfoVO packInfo;
	private String displayText;
	/**
	 * Row index into SmsPackTable.packs and suffix of the record store name.
	 */
	int payId;
	private int unitPrice;
	private int feeCount;
	private int sentCount;
	private int remainingCount;
	private int totalCount;
	private String feeNum;
	private String feeContent;
	private String feeTitle;
	private boolean pointerMode =false;
	private boolean unlocked = false;
	/**
	 * Four slots: slot 0 holds the counter bytes, and slots 1 to 3 hold the fee number, content
	 * and title as UTF-8.
	 */
	public byte[][] records;
	/**
	 * Static, so every screen instance shares one pointer position; paint resets it to -1 after a
	 * hit so one tap is not handled twice.
	 */
	private static int pointerX;
	private static int pointerY;
	private static String recordPrefix = "SMSrecord";

	/******** Pay state machine *********/
	// -1 until the first paint switches to the info screen
	private int state = -1;
	/**
	 * Pixel amount the wrapped info text is shifted up; it rises by one on every info paint, so
	 * the text scrolls with the repaint rate.
	 */
	private int scrollOffset = 0;
	private String leftLabel;
	private String rightLabel;
	
	
	/**
	 * The screen size is stored only after loading, which works because loadPackInfo and
	 * loadFromRecords do not read it.
	 */
	SmsPaySreen(PayScreenHost host_, int payId, int screenWidth, int screenHeight, boolean newPayFlow) {	
		pointerMode =false;
		this.host = host_;
		records = loadRecords(payId);
		this.payId = payId;
		int recordRet;
		if((recordRet = checkRecords(records)) == -1){
			loadPackInfo();
		}else if(recordRet == 0){
			// The pack data is loaded first so the stored bytes then overwrite the counters and
			// strings; the hasFreeSms flag still comes from the pack.
			loadPackInfo();
			loadFromRecords();
		}else {
			// With a result of 1, checkRecords has already set unlocked, so the first info paint
			// calls host.goBack.
			System.out.println("smspay Pay_Finish payID="+this.payId);
		}
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
	
	public final void paint(Graphics g) {
		System.out.println("smspay update");
				
		try {
			if (state == -1) {
				setState(STATE_INFO);
			}
			// soft keys: -6/-21 left, -7/-22 right
			int kc;
			if (pointerMode) {
				kc = 0;
				// Left soft-key hit box: with charWidth 13, screenHeight 320 and lineHeight 12, x
				// must be 1 to 38 and y 304 to 319.
				if (pointerX > 0 && pointerX < charWidth*3 &&
					pointerY > screenHeight - lineHeight - 5 && pointerY < screenHeight) {
					kc = -6;
					pointerX = -1;
					pointerY = -1;
				} else if (pointerX > screenWidth -charWidth*3 && pointerX < screenWidth &&
						pointerY > screenHeight - lineHeight - 5 && pointerY < screenHeight) {
					kc = -7;
					pointerX = -1;
					pointerY = -1;
				}
			} else {
				kc = host.pollKeyCode();
			}
			switch (state) {
				case STATE_INFO:
					if (kc == -6 || kc == -21) {
						setState(STATE_SENDING);
						
						// The argument is false only for the first message of a pack with a free
						// SMS, when sending is not blocked and nothing has been sent yet.
						if (remainingCount > 0)
							startSend(!hasFreeSms || sendBlocked || sentCount != 0);
					}
					if (kc == -7 || kc == -22) {
						setState(STATE_UNPAID);
					}
					if (unlocked) {
						// This runs after the key checks, so once the thread marks the payment
						// unlocked, the next paint leaves the screen whatever key was pressed.
						host.goBack();
					}
					break;
				case STATE_SEND_FAILED:
					if (kc == -6 || kc == -21) {
						setState(STATE_INFO);
					}
					if (kc == -7 || kc == -22) {
						host.goBack();
					}
					break;
				case STATE_UNPAID:
					if (kc == -6 || kc == -21) {
						setState(STATE_SENDING);
						if (remainingCount > 0)
							startSend(!hasFreeSms || sendBlocked || sentCount != 0);
					}
					if (kc == -7 || kc == -22) {
						host.goBack();			
					}
					break;
				}
				
			
			// Draw the root screen
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			Font defFont = g.getFont();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int fontSize = g.getFont().getSize();
			int fontHeight;
			
			// The metrics only ever grow, and the line height never falls below 12, so the
			// soft-key hit boxes and wrapping follow the largest values seen.
			if ((fontHeight = g.getFont().getHeight()) > lineHeight) {
				lineHeight = fontHeight;
			}
			if (fontSize > charWidth) {
				charWidth = fontSize;
			}
			
			if (lineHeight < 12) {
				lineHeight = 12;
			}

			switch (state) {
				case STATE_INFO:
					drawWrappedText(g, displayText, screenWidth >> 1,
									40, screenWidth - 10, screenHeight - 40);
					scrollOffset++;
					break;
				case STATE_SENDING:
					drawCenteredText(g, "发送中，请稍等", screenWidth >> 1,
									 screenHeight >> 1);
					try {
									// The sending state handles no keys, so this pause only slows
									// the repaint loop until the thread changes state.
									Thread.sleep(500);
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								} break;
				case STATE_SEND_FAILED:
					drawCenteredText(g, "发送失败，", screenWidth >> 1,
									 screenHeight >> 1);
					drawCenteredText(g, "是否继续发送？", screenWidth >> 1, (screenHeight >> 1) + lineHeight);
					break;
				case STATE_UNPAID:
					drawWrappedText(g,
									"你的付费没有完成，", screenWidth >> 1, screenHeight >> 2,
									screenWidth - 10, (screenHeight << 1) / 3);
					drawWrappedText(g, "建议你继续付费",
									screenWidth >> 1, (screenHeight >> 2) + lineHeight,
									screenWidth - 10, (screenHeight << 1) / 3);
					break;
				}

				// Draw labels
				g.drawString(leftLabel, 5, screenHeight - lineHeight, Graphics.LEFT | Graphics.TOP);
				g.drawString(rightLabel, screenWidth - 5, screenHeight - lineHeight, Graphics.RIGHT | Graphics.TOP);
				g.setFont(defFont);
				// Requesting another repaint here keeps paint running as a loop, which polls keys
				// and advances the scroll.
				host.repaintScreen();
				} catch (Exception e) {
					e.printStackTrace();
                                }
	}
	
	
	
	private void loadPackInfo() {
		try {
			packInfo = SMSPackInfoReader.getSMSPackInfo(
				SmsPackTable.packs[payId][0], SmsPackTable.packs[payId][1],
				SmsPackTable.packs[payId][2], SmsPackTable.packs[payId][3],
				SmsPackTable.packs[payId][4]);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the counters keep their earlier values, and packInfo keeps its earlier
			// value, which is null on a first load.
			return;
		}
		if (packInfo.getFreeSMSNum() == null || packInfo.getFreeSMSContent() == null) {
			hasFreeSms = false;
		} else {
			hasFreeSms = true;
		}
		unitPrice = packInfo.getFeeSMSUnitPrice();
		feeCount = packInfo.getFeeSMSCnt();
		// Example: 3 fee messages plus a free one give totalCount 4, and remainingCount also
		// starts at 4.
		totalCount = feeCount + (hasFreeSms ? 1 : 0);
		sentCount = 0;
		remainingCount = totalCount;

		feeTitle = packInfo.getFeeSMSTitle();
		feeNum = packInfo.getFeeSMSNum();
		feeContent = packInfo.getFeeSMSContent();
	}

	private void startSend(boolean isFeeSms) {
		setState(STATE_SENDING);
		new SmsSendThread(this ,isFeeSms).start();
	}
	
	private byte[][] loadRecords(int payId) {
		byte[][] ret = new byte[4][];
		try {
		   RecordStore recordStore = RecordStore.openRecordStore(
				recordPrefix + payId, false);
		   if (recordStore == null) {
		      // An existing but empty store returns null instead of the four-slot array.
		      return null;
		   } else if (recordStore.getNumRecords() == 0) {
		      return null;
		   } else {
				for (int i = 0; i < 4; ++i) {
					// Record IDs in a record store start at 1, so slot i maps to record i+1.
					ret[i] = recordStore.getRecord(i + 1);
				}
				recordStore.closeRecordStore();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return ret;
   		}

	// Save records to recordstore
	public final boolean saveRecords(int payId, byte[][] records) {
		if (records == null) {
			return false;
		}
      try {
         RecordStore recordStore = RecordStore.openRecordStore(
			 recordPrefix + payId, true);
         if (recordStore == null) {
            return false;
         } else if (recordStore.getNumRecords() == 0) {
				// A new store gets all four records, with zero-filled 200-byte placeholders for
				// null slots, so IDs 1 to 4 exist for later setRecord calls.
				byte[] x = new byte[200];
				for (int i = 0; i < 4; ++i) {
					if (records[i] != null) {
						recordStore.addRecord(records[i], 0, records[i].length);
					} else{
						recordStore.addRecord(x, 0, x.length);
					}
				}
         } else if (recordStore.getNumRecords() > 0) {
				for (int i = 0; i < 4; ++i){
					// An existing store is overwritten by ID, so it relies on the four records
					// having been added in an earlier save.
					recordStore.setRecord(i + 1, records[i], 0, records[i].length);
				}
				System.out.println("smspay ok in save rcNum=" + recordStore.getNumRecords());
			} else {
			System.out.println("smspay err in save rcNum=" + recordStore.getNumRecords());
				return false;
			}
			recordStore.closeRecordStore();
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// Return values:
	//		 1	already paid, the screen is unlocked
	//		 0	part of the messages was sent, progress is kept in the records
	//		-1	no records or nothing sent yet
	public final int checkRecords(byte[][] records) {
		if (records == null || records[0] == null) {
			return -1;
		} else if (records[0][0] == 1) {
			unlocked = true;
			return 1;
		} else if (records[0][3] == 0) {
			return -1;
		} else {
			return 0;
		}
	}

	// Restores the payment progress from the records
	private void loadFromRecords() {
		// The byte layout matches storeState: unlocked, unit price, fee count, sent, remaining,
		// total.
		unlocked = (records[0][0] == 1);
		unitPrice = records[0][1];
		feeCount = records[0][2];
		sentCount = records[0][3];
		remainingCount = records[0][4];
		totalCount = records[0][5];
		try {
			feeNum = new String(records[1], "UTF-8");
			feeContent = new String(records[2], "UTF-8");
			feeTitle = new String(records[3], "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    // 返回值：
    //   1 发送成功
    //   0 未发送
    //  -1 发送失败
    //  -2 用户拒绝发送
	private int sendSms(String smsNum,String content){ 
    	String recipient = "sms://"+ smsNum;  
    	System.out.println("smspay addr="+recipient);
    	// 区分失败和用户拒绝
    	Connection smsconn = null;
    	int ret = 0;
    		try {    
    			MessageConnection msgconn = (MessageConnection) Connector.open(recipient);
    			smsconn = msgconn;
    			TextMessage txtmsg = (TextMessage) msgconn.newMessage(MessageConnection.TEXT_MESSAGE);
    			txtmsg.setPayloadText(content);
    			msgconn.send(txtmsg);
    			ret = 1;
    		} catch (IOException e) {
    			System.out.println("SEND_FAIL");
    			ret = -1;
    			e.printStackTrace();
    		} catch (SecurityException e1){
    			// A SecurityException is the path taken when the platform refuses or the user
    			// declines the send permission.
    			ret = -2;
    			System.out.println("SEND_USERCANCLE");
    			e1.printStackTrace();
    		}catch (Exception e2){
    			System.out.println("SEND_NOREC");
    			ret = 0;
    			e2.printStackTrace();
    		} finally{
    			try {
    				if(smsconn!=null){
    				// The connection is closed in every outcome, including after a failed send.
    				smsconn.close();
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		return ret;
	} 
	    /**
	 * Sets the state.
	 */
	public final void setState(int state) {
		// Resetting the offset makes each new screen's text start unscrolled.
		scrollOffset = 0;
		this.state = state;
		switch (this.state) {
			case STATE_INFO:
				leftLabel = "点播";
				rightLabel = "返回";
				StringBuffer helpStr = new StringBuffer();
				// column 5 holds the help text
				helpStr.append(SmsPackTable.packs[payId][5]);
				// The total multiplies only the unit price by the fee count, so the free message
				// is not counted; the counts shown are those at the time of this call.
				helpStr.append(
					"信息费" + unitPrice + "元/条," + "共" + feeCount + "条," + "合计"
					+ (unitPrice*feeCount) + "元，不含通信费。点击“点播”开始享受服务，返回则不扣费。客服电话：010-55550100。");
				helpStr.append(feeTitle);
				helpStr.append("您已经发送" + sentCount + "条短信，还需发送" + remainingCount + "条短信。");
				if (hasFreeSms) {
					helpStr.append("第一条免费短信是用来接收免费游戏信息。");
				}
				displayText = helpStr.toString(); 
                                break;
			case STATE_SENDING:
				leftLabel = "";
				rightLabel = "";
				break;
			case STATE_SEND_FAILED:
				leftLabel = "继续";
				rightLabel = "返回";
				break;
			case STATE_UNPAID:
				leftLabel = "付费";
				rightLabel = "返回";
				break;
			}
		// This repaint also prompts the host to show the new labels when the thread changes state.
		host.repaintScreen();
	}
	
	private static void drawCenteredText(Graphics ctx, String s, int x, int y) 
	{
		ctx.drawString(s, x, y,
				Graphics.HCENTER | Graphics.TOP);		
	}
	
	private void drawWrappedText(Graphics g, String text, int x0,
								 int y0, int width, int height) 
								 {
		if (text == null)
			return;
		int x = 0;
		int y = 0;
		int startIndex = 0;
		int n = text.length();
		// Width is estimated as charWidth plus charGap per character, which is 17 px by default;
		// at a width of 230 the 14th character overflows, i steps back to 12, and the first line
		// shows 12 characters.
		for (int i = 0; i < n; ++i) {
			x += charWidth + charGap; // char width
			if (x > width) {
				--i;
				x = 0;
				// Only lines whose scrolled top lies between one line above the area and its
				// height are drawn.
				if (y0 + lineHeight*y - scrollOffset < height && 
					y0 + lineHeight*y - scrollOffset > -lineHeight) {
					drawCenteredText(g, text.substring(startIndex, i), x0, y0 + lineHeight*y - scrollOffset);
				}
				++y;
				startIndex = i;
			} else if (i == n - 1) {
				if (y0 + lineHeight*y - scrollOffset < height) {
					drawCenteredText(g, text.substring(startIndex, i + 1), x0, y0 + lineHeight*y - scrollOffset);
				}
				if (y0 + lineHeight*y - scrollOffset < 0) {
					// Once the last line has scrolled above the top, the offset jumps to minus the
					// height, so the text re-enters from below.
					scrollOffset = -height;
				}
				if (y0 + lineHeight*y < height) {
					// If all the text fits without scrolling, the offset is held at 0, so short
					// text stays still.
					scrollOffset = 0;
				}
			}
		}
	}

	// Helpers used by the sending thread
	static String getFeeNum(SmsPaySreen screen) {
		return screen.feeNum;
	}

	static String getFeeContent(SmsPaySreen screen) {
		return screen.feeContent;
	}

	static int doSend(SmsPaySreen screen, String smsNum, String content) {
		return screen.sendSms(smsNum, content);
	}

	static int incrementSentCount(SmsPaySreen screen) {
		// The post-increment returns the count before it is raised.
		return screen.sentCount++;
	}

	static int decrementRemainingCount(SmsPaySreen screen) {
		// Returns the remaining count before it is lowered.
		return screen.remainingCount--;
	}

	static int getRemainingCount(SmsPaySreen screen) {
		return screen.remainingCount;
	}

	static boolean markUnlocked(SmsPaySreen screen, boolean value) {
		// Setting unlocked makes the next info paint leave the screen, and storeState then writes
		// byte 0 as 1.
		screen.unlocked = true;
		return true;
	}

	// Writes the payment progress back into the record buffers
	static void storeState(SmsPaySreen screen) {
		// Slot 0 is created when absent so the six counter bytes always have space.
		if (screen.records[0] == null) {
			screen.records[0] = new byte[6];
		}
		screen.records[0][0] = (byte) (screen.unlocked ? 1 : 0);
		// The casts keep only the low byte, so counts above 127 are read back as negative numbers.
		screen.records[0][1] = (byte) screen.unitPrice;
		screen.records[0][2] = (byte) screen.feeCount;
		screen.records[0][3] = (byte) screen.sentCount;
		screen.records[0][4] = (byte) screen.remainingCount;
		screen.records[0][5] = (byte) screen.totalCount;
		try {
			// Slots 1 to 3 are changed only in memory; saveRecords must be called to write them to
			// the store.
			screen.records[1] = screen.feeNum.getBytes("UTF-8");
			screen.records[2] = screen.feeContent.getBytes("UTF-8");
			screen.records[3] = screen.feeTitle.getBytes("UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
