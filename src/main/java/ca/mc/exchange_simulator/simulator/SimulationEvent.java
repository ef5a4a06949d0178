/*
 * Plain data holder for one scripted event, read by the event manager; which fields matter depends
 * on the type string, and numeric fields an event does not set stay at zero.
 */
package ca.mc.exchange_simulator.simulator;

public class SimulationEvent {
    private String type; // "SELL_ALGORITHM", "RECOVERY_SUPPORT", "VOLATILITY_CHANGE", "VOL_PRODUCT_REBALANCE", "LIQUIDITY_CRISIS", "ETP_ACCELERATION", "LIQUIDITY_SHOCK", "SPIKING_PROBABILITY_CHANGE"
    /**
     * Step at which the event fires; the step number must match it exactly for the event to run.
     */
    private int triggerStep;
    /**
     * Total shares for order-placing events; split events divide it evenly across their orders and
     * drop the remainder.
     */
    private int totalVolume;
    private double volumePercentage;
    private int executionInterval;
    private String description;

    // For VOLATILITY_CHANGE
    private double newVolatility;

    // For LIQUIDITY_CRISIS
    private double spreadMultiplier;
    /**
     * Also read by LIQUIDITY_SHOCK and SPIKING_PROBABILITY_CHANGE; it is added to the trigger step
     * to give the step at which the effect ends, so 0 makes the effect end on the next step that
     * reaches it.
     */
    private int durationSteps;

    // For LIQUIDITY_SHOCK
    private int mmCountReduction;

    // For SPIKING_PROBABILITY_CHANGE
    // Changes the spiking probability for all spiker bots during an event
    private double newSpikingProbability;

    // Getters and Setters
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public int getTriggerStep() { return triggerStep; }
    public void setTriggerStep(int triggerStep) { this.triggerStep = triggerStep; }

    public int getTotalVolume() { return totalVolume; }
    public void setTotalVolume(int totalVolume) { this.totalVolume = totalVolume; }

    public double getVolumePercentage() { return volumePercentage; }
    public void setVolumePercentage(double volumePercentage) { this.volumePercentage = volumePercentage; }

    public int getExecutionInterval() { return executionInterval; }
    public void setExecutionInterval(int executionInterval) { this.executionInterval = executionInterval; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /**
     * Replaces the run's volatility outright rather than scaling it.
     */
    public double getNewVolatility() { return newVolatility; }
    public void setNewVolatility(double newVolatility) { this.newVolatility = newVolatility; }

    public double getSpreadMultiplier() { return spreadMultiplier; }
    public void setSpreadMultiplier(double spreadMultiplier) { this.spreadMultiplier = spreadMultiplier; }

    public int getDurationSteps() { return durationSteps; }
    public void setDurationSteps(int durationSteps) { this.durationSteps = durationSteps; }

    /**
     * Number of market makers to pause, taken from the start of the trader list.
     */
    public int getMmCountReduction() { return mmCountReduction; }
    public void setMmCountReduction(int mmCountReduction) { this.mmCountReduction = mmCountReduction; }

    /**
     * Probability set on every spiking trader for the event's duration, after which the saved
     * original value is restored.
     */
    public double getNewSpikingProbability() { return newSpikingProbability; }
    public void setNewSpikingProbability(double newSpikingProbability) { this.newSpikingProbability = newSpikingProbability; }
}
