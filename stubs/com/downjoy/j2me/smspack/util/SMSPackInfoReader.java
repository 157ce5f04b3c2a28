// Stand-in for the SMS pack SDK: reads a pack from the cells of SmsPackTable.
package com.downjoy.j2me.smspack.util;

public final class SMSPackInfoReader {
	// feeSms and freeSms are "number content"; freeSms may be null.
	// A malformed price or count throws NumberFormatException.
	public static SMSPackInfoVO getSMSPackInfo(String feeSms, String unitPrice,
			String feeCount, String title, String freeSms) {
		SMSPackInfoVO vo = new SMSPackInfoVO();
		int space = feeSms.indexOf(' ');
		vo.feeSMSNum = feeSms.substring(0, space);
		vo.feeSMSContent = feeSms.substring(space + 1);
		vo.feeSMSUnitPrice = Integer.parseInt(unitPrice);
		vo.feeSMSCnt = Integer.parseInt(feeCount);
		vo.feeSMSTitle = title;
		if (freeSms != null) {
			space = freeSms.indexOf(' ');
			vo.freeSMSNum = freeSms.substring(0, space);
			vo.freeSMSContent = freeSms.substring(space + 1);
		}
		return vo;
	}
}
