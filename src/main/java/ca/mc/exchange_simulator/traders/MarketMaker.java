package ca.mc.exchange_simulator.traders;

import ca.mc.exchange_simulator.core.CancelOrder;
import ca.mc.exchange_simulator.core.MarketSnapshot;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.simulator.EventManager;
import ca.mc.exchange_simulator.simulator.SimulationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Quotes one bid and one ask around the run's fundamental value each step, replacing the quotes it
 * still has resting. A liquidity crisis widens the quotes; a liquidity shock pauses it.
 */
public class MarketMaker extends BaseTrader {
    private final double halfSpread;
    private final int size;
    private final List<String> quoteIds = new ArrayList<>();

    public MarketMaker(String traderId, SimulationContext context, double halfSpread, int size) {
        super(traderId, context);
        this.halfSpread = halfSpread;
        this.size = size;
    }

    @Override
    public List<Order> decide(MarketSnapshot snapshot) {
        List<Order> orders = new ArrayList<>();
        // Ids of quotes already filled are ignored by the book's cancel.
        for (String quoteId : quoteIds) {
            orders.add(new CancelOrder(getTraderId(), "cancel_" + quoteId, quoteId));
        }
        // Cleared before the pause check, so a paused maker keeps nothing resting once its cancels
        // are applied.
        quoteIds.clear();

        EventManager events = context.getEventManager();
        if (events.isMarketMakerPaused(getTraderId())) {
            return orders;
        }
        // For example, halfSpread 0.05 with multiplier 4.0 gives offset 0.2, so quotes are 99.8
        // and 100.2 around 100.0.
        double offset = halfSpread * events.getLiquidityCrisisMultiplier();
        // Ids are unique per trader and step, such as "mm_0_3_bid", so a cancel targets one quote
        // only.
        String prefix = getTraderId() + "_" + context.getCurrentStep();
        orders.add(quote(prefix + "_bid", "BUY", context.getFundamentalValue() - offset));
        orders.add(quote(prefix + "_ask", "SELL", context.getFundamentalValue() + offset));
        return orders;
    }

    private Order quote(String orderId, String side, double price) {
        quoteIds.add(orderId);
        // Rounds to cents: 99.9500001 becomes 99.95.
        return new Order(getTraderId(), orderId, side, Math.round(price * 100) / 100.0, size);
    }
}
