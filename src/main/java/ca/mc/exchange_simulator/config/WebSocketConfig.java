/*
 * Registers two WebSocket endpoints with Spring: /ws/market, served by MarketDataHandler, and
 * /ws/orders, served by OrderEntryHandler, both accepting connections from any origin.
 */
package ca.mc.exchange_simulator.config;

import ca.mc.exchange_simulator.websocket.MarketDataHandler;
import ca.mc.exchange_simulator.websocket.OrderEntryHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket configuration for real-time market data and order entry.
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    private MarketDataHandler marketDataHandler;
    
    @Autowired
    private OrderEntryHandler orderEntryHandler;
    
    /**
     * Spring calls this once at startup through WebSocketConfigurer. Each path is bound to the
     * single injected handler instance, so every connection on that path shares the same handler.
     */
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // Market data stream
        registry.addHandler(marketDataHandler, "/ws/market")
                .setAllowedOrigins("*");
        
        // Order entry stream
        registry.addHandler(orderEntryHandler, "/ws/orders")
                .setAllowedOrigins("*");
    }
}
