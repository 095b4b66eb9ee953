/*
 * Both notices follow one pattern: each builds an EventBus.Delivery for a listener interface and
 * hands it to EventBus.dispatch, which picks the registered listeners of that type.
 */
package com.dalrolor.common.core;

import com.dalrolor.callback.HotInfoRefreshListener;
import com.dalrolor.listener.ExceptionListener;

/**
 * Tells the listeners in the EventBus registry that health information was refreshed or that a
 * report was read.
 */
public class MessageNotifier {

    /**
     * Eager singleton with no state, so the one instance only gives callers a fixed getInstance
     * entry point.
     */
    private static final MessageNotifier INSTANCE = new MessageNotifier();

    public static MessageNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * No data travels with onHotInfoRefresh, so listeners must re-read the refreshed information
     * themselves.
     */
    public void notifyInfoUpdated() {
        EventBus.getInstance().dispatch(HotInfoRefreshListener.class, new EventBus.Delivery<HotInfoRefreshListener>() {
            @Override
            public void deliver(HotInfoRefreshListener listener) {
                listener.onHotInfoRefresh();
            }
        });
    }

    /**
     * onReadSuccess also carries nothing about the report.
     */
    public void notifyReportAnalyzed() {
        EventBus.getInstance().dispatch(ExceptionListener.class, new EventBus.Delivery<ExceptionListener>() {
            @Override
            public void deliver(ExceptionListener listener) {
                listener.onReadSuccess();
            }
        });
    }
}
