/*
 * Unit tests of the order book's matching, each on a fresh book: a market order sweeping several
 * price levels, a limit order that crosses in part and rests the rest, and self-match prevention.
 * An order that would reach a resting order of its own owner is refused with SelfMatchException
 * before any fill, and the book stays unchanged.
 */
package ca.mc.exchange_simulator.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderBookTest {

    private final OrderBook book = new OrderBook();

    private List<Fill> submit(String owner, String id, String side, double price, int qty) {
        return book.submitOrder(new Order(owner, id, side, price, qty));
    }

    @Test
    void marketOrderSweepsSeveralLevelsAndLeavesNothingResting() {
        submit("mm", "a1", "SELL", 100.0, 100);
        submit("mm", "a2", "SELL", 100.5, 100);
        submit("mm", "a3", "SELL", 101.0, 100);
        Order market = new Order("team", "m1", "BUY", 0.0, 300);
        market.setMarketOrder(true);

        List<Fill> fills = book.submitOrder(market);

        // The fills hold both the maker and taker sides, so only taker fills are kept; the taker
        // pays each level's price, best first.
        assertThat(fills).filteredOn(f -> !f.isMaker()).extracting(Fill::getPrice).containsExactly(100.0, 100.5, 101.0);
        MarketSnapshot snapshot = book.getSnapshot();
        assertThat(snapshot.getAsks()).isEmpty();
        assertThat(snapshot.getBids()).isEmpty();
        assertThat(book.getOpenOrderCount("mm")).isZero();
    }

    @Test
    void limitOrderTakesWhatCrossesAndRestsTheRest() {
        submit("mm", "a1", "SELL", 100.0, 100);
        submit("mm", "a2", "SELL", 102.0, 100);

        // A buy of 300 at 101.0 takes the 100 offered at 100.0, cannot reach 102.0, and rests 200
        // at 101.0 as the new best bid.
        List<Fill> fills = submit("team", "b1", "BUY", 101.0, 300);

        // The two fills are the taker and maker sides of one trade, and the first reports the
        // taker's 200 still unfilled.
        assertThat(fills).hasSize(2);
        assertThat(fills.get(0).getRemainingQty()).isEqualTo(200);
        MarketSnapshot snapshot = book.getSnapshot();
        assertThat(snapshot.getBid()).isEqualTo(101.0);
        assertThat(snapshot.getBidSize()).isEqualTo(200);
        assertThat(snapshot.getAsk()).isEqualTo(102.0);
        assertThat(book.getOpenOrderCount("team")).isEqualTo(1);
    }

    @Test
    void ownRestingOrderIsNeverMatchedAndCancelFreesIt() {
        submit("team", "b1", "BUY", 99.0, 100);

        // At an equal price the sell would cross the team's own bid, so it throws instead of
        // matching, and the bid stays until it is cancelled.
        assertThatThrownBy(() -> submit("team", "s1", "SELL", 99.0, 100)).isInstanceOf(SelfMatchException.class);
        book.cancelOrder("b1");

        assertThat(book.getSnapshot().getBids()).isEmpty();
        assertThat(book.getOpenOrderCount("team")).isZero();
    }

    @Test
    void orderThatWouldReachItsOwnRestingOrderIsRefusedBeforeAnyFill() {
        submit("mm", "a1", "SELL", 99.5, 100);
        submit("team", "a2", "SELL", 100.0, 100); // a level behind another's
        // A buy of 200 would take the 99.5 level and then reach the team's own ask at 100.0, so
        // the whole order is refused and both levels keep 100.
        assertThatThrownBy(() -> submit("team", "b0", "BUY", 100.0, 200)).isInstanceOf(SelfMatchException.class);
        assertThat(book.getSnapshot().getAsks()).extracting(level -> level.qty).containsExactly(100, 100);

        submit("mm", "b1", "BUY", 99.0, 100);
        submit("team", "b2", "BUY", 99.0, 100); // behind another's at the same price
        // A sell of 200 would fill mm's bid and then the team's bid at the same price; a sell of
        // only 100 stops after mm's bid and trades.
        assertThatThrownBy(() -> submit("team", "s1", "SELL", 99.0, 200)).isInstanceOf(SelfMatchException.class);
        assertThat(submit("team", "s2", "SELL", 99.0, 100)).extracting(Fill::getOrderId).containsExactly("s2", "b1");
    }
}
