/*
 * Builds each context from inline scenario JSON with three market makers and one spiker whose
 * probability is 0.0, so the bots change behaviour only when an event fires. Events are fired by
 * calling triggerAtStep directly with chosen steps, and bots decide on the current book snapshot
 * outside any engine loop, so each test controls the step and timing itself.
 */
package ca.mc.exchange_simulator.simulator;

import static org.assertj.core.api.Assertions.assertThat;

import ca.mc.exchange_simulator.core.CancelOrder;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.core.OrderBook;
import ca.mc.exchange_simulator.scenario.ScenarioConfig;
import ca.mc.exchange_simulator.traders.BaseTrader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.Test;

/**
 * Scripted events and how the bots answer them, on a context wired as SimulationEngine.startRun wires it.
 */
class EventManagerTest {

    /**
     * The events argument is spliced in as the specialEvents array; the fixed seed of 7 keeps the
     * random draws the same on every run.
     */
    private static SimulationContext start(String events) throws Exception {
        ScenarioConfig scenario = new ObjectMapper().readValue("""
                {"id": "test", "seed": 7, "durationSteps": 50, "stepIntervalMs": 100,
                 "marketConfig": {"initialPrice": 100.0, "volatility": 0.5},
                 "traders": {"marketMakers": {"count": 3, "halfSpread": 0.05, "size": 500},
                             "spikingTraders": {"count": 1, "activationProbability": 0.0, "size": 2000}},
                 "specialEvents": %s}""".formatted(events), ScenarioConfig.class);
        SimulationContext context = new SimulationContext("run", "team", "test", scenario.getSeed(), scenario);
        // The event manager is set before any bot decides, because MarketMaker.decide reads it.
        context.setEventManager(new EventManager(scenario.getSpecialEvents(), context.getOrderBook(), context.getRng(), context));
        context.initializeTraders();
        return context;
    }

    /**
     * The index follows the order of initializeTraders: 0 to 2 are mm_0 to mm_2, and 3 is
     * spiker_0.
     */
    private static List<Order> decide(SimulationContext context, int traderIndex) {
        BaseTrader trader = context.getTraders().get(traderIndex);
        return trader.decide(context.getOrderBook().getSnapshot());
    }

    private static List<Order> newQuotes(List<Order> orders) {
        return orders.stream().filter(o -> !(o instanceof CancelOrder)).toList();
    }

    @Test
    void marketMakerQuotesAroundFundamentalAndReplacesItsQuotes() throws Exception {
        SimulationContext context = start("[]");
        assertThat(context.getTraders()).extracting(BaseTrader::getTraderId)
                .containsExactly("mm_0", "mm_1", "mm_2", "spiker_0");

        List<Order> first = decide(context, 0);
        // A half spread of 0.05 around 100.0 gives 99.95 and 100.05 at size 500, and the first
        // call has nothing to cancel.
        assertThat(first).extracting(Order::getSide, Order::getPrice, Order::getQty)
                .containsExactly(Tuple.tuple("BUY", 99.95, 500),
                        Tuple.tuple("SELL", 100.05, 500));

        // The step is raised so the new quote ids differ from the first ones, for example
        // mm_0_1_bid rather than mm_0_0_bid.
        context.setCurrentStep(1);
        List<Order> second = decide(context, 0);
        // Every quote from the first call must be cancelled, in the order it was sent.
        assertThat(second).filteredOn(o -> o instanceof CancelOrder)
                .extracting(o -> ((CancelOrder) o).getTargetOrderId())
                .containsExactlyElementsOf(first.stream().map(Order::getOrderId).toList());
        assertThat(newQuotes(second)).hasSize(2);
    }

    @Test
    void liquidityShockPausesMarketMakersUntilItEnds() throws Exception {
        SimulationContext context = start("[{\"type\": \"LIQUIDITY_SHOCK\", \"triggerStep\": 3, \"mmCountReduction\": 2, \"durationSteps\": 5}]");
        EventManager events = context.getEventManager();

        // A reduction of 2 pauses mm_0 and mm_1 while mm_2 keeps quoting.
        events.triggerAtStep(3);
        assertThat(newQuotes(decide(context, 0))).isEmpty();
        assertThat(newQuotes(decide(context, 1))).isEmpty();
        assertThat(newQuotes(decide(context, 2))).hasSize(2);

        // Trigger step 3 plus a duration of 5 ends the shock at step 8.
        events.triggerAtStep(8);
        assertThat(newQuotes(decide(context, 0))).hasSize(2);
    }

    @Test
    void liquidityCrisisWidensTheQuotesUntilItEnds() throws Exception {
        SimulationContext context = start("[{\"type\": \"LIQUIDITY_CRISIS\", \"triggerStep\": 2, \"spreadMultiplier\": 4.0, \"durationSteps\": 10}]");

        context.getEventManager().triggerAtStep(2);
        // A multiplier of 4.0 on the 0.05 half spread gives an offset of 0.2, so the quotes are
        // 99.8 and 100.2.
        assertThat(newQuotes(decide(context, 0))).extracting(Order::getPrice).containsExactly(99.8, 100.2);

        // Step 2 plus a duration of 10 ends the crisis at 12, and the offset returns to 0.05.
        context.getEventManager().triggerAtStep(12);
        assertThat(newQuotes(decide(context, 0))).extracting(Order::getPrice).containsExactly(99.95, 100.05);
    }

    @Test
    void spikingProbabilityChangeMakesTheSpikerSendMarketOrdersThenRestores() throws Exception {
        SimulationContext context = start("[{\"type\": \"SPIKING_PROBABILITY_CHANGE\", \"triggerStep\": 1, \"newSpikingProbability\": 1.0, \"durationSteps\": 3}]");
        // At the configured probability of 0.0 the spiker never fires.
        assertThat(decide(context, 3)).isEmpty();

        context.getEventManager().triggerAtStep(1);
        // A probability of 1.0 fires on the next draw, and the size of 2000 comes from the config.
        List<Order> spike = decide(context, 3);
        assertThat(spike).singleElement().satisfies(order -> {
            assertThat(order.isMarketOrder()).isTrue();
            assertThat(order.getQty()).isEqualTo(2000);
        });

        // Triggered at step 1 for 3 steps, the event ends at step 4 and the configured 0.0 is
        // restored.
        context.getEventManager().triggerAtStep(4);
        assertThat(decide(context, 3)).isEmpty();
    }

    @Test
    void scriptedMarketOrdersTradeAtAnyPriceAndNeverRest() throws Exception {
        SimulationContext context = start("""
                [{"type": "SELL_ALGORITHM", "triggerStep": 1, "totalVolume": 3000},
                 {"type": "RECOVERY_SUPPORT", "triggerStep": 2, "totalVolume": 800}]""");
        OrderBook book = context.getOrderBook();
        // The resting bids total 2000 and the asks 1000, all owned by makers rather than the team.
        book.submitOrder(new Order("mm_0", "b1", "BUY", 99.9, 1000));
        book.submitOrder(new Order("mm_1", "b2", "BUY", 99.0, 1000));
        book.submitOrder(new Order("mm_0", "a1", "SELL", 100.1, 500));
        book.submitOrder(new Order("mm_1", "a2", "SELL", 100.3, 500));

        // The sell of 3000 empties both bid levels, its unfilled 1000 does not rest, and the asks
        // are untouched.
        context.getEventManager().triggerAtStep(1);
        assertThat(book.getSnapshot().getBids()).isEmpty();
        assertThat(book.getSnapshot().getAsks()).hasSize(2);

        // The buy of 800 takes 500 at 100.1 and 300 of the 500 at 100.3, leaving one ask level of
        // 200 and no bid.
        context.getEventManager().triggerAtStep(2);
        assertThat(book.getSnapshot().getBids()).isEmpty();
        assertThat(book.getSnapshot().getAsks()).singleElement()
                .satisfies(level -> assertThat(level.qty).isEqualTo(200));
    }
}
