// Stand-in for Play billing's result (ai.haystack.dating.utilities.billUtil), which can't be had
// here.
package ai.haystack.dating.utilities.billUtil;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return message;
    }
}
