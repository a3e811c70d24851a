/*
 * Server error codes as strings, matched against a reply's errorCode text.
 */
package com.util.serverconnections;

public  class ServerErrorConstant {
public static String invalidSession ="1012";
public static String OLD_CLIENT_VERSION ="1010";
public static String contactDirectoryVersionNotInSync ="1020";
}
