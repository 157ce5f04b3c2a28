/*
 * A MIDlet shows a Canvas that paints only through SmsPaySreen and serves as its PayScreenHost.
 * keyPressed stores the last key and pollKeyCode hands it out once. repaintScreen asks for a
 * repaint, and goBack ends the whole MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Example: a game's MIDlet whose Canvas hands itself to SmsPaySreen.
// The pay id comes from the system property payId, 0 when unset.
public final class PayDemo extends MIDlet {
	protected void startApp() {
		Display.getDisplay(this).setCurrent(new PayCanvas());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private final class PayCanvas extends Canvas implements PayScreenHost {
		private final SmsPaySreen payScreen;
		private int keyCode;

		PayCanvas() {
			String payId = System.getProperty("payId");
			// A payId property that is not a decimal int makes parseInt throw
			// NumberFormatException here.
			payScreen = new SmsPaySreen(this, payId == null ? 0 : Integer.parseInt(payId),
					getWidth(), getHeight(), true);
		}

		protected void keyPressed(int keyCode) {
			this.keyCode = keyCode;
		}

		public int pollKeyCode() {
			int kc = keyCode;
			// Cleared so that a key press is acted on by one poll only.
			keyCode = 0;
			return kc;
		}

		public void repaintScreen() {
			repaint();
		}

		protected void paint(Graphics g) {
			payScreen.paint(g);
		}

		public void goBack() {
			System.out.println("PayDemo goBack");
			notifyDestroyed();
		}
	}
}
