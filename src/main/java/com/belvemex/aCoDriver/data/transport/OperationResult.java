package com.belvemex.aCoDriver.data.transport;

/**
 * The server's answer to a request: whether it succeeded and, if not, why.
 */
public class OperationResult {
    /**
     * Gson fills fields by name from the JSON keys; a missing key leaves false, null or 0.
     */
    public boolean Success;
    public String Message;
    /**
     * The protocol version the server speaks; a refusal with another version than the client's
     * means the client is incompatible.
     */
    public int ProtocolVersion;
    /**
     * The points a report earned.
     */
    public int Score;
}
