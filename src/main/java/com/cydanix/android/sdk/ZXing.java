/*
 * Declares an empty public class with no members.
 */
package com.cydanix.android.sdk;

public class ZXing {
}
