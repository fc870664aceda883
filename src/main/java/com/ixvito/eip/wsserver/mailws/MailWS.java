/*
 * Package-private class in the mailws package, declaring no members.
 */
package com.ixvito.eip.wsserver.mailws;

class MailWS {
}
