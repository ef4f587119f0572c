// Stand-in for the bank transaction client SDK (com.symetor.sdk): a transaction the bank refused,
// carrying the bank's error text.
package com.symetor.sdk;

public class TxException extends Exception {
    public TxException(String message) {
        super(message);
    }
}
