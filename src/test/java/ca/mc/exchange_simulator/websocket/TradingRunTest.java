/*
 * End-to-end tests on a real server: a run is started over REST, then a market socket receives
 * CONNECTED and MARKET_DATA messages, and an order socket opened with the token and run id takes
 * JSON orders, cancels and DONE actions. Each DONE moves the run one step, after which the market
 * socket gets the next snapshot; the DONE at the scenario's last step closes the order socket
 * normally and saves the run session. Clients queue every message, and next checks the type of the
 * oldest one, so tests must read messages in the order the server sends them.
 */
package ca.mc.exchange_simulator.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ca.mc.exchange_simulator.entity.RunSession;
import ca.mc.exchange_simulator.repository.RunSessionRepository;
import ca.mc.exchange_simulator.service.ScenarioService;
import ca.mc.exchange_simulator.simulator.SimulationContext;
import ca.mc.exchange_simulator.simulator.SimulationEngine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Plays runs as a team does: started over REST, traded over the two WebSockets of the started server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class TradingRunTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort private int port;
    @Autowired private MockMvc mvc;
    @Autowired private RunSessionRepository runSessionRepository;
    @Autowired private SimulationEngine simulationEngine;
    @Autowired private ScenarioService scenarioService;

    /** One WebSocket connection that queues what the server sends. */
    private static class Client extends TextWebSocketHandler {
        /**
         * Messages arrive on the socket's thread and are read on the test thread, hence the
         * blocking queue.
         */
        final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        /**
         * Completed with the close status, so tests can wait for the server to close the
         * connection.
         */
        final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        WebSocketSession session;

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
            received.add(JSON.readTree(message.getPayload()));
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            closed.complete(status);
        }

        JsonNode next(String type) throws InterruptedException {
            // Waits up to five seconds, so a missing message fails the test instead of hanging it.
            JsonNode message = received.poll(5, TimeUnit.SECONDS);
            assertThat(message).isNotNull();
            // The message itself is the assertion description, so a wrong type shows what actually
            // arrived.
            assertThat(message.get("type").asText()).as(message.toString()).isEqualTo(type);
            return message;
        }

        void send(String json) throws Exception {
            session.sendMessage(new TextMessage(json));
        }
    }

    private Client connect(String path) throws Exception {
        Client client = new Client();
        // Blocks until the handshake completes or five seconds pass.
        client.session = new StandardWebSocketClient().execute(client, "ws://localhost:" + port + path)
                .get(5, TimeUnit.SECONDS);
        return client;
    }

    private JsonNode start(String team, String scenarioId) throws Exception {
        String body = mvc.perform(get("/replays/{id}/start", scenarioId)
                        .header("Authorization", "Bearer " + team).header("X-Team-Password", "pw"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.readTree(body);
    }

    private Client orderSocket(JsonNode run) throws Exception {
        // The first message on the order socket must be AUTHENTICATED before any order is sent.
        Client orders = connect("/ws/orders?token=" + run.get("token").asText() + "&run_id=" + run.get("run_id").asText());
        orders.next("AUTHENTICATED");
        return orders;
    }

    @Test
    void playsARunToTheEndAndSavesIt() throws Exception {
        JsonNode run = start("trader", "flash_crash");
        String runId = run.get("run_id").asText();
        Client stale = connect("/ws/market?run_id=" + runId);
        stale.next("CONNECTED");
        Client market = connect("/ws/market?run_id=" + runId);
        market.next("CONNECTED");
        stale.session.close(); // its late close leaves the newer socket in place
        stale.closed.get(5, TimeUnit.SECONDS);
        // The step 0 snapshot, with an empty bid side, must reach the newer socket.
        JsonNode snapshot = market.next("MARKET_DATA");
        assertThat(snapshot.get("step").asInt()).isZero();
        assertThat(snapshot.get("bids")).isEmpty();
        // A valid token paired with another run id is closed with POLICY_VIOLATION.
        Client intruder = connect("/ws/orders?token=" + run.get("token").asText() + "&run_id=run_of_another_team");
        assertThat(intruder.closed.get(5, TimeUnit.SECONDS)).isEqualTo(CloseStatus.POLICY_VIOLATION);
        Client orders = orderSocket(run);

        // A quantity of 150 is refused, and the rejection comes back as an ERROR on the order
        // socket.
        orders.send("{\"order_id\":\"odd\",\"side\":\"BUY\",\"price\":99.0,\"qty\":150}");
        assertThat(orders.next("ERROR").get("message").asText()).isEqualTo("Quantity must be a multiple of 100");
        // The bid at 50.0 rests with no reply; the sell at 50.0 would cross it, so self-match
        // prevention refuses it.
        orders.send("{\"order_id\":\"low_bid\",\"side\":\"BUY\",\"price\":50.0,\"qty\":100}");
        orders.send("{\"order_id\":\"own_cross\",\"side\":\"SELL\",\"price\":50.0,\"qty\":100}");
        assertThat(orders.next("ERROR").get("message").asText()).startsWith("Self-match prevention");
        // The cancel gets no reply, and neither does DONE; the next message read here is the FILL.
        orders.send("{\"action\":\"CANCEL\",\"order_id\":\"low_bid\"}");

        Thread.sleep(20); // decision time of the first step
        // DONE ends step 0, so the snapshot that follows is step 1.
        orders.send("{\"action\":\"DONE\"}");
        snapshot = market.next("MARKET_DATA");
        assertThat(snapshot.get("step").asInt()).isEqualTo(1);
        assertThat(snapshot.get("bids")).hasSize(1);
        assertThat(snapshot.get("asks").get(0).get("qty").asInt()).isEqualTo(1500);
        double ask = snapshot.get("ask").asDouble();

        // A buy of 100 at the best ask crosses at once, so the team is the taker and the fill
        // price equals the ask.
        orders.send("{\"order_id\":\"take\",\"side\":\"BUY\",\"price\":" + ask + ",\"qty\":100}");
        JsonNode fill = orders.next("FILL");
        assertThat(fill.get("order_id").asText()).isEqualTo("take");
        assertThat(fill.get("price").asDouble()).isEqualTo(ask);
        assertThat(fill.get("is_maker").asBoolean()).isFalse();

        // Steps 2 to lastStep - 1 each produce a snapshot; the DONE after the loop ends the run
        // instead of sending step lastStep.
        int lastStep = scenarioService.load("flash_crash").getDurationSteps();
        for (int step = 2; step < lastStep; step++) {
            orders.send("{\"action\":\"DONE\"}");
            assertThat(market.next("MARKET_DATA").get("step").asInt()).isEqualTo(step);
        }
        orders.send("{\"action\":\"DONE\"}");
        assertThat(orders.closed.get(5, TimeUnit.SECONDS)).isEqualTo(CloseStatus.NORMAL);
        market.session.close();

        // The single take gives inventory 100, a notional of ask times 100 and aggressive quantity
        // 100, and the recorded decision time covers at least the 20 ms sleep.
        RunSession saved = runSessionRepository.findById(runId).orElseThrow();
        assertThat(saved.getCompletedAt()).isNotNull();
        assertThat(saved.isBlowup()).isFalse();
        assertThat(saved.getFinalInventory()).isEqualTo(100);
        assertThat(saved.getTradeCount()).isEqualTo(1);
        assertThat(saved.getTotalNotional()).isEqualTo(ask * 100);
        assertThat(saved.getAggressiveTradeQty()).isEqualTo(100);
        assertThat(saved.getFinalPnL()).isNotNull().isNotZero();
        assertThat(saved.getTotalDecisionTimeMs()).isGreaterThanOrEqualTo(20L);
    }

    @Test
    void aNewOrderPastFiftyOpenOrdersEndsTheRun() throws Exception {
        JsonNode run = start("flooder", "volatility_spike");
        Client market = connect("/ws/market?run_id=" + run.get("run_id").asText());
        market.next("CONNECTED");
        market.next("MARKET_DATA");
        Client orders = orderSocket(run);
        // These fifty resting bids of 100 at 1.0 bring the team to 50 open orders.
        for (int i = 0; i < 50; i++) {
            orders.send("{\"order_id\":\"f" + i + "\",\"side\":\"BUY\",\"price\":1.0,\"qty\":100}");
        }
        // The cancel brings the count down to 49.
        orders.send("{\"action\":\"CANCEL\",\"order_id\":\"f0\"}");
        orders.send("{\"action\":\"DONE\"}");
        JsonNode bids = market.next("MARKET_DATA").get("bids");
        // The lowest bid level, at 1.0, holds only the team's bids: 49 x 100 = 4900.
        assertThat(bids.get(bids.size() - 1).get("qty").asInt()).isEqualTo(4900);

        // f50 brings the count back to 50 and is accepted; f51 would be the 51st, so the run ends
        // with an error and the socket closes.
        orders.send("{\"order_id\":\"f50\",\"side\":\"BUY\",\"price\":1.0,\"qty\":100}");
        orders.send("{\"order_id\":\"f51\",\"side\":\"BUY\",\"price\":1.0,\"qty\":100}");
        assertThat(orders.next("ERROR").get("message").asText())
                .isEqualTo("Rate Limit Exceeded: Max 50 open orders allowed.");
        orders.closed.get(5, TimeUnit.SECONDS);

        RunSession saved = runSessionRepository.findById(run.get("run_id").asText()).orElseThrow();
        assertThat(saved.getCompletedAt()).isNotNull();
        assertThat(saved.getBlowupReason()).isEqualTo("Rate Limit Exceeded (Max 50 Orders)");
    }

    @Test
    void aScriptedSellFillsARestingBidAndSettlesIt() throws Exception {
        JsonNode run = start("crasher", "flash_crash");
        Client orders = orderSocket(run);
        for (int step = 0; step < 120; step++) { // the sell algorithm comes at step 120
            orders.send("{\"action\":\"DONE\"}");
        }
        orders.send("{\"order_id\":\"deep\",\"side\":\"BUY\",\"price\":1.0,\"qty\":100}");
        orders.send("{\"action\":\"DONE\"}");

        // The bid at 1.0 is filled as maker, so the scripted sell reached that price, and the fill
        // changes the team's inventory.
        JsonNode fill = orders.next("FILL");
        assertThat(fill.get("order_id").asText()).isEqualTo("deep");
        assertThat(fill.get("is_maker").asBoolean()).isTrue();
        assertThat(simulationEngine.getContext(run.get("run_id").asText()).getInventory()).isEqualTo(100);
        orders.session.close();
    }

    @ParameterizedTest
    @CsvSource({
        "BUY, 5100, 50.0, Max Inventory Exceeded (Limit 5000)",
        "SELL, 4000, 1.0, Equity <= 0 (Bankruptcy)"
    })
    void blowsUpPastTheInventoryLimitOrOnBankruptcy(String side, int qty, double price, String reason) throws Exception {
        // The position is set directly on the context, bypassing orders; the next advanceStep
        // checks the limits, ends the run and removes its context.
        String runId = start("blower", "volatility_spike").get("run_id").asText();
        SimulationContext context = simulationEngine.getContext(runId);
        // BUY 5100 at 50.0 passes the 5000 limit; SELL 4000 at 1.0 leaves cash at 104000, so
        // equity is 104000 - 4000 times the mark and drops to zero or below once the mark reaches
        // 26.0.
        context.updateInventoryAndPnL(price, qty, side);

        simulationEngine.advanceStep(runId);

        assertThat(simulationEngine.getContext(runId)).isNull();
        RunSession saved = runSessionRepository.findById(runId).orElseThrow();
        assertThat(saved.isBlowup()).isTrue();
        assertThat(saved.getBlowupReason()).isEqualTo(reason);
        // The final inventory is the signed quantity: 5100 or -4000.
        assertThat(saved.getFinalInventory()).isEqualTo("BUY".equals(side) ? qty : -qty);
    }
}
