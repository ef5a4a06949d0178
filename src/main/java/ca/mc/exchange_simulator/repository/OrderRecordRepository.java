/*
 * Spring Data repository for OrderRecord rows keyed by String ids, whose derived query returns one
 * run's orders sorted by step, ascending.
 */
package ca.mc.exchange_simulator.repository;

import ca.mc.exchange_simulator.entity.OrderRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for order records
 */
public interface OrderRecordRepository extends JpaRepository<OrderRecord, String> {
    List<OrderRecord> findByRunIdOrderByStep(String runId);
}
