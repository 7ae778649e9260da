package com.soltarix.collect.exception;

/**
 * Thrown by the collect SDK when an event can't be collected.
 */
public class AppgameException extends Exception
{
    public AppgameException(String message)
    {
        super(message);
    }
}
