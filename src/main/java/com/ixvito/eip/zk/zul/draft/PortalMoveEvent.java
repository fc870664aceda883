/*
 * Empty placeholder class with no fields or behaviour.
 */
package com.ixvito.eip.zk.zul.draft;

public class PortalMoveEvent {
}
