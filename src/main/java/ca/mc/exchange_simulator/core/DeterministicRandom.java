package ca.mc.exchange_simulator.core;

import java.util.Random;

/**
 * The seeded random source of one run: the same scenario seed gives the same sequence, so the same run.
 */
public class DeterministicRandom extends Random {
    /**
     * The same seed gives the same sequence of draws, as java.util.Random does for equal seeds.
     */
    public DeterministicRandom(long seed) {
        super(seed);
    }
}
