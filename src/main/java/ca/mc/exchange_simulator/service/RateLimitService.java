package ca.mc.exchange_simulator.service;

import ca.mc.exchange_simulator.repository.RunSessionRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Rate limiting for repeated runs prevention
 */
@Service
public class RateLimitService {
    
    @Autowired
    private RunSessionRepository runSessionRepository;
    
    /**
     * Defaults to 10 runs in any trailing hour when the property is absent.
     */
    @Value("${hackathon.rate-limit.runs-per-hour:10}")
    private int runsPerHour;
    
    /**
     * Check if student can start a new run
     */
    public boolean canStartRun(String studentId) {
        // Sliding window: runs started in the last 60 minutes from now, not per clock hour.
        long recentRuns = runSessionRepository.countRecentRuns(
            studentId, 
            Instant.now().minus(1, ChronoUnit.HOURS)
        );
        // With the default of 10, a tenth run is allowed after 9 recent ones and an eleventh is
        // refused.
        return recentRuns < runsPerHour;
    }
    
    /**
     * Check if student is already running this scenario
     */
    public boolean isRunningScenario(String studentId, String scenarioId) {
        return !runSessionRepository.findActiveRuns(studentId, scenarioId).isEmpty();
    }
}
