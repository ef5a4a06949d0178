package ca.mc.exchange_simulator.core;

import java.time.Instant;

public class Fill {
    private String fillId;
    private String studentId;
    private String orderId; // The order this fill belongs to
    private String counterpartyOrderId; // The order it matched against
    private String side; // side of the order
    private double price;
    private int qty;
    private int remainingQty;
    private Instant timestamp;
    private boolean maker;

    // Base constructor
    public Fill(Order order, Order counterparty, double price, int qty, int remainingQty, boolean maker) {
        // Generate a fill ID from the order ID and the current nano time
        this.fillId = order.getOrderId() + "_" + System.nanoTime();
        this.studentId = order.getStudentId();
        this.orderId = order.getOrderId();
        // With no counterparty the fill is recorded against the literal "MARKET".
        this.counterpartyOrderId = (counterparty != null) ? counterparty.getOrderId() : "MARKET"; // If counterparty is null, it's a market order
        this.side = order.getSide(); // Side of the order
        this.price = price;
        this.qty = qty;
        this.remainingQty = remainingQty;
        this.timestamp = Instant.now();
        this.maker = maker;
    }

    // Convenience constructor for market orders
    public Fill(Order order, double price, int qty){
        // Market fills have no counterparty, zero remaining and are never maker fills.
        this(order, null, price, qty, 0, false);
    }

    public Fill(Order order, double price, int qty, boolean maker){
        this(order, null, price, qty, 0, maker);
    }

    // Convenience constructor with a remaining quantity
    public Fill(Order order, double price, int qty, int remainingQty, boolean maker){
        // Counterparty stays null here, so these fills also report "MARKET" as counterparty.
        this(order, null, price, qty, remainingQty, maker);
    }

    public String getFillId() { return fillId; }
    public String getStudentId() { return studentId; }
    public String getOrderId() { return orderId; }
    public String getCounterpartyOrderId() { return counterpartyOrderId; }
    public String getSide() { return side; }
    public double getPrice() { return price; }
    public int getQty() { return qty; }
    public Instant getTimestamp() { return timestamp; }
    public int getRemainingQty() { return remainingQty; }
    /**
     * True for the resting side of a match, false for the incoming order.
     */
    public boolean isMaker() { return maker; }
}
