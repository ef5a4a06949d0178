package ca.mc.exchange_simulator.traders;

import ca.mc.exchange_simulator.core.Fill;
import ca.mc.exchange_simulator.core.MarketSnapshot;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.simulator.SimulationContext;

import java.util.List;

/**
 * A simulated trader of one run. Each step the engine asks it for orders; a CancelOrder among them
 * cancels one of its resting orders.
 */
public abstract class BaseTrader {
    private final String traderId;
    protected final SimulationContext context;
    /**
     * Signed position: a BUY fill adds its qty and any other side subtracts it.
     */
    private int position = 0;

    protected BaseTrader(String traderId, SimulationContext context) {
        this.traderId = traderId;
        this.context = context;
    }

    public String getTraderId() { return traderId; }

    /**
     * The returned list may mix new orders with CancelOrder entries.
     */
    public abstract List<Order> decide(MarketSnapshot snapshot);

    public void onFill(Fill fill) {
        position += "BUY".equals(fill.getSide()) ? fill.getQty() : -fill.getQty();
    }
}
