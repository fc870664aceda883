/*
 * Hands a FactBandboxQueryEvent on to an AddMemberWindow target under a different event name. A
 * handler reads the wrapped event's criteria and stores its results in this outer event. The
 * wrapped event is fixed in the constructor and has no setter.
 */
package com.ixvito.eip.zk.ui.event;

import com.ixvito.eip.zk.zul.setting.AddMemberWindow;

import java.util.Collection;

import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong>AddMemberWindowFactBandboxQueryEvent.java
 * <strong>檔案說明：</strong>AddMemberWindow fact bandbox 查詢工廠的事件。
 * </pre>
 */
public class AddMemberWindowFactBandboxQueryEvent extends Event {
    public static final String EVENT_NAME = "onAddMemberWinFactBboxQueryEvent";
    /**
     * This keeps a reference to the event passed in, not a copy. It is returned by
     * getFactBboxQueryEventEvent.
     */
    private FactBandboxQueryEvent factBboxQueryEvent;
    /**
     * This is a raw Collection that stays null until setResultEntities is called.
     */
    private Collection resultEntities;

    public AddMemberWindowFactBandboxQueryEvent(AddMemberWindow target, FactBandboxQueryEvent event) {
        super(EVENT_NAME, target);
        this.factBboxQueryEvent = event;
    }

    public FactBandboxQueryEvent getFactBboxQueryEventEvent() {
        return factBboxQueryEvent;
    }

    public Collection getResultEntities() {
        return resultEntities;
    }

    public void setResultEntities(Collection resultEntities) {
        this.resultEntities = resultEntities;
    }
}
