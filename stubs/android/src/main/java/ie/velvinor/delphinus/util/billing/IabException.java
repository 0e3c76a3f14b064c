// Stand-in for the Play in-app billing helper (IabException): a failed billing call.
package ie.velvinor.delphinus.util.billing;

public class IabException extends Exception {

    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
