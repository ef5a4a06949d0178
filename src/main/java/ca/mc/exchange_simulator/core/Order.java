/*
 * Carries one order's owner, id, side, limit price and quantities. qtyRemaining starts at qty and
 * falls through addFill as OrderBook matches the order. The market-order and self-trade flags
 * default to false and are set after construction.
 */
package ca.mc.exchange_simulator.core;

import java.time.Instant;

public class Order {
    private String orderId;
    private String studentId;
    private String side; // "BUY" or "SELL"
    private double price;
    private int qty;
    /**
     * isFullyFilled needs this to reach exactly zero, so each fill must not exceed it. OrderBook
     * caps every match with Math.min for this reason.
     */
    private int qtyRemaining;
    /**
     * OrderBook lets a market order cross every level and never rests its unfilled remainder.
     */
    private boolean marketOrder = false; // limit order by default
    /**
     * OrderBook skips self-match rejection when either the incoming or the resting order has this
     * set.
     */
    private boolean selfTradeAllowed = false; // Default is false
    private Instant timestamp;

    public Order(String studentId, String orderId, String side, double price, int qty){
        this.studentId = studentId;
        this.orderId = orderId;
        this.side = side;
        this.price = price;
        this.qty = qty;
        this.qtyRemaining = qty;
        this.timestamp = Instant.now();
    }

    public void setMarketOrder(boolean marketOrder) { this.marketOrder = marketOrder; }
    public boolean isMarketOrder() { return marketOrder; }

    public void setSelfTradeAllowed(boolean allowed) { this.selfTradeAllowed = allowed; }
    public boolean isSelfTradeAllowed() { return selfTradeAllowed; }

    /**
     * For example, with qty 10, fills of 4 and then 6 leave 6 and then 0.
     */
    public void addFill(int filledQty){
        this.qtyRemaining -= filledQty;
    }

    public boolean isFullyFilled(){
        return qtyRemaining == 0;
    }

    public String getOrderId() { return orderId; }
    public String getStudentId() { return studentId; }
    public String getSide() { return side; }
    public double getPrice() { return price; }
    public int getQty() { return qty; }
    public int getQtyRemaining() { return qtyRemaining; }
    public Instant getTimestamp(){ return timestamp; }
}
