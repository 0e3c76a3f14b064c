/*
 * Carries a ping reply: a timestamp of the last broadcast, a transaction id and a list of
 * notification codes.
 */
package ie.velvinor.jalmeria.model;

import java.util.List;

public class PingResponse {
    /**
     * The boxed Long can be null, for example when the reply omits it. Unboxing it into a long
     * without a check would throw.
     */
    private Long lastBroadcastTimestamp;
    private String transactionId;
    private List<Integer> notificationCodes;

    public Long getLastBroadcastTimestamp() {
        return this.lastBroadcastTimestamp;
    }

    public void setLastBroadcastTimestamp(Long lastBroadcastTimestamp) {
        this.lastBroadcastTimestamp = lastBroadcastTimestamp;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public List<Integer> getNotificationCodes() {
        return this.notificationCodes;
    }

    public void setNotificationCodes(List<Integer> notificationCodes) {
        this.notificationCodes = notificationCodes;
    }
}
