/*
 * Sends command 5 to the command endpoint on top of the base request setup.
 * postProcessingConnection is empty, so nothing is read from the response.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.network.HttpUrlConnectionWrapper;

public class Unsubscriber extends AbstractTransaction {

	public Unsubscriber(IConnection delegate) {
		super("mobile/command.ashx", delegate);
	}

	@Override
	public void prepareHeadersAndData(HttpUrlConnectionWrapper params) {
		super.prepareHeadersAndData(params);

		params.setQueryProperty("cmdID", "5");
	}

	@Override
	public void postProcessingConnection(HttpUrlConnectionWrapper wrapper) throws Exception {
	}

}
