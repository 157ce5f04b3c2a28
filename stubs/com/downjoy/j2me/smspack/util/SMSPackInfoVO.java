// Stand-in for the SMS pack SDK: the pack read by SMSPackInfoReader.
package com.downjoy.j2me.smspack.util;

public final class SMSPackInfoVO {
	String feeSMSNum;
	String feeSMSContent;
	int feeSMSUnitPrice;
	int feeSMSCnt;
	String feeSMSTitle;
	String freeSMSNum;
	String freeSMSContent;

	public String getFeeSMSNum() {
		return feeSMSNum;
	}

	public String getFeeSMSContent() {
		return feeSMSContent;
	}

	public int getFeeSMSUnitPrice() {
		return feeSMSUnitPrice;
	}

	public int getFeeSMSCnt() {
		return feeSMSCnt;
	}

	public String getFeeSMSTitle() {
		return feeSMSTitle;
	}

	public String getFreeSMSNum() {
		return freeSMSNum;
	}

	public String getFreeSMSContent() {
		return freeSMSContent;
	}
}
