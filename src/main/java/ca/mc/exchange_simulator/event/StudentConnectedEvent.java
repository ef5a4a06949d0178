package ca.mc.exchange_simulator.event;

import org.springframework.context.ApplicationEvent;

/**
 * Event carrying the run id of a student's run session
 */
public class StudentConnectedEvent extends ApplicationEvent {
    private final String runId;

    /**
     * runId is the same value TokenService places in the run_id claim.
     */
    public StudentConnectedEvent(Object source, String runId) {
        super(source);
        this.runId = runId;
    }

    public String getRunId() {
        return runId;
    }
}
