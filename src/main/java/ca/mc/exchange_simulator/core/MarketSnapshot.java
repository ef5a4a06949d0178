/*
 * Holds a point-in-time view of an order book: the best bid and ask with the total quantity at
 * each, one price and quantity entry per level, and a list of public trades. OrderBook.getSnapshot
 * fills the book fields through the six-argument constructor, which also records the time. Step,
 * last trade and trades are set afterwards through setters. The level lists are kept as the
 * references passed in.
 */
package ca.mc.exchange_simulator.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

// A snapshot of the current state of the order book.
public class MarketSnapshot {
    /**
     * Stays 0 until setStep is called.
     */
    private int step;
    /**
     * OrderBook passes 0.0 here when that side of its book is empty. The ask is handled the same
     * way.
     */
    private double bid;
    private double ask;
    private int bidSize; // total qty at best bid
    private int askSize;
    /**
     * Stays 0.0 until setLastTrade is called.
     */
    private double lastTrade;
    private Instant timestamp;
    
    // Per-level book data and public trades
    private List<LevelEntry> bids;
    private List<LevelEntry> asks;
    /**
     * Starts as an empty list, so getTrades returns a list even if setTrades is never called.
     */
    private List<PublicTrade> trades = new ArrayList<>();

    public static class LevelEntry {
        public double price;
        public int qty;

        // No-arg constructor
        public LevelEntry(){}

        public LevelEntry(double price, int qty) {
            this.price = price;
            this.qty = qty;
        }
    }

    public static class PublicTrade{
        public double price;
        public int qty;

        public PublicTrade(){}

        public PublicTrade(double price, int qty){
            this.price = price;
            this.qty = qty;
        }
    }

    // Constructor for basic market fields
    public MarketSnapshot(double bid, double ask, int bidSize, int askSize){
        // Gives the level lists empty values, so getBids and getAsks are not null.
        this(bid, ask, bidSize, askSize, new ArrayList<>(), new ArrayList<>());
    }

    // Constructor for market fields + level lists (used by OrderBook)
    public MarketSnapshot(double bid, double ask, int bidSize, int askSize, 
                          List<LevelEntry> bids, List<LevelEntry> asks) {
        this.bid = bid;
        this.ask = ask;
        this.bidSize = bidSize;
        this.askSize = askSize;
        this.bids = bids;
        this.asks = asks;
        // The time of construction, not of any later setter call.
        this.timestamp = Instant.now();
    }

    /**
     * For example, a bid of 99.5 and an ask of 100.0 give 0.5. An empty bid side reported as 0.0
     * makes the spread equal to the ask.
     */
    public double getSpread(){
        return ask - bid;
    }

    public void setStep(int step) { this.step = step; }
    public void setLastTrade(double lastTrade) { this.lastTrade = lastTrade; }
    public void setTrades(List<PublicTrade> trades) { this.trades = trades; }

    public int getStep() { return step; }
    public double getBid() { return bid; }
    public double getAsk() { return ask; }
    public int getBidSize() { return bidSize; }
    public int getAskSize() { return askSize; }
    public double getLastTrade() { return lastTrade; }
    public Instant getTimestamp() { return timestamp; }
    public List<LevelEntry> getBids() { return bids; }
    public List<LevelEntry> getAsks() { return asks; }
    public List<PublicTrade> getTrades() { return trades; }
}
