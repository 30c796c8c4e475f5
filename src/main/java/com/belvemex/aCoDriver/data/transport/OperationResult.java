package com.belvemex.aCoDriver.data.transport;

/**
 * The server's answer to a request: whether it succeeded and, if not, why.
 */
public class OperationResult {
    public boolean Success;
    public String Message;
}
