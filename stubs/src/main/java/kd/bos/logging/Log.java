/*
 * Stand-in for the platform (kd.bos): a logger writing to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void error(Throwable error) {
        error(String.valueOf(error), error);
    }

    public void error(String message, Throwable error) {
        // The throwable is dropped here and no stack trace is written, unlike the platform's
        // logger, which records the error with it.
        System.err.println("ERROR " + name + ": " + message);
    }
}
