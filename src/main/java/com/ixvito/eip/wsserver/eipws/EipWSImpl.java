/*
 * Package-private class in the eipws package that declares no members.
 */
package com.ixvito.eip.wsserver.eipws;

class EipWSImpl {
}
