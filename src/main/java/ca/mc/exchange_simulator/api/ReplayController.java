/*
 * Serves the /replays HTTP API, through which teams list scenarios, start and stop simulated runs,
 * and read their results and leaderboards. Each caller is identified by extractStudentId, which
 * reads the Authorization header of the current request. Endpoints that change or reveal a team's
 * own runs also check the X-Team-Password header through RegistrationService. Starting a run
 * passes its checks in a fixed order, then has TokenService issue a token whose run_id claim
 * becomes the key shared by the saved RunSession and SimulationEngine. Read endpoints build their
 * JSON from RunSession rows fetched through RunSessionRepository, and rankings are computed here
 * from final PnL values.
 */
package ca.mc.exchange_simulator.api;

import ca.mc.exchange_simulator.entity.RunSession;
import ca.mc.exchange_simulator.repository.RunSessionRepository;
import ca.mc.exchange_simulator.scenario.ScenarioConfig;
import ca.mc.exchange_simulator.service.RateLimitService;
import ca.mc.exchange_simulator.service.RegistrationService;
import ca.mc.exchange_simulator.service.ScenarioService;
import ca.mc.exchange_simulator.service.TokenService;
import ca.mc.exchange_simulator.simulator.SimulationEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * REST API for managing replay runs.
 */
@RestController
@RequestMapping("/replays")
@CrossOrigin(origins = "*")  // Allow CORS from any origin
public class ReplayController {
    
    private static final Logger logger = LoggerFactory.getLogger(ReplayController.class);
    
    /**
     * Collaborators are injected by Spring; apart from these and the static logger, the controller
     * keeps no state of its own between requests.
     */
    @Autowired private ScenarioService scenarioService;
    @Autowired private TokenService tokenService;
    @Autowired private RateLimitService rateLimitService;
    @Autowired private RunSessionRepository runSessionRepository;
    @Autowired private SimulationEngine simulationEngine;

    @Autowired
    private RegistrationService registrationService;
    
    /**
     * GET /replays - List available scenarios
     */
    @GetMapping
    public ResponseEntity<?> listScenarios() {
        // Each scenario maps to one JSON object, and Map.of rejects null values, so a scenario
        // with any null listed value makes this request fail.
        List<ScenarioConfig> scenarios = scenarioService.listAll();
        String studentId = extractStudentId();
        
        // duration_sec is the step count times the step interval in milliseconds, divided by
        // 1000.0 to give a fractional result: 600 steps at 250 ms give 150.0 seconds.
        // your_best_pnl falls back to 0.0 when the repository finds no best value; when one
        // exists, the same query runs a second time.
        return ResponseEntity.ok(
            scenarios.stream()
                .map(s -> Map.<String, Object>of(
                    "scenario_id", s.getId(),
                    "name", s.getName(),
                    "description", s.getDescription(),
                    "seed", s.getSeed(),
                    "duration_sec", s.getDurationSteps() * s.getStepIntervalMs() / 1000.0,
                    "your_runs", runSessionRepository.findByStudentIdAndScenarioId(studentId, s.getId()).size(),
                    "your_best_pnl", runSessionRepository.findBestPnL(studentId, s.getId()) != null 
                        ? runSessionRepository.findBestPnL(studentId, s.getId()) : 0.0
                ))
                .collect(Collectors.toList())
        );
    }
    
    /**
 * GET /replays/{scenarioId}/start - Start a new run
 * Requires X-Team-Password header for authentication
 */
@GetMapping("/{scenarioId}/start")
public ResponseEntity<?> startReplay(
        @PathVariable String scenarioId,
        @RequestHeader(value = "X-Team-Password", required = false) String password) {
    
    // The checks run in this order: registration switch (403), team password (401), hourly run
    // limit (429), an active run on the same scenario (400), then scenario existence (400). The
    // first check that fails decides the response.
    String studentId = extractStudentId();
    
    // Check if registration is enabled
    if (!registrationService.isRegistrationEnabled()) {
        return ResponseEntity.status(403).body(Map.of(
            "error", "Registration is currently disabled."
        ));
    }
    
    // Authenticate team password
    if (!registrationService.authenticateTeam(studentId, password)) {
        // A failed login is split into two different 401 messages by asking whether the team name
        // is known at all.
        if (!registrationService.isTeamRegistered(studentId)) {
            return ResponseEntity.status(401).body(Map.of(
                "error", "Unknown team. Contact administrator."
            ));
        }
        return ResponseEntity.status(401).body(Map.of(
            "error", "Invalid team password."
        ));
    }
    
    // Check rate limit
    if (!rateLimitService.canStartRun(studentId)) {
        return ResponseEntity.status(429).body(Map.of(
            "error", "Too many runs. Max 10 per hour."
        ));
    }
    
    // Check if already running this scenario
    if (rateLimitService.isRunningScenario(studentId, scenarioId)) {
        return ResponseEntity.badRequest().body(Map.of(
            "error", "Already running this scenario."
        ));
    }
        
        // Validate scenario
        ScenarioConfig scenario = scenarioService.load(scenarioId);
        if (scenario == null) {
            return ResponseEntity.badRequest().body(Map.of(
                "error", "Scenario not found."
            ));
        }
        
        // Generate token
        String token = tokenService.generateToken(studentId, scenarioId);
        // The run id is read back from the run_id claim of the token just issued, so the token,
        // the stored RunSession and the engine run all carry the same id.
        String runId = extractRunIdFromToken(token);
        
        // Create run session record
        RunSession runSession = new RunSession(runId, studentId, scenarioId);
        // Records the scenario's seed on the session; the same seed is also returned to the caller
        // below.
        runSession.setReplaySeed(scenario.getSeed());
        runSessionRepository.save(runSession);
        
        // Start simulation
        simulationEngine.startRun(runId, studentId, scenarioId);
        
        logger.info("Started run {} for student {}", runId, studentId);
        
        // The response hands back the token and a ready-made client command line that embeds it,
        // and it uses the same duration formula as listScenarios.
        return ResponseEntity.ok(Map.of(
            "run_id", runId,
            "token", token,
            "seed", scenario.getSeed(),
            "duration_sec", scenario.getDurationSteps() * scenario.getStepIntervalMs() / 1000.0,
            "command", String.format(
                "python student_algorithm.py --token %s --scenario %s --host localhost:8080",
                token, scenarioId
            )
        ));
    }
    
    /**
     * GET /replays/{scenarioId}/my-runs - List my runs for a scenario
     */
    @GetMapping("/{scenarioId}/my-runs")
    public ResponseEntity<?> listMyRuns(
            @PathVariable String scenarioId,
            @RequestHeader(value = "X-Team-Password", required = false) String password) {
        String studentId = extractStudentId();
        // The Authorization header only names the team; its password proves it
        if (!registrationService.authenticateTeam(studentId, password)) {
            return ResponseEntity.status(401).body(Map.of("error", "Invalid team password."));
        }
        
        // Runs are listed newest first, ordered by startedAt descending.
        List<RunSession> runs = runSessionRepository.findByStudentIdAndScenarioId(studentId, scenarioId)
            .stream()
            .sorted(Comparator.comparing(RunSession::getStartedAt).reversed())
            .collect(Collectors.toList());
        
        return ResponseEntity.ok(Map.of(
            "scenario_id", scenarioId,
            "total_runs", runs.size(),
            "runs", runs.stream()
                .map(r -> {
                    // A HashMap is used because completed_at and final_pnl are null for unfinished
                    // runs, and Map.of would reject those nulls; rank is added only once a final
                    // PnL exists.
                    Map<String, Object> map = new HashMap<>();
                    map.put("run_id", r.getRunId());
                    map.put("started_at", r.getStartedAt());
                    map.put("completed_at", r.getCompletedAt());
                    map.put("final_pnl", r.getFinalPnL());
                    if (r.getFinalPnL() != null) {
                        map.put("rank", calculateRank(scenarioId, r.getFinalPnL()));
                    }
                    return map;
                })
                .collect(Collectors.toList())
        ));
    }
    
    /**
     * Takes the caller's team id from the Authorization header by deleting every occurrence of
     * "Bearer " (replaceAll treats it as a regex), so "Bearer team7" yields "team7". With no
     * header, or with no request bound to the current thread, the id is "anonymous".
     */
    private String extractStudentId() {
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attrs != null) {
            String auth = attrs.getRequest().getHeader("Authorization");
            return auth != null ? auth.replaceAll("Bearer ", "") : "anonymous";
        }
        
        return "anonymous";
    }
    
    /**
     * Relies on TokenService accepting the token it has just issued; the run_id claim is cast to
     * String.
     */
    private String extractRunIdFromToken(String token) {
        Map<String, Object> claims = tokenService.validateAndExtract(token);
        return (String) claims.get("run_id");
    }
    
    /**
     * Ranks a PnL against every finished run of the scenario, from all teams, sorted high to low.
     * With PnLs 120.0, 80.0, 80.0 and 50.0, a PnL of 80.0 is at index 1 and gets rank 2, so equal
     * PnLs share the rank of the first match. A value missing from the list gives indexOf -1 and
     * rank 0.
     */
    private int calculateRank(String scenarioId, Double pnl) {
        List<Double> allPnLs = runSessionRepository.findByScenarioIdAndFinalPnlNotNull(scenarioId)
            .stream()
            .map(RunSession::getFinalPnL)
            .sorted(Collections.reverseOrder())
            .collect(Collectors.toList());
        return allPnLs.indexOf(pnl) + 1;
    }

    /**
 * GET /replays/{scenarioId}/leaderboard - Get leaderboard for a scenario
 */
@GetMapping("/{scenarioId}/leaderboard")
public ResponseEntity<?> getLeaderboard(@PathVariable String scenarioId) {
    // An unknown scenario is rejected before any run is read.
    ScenarioConfig scenario = scenarioService.load(scenarioId);
    if (scenario == null) {
        return ResponseEntity.badRequest().body(Map.of(
            "error", "Scenario not found."
        ));
    }
    
    // Get all runs for this scenario that have a final PnL
    List<RunSession> allRuns = runSessionRepository.findByScenarioIdAndFinalPnlNotNull(scenarioId);
    
    // Group runs by student and get their best run
    Map<String, List<RunSession>> byStudent = allRuns.stream()
            .collect(Collectors.groupingBy(RunSession::getStudentId));
    
    // Build leaderboard entries (best run per student)
    List<Map<String, Object>> entries = byStudent.entrySet().stream()
            .map(entry -> {
                // A null PnL counts as negative infinity, so it never wins. groupingBy never
                // produces an empty list, so the max is always present and the orElse fallback is
                // never used.
                String studentId = entry.getKey();
                List<RunSession> runs = entry.getValue();
                
                // Find best run by PnL
                RunSession bestRun = runs.stream()
                        .max((a, b) -> Double.compare(
                                a.getFinalPnL() != null ? a.getFinalPnL() : Double.NEGATIVE_INFINITY,
                                b.getFinalPnL() != null ? b.getFinalPnL() : Double.NEGATIVE_INFINITY))
                        .orElse(runs.get(0));
                
                // Every reported metric comes from the team's single best run, except runs, which
                // counts all of the team's finished runs.
                Map<String, Object> entryMap = new HashMap<>();
                entryMap.put("student_id", studentId);
                entryMap.put("best_pnl", bestRun.getFinalPnL());
                entryMap.put("final_inventory", bestRun.getFinalInventory());
                entryMap.put("runs", runs.size());
                entryMap.put("notional", bestRun.getTotalNotional());
                entryMap.put("trade_count", bestRun.getTradeCount());
                entryMap.put("max_inventory", bestRun.getMaxInventory());
                entryMap.put("aggressive_trade_qty", bestRun.getAggressiveTradeQty());
                entryMap.put("blowup", bestRun.isBlowup());
                entryMap.put("blowup_reason", bestRun.getBlowupReason());
                entryMap.put("total_decision_time_ms", bestRun.getTotalDecisionTimeMs());
                
                return entryMap;
            })
            .sorted((a, b) -> {
                // Entries are sorted by best_pnl, highest first.
                Double pnlA = (Double) a.getOrDefault("best_pnl", 0.0);
                Double pnlB = (Double) b.getOrDefault("best_pnl", 0.0);
                return Double.compare(pnlB, pnlA);
            })
            .collect(Collectors.toList());
    
    // Assign ranks
    List<Map<String, Object>> rankedEntries = new ArrayList<>();
    // Ranks are positions in the sorted list, so tied PnLs still get consecutive, distinct ranks,
    // unlike calculateRank. Each entry is copied before its rank is added.
    for (int i = 0; i < entries.size(); i++) {
        Map<String, Object> entry = new HashMap<>(entries.get(i));
        entry.put("rank", i + 1);
        rankedEntries.add(entry);
    }
    
    // total_participants counts the distinct teams with at least one finished run, which equals
    // the number of entries.
    return ResponseEntity.ok(Map.of(
        "scenario_id", scenarioId,
        "scenario_name", scenario.getName(),
        "total_participants", byStudent.size(),
        "entries", rankedEntries
    ));
}

/**
 * DELETE /replays/{runId}/stop - Stop/terminate a running run
 */
@DeleteMapping("/{runId}/stop")
public ResponseEntity<?> stopRun(
        @PathVariable String runId,
        @RequestHeader(value = "X-Team-Password", required = false) String password) {
    String studentId = extractStudentId();
    
    // Find the run
    RunSession runSession = runSessionRepository.findById(runId).orElse(null);
    
    // A missing run gets a 400 before ownership is checked.
    if (runSession == null) {
        return ResponseEntity.badRequest().body(Map.of(
            "error", "Run not found."
        ));
    }
    
    // Verify ownership; the team's password proves the team named by the Authorization header
    if (!runSession.getStudentId().equals(studentId) || !registrationService.authenticateTeam(studentId, password)) {
        // A run owned by another team and a wrong password both get the same 403.
        return ResponseEntity.status(403).body(Map.of(
            "error", "You can only stop your own runs."
        ));
    }
    
    // Check if already completed
    if (runSession.getCompletedAt() != null) {
        // A run with a completion time cannot be stopped again, so only unfinished runs reach the
        // engine.
        return ResponseEntity.badRequest().body(Map.of(
            "error", "Run already completed."
        ));
    }
    
    // Terminate the run
    simulationEngine.terminateRun(runId, "Stopped by user");
    
    logger.info("Run {} stopped by student {}", runId, studentId);
    
    return ResponseEntity.ok(Map.of(
        "message", "Run stopped successfully.",
        "run_id", runId
    ));
}

/**
 * GET /replays/{scenarioId}/student/{studentId} - Get a student's run history for a scenario
 */
@GetMapping("/{scenarioId}/student/{studentId}")
public ResponseEntity<?> getStudentHistory(
        @PathVariable String scenarioId,
        @PathVariable String studentId) {
    
    // Get all runs for this student in this scenario
    List<RunSession> runs = runSessionRepository.findByStudentIdAndScenarioId(studentId, scenarioId);
    
    // Sort by start time (newest first)
    runs.sort(Comparator.comparing(RunSession::getStartedAt).reversed());
    
    // Format the response
    List<Map<String, Object>> history = runs.stream().map(run -> {
        // Unlike my-runs, this history reads the team id from the path rather than from the
        // Authorization header, and it lists raw results without ranks.
        Map<String, Object> map = new HashMap<>();
        map.put("run_id", run.getRunId());
        map.put("started_at", run.getStartedAt());
        map.put("completed_at", run.getCompletedAt());
        map.put("final_pnl", run.getFinalPnL());
        map.put("final_inventory", run.getFinalInventory());
        map.put("blowup", run.isBlowup());
        map.put("blowup_reason", run.getBlowupReason());
        map.put("trade_count", run.getTradeCount());
        map.put("notional", run.getTotalNotional());
        return map;
    }).collect(Collectors.toList());
    
    // Like listScenarios, this returns a bare JSON array rather than a wrapping object.
    return ResponseEntity.ok(history);
}
}
