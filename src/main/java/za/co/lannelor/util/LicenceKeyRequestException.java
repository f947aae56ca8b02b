package za.co.lannelor.util;

/**
 * Exception carrying the status of a failed licence key request.
 */
public class LicenceKeyRequestException extends Exception {

	private LicenceKeyUtil.LICENCE_REQUEST_STATUS status;

	public LicenceKeyRequestException(final LicenceKeyUtil.LICENCE_REQUEST_STATUS status) {
		// The status name becomes the message, so a null status throws here.
		super(status.toString());
		this.status = status;
	}

	public LicenceKeyUtil.LICENCE_REQUEST_STATUS getStatus() {
		return status;
	}
}
