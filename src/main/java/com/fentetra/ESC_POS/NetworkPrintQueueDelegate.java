/*
 * Callback that consumeQueue invokes after draining the queue and resolving its promise.
 */
package com.fentetra.ESC_POS;

public interface NetworkPrintQueueDelegate {
    void onQueueConsumed();
}
