// Stand-in for the bank transaction client SDK (com.symetor.sdk): the listener a transaction
// request reports to. Exactly one of result and e is non-null.
package com.symetor.sdk;

public interface ResultListener<T> {
    void onExecuted(T result, Exception e);
}
