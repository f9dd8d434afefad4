/* Stand-in for the platform's ErrorResponse: EPM services' reply when a request failed (written from its callers). */
package com.evvirex.common.messages.epmservices;

public class ErrorResponse extends EpmServiceOutgoingMessage {
    private static final long serialVersionUID = 1L;

    private String error;
    private String message;

    private ErrorResponse() {
        super(MessageType.ErrorResponse);
    }

    /**
     * The cause is kept as text, so the reply stays plain data.
     */
    public ErrorResponse(Throwable cause, String message) {
        this();
        this.error = cause == null ? null : cause.toString();
        this.message = message;
    }
}
