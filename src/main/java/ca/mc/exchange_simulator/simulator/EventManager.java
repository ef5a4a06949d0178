/*
 * Applies scripted market events to one simulation run at the steps they name. The engine calls
 * triggerAtStep once per step. It first expires any timed effects whose end step has arrived, then
 * runs every event whose trigger step equals the current step, choosing the handler by the event's
 * type string. Some events push market orders straight into the shared order book and add the
 * fills to the run context. Others only change state: values held here (spread multiplier, ETP
 * flag, paused market-maker ids), or the context's volatility and its traders' settings. Timed
 * effects mark themselves inactive by setting their end step back to -1.
 */
package ca.mc.exchange_simulator.simulator;

import ca.mc.exchange_simulator.core.DeterministicRandom;
import ca.mc.exchange_simulator.core.Fill;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.core.OrderBook;
import ca.mc.exchange_simulator.traders.BaseTrader;
import ca.mc.exchange_simulator.traders.MarketMaker;
import ca.mc.exchange_simulator.traders.SpikingTrader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManager {

    private static final Logger logger = LoggerFactory.getLogger(EventManager.class);

    /**
     * Events scanned on every step; never null, because the constructor substitutes an empty list.
     */
    private List<SimulationEvent> events;
    private OrderBook orderBook;
    private DeterministicRandom rng;
    private SimulationContext context;

    // Placeholder for previous volume per minute
    private Map<String, Double> lastMinuteVolume = new HashMap<>();

    // Event state tracking
    private double liquidityCrisisMultiplier = 1.0; // Spread multiplier during crisis
    /**
     * Step at which the crisis multiplier reverts to 1.0, with -1 meaning no crisis is running;
     * for example a crisis triggered at step 40 lasting 10 steps ends at step 50.
     */
    private int liquidityCrisisEndStep = -1;
    /**
     * Never cleared in this class once set, so every later VOL_PRODUCT_REBALANCE event becomes a
     * no-op for the rest of the run.
     */
    private boolean etpAccelerated = false;
    private int liquidityShockEndStep = -1;
    /**
     * Ids reported by isMarketMakerPaused until the shock ends; all of them are cleared together.
     */
    private Set<String> pausedMarketMakers = new HashSet<>();
    private int spikingProbabilityEndStep = -1;
    /**
     * Probability saved before the first change, with -1.0 meaning nothing is saved; a second
     * change made before a restore keeps this first saved value instead of capturing the already
     * changed one.
     */
    private double originalSpikingProbability = -1.0;

    /**
     * A null event list is replaced by an empty one so triggerAtStep can iterate without a null
     * check.
     */
    public EventManager(List<SimulationEvent> events, OrderBook orderBook, DeterministicRandom rng, SimulationContext context) {
        this.events = (events != null) ? events : new ArrayList<>();
        this.orderBook = orderBook;
        this.rng = rng;
        this.context = context;
    }

    /**
     * Expiry checks run before new events, so if an effect ends on the same step a new event of
     * that kind fires, the old one is reset first and the new one then holds for its full
     * duration; the > 0 guard keeps the -1 sentinel from counting as an end step.
     */
    public void triggerAtStep(int step) {
        // Check if liquidity crisis has ended
        if (step >= liquidityCrisisEndStep && liquidityCrisisEndStep > 0) {
            liquidityCrisisMultiplier = 1.0;
            liquidityCrisisEndStep = -1;
            logger.info("LIQUIDITY CRISIS ENDED at step {}", step);
        }

        // Check if liquidity shock has ended - resume paused Market Makers
        if (step >= liquidityShockEndStep && liquidityShockEndStep > 0) {
            resumePausedMarketMakers();
            liquidityShockEndStep = -1;
            logger.info("LIQUIDITY SHOCK ENDED at step {} - Market Makers resumed", step);
        }

        // Check if spiking probability duration has ended - restore original probability
        if (step >= spikingProbabilityEndStep && spikingProbabilityEndStep > 0) {
            restoreSpikingProbability();
            spikingProbabilityEndStep = -1;
            logger.info("SPIKING PROBABILITY restored to original at step {}", step);
        }

        // Scan for events triggered at this step
        for (SimulationEvent event : events) {
            if (event.getTriggerStep() == step) {
                executeEvent(event);
            }
        }
    }

    /**
     * Type strings that match no branch are silently ignored; the comparison is case-sensitive and
     * tolerates a null type because the literal is the receiver.
     */
    private void executeEvent(SimulationEvent event) {
        if ("SELL_ALGORITHM".equals(event.getType())) {
            executeSellAlgorithm(event);
        } else if ("RECOVERY_SUPPORT".equals(event.getType())) {
            executeRecoverySupport(event);
        } else if ("VOLATILITY_CHANGE".equals(event.getType())) {
            executeVolatilityChange(event);
        } else if ("VOL_PRODUCT_REBALANCE".equals(event.getType())) {
            executeVolProductRebalance(event);
        } else if ("LIQUIDITY_CRISIS".equals(event.getType())) {
            executeLiquidityCrisis(event);
        } else if ("ETP_ACCELERATION".equals(event.getType())) {
            executeEtpAcceleration(event);
        } else if ("LIQUIDITY_SHOCK".equals(event.getType())) {
            executeLiquidityShock(event);
        } else if ("SPIKING_PROBABILITY_CHANGE".equals(event.getType())) {
            executeSpikingProbabilityChange(event);
        }
    }

    private void executeSellAlgorithm(SimulationEvent event) {
        logger.warn("FLASH CRASH TRIGGER: Sell Algorithm activated");

        // Integer division drops the remainder: a total of 1005 gives ten orders of 100, so 5
        // shares are never sent, and a total below 10 gives orders of size zero.
        int orderSize = event.getTotalVolume() / 10; // Split into multiple orders
        for (int i = 0; i < 10; i++) {
            Order order = new Order(
                    "crash_admin",
                    "crash_order_" + i,
                    "SELL",
                    0.0, // Market order
                    orderSize
            );
            order.setMarketOrder(true);

            // A failing order is only logged and the loop continues, so one rejection does not
            // stop the remaining sells.
            try {
                List<Fill> fills = orderBook.submitOrder(order);
                context.addFills(fills);
                // Matched quantity is computed as the original size minus what remains on the
                // order after submission.
                logger.warn("Crash order {}: {} shares matched", i, order.getQty() - order.getQtyRemaining());
            } catch (Exception e) {
                logger.warn("Crash order {} failed: {}", i, e.getMessage());
            }
        }
    }

    /**
     * Sends the whole volume as a single market buy rather than splitting it, under the same fixed
     * order id each time this event fires.
     */
    private void executeRecoverySupport(SimulationEvent event) {
        logger.info("Recovery support: Buying {}", event.getTotalVolume());

        Order order = new Order(
                "recovery_admin",
                "recovery_order",
                "BUY",
                0.0, // Market order
                event.getTotalVolume()
        );
        order.setMarketOrder(true);

        try {
            List<Fill> fills = orderBook.submitOrder(order);
            context.addFills(fills);
            logger.info("Recovery: {} fills executed", fills.size());
        } catch (Exception e) {
            logger.warn("Recovery order failed: {}", e.getMessage());
        }
    }

    /**
     * Only replaces the context's volatility; the engine reads that value later in the same
     * advanceStep call when drawing the fundamental-value move, so the change affects the step it
     * fires on.
     */
    private void executeVolatilityChange(SimulationEvent event) {
        double oldVolatility = context.getCurrentVolatility();
        double newVolatility = event.getNewVolatility();

        // Update volatility in the simulation context
        context.setCurrentVolatility(newVolatility);

        logger.info("VOLATILITY CHANGE: {} -> {} at step {} - {}",
                oldVolatility, newVolatility, event.getTriggerStep(), event.getDescription());
    }

    /**
     * Splits the volume into 15 market buys, each under its own owner id and an order id that
     * includes the trigger step so repeated rebalances get distinct ids; for example 3000 shares
     * gives 15 orders of 200.
     */
    private void executeVolProductRebalance(SimulationEvent event) {
        // This event provides forced buying pressure, but is skipped if ETPs are accelerated
        if (etpAccelerated) {
            logger.info("Vol product rebalance skipped - ETPs accelerated");
            return;
        }

        logger.warn("VOL PRODUCT REBALANCE: Forced buying pressure - {}", event.getDescription());

        int orderSize = event.getTotalVolume() / 15; // Split into multiple orders
        for (int i = 0; i < 15; i++) {
            Order order = new Order(
                    "vol_etp_" + i,
                    "vol_rebal_" + event.getTriggerStep() + "_" + i,
                    "BUY",
                    0.0, // Market order
                    orderSize
            );
            order.setMarketOrder(true);

            try {
                List<Fill> fills = orderBook.submitOrder(order);
                context.addFills(fills);
                logger.warn("Vol product buy {}: {} fills executed (forced rebalance)", i, fills.size());
            } catch (Exception e) {
                logger.warn("Vol product buy {} failed: {}", i, e.getMessage());
            }
        }
    }

    /**
     * Only records the multiplier and end step, which getLiquidityCrisisMultiplier exposes; a
     * second crisis before the first ends overwrites both values rather than stacking them.
     */
    private void executeLiquidityCrisis(SimulationEvent event) {
        liquidityCrisisMultiplier = event.getSpreadMultiplier();
        liquidityCrisisEndStep = event.getTriggerStep() + event.getDurationSteps();

        logger.error("LIQUIDITY CRISIS: Spreads widening {}x until step {} - {}",
                liquidityCrisisMultiplier, liquidityCrisisEndStep, event.getDescription());
    }

    /**
     * Sets a flag that nothing in this class resets, so it suppresses every later vol-product
     * rebalance.
     */
    private void executeEtpAcceleration(SimulationEvent event) {
        etpAccelerated = true;

        logger.error("ETP ACCELERATION EVENT: Inverse-vol products terminated - {}", event.getDescription());
        logger.error("Short-vol ETPs have lost 80%+ NAV and are being liquidated");
    }

    /**
     * Pauses the first reduction MarketMaker instances in trader-list order. A reduction larger
     * than the number of market makers pauses them all, and zero or a negative value pauses none.
     * A second shock before the first ends moves the shared end step.
     */
    private void executeLiquidityShock(SimulationEvent event) {
        int reduction = event.getMmCountReduction();
        liquidityShockEndStep = event.getTriggerStep() + event.getDurationSteps();

        logger.warn("LIQUIDITY SHOCK: {} Market Makers withdrawing until step {} - {}",
                reduction, liquidityShockEndStep, event.getDescription());

        // Track which Market Makers to pause
        int paused = 0;
        for (BaseTrader trader : context.getTraders()) {
            if (trader instanceof MarketMaker && paused < reduction) {
                pausedMarketMakers.add(trader.getTraderId());
                paused++;
            }
        }
        logger.warn("Paused {} Market Makers: {}", paused, pausedMarketMakers);
    }

    /**
     * Clears every paused id at once, so all market makers resume together regardless of which
     * shock paused them.
     */
    private void resumePausedMarketMakers() {
        logger.info("Resuming {} Market Makers", pausedMarketMakers.size());
        pausedMarketMakers.clear();
    }

    /**
     * Changes the spiking probability for all SpikingTrader bots.
     * This makes spikes more/less likely during the event duration.
     */
    private void executeSpikingProbabilityChange(SimulationEvent event) {
        double newProbability = event.getNewSpikingProbability();
        // A later change made before this one ends moves the end step, and the eventual restore
        // uses the probability saved before the first change.
        spikingProbabilityEndStep = event.getTriggerStep() + event.getDurationSteps();

        logger.warn("SPIKING PROBABILITY CHANGE: Changing to {} until step {} - {}",
                newProbability, spikingProbabilityEndStep, event.getDescription());

        // Modify all SpikingTrader bots
        for (BaseTrader trader : context.getTraders()) {
            if (trader instanceof SpikingTrader) {
                SpikingTrader spiker = (SpikingTrader) trader;

                // Store original if this is first time
                if (originalSpikingProbability < 0) {
                    // Only the first spiking trader's value is saved, so all spiking traders are
                    // later restored to that one value even if they started with different
                    // probabilities.
                    originalSpikingProbability = spiker.getActivationProbability();
                }

                spiker.setActivationProbability(newProbability);
            }
        }
    }

    /**
     * Restores original spiking probability after the event duration ends.
     */
    private void restoreSpikingProbability() {
        // Does nothing when no probability was saved; after restoring, the sentinel is reset so
        // the next change captures a fresh original.
        if (originalSpikingProbability >= 0) {
            for (BaseTrader trader : context.getTraders()) {
                if (trader instanceof SpikingTrader) {
                    SpikingTrader spiker = (SpikingTrader) trader;
                    spiker.setActivationProbability(originalSpikingProbability);
                }
            }
            originalSpikingProbability = -1.0;
        }
    }

    public double getLiquidityCrisisMultiplier() {
        return liquidityCrisisMultiplier;
    }

    public boolean isEtpAccelerated() {
        return etpAccelerated;
    }

    /**
     * True for an id only from a shock's trigger step until the step at which that shock ends.
     */
    public boolean isMarketMakerPaused(String traderId) {
        return pausedMarketMakers.contains(traderId);
    }
}
