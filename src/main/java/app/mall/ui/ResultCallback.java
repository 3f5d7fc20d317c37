/*
 * Receives the message, result code and data text of one API call, or null data when there is
 * none.
 */
package app.mall.ui;

public interface ResultCallback {
    void onResult(String msg, int code, String data);
}
