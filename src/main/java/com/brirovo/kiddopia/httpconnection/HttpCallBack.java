/*
 * Hooks that HttpConnectionPost calls before its post and with the answer, which is null on
 * failure.
 */
package com.brirovo.kiddopia.httpconnection;

public interface HttpCallBack {

    void preExecute();

    void postExecute(String result);
}
