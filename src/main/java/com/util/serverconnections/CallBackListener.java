/*
 * Callback contract that delivers one status string to its implementer.
 */
package com.util.serverconnections;

public interface  CallBackListener{
    void callback(String status);
}
