/*
 * Describes the Motorola MB525: it shifts dates by four hours when writing and uses a
 * vendor-specific mime type for the phone owner contact.
 */
package com.galravo.backup.AppLogic;

import java.text.ParseException;
import java.util.Date;

public class Motorola_MB252 extends Motorola {

	public Motorola_MB252() {
		token = "Motorola_MB525";
		calendarAccountType = "com.google";
	}
	
	@Override
	public Date processOutDate(String date) throws ParseException{
		// The input is epoch milliseconds; it is formatted with the platform formatter before
		// being handed to the parent.
		return super.processOutDate(GProp.platformConfig.getDateFormatter().format(new Date(Long.parseLong(date))));
	}
	
	@Override
	public String processInDate(Date date){
		// Adds 3600*4*1000 = 14,400,000 ms (four hours) and returns the result as an
		// epoch-millisecond string.
		return String.valueOf(new Date(date.getTime()+3600*4*1000).getTime());
	}
	
	@Override
	public String getPhoneContactOwnerMimeType(){
		return "vnd.android.cursor.item/blur_owner";
	}
	
}
