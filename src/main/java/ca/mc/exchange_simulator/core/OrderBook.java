package ca.mc.exchange_simulator.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * bids: price (descending)
 * asks: price (ascending)
 * allOrders: all active orders
 * */

public class OrderBook {
    // Bids in descending order to keep the most aggressive prices near the top. Reverse order means that firstKey() returns the highest buy price and lastKey() returns the lowest buy price
    private SortedMap<Double, Queue<Order>> bids = new TreeMap<>(Collections.reverseOrder());
    // Asks in ascending order. firstKey() returns the lowest sell price and lastKey() returns the highest sell price
    private SortedMap<Double, Queue<Order>> asks = new TreeMap<>();
    private Map<String, Order> allOrders = new HashMap<>(); // List of all open orders and their order id
    private Map<String, Integer> openOrderCounts = new HashMap<>();

    // Helper to check open orders for a student
    public synchronized int getOpenOrderCount(String studentId) {
        return openOrderCounts.getOrDefault(studentId, 0);
    }

    private void incrementOpenOrderCount(String studentId) {
        // Called only from synchronized methods, so the read and put happen under the book lock.
        openOrderCounts.put(studentId, getOpenOrderCount(studentId) + 1);
    }

    private void decrementOpenOrderCount(String studentId) {
        int count = getOpenOrderCount(studentId);
        // The count never drops below zero, even if decremented more often than incremented.
        if (count > 0) {
            openOrderCounts.put(studentId, count - 1);
        }
    }

    public synchronized List<Fill> submitOrder(Order order){
        List<Fill> fills = new ArrayList<>();
        // Any side other than "BUY" matches against the bids, including "CANCEL".
        SortedMap<Double, Queue<Order>> oppositeBook = order.getSide().equals("BUY") ? asks : bids;

        // Check self-match before any fill: walk the resting orders this order would reach, best
        // level first and FIFO within it, and refuse it whole if one is its owner's.
        int qtyToReach = order.getQtyRemaining();
        for (Map.Entry<Double, Queue<Order>> entry : oppositeBook.entrySet()) {
            if (!crosses(order, entry.getKey())) break;
            for (Order oppositeOrderCandidate : entry.getValue()) {
                if (qtyToReach <= 0) break;
                if (oppositeOrderCandidate.getStudentId().equals(order.getStudentId()) &&
                    !order.isSelfTradeAllowed() && !oppositeOrderCandidate.isSelfTradeAllowed()) {
                    throw new SelfMatchException("Self-match prevention: You cannot match against your own order.");
                }
                qtyToReach -= oppositeOrderCandidate.getQtyRemaining();
            }
        }

        Iterator<Map.Entry<Double, Queue<Order>>> iter = oppositeBook.entrySet().iterator(); // Iterate over opposite side

        // Stops when the order is filled or the opposite side runs out.
        while (iter.hasNext() && order.getQtyRemaining() > 0) {
            Map.Entry<Double, Queue<Order>> entry = iter.next();
            Double matchPrice = entry.getKey();
            Queue<Order> orderQueue = entry.getValue();

            // Check if prices match (liquidity crossing)
            boolean priceMatches = crosses(order, matchPrice);

            // Levels are sorted best first, so the first non-crossing level ends the search.
            if (!priceMatches){ // No matches at better prices, we're done here
                break;
            }

            // Iterate through the queue. FIFO matching
            while (!orderQueue.isEmpty() && order.getQtyRemaining() > 0) {
                Order oppositeOrder = orderQueue.peek();

                // Determine how much to trade
                int matchQty = Math.min(order.getQtyRemaining(), oppositeOrder.getQtyRemaining());

                // Create fills (one per participant)
                int takerRemaining = order.getQtyRemaining() - matchQty;
                Fill fillTaker = new Fill(
                    order, 
                    oppositeOrder, 
                    matchPrice,
                    matchQty,
                    takerRemaining,
                    false // Not a maker order
                );
                fills.add(fillTaker);

                // Computed before addFill so it reflects this match only.
                int makerRemaining = oppositeOrder.getQtyRemaining() - matchQty;
                Fill fillMaker = new Fill(
                    oppositeOrder,
                    order,
                    matchPrice,
                    matchQty,
                    makerRemaining,
                    true // Is a maker order
                );
                fills.add(fillMaker);

                // Update orders' state
                order.addFill(matchQty); // Update qty remaining of order
                oppositeOrder.addFill(matchQty); // Update qty remaining of opposite order

                // Remove fully filled resting order
                if (oppositeOrder.isFullyFilled()) {
                    // The head is the fully filled order, so poll removes exactly it and keeps
                    // FIFO order.
                    orderQueue.poll(); // Remove from the queue
                    allOrders.remove(oppositeOrder.getOrderId());
                    decrementOpenOrderCount(oppositeOrder.getStudentId());
                }
        }
        // If the queue is empty, remove the price level from the book
        if (orderQueue.isEmpty()) {
            // Removing through the iterator keeps the loop valid; a map remove here would break
            // iteration.
            iter.remove();
        }
    }

        // If submitted order still has quantity, it rests on its own side
        if (order.getQtyRemaining() > 0 && !order.isMarketOrder()) {
            SortedMap<Double, Queue<Order>> myBook = order.getSide().equals("BUY") ? bids : asks;
            // Appended to the tail, so it has lowest time priority at its price.
            myBook.computeIfAbsent(order.getPrice(), p -> new LinkedList<>()).add(order);
            allOrders.put(order.getOrderId(), order);
            incrementOpenOrderCount(order.getStudentId());
        }

        return fills;
    }

    // A market order matches each level at any price; a limit order only where it crosses.
    private boolean crosses(Order order, double levelPrice) {
        return order.isMarketOrder()
            || (order.getSide().equals("BUY") && levelPrice <= order.getPrice()) // A buy crosses when the ask is at or below its limit
            || (order.getSide().equals("SELL") && levelPrice >= order.getPrice());
    }

    public synchronized void cancelOrder(String orderId){
        // Unknown or already filled ids are ignored silently.
        Order order = allOrders.remove(orderId); // Remove from quick lookup
        if (order != null){
            // Remove from the queue on the order's own side of the book
            SortedMap<Double, Queue<Order>> book = order.getSide().equals("BUY") ? bids : asks;
            Queue<Order> queue = book.get(order.getPrice());
            if (queue != null){
                // Linear scan of the level queue.
                queue.remove(order);
                if (queue.isEmpty()){
                    book.remove(order.getPrice()); // No more things at this price
                }
            }
            decrementOpenOrderCount(order.getStudentId());
        }
    }

    public synchronized MarketSnapshot getSnapshot(){
        // An empty side reports 0.0, matching the MarketSnapshot convention.
        Double bestBid = bids.isEmpty() ? 0.0 : bids.firstKey();
        Double bestAsk = asks.isEmpty() ? 0.0 : asks.firstKey();
        // Size is the sum of remaining qty at the best level only, not the whole side.
        int bidSize = bids.isEmpty() ? 0 : bids.get(bestBid).stream().mapToInt(Order::getQtyRemaining).sum();
        int askSize = asks.isEmpty() ? 0 : asks.get(bestAsk).stream().mapToInt(Order::getQtyRemaining).sum();
        
        List<MarketSnapshot.LevelEntry> bidLevels = new ArrayList<>();
        for (Map.Entry<Double, Queue<Order>> entry : bids.entrySet()) {
            int qty = entry.getValue().stream().mapToInt(Order::getQtyRemaining).sum();
            bidLevels.add(new MarketSnapshot.LevelEntry(entry.getKey(), qty));
        }

        List<MarketSnapshot.LevelEntry> askLevels = new ArrayList<>();
        for (Map.Entry<Double, Queue<Order>> entry : asks.entrySet()) {
            int qty = entry.getValue().stream().mapToInt(Order::getQtyRemaining).sum();
            askLevels.add(new MarketSnapshot.LevelEntry(entry.getKey(), qty));
        }

        return new MarketSnapshot(bestBid, bestAsk, bidSize, askSize, bidLevels, askLevels);
    }

    // Simple mid-price calculation
    public synchronized double getMidPrice() {
        Double bestBid = bids.isEmpty() ? 0.0 : bids.firstKey();
        Double bestAsk = asks.isEmpty() ? 0.0 : asks.firstKey();
        // A real price of 0.0 is indistinguishable from an empty side here.
        if (bestBid == 0.0 && bestAsk == 0.0) return 0.0;
        if (bestBid == 0.0) return bestAsk; // Only sellers
        if (bestAsk == 0.0) return bestBid; // Only buyers
        return (bestBid + bestAsk) / 2.0;
    }

    public synchronized int getTotalOrders() {
        return allOrders.size();
    }
}
