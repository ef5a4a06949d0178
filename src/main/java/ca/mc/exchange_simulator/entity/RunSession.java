/*
 * Persists one simulation run per row in run_sessions: who ran which scenario, when it started and
 * ended, and its final results and trading totals. The three-argument constructor opens a run with
 * a start time and no completion time, and setters fill in the outcome later. A null completedAt
 * is what the repository treats as an active run. The two indexes match the lookups by student and
 * scenario and by completion time.
 */
package ca.mc.exchange_simulator.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Tracks individual simulation runs
 */
@Entity
@Table(name = "run_sessions",
       indexes = {
           @Index(columnList = "studentId, scenarioId"),
           @Index(columnList = "completedAt")
       })
public class RunSession {
    // Primary key with no generator declared, so the caller must set runId before saving, and
    // saving another session with the same id updates the existing row.
    @Id
    private String runId;
    
    private String studentId;
    private String scenarioId;
    // Not set by either constructor, so it stays null until setReplaySeed is called.
    private Long replaySeed;         // Recorded for deterministic replay
    
    private Instant startedAt;
    private Instant completedAt;     // null if still running
    
    // MAX(finalPnl) in findBestPnL skips null values, so unfinished runs never count toward a best
    // result.
    private Double finalPnl;         // null if not completed
    private Integer finalInventory;
    private Boolean blowup = false;
    private String blowupReason;
    private Long totalDecisionTimeMs = 0L;
    
    // Aggressive trading tracking
    private Integer aggressiveTradeQty = 0;  // Quantity of aggressive (market-taking) trades
    
    // No-argument constructor that JPA needs to create instances when loading rows.
    public RunSession() {}
    
    public RunSession(String runId, String studentId, String scenarioId) {
        this.runId = runId;
        this.studentId = studentId;
        this.scenarioId = scenarioId;
        // countRecentRuns compares against startedAt, so once saved the run counts toward the
        // hourly limit from this instant.
        this.startedAt = Instant.now();
    }
    
    // Getters and Setters
    public String getRunId() { return runId; }
    public void setRunId(String runId) { this.runId = runId; }
    
    public String getStudentId() { return studentId; }
    public void setStudentId(String studentId) { this.studentId = studentId; }
    
    public String getScenarioId() { return scenarioId; }
    public void setScenarioId(String scenarioId) { this.scenarioId = scenarioId; }
    
    public Long getReplaySeed() { return replaySeed; }
    public void setReplaySeed(Long replaySeed) { this.replaySeed = replaySeed; }
    
    public Instant getStartedAt() { return startedAt; }
    public void setStartedAt(Instant startedAt) { this.startedAt = startedAt; }
    
    public Instant getCompletedAt() { return completedAt; }
    public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
    
    // Accessor names say PnL, but the mapped field and the JPQL property are finalPnl, because the
    // annotations sit on fields and JPA reads fields directly.
    public Double getFinalPnL() { return finalPnl; }
    public void setFinalPnL(Double finalPnl) { this.finalPnl = finalPnl; }
    
    public Integer getFinalInventory() { return finalInventory; }
    public void setFinalInventory(Integer finalInventory) { this.finalInventory = finalInventory; }
    
    public Boolean isBlowup() { return blowup; }
    public void setBlowup(Boolean blowup) { this.blowup = blowup; }
    
    public String getBlowupReason() { return blowupReason; }
    public void setBlowupReason(String blowupReason) { this.blowupReason = blowupReason; }
    
    public Long getTotalDecisionTimeMs() { return totalDecisionTimeMs; }
    public void setTotalDecisionTimeMs(Long totalDecisionTimeMs) { this.totalDecisionTimeMs = totalDecisionTimeMs; }
    
    public Integer getAggressiveTradeQty() { return aggressiveTradeQty; }
    public void setAggressiveTradeQty(Integer aggressiveTradeQty) { this.aggressiveTradeQty = aggressiveTradeQty; }
    
    // Trading metrics
    private Double totalNotional = 0.0;
    private Integer tradeCount = 0;
    private Integer maxInventory = 0;
    
    public Double getTotalNotional() { return totalNotional; }
    public void setTotalNotional(Double totalNotional) { this.totalNotional = totalNotional; }
    
    public Integer getTradeCount() { return tradeCount; }
    public void setTradeCount(Integer tradeCount) { this.tradeCount = tradeCount; }
    
    public Integer getMaxInventory() { return maxInventory; }
    public void setMaxInventory(Integer maxInventory) { this.maxInventory = maxInventory; }
}
