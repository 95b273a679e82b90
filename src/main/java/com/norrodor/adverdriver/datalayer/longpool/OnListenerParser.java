/*
 * Callbacks a LongTaskAbstract gives its listener for request errors and for recovery.
 */
package com.norrodor.adverdriver.datalayer.longpool;

public interface OnListenerParser {
    void errorParsingTask(LongTaskAbstract longTaskAbstract, int errorCode, String message);

    void notifySuccessAfterErrorConnection(LongTaskAbstract longTaskAbstract);
}
