// Stand-in for Play billing's result (ai.haystack.dating.utilities.billUtil), which can't be had
// here.
package ai.haystack.dating.utilities.billUtil;

public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
