// Stand-in for Play billing's purchase (ai.haystack.dating.utilities.billUtil), which can't be had
// here: the store's JSON receipt of one purchase.
package ai.haystack.dating.utilities.billUtil;

public class Purchase {

    private final String originalJson;

    public Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
