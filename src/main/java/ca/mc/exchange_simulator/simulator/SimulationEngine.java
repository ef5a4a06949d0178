/*
 * Runs step-driven market simulations, with one SimulationContext per run id held in a concurrent
 * map. startRun builds the context, its event manager and traders, registers the run and
 * broadcasts the opening snapshot. Each advanceStep call does the following in order: adds the
 * student's decision time, fires scripted events, and collects and submits every bot's order. It
 * then moves the fundamental value, checks the student's account limits, and either broadcasts the
 * next snapshot or ends the run. finishRun is reached from the last step, a blowup or
 * terminateRun, and writes the final results to the stored session, while processFills routes each
 * fill to the student's position or to the owning bot.
 */
package ca.mc.exchange_simulator.simulator;

import ca.mc.exchange_simulator.core.CancelOrder;
import ca.mc.exchange_simulator.core.Fill;
import ca.mc.exchange_simulator.core.MarketSnapshot;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.core.SelfMatchException;
import ca.mc.exchange_simulator.event.StudentConnectedEvent;
import ca.mc.exchange_simulator.repository.RunSessionRepository;
import ca.mc.exchange_simulator.scenario.ScenarioConfig;
import ca.mc.exchange_simulator.service.MetricsCalculator;
import ca.mc.exchange_simulator.service.ScenarioService;
import ca.mc.exchange_simulator.traders.BaseTrader;
import ca.mc.exchange_simulator.websocket.MarketDataHandler;
import ca.mc.exchange_simulator.websocket.OrderEntryHandler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SimulationEngine {

    private static final Logger logger = LoggerFactory.getLogger(SimulationEngine.class);

    private final ScenarioService scenarioService;
    private final MarketDataHandler marketDataHandler;

    @Autowired
    private RunSessionRepository runSessionRepository;

    @Autowired
    private MetricsCalculator metricsCalculator;

    /**
     * Injected lazily, so the handler is resolved on first use rather than at construction; it
     * sends error and fill messages and closes a run's client sessions.
     */
    @Autowired
    @Lazy
    private OrderEntryHandler orderEntryHandler;

    /**
     * Keyed by run id; a run is present only between startRun and finishRun, and the public entry
     * points look the run up here and skip or return null for unknown ids.
     */
    private Map<String, SimulationContext> activeRuns = new ConcurrentHashMap<>();

    @Autowired
    public SimulationEngine(ScenarioService scenarioService, MarketDataHandler marketDataHandler) {
        this.scenarioService = scenarioService;
        this.marketDataHandler = marketDataHandler;
    }

    /**
     * An unknown scenario is logged and no run is created. The event manager is attached before
     * traders are initialized, and the context is registered before the first snapshot goes out
     * for its current step.
     */
    public void startRun(String runId, String studentId, String scenarioId) {
        ScenarioConfig scenario = scenarioService.load(scenarioId);
        if (scenario == null) {
            logger.error("Scenario not found: {}", scenarioId);
            return;
        }

        SimulationContext context = new SimulationContext(runId, studentId, scenarioId, scenario.getSeed(), scenario);
        EventManager eventManager = new EventManager(
                scenario.getSpecialEvents(),
                context.getOrderBook(),
                context.getRng(),
                context
        );
        context.setEventManager(eventManager);

        context.initializeTraders();

        activeRuns.put(runId, context);

        processStep(context);
    }

    public void advanceStep(String runId) {
        SimulationContext context = activeRuns.get(runId);
        if (context == null) {
            logger.warn("Run {} not found or active", runId);
            return;
        }

        // Time since the last snapshot was broadcast is added to the run's decision time; a
        // non-positive gap adds nothing.
        long now = System.currentTimeMillis();
        long duration = now - context.getStepStart();
        if (duration > 0) {
            context.addTime(duration);
        }

        ScenarioConfig scenario = context.getScenario();
        int currentStep = context.getCurrentStep();

        // Checked before any work, so a call after the last step only finalises the run.
        if (currentStep >= scenario.getDurationSteps()) {
            finishRun(context);
            return;
        }

        if (context.getEventManager() != null) {
            // Remembers how many fills the context already holds, so only those added by this
            // step's scripted events are settled below.
            int fillsBefore = context.getStepFills().size();
            context.getEventManager().triggerAtStep(currentStep);
            // The scripted orders' fills join the step's fills; settle them as the bots' fills are
            processFills(context, context.getStepFills().subList(fillsBefore, context.getStepFills().size()));
        }

        // All bots decide against this one snapshot, taken after scripted events have hit the book
        // and before any bot order is submitted.
        MarketSnapshot snapshot = context.getOrderBook().getSnapshot();
        snapshot.setStep(currentStep);

        List<Order> traderOrders = new ArrayList<>();

        for (BaseTrader trader : context.getTraders()) {
            List<Order> orders = trader.decide(snapshot);
            if (orders != null && !orders.isEmpty()) {
                traderOrders.addAll(orders);
            }
        }

        // Starts from the context's step fills, which include the scripted events' fills, so those
        // appear as trades in the snapshot broadcast after this step.
        List<Fill> stepFills = new ArrayList<>(context.getStepFills());

        // Handle bot order failures gracefully
        for (Order order : traderOrders) {
            // Handle cancellations specially
            if (order instanceof CancelOrder) {
                String targetId = ((CancelOrder) order).getTargetOrderId();
                // Cancels go straight to the book and skip the fill handling below.
                context.getOrderBook().cancelOrder(targetId);
                continue;
            }

            // Orders are submitted one at a time in collection order, so one bot's order can fill
            // against another's submitted earlier, and each order's fills are settled immediately.
            // A self-match is skipped quietly and any other failure is logged, and in both cases
            // the remaining orders still go in.
            try {
                List<Fill> fills = context.getOrderBook().submitOrder(order);
                stepFills.addAll(fills);
                processFills(context, fills);
            } catch (SelfMatchException e) {
                logger.debug("Bot order skipped due to self-match: {}", order.getOrderId());
            } catch (Exception e) {
                logger.error("Error processing bot order {}: {}", order.getOrderId(), e.getMessage());
            }
        }

        // The step counter advances before the price move and blowup check, so a run that blows up
        // is saved with this step already counted.
        context.setCurrentStep(currentStep + 1);
        context.clearStepFills();

        // A crash can also be scripted through the scenario's market config; both keys are
        // optional and their values must be numbers.
        Map<String, Object> marketConfig = scenario.getMarketConfig();
        int crashAt = -1;
        double crashMagnitude = 0.0;

        if (marketConfig != null) {
            if (marketConfig.containsKey("crashAt")) {
                crashAt = ((Number) marketConfig.get("crashAt")).intValue();
            }
            if (marketConfig.containsKey("crashMagnitude")) {
                crashMagnitude = ((Number) marketConfig.get("crashMagnitude")).doubleValue();
            }
        }

        // Use dynamic volatility from context (can be changed by VOLATILITY_CHANGE events)
        double volatility = context.getCurrentVolatility();
        // Centres the random draw on zero by subtracting 0.5 and scales it by volatility: a draw
        // of 0.8 with volatility 2.0 gives a move of +0.6.
        double delta = (context.getRng().nextDouble() - 0.5) * volatility;

        // On the crash step the move adds the fundamental times the magnitude, so a magnitude of
        // -0.1 with a fundamental of 100 adds -10 on top of the noise; crashAt stays -1 when
        // unset, which no non-negative step matches.
        if (currentStep == crashAt) {
            logger.warn("FLASH CRASH TRIGGERED at step {}", currentStep);
            double currentFund = context.getFundamentalValue();
            delta += (currentFund * crashMagnitude);
        }

        context.updateFundamentalValue(delta);

        // A mid of 0.0 is treated as an empty book, and equity is then valued at the fundamental
        // value instead.
        double midPrice = context.getOrderBook().getMidPrice();
        if (midPrice == 0.0) {
            midPrice = context.getFundamentalValue();
        }

        double equity = context.getEquity(midPrice);
        boolean bankrupt = equity <= 0;
        // Either limit ends the run at once, and bankruptcy wins the reason when both hold;
        // inventory is limited by absolute size, so a short position of -5001 breaches as well.
        boolean inventoryBreach = Math.abs(context.getInventory()) > 5000;

        if (bankrupt || inventoryBreach) {
            logger.warn("RUN BLOWUP: {} | Equity: {}, Inventory: {}", context.getRunId(), equity, context.getInventory());
            context.setBlowup(true);
            String reason = bankrupt ? "Equity <= 0 (Bankruptcy)" : "Max Inventory Exceeded (Limit 5000)";
            context.setBlowupReason(reason);
            orderEntryHandler.sendErrorMessageToRun(context.getRunId(), "ACCOUNT BLOWN UP: " + reason + ". Connection closing.");

            finishRun(context);
            return;
        }

        // The next snapshot is broadcast only if steps remain, and it carries this step's fills as
        // public trades.
        if (context.getCurrentStep() < scenario.getDurationSteps()) {
            processStep(context, stepFills);
        } else {
            finishRun(context);
        }
    }

    private void processStep(SimulationContext context) {
        processStep(context, new ArrayList<>());
    }

    /**
     * Only fills not flagged as maker become public trades, and the last one sets the snapshot's
     * last trade price. The step start set here is what advanceStep measures decision time from,
     * and a broadcast failure is logged without stopping the run.
     */
    private void processStep(SimulationContext context, List<Fill> recentFills) {
        MarketSnapshot snapshot = context.getOrderBook().getSnapshot();
        snapshot.setStep(context.getCurrentStep());

        List<MarketSnapshot.PublicTrade> trades = new ArrayList<>();
        for (Fill fill : recentFills) {
            if (!fill.isMaker()) {
                trades.add(new MarketSnapshot.PublicTrade(fill.getPrice(), fill.getQty()));
            }
        }
        snapshot.setTrades(trades);

        if (!trades.isEmpty()) {
            MarketSnapshot.PublicTrade lastTrade = trades.get(trades.size() - 1);
            snapshot.setLastTrade(lastTrade.price);
        }

        context.setStepStart(System.currentTimeMillis());

        try {
            marketDataHandler.broadcastToStudent(context.getRunId(), snapshot);
        } catch (Exception e) {
            logger.warn("Failed to broadcast: {}", e.getMessage());
        }
    }

    /**
     * Every fill is recorded on the context. The student's own fills also update inventory and PnL
     * and send a notification, and a notification failure is logged without undoing the update.
     * Any other fill goes to the first trader whose id equals the fill's student id, and a fill
     * matching no trader is only recorded.
     */
    private void processFills(SimulationContext context, List<Fill> fills) {
        for (Fill fill : fills) {
            context.recordFill(fill);

            if (fill.getStudentId().equals(context.getStudentId())) {
                context.updateInventoryAndPnL(fill.getPrice(), fill.getQty(), fill.getSide());
                try {
                    orderEntryHandler.sendFillMessageToRun(context.getRunId(), fill);
                } catch (Exception e) {
                    logger.warn("Failed to send fill notification for run {}: {}", context.getRunId(), e.getMessage());
                }
            } else {
                for (BaseTrader trader : context.getTraders()) {
                    if (trader.getTraderId().equals(fill.getStudentId())) {
                        trader.onFill(fill);
                        break;
                    }
                }
            }
        }
    }

    public void terminateRun(String runId) {
        terminateRun(runId, "Client Disconnected");
    }

    /**
     * Marks the run as blown up with the given reason before finishing, so a disconnect is stored
     * like an account breach; unknown or already finished runs are ignored.
     */
    public void terminateRun(String runId, String reason) {
        SimulationContext context = activeRuns.get(runId);
        if (context != null) {
            context.setBlowup(true);
            context.setBlowupReason(reason);
            logger.warn("Simulated run {} terminated: {}", runId, reason);
            finishRun(context);
        }
    }

    /**
     * Removing the run first makes finishing happen once: a second call, such as a disconnect
     * after the last step, finds nothing and returns. If no session record exists for the run id,
     * nothing is saved and client sessions are not closed.
     */
    private void finishRun(SimulationContext context) {
        if (activeRuns.remove(context.getRunId()) == null) {
            return; // Already finished
        }

        logger.info("Total decision time for run {}: {} ms", context.getRunId(), context.getAccumulatedTime());

        runSessionRepository.findById(context.getRunId()).ifPresent(session -> {
            session.setCompletedAt(Instant.now());
            session.setAggressiveTradeQty(context.getAggressiveVolume());
            session.setBlowup(context.isBlowup());
            session.setBlowupReason(context.getBlowupReason());
            session.setTotalDecisionTimeMs(context.getAccumulatedTime());

            double currentPrice = context.getOrderBook().getMidPrice();
            if (currentPrice == 0.0) {
                currentPrice = context.getFundamentalValue();
            }
            double finalEquity = context.getEquity(currentPrice);
            // PnL is measured against the fixed starting cash, the same base passed to the
            // metrics calculation.
            double totalPnL = finalEquity - SimulationContext.INITIAL_CASH;

            session.setFinalPnL(totalPnL);
            session.setFinalInventory(context.getInventory());

            // A metrics failure is logged and the session is still saved, only without notional,
            // trade count and max inventory.
            try {
                MetricsCalculator.TradingMetrics metrics = metricsCalculator.calculateAllMetrics(
                        context.getAllFills(),
                        context.getEquityCurve(),
                        SimulationContext.INITIAL_CASH,
                        finalEquity
                );

                session.setTotalNotional(metrics.getTotalNotional());
                session.setTradeCount(metrics.getTradeCount());
                session.setMaxInventory(context.getMaxInventory());

                logger.info("Metrics for run {}: PnL={}, Notional={}, Trades={}, MaxInventory={}",
                        context.getRunId(), context.getPnL(),
                        metrics.getTotalNotional(), metrics.getTradeCount(), context.getMaxInventory());
            } catch (Exception e) {
                logger.error("Error calculating metrics for run {}: {}", context.getRunId(), e.getMessage());
            }

            runSessionRepository.save(session);

            orderEntryHandler.closeSessionsForRun(context.getRunId());
        });

        activeRuns.remove(context.getRunId());
    }

    public SimulationContext getContext(String runId) {
        return activeRuns.get(runId);
    }

    /**
     * Re-broadcasts the current step's snapshot on reconnect with no trades, since an empty fill
     * list is passed, and this also restarts the decision timer.
     */
    @EventListener
    public void onStudentConnected(StudentConnectedEvent event) {
        SimulationContext context = activeRuns.get(event.getRunId());
        if (context != null) {
            logger.info("Student connected to run {}, resending snapshot for step {}",
                    event.getRunId(), context.getCurrentStep());
            processStep(context); // This re-calculates the snapshot
        }
    }
}
