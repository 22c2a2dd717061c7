package unnamed;

/**
 * Outcome of an operation: a response code (0 = success) and a message. Used for the billing
 * helper's results and for projection errors.
 */
public class ErrorInfo {
	int response;
	String message;

	public ErrorInfo(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "ErrorInfo: " + message + " (" + response + ")";
	}
}
