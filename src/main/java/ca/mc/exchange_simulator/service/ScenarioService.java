/*
 * Reads every .json scenario file from a fixed directory once, at construction, into an in-memory
 * map keyed by scenario id. All lookups are then served from that map.
 */
package ca.mc.exchange_simulator.service;

import ca.mc.exchange_simulator.scenario.ScenarioConfig;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScenarioService {
    private static final Logger logger = LoggerFactory.getLogger(ScenarioService.class);
    private Map<String, ScenarioConfig> scenarioCache = new HashMap<>();
    /**
     * Relative path, resolved against the process working directory; if the directory is absent,
     * the service starts with no scenarios.
     */
    private static final String SCENARIOS_PATH = "src/main/resources/scenarios/";
    
    public ScenarioService() {
        loadAllScenarios();
    }
    
    private void loadAllScenarios() {
        File dir = new File(SCENARIOS_PATH);
        if (!dir.exists()) {
            logger.warn("Scenarios directory not found: {}", SCENARIOS_PATH);
            return;
        }
        
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    ScenarioConfig config = mapper.readValue(file, ScenarioConfig.class);
                    // Keyed by the id inside the file, not the file name, so when two files share
                    // an id, whichever was read last wins.
                    scenarioCache.put(config.getId(), config);
                    logger.info("Loaded scenario: {}", config.getId());
                } catch (IOException e) {
                    // A malformed file is logged and skipped so that the remaining files still
                    // load.
                    logger.error("Failed to load scenario from {}: {}", file.getName(), e.getMessage());
                }
            }
        }
    }
    
    /**
     * Returns null for an unknown id.
     */
    public ScenarioConfig load(String scenarioId) {
        return scenarioCache.get(scenarioId);
    }
    
    public List<ScenarioConfig> listAll() {
        return new ArrayList<>(scenarioCache.values());
    }
}
