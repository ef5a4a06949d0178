/*
 * Persistent record of one team order as received, stored in the order_records table through JPA.
 * It is built with the no-argument constructor, filled through its setters and then saved.
 */
package ca.mc.exchange_simulator.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * One order a team sent over the order socket, as received
 */
@Entity
@Table(name = "order_records")
public class OrderRecord {
    /**
     * There is no generated-value annotation, so the caller must set this id before the row is
     * persisted.
     */
    @Id
    private String orderRecordId;

    private String runId;
    private String orderId;
    private String side;
    private double price;
    private int qty;
    private int step;
    private Instant timestamp;

    /**
     * JPA creates entity instances through this no-argument constructor.
     */
    public OrderRecord() {}

    // Getters and Setters
    public void setOrderRecordId(String orderRecordId) { this.orderRecordId = orderRecordId; }

    public void setRunId(String runId) { this.runId = runId; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getSide() { return side; }
    public void setSide(String side) { this.side = side; }

    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    public int getQty() { return qty; }
    public void setQty(int qty) { this.qty = qty; }

    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
}
