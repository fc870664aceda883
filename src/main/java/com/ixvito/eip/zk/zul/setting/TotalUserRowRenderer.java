/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixvito.eip.zk.zul.setting;

class TotalUserRowRenderer {
}
