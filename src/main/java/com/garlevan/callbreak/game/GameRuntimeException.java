package com.garlevan.callbreak.game;

/**
 * Unchecked wrapper for a failure that ends the game thread's current turn.
 */
public class GameRuntimeException extends RuntimeException {

    public GameRuntimeException(Throwable cause) {
        super(cause);
    }
}
