/*
 * Checks the team's bookkeeping on a context built from a bare scenario that holds only a market
 * config, with no traders or events.
 */
package ca.mc.exchange_simulator.simulator;

import static org.assertj.core.api.Assertions.assertThat;

import ca.mc.exchange_simulator.scenario.ScenarioConfig;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SimulationContextTest {

    private static SimulationContext context() {
        ScenarioConfig scenario = new ScenarioConfig();
        scenario.setMarketConfig(Map.of("initialPrice", 100.0, "volatility", 0.5));
        return new SimulationContext("run", "team", "scenario", 1L, scenario);
    }

    @Test
    void tradesMoveInventoryCashAndEquity() {
        SimulationContext context = context();

        context.updateInventoryAndPnL(100.0, 400, "SELL");
        context.updateInventoryAndPnL(98.0, 100, "BUY");

        assertThat(context.getInventory()).isEqualTo(-300);
        assertThat(context.getMaxInventory()).isEqualTo(400);
        // cash 100000 + 40000 - 9800 = 130200, less 300 at the mark
        assertThat(context.getEquity(101.0)).isEqualTo(99900.0);
        context.updateFundamentalValue(-5.0);
        // The fundamental value falls from 100.0 to 95.0, so PnL is 130200 - 28500 - 100000 =
        // 1700.
        assertThat(context.getPnL()).isEqualTo(130200.0 - 300 * 95.0 - 100000.0);
        // getEquity and the getEquity inside getPnL each appended one point.
        assertThat(context.getEquityCurve()).hasSize(2);
    }
}
