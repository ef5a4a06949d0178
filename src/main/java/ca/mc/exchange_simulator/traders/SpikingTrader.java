/*
 * Bot that, on each decide call, draws once from the run's shared random source and fires only
 * when the draw is below its activation probability; it then draws again to pick a side and sends
 * one market order of its fixed size.
 */
package ca.mc.exchange_simulator.traders;

import ca.mc.exchange_simulator.core.DeterministicRandom;
import ca.mc.exchange_simulator.core.MarketSnapshot;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.simulator.SimulationContext;

import java.util.List;

/**
 * Now and then sends one large market order on a random side; how often is its activation
 * probability, drawn each step from the run's random source.
 */
public class SpikingTrader extends BaseTrader {
    private double activationProbability;
    private final int size;

    public SpikingTrader(String traderId, SimulationContext context, double activationProbability, int size) {
        super(traderId, context);
        this.activationProbability = activationProbability;
        this.size = size;
    }

    @Override
    public List<Order> decide(MarketSnapshot snapshot) {
        DeterministicRandom rng = context.getRng();
        // nextDouble lies in [0, 1), so a probability of 0.0 never fires and 1.0 always fires; a
        // skipped step uses up only one draw.
        if (rng.nextDouble() >= activationProbability) {
            return List.of();
        }
        String side = rng.nextBoolean() ? "BUY" : "SELL";
        // The id is the trader id plus the step, so spiker_0 at step 5 sends spiker_0_5.
        Order order = new Order(getTraderId(), getTraderId() + "_" + context.getCurrentStep(), side, 0.0, size);
        order.setMarketOrder(true);
        return List.of(order);
    }

    public double getActivationProbability() { return activationProbability; }
    /**
     * Unlike size, the probability can be changed during a run.
     */
    public void setActivationProbability(double activationProbability) { this.activationProbability = activationProbability; }
}
