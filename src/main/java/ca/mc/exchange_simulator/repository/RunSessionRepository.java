/*
 * Spring Data queries over run sessions for history, best scores, active-run checks and counting
 * recent starts.
 */
package ca.mc.exchange_simulator.repository;

import ca.mc.exchange_simulator.entity.RunSession;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for run sessions with rate limiting support
 */
public interface RunSessionRepository extends JpaRepository<RunSession, String> {
    List<RunSession> findByStudentIdAndScenarioId(String studentId, String scenarioId);
    
    List<RunSession> findByStudentId(String studentId);
    
    /**
     * The comparison is strict, so a run started exactly at since is not counted; with since one
     * hour ago, only runs started after that instant add to the count.
     */
    @Query("SELECT COUNT(r) FROM RunSession r WHERE r.studentId = ?1 AND r.startedAt > ?2")
    long countRecentRuns(String studentId, Instant since);
    
    @Query("SELECT r FROM RunSession r WHERE r.studentId = ?1 AND r.scenarioId = ?2 AND r.completedAt IS NULL")
    List<RunSession> findActiveRuns(String studentId, String scenarioId);
    
    /**
     * Returns null when the student has no completed run for the scenario, since MAX ignores null
     * finalPnl values.
     */
    @Query("SELECT MAX(r.finalPnl) FROM RunSession r WHERE r.studentId = ?1 AND r.scenarioId = ?2")
    Double findBestPnL(String studentId, String scenarioId);
    
    List<RunSession> findByScenarioIdAndFinalPnlNotNull(String scenarioId);
}
