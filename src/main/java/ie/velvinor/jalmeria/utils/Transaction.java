/*
 * Splits Transactionable items that share one transaction id into fixed-size batches addressed by
 * index. One constructor starts a new transaction with a random UUID and a chosen batch size. The
 * other rebuilds a transaction from items that already carry transaction and batch ids. It sorts
 * them by batch id and uses the size of the first batch as the batch size. groupIntoTransactions
 * partitions a mixed list by transaction id and rebuilds one Transaction per id.
 */
package ie.velvinor.jalmeria.utils;

import ie.velvinor.delphinus.domain.Transactionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Transaction <T extends Transactionable> {

    /**
     * Orders batch ids by length first, then by text, so unpadded numeric ids sort numerically:
     * "2" comes before "10".
     */
    private static Comparator<Transactionable>  BatchIdComparator = new Comparator<Transactionable>() {

        @Override
        public int compare(Transactionable t1, Transactionable t2) {
            if (t1.getBatchId().length() != t2.getBatchId().length()) {
                return Integer.compare(t1.getBatchId().length(), t2.getBatchId().length());
            }
            return t1.getBatchId().compareTo(t2.getBatchId());
        }

    };

    private final int batchSize;
    private final int numberOfBatches;
    private final String transactionId;
    private final List<T> listToBatch;

    /**
     * batchSize must be positive, because zero makes calculateNumofBatches divide by zero; the
     * list is stored by reference.
     */
    public Transaction(int batchSize, List<T> listToBatch){

        this.transactionId = UUID.randomUUID().toString();
        this.batchSize = batchSize;
        this.listToBatch = listToBatch;

        this.numberOfBatches = calculateNumofBatches(listToBatch, batchSize);
    }

    public Transaction(List<T> transactionables){

        // Null here means the list is empty or every item's transaction id is null; a mismatch
        // among ids throws inside extractTransId.
        this.transactionId = extractTransId(transactionables);

        if(this.transactionId == null){
            throw new IllegalArgumentException("Transactionables list cannot be empty and must contain transaction ids.");
        }

        // Sorts the caller's list in place, so batches follow batch id order and the caller also
        // sees the new order.
        Collections.sort(transactionables, BatchIdComparator);

        this.listToBatch = transactionables;
        // At least 1, because the list is non-empty and the first item counts itself, so the
        // division in calculateNumofBatches cannot fail.
        this.batchSize =  calculateBatchSize(listToBatch);
        this.numberOfBatches = calculateNumofBatches(listToBatch, batchSize);

    }

    private static <T extends Transactionable> String extractTransId(List<T> transactionables){

        String transId = null;

        for(T transactionable : transactionables) {

            if (transId == null) {
                transId = transactionable.getTransId();
            }else if(!transId.equals(transactionable.getTransId())){
                throw new IllegalArgumentException("Transaction Id must be the same for all transactionables");
            }
        }

        return transId;
    }

    private static <T extends Transactionable> int calculateNumofBatches(List<T> listToBatch, int batchSize){
        // Ceiling division: 10 items with batch size 3 give 10 / 3 = 3, and since 9 < 10 the count
        // rises to 4.
        int numOfBatches = listToBatch.size() / batchSize;
        if((numOfBatches * batchSize) < listToBatch.size()){
            numOfBatches++;
        }
        return numOfBatches;
    }

    // the batch size is the number of items in the lowest batch left (the list is sorted by batch id);
    // it is "0" unless that batch was already sent
    private static <T extends Transactionable> int calculateBatchSize(List<T> transactionables){

        int result = 0;

        for(T transactionable : transactionables){

            // Compares against the first, lowest-sorted item, so batch ids 1,1,1,2,2 give 3.
            if(transactionable.getBatchId().equals(transactionables.get(0).getBatchId())){
                result++;
            }
        }

        return result;
    }

    public int getNumberOfBatches(){
        return numberOfBatches;
    }

    public int getBatchSize(){
        return batchSize;
    }

    public String getTransactionId(){
        return transactionId;
    }

    public List<T> getBatch(int batchIndex){

        // For 10 items with size 3, index 3 spans 9 to 12, clipped to 10, so the last batch holds
        // one item; index 4 starts at 12 and throws.
        final int batchFromIndex = batchIndex * batchSize;
        int batchToIndex = (batchIndex+1) * batchSize;

        if(batchFromIndex >= this.listToBatch.size()){
            throw new IndexOutOfBoundsException();
        }

        if(batchToIndex > listToBatch.size()){
            batchToIndex = listToBatch.size();
        }

        // subList returns a view backed by the stored list, so changes to either show in the
        // other.
        return this.listToBatch.subList(batchFromIndex, batchToIndex);
    }

    public static <T extends Transactionable> List<Transaction<T>> groupIntoTransactions(List<T> transactionables){

        final Map<String, List<T>> transactionablesByTransId = new HashMap<>();

        for(T transactionable : transactionables){

            String transId = transactionable.getTransId();

            List<T> listToBeBatched = transactionablesByTransId.get(transId);
            if(listToBeBatched == null){
                listToBeBatched = new ArrayList<T>();
                transactionablesByTransId.put(transId, listToBeBatched);
            }
            listToBeBatched.add(transactionable);
        }

        final List<Transaction<T>> results = new ArrayList<>();

        // HashMap iteration order is unspecified, so the transactions come back in no set order; a
        // group keyed by a null id makes its constructor throw.
        for(String transId : transactionablesByTransId.keySet()){

            results.add(new Transaction<T>(transactionablesByTransId.get(transId)));
        }

        return results;
    }
}
