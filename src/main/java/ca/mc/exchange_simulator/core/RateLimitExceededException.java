/*
 * Unchecked exception carrying a message that reports an exceeded rate limit.
 */
package ca.mc.exchange_simulator.core;

public class RateLimitExceededException extends RuntimeException {
    public RateLimitExceededException(String message) {
        super(message);
    }
}
