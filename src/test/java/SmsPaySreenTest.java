/*
 * Drives SmsPaySreen the way a Canvas does: each paint hands over at most one key through a Host
 * and records the drawn strings, split into body text and the two labels drawn last. MicroEmulator
 * runs headless with in-memory record stores. Before each test the pay records are deleted and the
 * stubbed SMS connection is set to fail. Tests that send then repaint in a polling loop until the
 * sending thread's result shows in the text or goBack is called.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The pay screen as a game's Canvas drives it, in MicroEmulator set up headless
public class SmsPaySreenTest {
	private static final String FREE_SMS = "sms://10660001 FREE0";
	private static final String FEE_SMS = "sms://10660000 PAY0";

	// The MIDlet the emulator starts; the tests make their own screens
	public static final class Idle extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	// The game's Canvas: hands the key pressed to the screen once, counts goBack
	private static final class Host implements PayScreenHost {
		/**
		 * Set by paint before each call; pollKeyCode clears it, so the screen sees the key on one
		 * paint only.
		 */
		int keyCode;
		volatile int backCount;

		public int pollKeyCode() {
			int kc = keyCode;
			keyCode = 0;
			return kc;
		}

		public void repaintScreen() {
		}

		public void goBack() {
			backCount++;
		}
	}

	// Keeps the strings the screen draws, in order
	private static final class RecordingGraphics extends Graphics {
		final Vector strings = new Vector();
		private Font font = Font.getDefaultFont();

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public Font getFont() {
			return font;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public void drawString(String s, int x, int y, int anchor) {
			strings.addElement(s);
		}
	}

	private Host host;

	@BeforeClass
	public static void startEmulator() {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SmsPaySreenTest$Idle"});
	}

	@Before
	public void clearRecordsAndNetwork() {
		for (int payId = 0; payId < SmsPackTable.packs.length; payId++) {
			try {
				// There is one store per pack row; deleting a store that does not exist throws,
				// and that is ignored.
				RecordStore.deleteRecordStore("SMSrecord" + payId);
			} catch (Exception notStored) {
			}
		}
		// A null outbox makes every stubbed send throw IOException, so a test that leaves it unset
		// sees a failed send.
		org.microemu.cldc.sms.Connection.outbox = null;
		org.microemu.cldc.sms.Connection.refused = false;
		host = new Host();
	}

	private SmsPaySreen newScreen(int payId) {
		// tall enough that the whole info text is drawn at once
		return new SmsPaySreen(host, payId, 240, 2000, true);
	}

	// Paints once with the key given (0: none); returns the text and then the two labels
	private String[] paint(SmsPaySreen screen, int keyCode) {
		host.keyCode = keyCode;
		RecordingGraphics g = new RecordingGraphics();
		screen.paint(g);
		int n = g.strings.size();
		StringBuffer text = new StringBuffer();
		// All strings but the last two form the body text; fewer than two drawn strings would make
		// elementAt throw.
		for (int i = 0; i < n - 2; i++) {
			text.append(g.strings.elementAt(i));
		}
		return new String[] {text.toString(), (String) g.strings.elementAt(n - 2), (String) g.strings.elementAt(n - 1)};
	}

	// Paints until the text shows what is expected, while the sending thread works
	private String[] paintUntil(SmsPaySreen screen, String expected) throws InterruptedException {
		String[] shown = paint(screen, 0);
		// At most 100 tries 50 ms apart, about five seconds; if the text never appears, the last
		// paint is returned and the caller's assertion fails on it.
		for (int i = 0; i < 100 && shown[0].indexOf(expected) < 0; i++) {
			Thread.sleep(50);
			shown = paint(screen, 0);
		}
		return shown;
	}

	private void paintUntilBack(SmsPaySreen screen) throws InterruptedException {
		for (int i = 0; i < 100 && host.backCount == 0; i++) {
			paint(screen, 0);
			Thread.sleep(50);
		}
		assertEquals(1, host.backCount);
	}

	private static void assertShows(String[] shown, String[] texts, String left, String right) {
		for (int i = 0; i < texts.length; i++) {
			assertTrue(shown[0], shown[0].indexOf(texts[i]) >= 0);
		}
		assertEquals(left, shown[1]);
		assertEquals(right, shown[2]);
	}

	@Test
	public void infoScreenShowsThePack() {
		String[] pack = SmsPackTable.packs[0];
		int price = Integer.parseInt(pack[1]);
		int count = Integer.parseInt(pack[2]);
		String[] shown = paint(newScreen(0), 0);
		// With pack 0 (price 2, count 2) this expects 合计4元 and 还需发送3条, because the free SMS counts
		// as one more to send.
		assertShows(shown, new String[] {pack[5],
			"信息费" + price + "元/条,共" + count + "条,合计" + price * count + "元", pack[3],
			"您已经发送0条短信，还需发送" + (count + 1) + "条短信。", "第一条免费短信是用来接收免费游戏信息。"},
			"点播", "返回");
	}

	@Test
	public void packWithoutFreeSmsCountsOnlyFeeSms() {
		String[] shown = paint(newScreen(1), 0);
		// Pack 1 has no free SMS, so the count to send is the fee count alone, 3.
		assertShows(shown, new String[] {"还需发送" + SmsPackTable.packs[1][2] + "条短信。"}, "点播", "返回");
		assertTrue(shown[0].indexOf("免费短信") < 0);
	}

	@Test
	public void paySendsFreeSmsThenFeeSmsAndKeepsItPaid() throws Exception {
		Vector outbox = new Vector();
		org.microemu.cldc.sms.Connection.outbox = outbox;
		SmsPaySreen screen = newScreen(0);
		// A keyless paint first puts the info screen up. In these tests -6 chooses the left label
		// and -7 the right, as the label assertions show.
		paint(screen, 0);
		paint(screen, -6);
		paintUntilBack(screen);
		// Free SMS first, then both fee SMS, each as the stub records it: address and text joined
		// by a space.
		assertArrayEquals(new Object[] {FREE_SMS, FEE_SMS, FEE_SMS}, outbox.toArray());
		RecordStore store = RecordStore.openRecordStore("SMSrecord0", false);
		byte[][] records = {store.getRecord(1), store.getRecord(2), store.getRecord(3), store.getRecord(4)};
		store.closeRecordStore();
		// Records 1 to 4 are read back as stored after the last send, and checkRecords must give 1
		// for them.
		assertEquals(1, screen.checkRecords(records));
	}

	@Test
	public void declineShowsUnpaidScreenThenGoesBack() {
		SmsPaySreen screen = newScreen(0);
		paint(screen, 0);
		assertShows(paint(screen, -7), new String[] {"你的付费没有完成，", "建议你继续付费"}, "付费", "返回");
		assertEquals(0, host.backCount);
		// The first -7 only moves to the unpaid screen; the second, from there, goes back.
		paint(screen, -7);
		assertEquals(1, host.backCount);
	}

	@Test
	public void failedSendOffersToContinueOrGoBack() throws Exception {
		SmsPaySreen screen = newScreen(0);
		paint(screen, 0);
		paint(screen, -6);
		assertShows(paintUntil(screen, "发送失败，"), new String[] {"是否继续发送？"}, "继续", "返回");
		// Going on from the failed screen returns to the info screen with the counts unchanged:
		// nothing sent, three to go.
		assertShows(paint(screen, -6), new String[] {"您已经发送0条短信，还需发送3条短信。"}, "点播", "返回");
		paint(screen, -6);
		paintUntil(screen, "发送失败，");
		paint(screen, -7);
		assertEquals(1, host.backCount);
	}

	@Test
	public void refusedSendShowsUnpaidScreen() throws Exception {
		org.microemu.cldc.sms.Connection.outbox = new Vector();
		// The stub then throws SecurityException rather than IOException, and the screen shows the
		// unpaid text instead of the failed one.
		org.microemu.cldc.sms.Connection.refused = true;
		SmsPaySreen screen = newScreen(0);
		paint(screen, 0);
		paint(screen, -6);
		assertShows(paintUntil(screen, "你的付费没有完成，"), new String[0], "付费", "返回");
		assertEquals(0, host.backCount);
	}

	@Test
	public void resumeGoesOnFromTheRecords() throws Exception {
		// as the sending thread stores it: paid flag, price, fee count, sent, remaining, total
		byte[][] records = {{0, 2, 2, 1, 2, 3}, "10660000".getBytes("UTF-8"), "PAY0".getBytes("UTF-8"),
			SmsPackTable.packs[0][3].getBytes("UTF-8")};
		SmsPaySreen writer = newScreen(0);
		assertTrue(writer.saveRecords(0, records));
		// A second screen for pay id 0 reads the records the writer saved, so it starts from 1
		// sent and 2 remaining.
		SmsPaySreen screen = newScreen(0);
		String progress = "您已经发送1条短信，还需发送2条短信。";
		assertShows(paint(screen, 0), new String[] {progress}, "点播", "返回");
		// a failed send keeps the counts
		paint(screen, -6);
		paintUntil(screen, "发送失败，");
		assertShows(paint(screen, -6), new String[] {progress}, "点播", "返回");
		Vector outbox = new Vector();
		org.microemu.cldc.sms.Connection.outbox = outbox;
		paint(screen, -6);
		paintUntilBack(screen);
		// Only the two remaining fee SMS go out; no free SMS is sent, since the records already
		// count one message as sent.
		assertArrayEquals(new Object[] {FEE_SMS, FEE_SMS}, outbox.toArray());
		// paid: a new screen goes back on its first paint
		host.backCount = 0;
		paint(newScreen(0), 0);
		assertEquals(1, host.backCount);
	}
}
