/*
 * Checked base exception for CCID failures; one constructor writes the bytes of a refused request
 * and its response into the message.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class CCIDException extends Exception {
	private static final long serialVersionUID = -4135936831272958264L;

	protected CCIDException(String s) {
		super(s);
	}
	
	/**
	 * Both messages must be non-null, since their bytes are read.
	 */
	protected CCIDException(BulkOutMessage omsg, BulkInMessage imsg) {
		super(
			new StringBuffer()
				.append("Request was not allowed.")
				.append("Request: ")
				.append(Utility.btos(omsg.getBytes()))
				.append(", Response: ")
				.append(Utility.btos(imsg.getBytes()))
				.toString()
			);
	}

	public CCIDException(Exception exception)
	{
	}

}
