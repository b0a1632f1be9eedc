package com.galravo.backup.Protocol.SyncProfile;

public class ProfileException extends Exception {

	public ProfileException(String detailMessage) {
		super(detailMessage);
	}

	public ProfileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ProfileException(Throwable throwable) {
		super(throwable);
	}
}
