/*
 * Carries a content string with a size stored as given, not computed from it.
 */
package com.belvemex.aCoDriver.data.transport;

public class WrappedMessage extends OperationResult {

    public int Size;
    public String Content;

    public WrappedMessage(String content, int size) {
        this.Size = size;
        this.Content = content;
    }
}
