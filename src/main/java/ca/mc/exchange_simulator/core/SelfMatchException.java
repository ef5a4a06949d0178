/*
 * Unchecked exception OrderBook.submitOrder throws before any fill when an order would self-match.
 */
package ca.mc.exchange_simulator.core;

public class SelfMatchException extends RuntimeException {
    public SelfMatchException(String message){
        super(message);
    }
}
