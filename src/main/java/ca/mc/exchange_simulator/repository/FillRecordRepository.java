/*
 * Spring Data repository for FillRecord rows keyed by String ids, whose derived query returns one
 * run's fills sorted by step, ascending.
 */
package ca.mc.exchange_simulator.repository;

import ca.mc.exchange_simulator.entity.FillRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for fill records
 */
public interface FillRecordRepository extends JpaRepository<FillRecord, String> {
    List<FillRecord> findByRunIdOrderByStep(String runId);
}
