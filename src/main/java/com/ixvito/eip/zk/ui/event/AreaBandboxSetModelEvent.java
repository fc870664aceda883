/*
 * Targets an AreaBandbox under EVENT_NAME and carries only one thing: the entities a handler
 * supplies through setResultEntities. That result is a raw Collection that starts null.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.AreaBandbox;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AreaBandboxSetModelEvent.java <strong>檔案說明：</strong>
 * AreaBandbox 重設 model 的事件
 * </pre>
 */
public class AreaBandboxSetModelEvent extends Event {
    /**
     * Passed to the superclass as the event name, so a listener must register under this exact
     * string.
     */
    public static final String EVENT_NAME = "onAreaBandboxSetModel";
    private Collection resultEntities;

    public AreaBandboxSetModelEvent(AreaBandbox target) {
        super(EVENT_NAME, target);
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
    }

}
