/*
 * Tests the replay REST endpoints through MockMvc against the full Spring context: listing
 * scenarios, starting and stopping runs, and reading history and leaderboards. A team identifies
 * itself with a bearer header holding its name, plus an X-Team-Password header, and every
 * registered team here uses the password pw. The application context and its database are shared
 * across tests, so each test uses a team name of its own to keep run counts and limits apart.
 */
package ca.mc.exchange_simulator.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ca.mc.exchange_simulator.repository.RunSessionRepository;
import ca.mc.exchange_simulator.service.RegistrationService;
import ca.mc.exchange_simulator.simulator.SimulationEngine;

import com.jayway.jsonpath.JsonPath;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ReplayControllerTest {

    @Autowired private MockMvc mvc;
    @Autowired private RunSessionRepository runSessionRepository;
    @Autowired private SimulationEngine simulationEngine;
    @Autowired private RegistrationService registrationService;

    /**
     * Sends the start request with the scenario id in the path and the credentials in headers; the
     * caller checks the status.
     */
    private ResultActions start(String team, String password, String scenarioId) throws Exception {
        return mvc.perform(get("/replays/{id}/start", scenarioId)
                .header("Authorization", "Bearer " + team)
                .header("X-Team-Password", password));
    }

    /**
     * Requires success and returns the run_id from the JSON body, for tests that only need a
     * running run.
     */
    private String startRun(String team, String scenarioId) throws Exception {
        String body = start(team, "pw", scenarioId).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.run_id");
    }

    private ResultActions stop(String team, String password, String runId) throws Exception {
        return mvc.perform(delete("/replays/{runId}/stop", runId).header("Authorization", "Bearer " + team)
                .header("X-Team-Password", password));
    }

    @Test
    void listsTheShippedScenarios() throws Exception {
        // Listing needs only the bearer header, not the password; the first entry must show a
        // 60-second duration and no runs for starter.
        mvc.perform(get("/replays").header("Authorization", "Bearer starter"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].scenario_id", Matchers.containsInAnyOrder("flash_crash", "volatility_spike")))
                .andExpect(jsonPath("$[0].duration_sec").value(60.0))
                .andExpect(jsonPath("$[0].your_runs").value(0));
    }

    @Test
    void startsARunWithItsTokenAndRecord() throws Exception {
        // The response carries the flash_crash scenario's fixed seed, and the stored session must
        // carry the same seed.
        String body = start("starter", "pw", "flash_crash")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.seed").value(20100506))
                .andExpect(jsonPath("$.token").isString())
                .andReturn().getResponse().getContentAsString();
        String runId = JsonPath.read(body, "$.run_id");

        assertThat(runSessionRepository.findById(runId)).hasValueSatisfying(run -> {
            assertThat(run.getStudentId()).isEqualTo("starter");
            assertThat(run.getReplaySeed()).isEqualTo(20100506L);
        });
        // A started run must also have a live context in the engine.
        assertThat(simulationEngine.getContext(runId)).isNotNull();
    }

    @Test
    void refusesToStartForUnknownTeamWrongPasswordOrClosedRegistration() throws Exception {
        // An unknown team and a wrong password both return 401 and differ only in the error text.
        start("nobody", "pw", "flash_crash").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("Unknown team. Contact administrator."));
        start("refused", "wrong", "flash_crash").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("Invalid team password."));

        // This switches off the shared registration bean, so the finally block turns it back on
        // even if the assertion fails; otherwise later tests would get 403.
        registrationService.setEnabled(false);
        try {
            start("refused", "pw", "flash_crash").andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.error").value("Registration is currently disabled."));
        } finally {
            registrationService.setEnabled(true);
        }
        // None of the three refused attempts may leave a run session behind.
        assertThat(runSessionRepository.findByStudentId("refused")).isEmpty();
    }

    @Test
    void refusesUnknownScenarioAndASecondRunOfTheSameScenario() throws Exception {
        // An unknown scenario is refused before any run exists; after that, a second start of a
        // scenario the team is still running is refused with 400.
        start("busy", "pw", "no_such_scenario").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Scenario not found."));
        startRun("busy", "flash_crash");
        start("busy", "pw", "flash_crash").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Already running this scenario."));
    }

    @Test
    void refusesRunsPastTheHourlyLimit() throws Exception {
        // The second run uses another scenario so that the already-running check does not answer
        // first.
        startRun("limited", "flash_crash");
        startRun("limited", "volatility_spike");
        // flash_crash is still running, yet the reply is 429 rather than the already-running 400,
        // so the hourly limit is checked before that rule.
        start("limited", "pw", "flash_crash").andExpect(status().isTooManyRequests())
                .andExpect(jsonPath("$.error").value("Too many runs. Max 10 per hour."));
    }

    @Test
    void stopsOnlyOwnUnfinishedRuns() throws Exception {
        String runId = startRun("stopper", "flash_crash");
        // Another team and the owner with a wrong password get the same 403 message, so the reply
        // does not reveal which check failed.
        stop("someone_else", "pw", runId).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("You can only stop your own runs."));
        stop("stopper", "wrong", runId).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("You can only stop your own runs."));
        // With valid credentials, an unknown run id returns 400 rather than 403.
        stop("stopper", "pw", "run_unknown").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Run not found."));

        stop("stopper", "pw", runId).andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("Run stopped successfully."));
        // Stopping removes the live context and stores the stop reason on the saved session.
        assertThat(simulationEngine.getContext(runId)).isNull();
        assertThat(runSessionRepository.findById(runId).orElseThrow().getBlowupReason()).isEqualTo("Stopped by user");

        // Stopping the same run a second time is refused as already completed.
        stop("stopper", "pw", runId).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Run already completed."));
    }

    @Test
    void finishedRunShowsInMyRunsHistoryAndLeaderboard() throws Exception {
        // The run is stopped at once, so it has no trades and a PnL of zero.
        String runId = startRun("finisher", "volatility_spike");
        stop("finisher", "pw", runId).andExpect(status().isOk());

        // my-runs also requires the password; the bearer header alone returns 401.
        mvc.perform(get("/replays/volatility_spike/my-runs").header("Authorization", "Bearer finisher"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("Invalid team password."));
        mvc.perform(get("/replays/volatility_spike/my-runs").header("Authorization", "Bearer finisher")
                        .header("X-Team-Password", "pw"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total_runs").value(1))
                .andExpect(jsonPath("$.runs[0].run_id").value(runId))
                .andExpect(jsonPath("$.runs[0].started_at").isNumber())
                .andExpect(jsonPath("$.runs[0].final_pnl").value(0.0))
                .andExpect(jsonPath("$.runs[0].rank").isNumber());

        // The per-student history needs no headers, and a run stopped by the user shows blowup as
        // true.
        mvc.perform(get("/replays/volatility_spike/student/finisher"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].run_id").value(runId))
                .andExpect(jsonPath("$[0].completed_at").isNumber())
                .andExpect(jsonPath("$[0].blowup").value(true))
                .andExpect(jsonPath("$[0].trade_count").value(0));

        // The leaderboard needs no headers; the team appears with its single run and a best PnL of
        // 0.0.
        mvc.perform(get("/replays/volatility_spike/leaderboard"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.scenario_name").value("Volatility Spike"))
                .andExpect(jsonPath("$.entries[?(@.student_id == 'finisher')].best_pnl").value(0.0))
                .andExpect(jsonPath("$.entries[?(@.student_id == 'finisher')].runs").value(1));
        // An unknown scenario gets the same 400 on the leaderboard as it does on start.
        mvc.perform(get("/replays/no_such_scenario/leaderboard"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Scenario not found."));
    }
}
