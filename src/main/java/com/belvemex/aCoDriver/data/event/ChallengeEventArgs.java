/*
 * Carries the score the server returned for one accepted detection report.
 */
package com.belvemex.aCoDriver.data.event;

public class ChallengeEventArgs extends EventArgs {
    public final int Score;

    public ChallengeEventArgs(Object source, int Score) {
        super(source);
        this.Score = Score;
    }
}
