/*
 * Checked exception that BillingHelper throws when the billing service is not connected or the
 * helper was disposed.
 */
package lt.jalvivia.manodienynas.billing;

public class BillingException extends Exception {
	public BillingException() {
		super();
	}
	
	public BillingException(String detailMessage) {
		super(detailMessage);
	}
	
	public BillingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public BillingException(Throwable throwable) {
		super(throwable);
	}
}
