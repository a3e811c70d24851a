/*
 * Callback contract that passes one result string to its implementer.
 */
package com.util.serverconnections;

public interface  AsyncResponseListener{
    void ProcessResult(String result);
}
