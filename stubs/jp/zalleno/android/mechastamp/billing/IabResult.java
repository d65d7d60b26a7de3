package jp.zalleno.android.mechastamp.billing;

/**
 * Stand-in for a billing result: a response code, success only for BILLING_RESPONSE_RESULT_OK.
 */
public class IabResult {

	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
