/*
 * Accepts token-authenticated order-entry connections, turns their JSON messages into orders on a
 * run's order book and replies with FILL or ERROR messages. On connect the token is validated and
 * must match any run_id given; the claims are stored per session id and the session is added to
 * its run's list. Each message is then routed by action: DONE advances the simulation step, CANCEL
 * removes an order, and any other action is validated, saved as an OrderRecord and submitted to
 * the run's SimulationContext. Reaching 50 open orders terminates the run. When a run's last
 * session closes the run is terminated, and other components can push errors or fills to a run's
 * sessions or close them all.
 */
package ca.mc.exchange_simulator.websocket;

import ca.mc.exchange_simulator.core.Fill;
import ca.mc.exchange_simulator.core.Order;
import ca.mc.exchange_simulator.core.RateLimitExceededException;
import ca.mc.exchange_simulator.core.SelfMatchException;
import ca.mc.exchange_simulator.entity.OrderRecord;
import ca.mc.exchange_simulator.repository.OrderRecordRepository;
import ca.mc.exchange_simulator.service.TokenService;
import ca.mc.exchange_simulator.simulator.SimulationContext;
import ca.mc.exchange_simulator.simulator.SimulationEngine;
import ca.mc.exchange_simulator.traders.BaseTrader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class OrderEntryHandler extends TextWebSocketHandler {
    private static final Logger logger = LoggerFactory.getLogger(OrderEntryHandler.class);

    @Autowired
    private TokenService tokenService;

    @Autowired
    private OrderRecordRepository orderRecordRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private SimulationEngine simulationEngine;

    /**
     * Session id to student_id, run_id ("unknown" when the query had none) and scenario_id; only
     * sessions that passed the token check are present, and messages from any other session are
     * ignored.
     */
    private Map<String, Map<String, Object>> studentSessions = Collections.synchronizedMap(new HashMap<>());
    /**
     * Run id to its open sessions; each list is a synchronized list, and the broadcast methods
     * hold its lock while copying and iterating.
     */
    private Map<String, List<WebSocketSession>> runSessions = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        if (session.getUri() == null) {
            session.close(CloseStatus.BAD_DATA);
            return;
        }

        String query = session.getUri().getQuery();
        String token = extractQueryParam(query, "token");
        String runId = extractQueryParam(query, "run_id");

        // A missing token leaves claims null, so the check below rejects the connection.
        Map<String, Object> claims = null;
        if (token != null) {
            claims = tokenService.validateAndExtract(token);
        }

        // A token only admits its own run
        if (claims == null || (runId != null && !runId.equals(claims.get("run_id")))) {
            session.close(CloseStatus.POLICY_VIOLATION);
            logger.warn("Invalid token for connection");
            return;
        }

        // With no run_id in the query, any valid token is admitted and the session is filed under
        // "unknown".
        String studentId = (String) claims.get("student_id");
        String scenarioId = (String) claims.get("scenario_id");

        // Sessions without run_id stay out of runSessions, so run broadcasts and
        // closeSessionsForRun never reach them and their closing terminates no run.
        if (runId != null) {
            runSessions.computeIfAbsent(runId, k -> Collections.synchronizedList(new ArrayList<>())).add(session);
        }

        // Map.of rejects null values, so the token's claims must carry both student_id and
        // scenario_id or this call throws.
        studentSessions.put(session.getId(), Map.of(
            "student_id", studentId,
            "run_id", runId != null ? runId : "unknown",
            "scenario_id", scenarioId
        ));

        logger.info("Order entry established: {} on {}", studentId, runId);

        Map<String, Object> welcome = Map.of(
            "type", "AUTHENTICATED",
            "student_id", studentId,
            "run_id", runId != null ? runId : "unknown",
            "message", "Connected and recording"
        );
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(welcome)));
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        Map<String, Object> sessionData = studentSessions.get(session.getId());
        if (sessionData == null) return;

        String runId = (String) sessionData.get("run_id");
        String studentId = (String) sessionData.get("student_id");

        String payload = message.getPayload();
        @SuppressWarnings("unchecked")
        Map<String, Object> orderMap = objectMapper.readValue(payload, Map.class);

        // A missing action counts as NEW, and every action other than DONE or CANCEL takes the
        // new-order path.
        String action = (String) orderMap.getOrDefault("action", "NEW");

        // --- RATE LIMIT CHECK ---
        // Check if user is already at the limit BEFORE processing an expensive order; a cancel or
        // DONE is no new order and passes
        if (!"DONE".equals(action) && !"CANCEL".equals(action) && simulationEngine.getContext(runId) != null) {
            // The limit check is skipped when the run has no context; the order is then still
            // saved below but not executed.
            int openOrders = simulationEngine.getContext(runId).getOrderBook().getOpenOrderCount(studentId);

            // At 49 open orders a new order passes and becomes the 50th; at 50 the order is
            // refused, the run is terminated and the session closed.
            if (openOrders >= 50) {
                // Send WebSocket Error Message
                sendErrorMessage(session, "Rate Limit Exceeded: Max 50 open orders allowed.");

                // Terminate Game
                if (simulationEngine != null) {
                    simulationEngine.terminateRun(runId, "Rate Limit Exceeded (Max 50 Orders)");
                }

                session.close(CloseStatus.POLICY_VIOLATION);
                return; // Stop processing immediately
            }
        }

        if ("DONE".equals(action)) {
            try {
                // A failed step advance is reported to this session only; the session stays open.
                simulationEngine.advanceStep(runId);
            } catch (Exception e) {
                logger.error("Error during step advance for run {}: {}", runId, e.getMessage());
                // Send error back to session to avoid silent freeze
                sendErrorMessage(session, "Step advance failed: " + e.getMessage());
            }
            return;
        }

        if ("CANCEL".equals(action)) {
            logger.debug("Cancel order: {}", orderMap.get("order_id"));
            // A missing order_id passes null on to cancelOrder; nothing is sent back for a cancel.
            String orderId = (String) orderMap.get("order_id");
            cancelOrder(runId, orderId);
        } else {
            // Check qty is multiple of 100
            try {
                // A missing or non-numeric qty throws and gets the same error; intValue truncates,
                // so 250 fails (250 % 100 = 50), 300 passes and 200.7 becomes 200 and passes.
                int qty = ((Number) orderMap.get("qty")).intValue();
                if (qty <= 0 || qty % 100 != 0) {
                    sendErrorMessage(session, "Quantity must be a multiple of 100");
                    return;
                }
            } catch (Exception e) {
                 sendErrorMessage(session, "Quantity must be a multiple of 100");
                 return;
            }

            // price must be a JSON number; a missing price or a quoted "101.5" is rejected, while
            // 101 or 101.5 binds to price.
            if (!(orderMap.get("price") instanceof Number price)) {
                sendErrorMessage(session, "Order execution failed: price is required");
                return;
            }

            // Read again after validation, so it is already known to be a positive multiple of
            // 100.
            int qty = ((Number) orderMap.get("qty")).intValue();
            OrderRecord record = new OrderRecord();
            // The record id joins the run id with System.nanoTime() and is separate from the
            // client-supplied order_id.
            record.setOrderRecordId(runId + "_" + System.nanoTime());
            record.setRunId(runId);
            record.setOrderId((String) orderMap.get("order_id"));
            record.setSide((String) orderMap.get("side"));
            record.setPrice(price.doubleValue());
            record.setQty(qty);
            record.setTimestamp(Instant.now());

            // The record is saved before execution, so orders later rejected for self-match, rate
            // limit or an execution error stay recorded.
            orderRecordRepository.save(record);
            logger.debug("Recorded order: {}", record.getOrderId());

            // Execute order through simulation engine
            try {
                List<Fill> fills = executeOrderAndGetFills(runId, studentId, record);
                // Notify user of their fills
                for (Fill fill : fills) {
                    // executeOrderAndGetFills already returns only this student's fills, so this
                    // test repeats that filter.
                    if (fill.getStudentId().equals(studentId)) {
                        sendFillMessage(session, fill);
                    }
                }
            } catch (SelfMatchException e) {
                // Self-match rejection - notify client but continue (don't terminate run)
                sendErrorMessage(session, e.getMessage());
            } catch (RateLimitExceededException e) {
                // Rate Limit hit during execution - notify and terminate
                logger.warn("Rate limit exceeded for session: {}", session.getId());
                sendErrorMessage(session, e.getMessage());
                if (simulationEngine != null) {
                    simulationEngine.terminateRun(runId, "Rate Limit Exceeded (Max 50 Orders)");
                }
                // A rate-limit hit during execution ends the run and the session, unlike a
                // self-match, which only reports an error.
                session.close(CloseStatus.POLICY_VIOLATION);
            } catch (Exception e) {
                logger.error("Execution error", e);
                sendErrorMessage(session, "Order execution failed: " + e.getMessage());
            }
        }
    }

    /**
     * Execute order through simulation engine and return fills
     */
    private List<Fill> executeOrderAndGetFills(String runId, String studentId, OrderRecord record) {
        // Returns an empty list, so no FILL messages, when there is no engine or no active context
        // for the run.
        if (simulationEngine == null) return Collections.emptyList();

        SimulationContext context = simulationEngine.getContext(runId);
        if (context == null) {
            logger.warn("Run {} not active, order recorded but not executed", runId);
            return Collections.emptyList();
        }

        // Create order
        Order order = new Order(studentId, record.getOrderId(), record.getSide(),
                record.getPrice(), record.getQty());

        // Check Limit again just to be safe (though handleTextMessage checks it first)
        if (context.getOrderBook().getOpenOrderCount(studentId) >= 50) {
            logger.warn("Order limit reached for {}: {}", studentId, context.getOrderBook().getOpenOrderCount(studentId));
            throw new RateLimitExceededException("Rate Limit Exceeded: Max 50 open orders.");
        }

        // Submit and get fills
        List<Fill> fills = context.getOrderBook().submitOrder(order);

        // Buffer fills in the context
        context.addFills(fills);

        // Calculate aggressive volume for this order (only aggressor fills count)
        int aggressiveQty = fills.stream()
                .filter(f -> f.getStudentId().equals(studentId) && !f.isMaker())
                .mapToInt(Fill::getQty)
                .sum();
        if (aggressiveQty > 0) {
            context.incrementAggressiveVolume(aggressiveQty);
        }

        List<Fill> myFills = new ArrayList<>();

        for (Fill fill : fills) {
            context.recordFill(fill);

            if (fill.getStudentId().equals(studentId)) {
                // Inventory and PnL in the context move only for this student's own fills.
                context.updateInventoryAndPnL(fill.getPrice(), fill.getQty(), fill.getSide());
                myFills.add(fill);
            } else {
                // Fill belongs to another trader: find it and notify
                for (BaseTrader trader : context.getTraders()) {
                    if (trader.getTraderId().equals(fill.getStudentId())) {
                        trader.onFill(fill);
                        break;
                    }
                }
            }
        }

        return myFills;
    }

    /**
     * Send FILL message to user
     */
    private void sendFillMessage(WebSocketSession session, Fill fill) throws IOException {
        // Map.of rejects nulls, so every fill field used here must be set or the send throws.
        Map<String, Object> msg = Map.of(
                "type", "FILL",
                "order_id", fill.getOrderId(),
                "side", fill.getSide(),
                "price", fill.getPrice(),
                "qty", fill.getQty(),
                "remaining", fill.getRemainingQty(),
                "is_maker", fill.isMaker()
        );
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(msg)));
    }

    /**
     * Does nothing when there is no engine or the run has no context.
     */
    private void cancelOrder(String runId, String orderId) {
        if (simulationEngine != null) {
            SimulationContext context = simulationEngine.getContext(runId);
            if (context != null) {
                context.getOrderBook().cancelOrder(orderId);
            }
        }
    }

    private void sendErrorMessage(WebSocketSession session, String errorMsg) throws IOException {
        Map<String, Object> msg = Map.of("type", "ERROR", "message", errorMsg);
        session.sendMessage(new TextMessage(objectMapper.writeValueAsString(msg)));
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session,
                                     CloseStatus status)
            throws Exception {
        // Null for sessions rejected at connect, so those closings only log.
        Map<String, Object> data = studentSessions.remove(session.getId());
        if (data != null) {
            String runId = (String) data.get("run_id");
            if (runId != null && !runId.equals("unknown")) {
                List<WebSocketSession> sessions = runSessions.get(runId);
                if (sessions != null) {
                    sessions.remove(session);
                    // Only the last session of a run to close terminates it, here with the
                    // one-argument terminateRun.
                    if (sessions.isEmpty()) {
                        runSessions.remove(runId);
                        // All clients for this run disconnected - terminate the simulation
                         try {
                            if (simulationEngine != null) {
                                simulationEngine.terminateRun(runId);
                            }
                        } catch (Exception e) {
                            logger.warn("Error terminating run {}: {}", runId, e.getMessage());
                        }
                    }
                }
            }
        }
        logger.info("Order entry closed");
    }

    /**
     * Broadcast an order-entry error message to active sessions for a run
     */
    public void sendErrorMessageToRun(String runId, String errorMsg) {
        // The list is copied under its lock; a send failure on one session is logged and the
        // others still get the message.
        List<WebSocketSession> sessions = runSessions.get(runId);
        if (sessions != null) {
            synchronized (sessions) {
                for (WebSocketSession session : new ArrayList<>(sessions)) {
                    try {
                        if (session.isOpen()) {
                            sendErrorMessage(session, errorMsg);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to send error to session in run {}: {}", runId, e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Send fill message to all connected sessions for a run
     */
    public void sendFillMessageToRun(String runId, Fill fill) {
        List<WebSocketSession> sessions = runSessions.get(runId);
        if (sessions != null) {
            synchronized (sessions) {
                for (WebSocketSession session : new ArrayList<>(sessions)) {
                    try {
                        if (session.isOpen()) {
                            sendFillMessage(session, fill);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to send fill to session in run {}: {}", runId, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Close all sessions for a run
     */
    public void closeSessionsForRun(String runId) {
        // The run's entry is removed before closing, so the afterConnectionClosed calls these
        // closings trigger find no list and do not call terminateRun.
        List<WebSocketSession> sessions = runSessions.remove(runId);
        if (sessions != null) {
             for (WebSocketSession session : new ArrayList<>(sessions)) {
                 try {
                     if (session.isOpen()) {
                         session.close(CloseStatus.NORMAL);
                     }
                 } catch (Exception e) {
                     logger.warn("Error closing session for run {}: {}", runId, e.getMessage());
                 }
             }
        }
    }

    /**
     * Returns the raw, undecoded text after the first pair that starts with param followed by "=",
     * or null when the query or the key is absent.
     */
    private String extractQueryParam(String query, String param) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(param + "=")) {
                return pair.substring(param.length() + 1);
            }
        }
        return null;
    }
}
