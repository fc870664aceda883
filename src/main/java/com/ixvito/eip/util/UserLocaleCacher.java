/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixvito.eip.util;

class UserLocaleCacher {
}
