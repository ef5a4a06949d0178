/*
 * Keeps one outgoing WebSocket per run and pushes order-book snapshots to it as JSON. On connect,
 * the run_id query value keys the session in a synchronized map, a CONNECTED greeting is sent and
 * a StudentConnectedEvent is published. Connections without run_id are closed with BAD_DATA.
 * broadcastToStudent looks up a run's session and serializes the snapshot fields into one
 * MARKET_DATA message. On close, the entry is removed only while it still maps to the closing
 * session.
 */
package ca.mc.exchange_simulator.websocket;

import ca.mc.exchange_simulator.core.MarketSnapshot;
import ca.mc.exchange_simulator.event.StudentConnectedEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class MarketDataHandler extends TextWebSocketHandler {
    private static final Logger logger = LoggerFactory.getLogger(MarketDataHandler.class);

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Keyed by run id, so a second connection with the same run_id replaces the first in the map
     * and only the newest session receives snapshots.
     */
    private Map<String, WebSocketSession> activeSessions = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        String runId = extractRunId(session);
        if (runId != null) {
            activeSessions.put(runId, session);
            logger.info("Market data connected: {}", runId);

            Map<String, Object> welcome = Map.of(
                "type", "CONNECTED",
                "message", "Connected to market data stream"
            );
            // The greeting is written before the event is published, so it goes out before
            // anything the event triggers.
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(welcome)));

            // Signal that the student's market data stream is connected
            eventPublisher.publishEvent(new StudentConnectedEvent(this, runId));
        } else {
            logger.warn("Market data connection missing run_id");
            session.close(CloseStatus.BAD_DATA);
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session,
                                     CloseStatus status)
            throws Exception {
        String runId = extractRunId(session);
        if (runId != null) {
            // Only this session's entry: a reconnect may already have put a newer one
            activeSessions.remove(runId, session);
            logger.info("Market data disconnected: {}", runId);
        }
    }

    /**
     * When no session is registered for the run or it is no longer open, the snapshot is dropped
     * without error rather than queued; an IOException from the send reaches the caller.
     */
    public void broadcastToStudent(String runId, MarketSnapshot snapshot) throws IOException {
        WebSocketSession session = activeSessions.get(runId);

        if (session != null && session.isOpen()) {
            Map<String, Object> message = new HashMap<>();
            message.put("type", "MARKET_DATA");
            message.put("step", snapshot.getStep());
            // The timestamp is the time of sending, not a value carried by the snapshot.
            message.put("timestamp", Instant.now().toString());
            message.put("bid", snapshot.getBid());
            message.put("ask", snapshot.getAsk());
            message.put("bid_size", snapshot.getBidSize());
            message.put("ask_size", snapshot.getAskSize());
            message.put("spread", snapshot.getSpread());
            message.put("bids", snapshot.getBids());
            message.put("asks", snapshot.getAsks());
            message.put("trades", snapshot.getTrades());
            message.put("last_trade", snapshot.getLastTrade());

            String json = objectMapper.writeValueAsString(message);
            session.sendMessage(new TextMessage(json));
        }
    }

    /**
     * Returns the raw text after the first pair that starts with "run_id=", with no URL decoding:
     * "a=1&run_id=r7" yields "r7", while "xrun_id=r7" matches nothing because the pair must start
     * with the key.
     */
    private String extractRunId(WebSocketSession session) {
        if (session.getUri() == null) return null;
        String query = session.getUri().getQuery();
        if (query == null) return null;

        for (String pair : query.split("&")) {
            if (pair.startsWith("run_id=")) {
                return pair.substring("run_id=".length());
            }
        }
        return null;
    }
}
