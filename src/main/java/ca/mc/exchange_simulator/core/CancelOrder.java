/*
 * A cancel request, modeled as an Order with side CANCEL and zero price and quantity, naming its
 * target order.
 */
package ca.mc.exchange_simulator.core;

public class CancelOrder extends Order {
    private String targetOrderId;

    public CancelOrder(String studentId, String orderId, String targetOrderId) {
        super(studentId, orderId, "CANCEL", 0, 0);
        this.targetOrderId = targetOrderId;
    }

    public String getTargetOrderId() { return targetOrderId; }
}
