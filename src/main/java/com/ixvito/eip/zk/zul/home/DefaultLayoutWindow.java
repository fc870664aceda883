/*
 * Inherits all behavior from LayoutWindowBase unchanged, with no members of its own.
 */
package com.ixvito.eip.zk.zul.home;

public class DefaultLayoutWindow extends LayoutWindowBase {
}
