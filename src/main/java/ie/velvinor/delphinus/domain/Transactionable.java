package ie.velvinor.delphinus.domain;

/**
 * Something sent to the server as part of a transaction, in numbered batches.
 */
public interface Transactionable {

    String getTransId();

    String getBatchId();
}
