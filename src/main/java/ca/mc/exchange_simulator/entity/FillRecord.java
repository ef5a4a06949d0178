package ca.mc.exchange_simulator.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A fill of a run, keyed by run and step
 */
@Entity
@Table(name = "fill_records")
public class FillRecord {
    /**
     * Only this id column is the primary key; run id and step are plain columns.
     */
    @Id
    private String fillRecordId;

    private String runId;
    private int step;
}
