// Sends the payment SMS for a SmsPaySreen and keeps the progress in its records
final class SmsSendThread extends Thread {
	private final SmsPaySreen screen;
	private boolean isFeeSms;

	SmsSendThread(SmsPaySreen screen, boolean isFeeSms) {
		this.screen = screen;
		this.isFeeSms = isFeeSms;
	}

	public void run() {
		while (SmsPaySreen.getRemainingCount(screen) > 0) {
			int ret;
			if (isFeeSms) {
				ret = SmsPaySreen.doSend(screen, SmsPaySreen.getFeeNum(screen),
						SmsPaySreen.getFeeContent(screen));
			} else {
				ret = SmsPaySreen.doSend(screen, screen.packInfo.getFreeSMSNum(),
						screen.packInfo.getFreeSMSContent());
			}
			if (ret != 1) {
				// -2: the user refused, show the unpaid screen; else the send failed
				screen.setState(ret == -2 ? SmsPaySreen.STATE_UNPAID : SmsPaySreen.STATE_SEND_FAILED);
				return;
			}
			SmsPaySreen.incrementSentCount(screen);
			SmsPaySreen.decrementRemainingCount(screen);
			isFeeSms = true;
			if (SmsPaySreen.getRemainingCount(screen) == 0) {
				SmsPaySreen.markUnlocked(screen, true);
			}
			SmsPaySreen.storeState(screen);
			screen.saveRecords(screen.payId, screen.records);
		}
		// all sent: the info screen sees the screen unlocked and goes back
		screen.setState(SmsPaySreen.STATE_INFO);
	}
}
