/*
 * Stand-in for the platform (kd.bos): an error code and its message.
 */
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * This stub drops the code and keeps only the message, unlike the platform's ErrorCode, which
     * also keeps the code.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
