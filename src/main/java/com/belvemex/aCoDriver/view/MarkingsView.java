package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;

/**
 * SKELETON: what is drawn over the preview (issues 4 and 5).
 */
public class MarkingsView extends View implements IService, IEventHandler {
    public MarkingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public boolean onEvent(EventArgs e) {
        return false;
    }
}
