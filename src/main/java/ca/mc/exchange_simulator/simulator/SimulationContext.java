/*
 * Holds the mutable state of one run and is shared by the engine, the event manager and every bot,
 * which read the step, fundamental value and random source from it. The constructor takes the
 * fundamental value and volatility from the scenario's market config. MarketMaker.decide reads the
 * event manager, so setEventManager must come before any bot decides. Team trades enter through
 * updateInventoryAndPnL, which moves cash and inventory; getEquity and getPnL turn those into
 * equity and append each value to the equity curve. Fills take two paths: addFills collects them
 * until clearStepFills, and recordFill keeps only the team's fills for the whole run.
 */
package ca.mc.exchange_simulator.simulator;

import ca.mc.exchange_simulator.core.DeterministicRandom;
import ca.mc.exchange_simulator.core.Fill;
import ca.mc.exchange_simulator.core.OrderBook;
import ca.mc.exchange_simulator.scenario.ScenarioConfig;
import ca.mc.exchange_simulator.traders.BaseTrader;
import ca.mc.exchange_simulator.traders.MarketMaker;
import ca.mc.exchange_simulator.traders.SpikingTrader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The state of one run: its book, random source, bots, step clock, and the team's position, cash and
 * fills.
 */
public class SimulationContext {
    /**
     * Starting cash, the base the run's PnL is measured against.
     */
    static final double INITIAL_CASH = 100000.0;

    private final String runId;
    /**
     * recordFill compares each fill's owner against this id.
     */
    private final String studentId;
    private final ScenarioConfig scenario;
    private final OrderBook orderBook = new OrderBook();
    /**
     * Seeded from the scenario seed and shared with SpikingTrader and the event manager, so the
     * order in which they draw fixes the run's outcome.
     */
    private final DeterministicRandom rng;
    /**
     * The constructor does not set this field; it must be set before any bot decides.
     */
    private EventManager eventManager;
    private final List<BaseTrader> traders = new ArrayList<>();

    private int currentStep = 0;
    private long stepStart;
    /**
     * Sum of every millis value passed to addTime; nothing here resets it.
     */
    private long accumulatedTime = 0;

    // Fills of the team's and the scripted orders since the last step, and all fills that belong to
    // the team
    private final List<Fill> stepFills = new ArrayList<>();
    private final List<Fill> allFills = new ArrayList<>();

    /**
     * Falls on buys and rises on sells, so it can exceed the starting value or go negative.
     */
    private double cash = INITIAL_CASH;
    private int inventory = 0;
    /**
     * Largest absolute inventory seen so far; a short of 400 sets it to 400, the same as a long of
     * 400.
     */
    private int maxInventory = 0;
    /**
     * Grows by one on every getEquity call, including the one inside getPnL, so its length counts
     * calls, not steps.
     */
    private final List<Double> equityCurve = new ArrayList<>();
    private int aggressiveVolume = 0;

    private double currentVolatility;
    private double fundamentalValue;

    private boolean blowup = false;
    private String blowupReason;

    public SimulationContext(String runId, String studentId, String scenarioId, long seed, ScenarioConfig scenario) {
        this.runId = runId;
        this.studentId = studentId;
        this.scenario = scenario;
        this.rng = new DeterministicRandom(seed);
        // Both initialPrice and volatility must be present and numeric: a missing key unboxes null
        // and throws NullPointerException, and a non-number throws ClassCastException.
        Map<String, Object> marketConfig = scenario.getMarketConfig();
        this.fundamentalValue = ((Number) marketConfig.get("initialPrice")).doubleValue();
        this.currentVolatility = ((Number) marketConfig.get("volatility")).doubleValue();
    }

    /**
     * Builds the bots from the scenario's traders map: market makers mm_0.. first, then spiking
     * traders spiker_0..
     */
    public void initializeTraders() {
        // The traders map must hold marketMakers and spikingTraders, each with count and size, and
        // halfSpread or activationProbability respectively; a missing entry throws
        // NullPointerException, and a count of 0 adds no bots.
        Map<String, Number> makers = traderConfig("marketMakers");
        for (int i = 0; i < makers.get("count").intValue(); i++) {
            // Ids come from the loop index, so a count of 3 gives mm_0, mm_1 and mm_2; MarketMaker
            // builds its quote ids from these.
            traders.add(new MarketMaker("mm_" + i, this,
                    makers.get("halfSpread").doubleValue(), makers.get("size").intValue()));
        }
        Map<String, Number> spikers = traderConfig("spikingTraders");
        for (int i = 0; i < spikers.get("count").intValue(); i++) {
            traders.add(new SpikingTrader("spiker_" + i, this,
                    spikers.get("activationProbability").doubleValue(), spikers.get("size").intValue()));
        }
    }

    /**
     * The cast to a map of Number is unchecked, so a value of the wrong type fails only when an
     * entry is read.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Number> traderConfig(String kind) {
        return (Map<String, Number>) scenario.getTraders().get(kind);
    }

    /**
     * A BUY adds qty to inventory and pays price times qty; a SELL does the reverse.
     */
    public void updateInventoryAndPnL(double price, int qty, String side) {
        // Only the exact string BUY counts as a buy; any other side, including null, is treated as
        // a sell.
        int signedQty = "BUY".equals(side) ? qty : -qty;
        inventory += signedQty;
        // Example: SELL 400 at 100.0 gives a signedQty of -400 and raises cash by 40000; BUY 100
        // at 98.0 then lowers it by 9800.
        cash -= signedQty * price;
        maxInventory = Math.max(maxInventory, Math.abs(inventory));
    }

    /**
     * Cash plus inventory at the mark price; each value computed is appended to the equity curve.
     */
    public double getEquity(double markPrice) {
        // Inventory may be negative: a short of 300 marked at 101.0 takes 30300 off cash.
        double equity = cash + inventory * markPrice;
        // Every call appends to the curve, even one made only to read the value.
        equityCurve.add(equity);
        return equity;
    }

    public double getPnL() {
        // Marks at the current fundamental value and so adds one point to the curve; cash 130200,
        // inventory -300 and fundamental 95.0 give 130200 - 28500 - 100000 = 1700.
        return getEquity(fundamentalValue) - INITIAL_CASH;
    }

    public void updateFundamentalValue(double delta) {
        // The delta is added with no bound, so the value can reach zero or go below it.
        fundamentalValue += delta;
    }

    public void addTime(long millis) {
        accumulatedTime += millis;
    }

    public void addFills(List<Fill> fills) {
        // Fills accumulate across calls until clearStepFills runs, so the caller must clear the
        // list each step or older fills stay in it.
        stepFills.addAll(fills);
    }

    public void clearStepFills() {
        stepFills.clear();
    }

    /**
     * Keeps the fills that belong to the team; bot fills are not part of the run's record.
     */
    public void recordFill(Fill fill) {
        // Calls equals on the fill's student id, so a fill with a null student id throws
        // NullPointerException.
        if (fill.getStudentId().equals(studentId)) {
            allFills.add(fill);
        }
    }

    public void incrementAggressiveVolume(int qty) {
        aggressiveVolume += qty;
    }

    public String getRunId() { return runId; }
    public String getStudentId() { return studentId; }
    public ScenarioConfig getScenario() { return scenario; }
    public OrderBook getOrderBook() { return orderBook; }
    public DeterministicRandom getRng() { return rng; }

    public EventManager getEventManager() { return eventManager; }
    public void setEventManager(EventManager eventManager) { this.eventManager = eventManager; }

    /**
     * Returns the live list rather than a copy, so callers that change it change the run's bots.
     */
    public List<BaseTrader> getTraders() { return traders; }

    public int getCurrentStep() { return currentStep; }
    public void setCurrentStep(int currentStep) { this.currentStep = currentStep; }

    public long getStepStart() { return stepStart; }
    public void setStepStart(long stepStart) { this.stepStart = stepStart; }
    public long getAccumulatedTime() { return accumulatedTime; }

    /**
     * Both fill getters return the live lists, so callers see later additions and clears.
     */
    public List<Fill> getStepFills() { return stepFills; }
    public List<Fill> getAllFills() { return allFills; }

    public int getInventory() { return inventory; }
    public int getMaxInventory() { return maxInventory; }
    public List<Double> getEquityCurve() { return equityCurve; }
    public int getAggressiveVolume() { return aggressiveVolume; }

    public double getCurrentVolatility() { return currentVolatility; }
    public void setCurrentVolatility(double currentVolatility) { this.currentVolatility = currentVolatility; }
    public double getFundamentalValue() { return fundamentalValue; }

    public boolean isBlowup() { return blowup; }
    public void setBlowup(boolean blowup) { this.blowup = blowup; }
    public String getBlowupReason() { return blowupReason; }
    public void setBlowupReason(String blowupReason) { this.blowupReason = blowupReason; }
}
