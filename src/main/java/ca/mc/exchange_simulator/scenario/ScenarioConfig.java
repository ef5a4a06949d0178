/*
 * Holds one scenario definition, read from JSON by Jackson through the no-argument constructor and
 * setters. It carries identity text, a random seed, how many steps run and how far apart they are,
 * loosely typed market and trader settings, and a list of scripted events.
 */
package ca.mc.exchange_simulator.scenario;

import ca.mc.exchange_simulator.simulator.SimulationEvent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class ScenarioConfig {
    private String id;
    private String name;
    private String description;
    /**
     * The field is primitive, so a JSON file without a seed yields 0 rather than null; the same
     * holds for the two step fields.
     */
    private long seed;
    @JsonProperty("durationSteps")
    private int durationSteps;
    @JsonProperty("stepIntervalMs")
    private int stepIntervalMs;
    /**
     * Nested JSON objects stay as untyped maps here, so readers must cast values themselves, and
     * the field is null when the key is absent.
     */
    private Map<String, Object> marketConfig;
    private Map<String, Object> traders;
    private List<SimulationEvent> specialEvents;
    
    // Getters and setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public long getSeed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }
    
    public int getDurationSteps() { return durationSteps; }
    public void setDurationSteps(int durationSteps) { this.durationSteps = durationSteps; }
    
    public int getStepIntervalMs() { return stepIntervalMs; }
    public void setStepIntervalMs(int stepIntervalMs) { this.stepIntervalMs = stepIntervalMs; }
    
    public Map<String, Object> getMarketConfig() { return marketConfig; }
    public void setMarketConfig(Map<String, Object> marketConfig) { this.marketConfig = marketConfig; }
    
    public Map<String, Object> getTraders() { return traders; }
    public void setTraders(Map<String, Object> traders) { this.traders = traders; }
    
    public List<SimulationEvent> getSpecialEvents() { return specialEvents; }
    public void setSpecialEvents(List<SimulationEvent> specialEvents) { this.specialEvents = specialEvents; }
}
