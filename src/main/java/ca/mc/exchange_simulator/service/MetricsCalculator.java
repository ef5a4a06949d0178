/*
 * Reduces a list of fills to summary numbers held in the nested TradingMetrics holder.
 */
package ca.mc.exchange_simulator.service;

import ca.mc.exchange_simulator.core.Fill;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MetricsCalculator {
    
    /**
     * Sums price times quantity over all fills, and an empty list gives 0.0. For fills of 10 at
     * 100.5 and 5 at 99, the notional is 1005 + 495 = 1500.
     */
    public double calculateNotional(List<Fill> fills) {
        return fills.stream()
                   .mapToDouble(f -> f.getPrice() * f.getQty())
                   .sum();
    }
    
    public TradingMetrics calculateAllMetrics(
            List<Fill> fills, List<Double> equityCurve, double initialEquity, double finalEquity) {
        
        TradingMetrics metrics = new TradingMetrics();
        metrics.setTotalNotional(calculateNotional(fills));
        // Each fill counts as one trade, whatever its quantity.
        metrics.setTradeCount(fills.size());
        return metrics;
    }
    
    public static class TradingMetrics {
        private Double totalNotional;
        private Integer tradeCount;
        
        public Double getTotalNotional() { return totalNotional; }
        public void setTotalNotional(Double totalNotional) { this.totalNotional = totalNotional; }
        
        public Integer getTradeCount() { return tradeCount; }
        public void setTradeCount(Integer tradeCount) { this.tradeCount = tradeCount; }
    }
}
