/*
 * A callback that drops every result: both kinds call an empty method. Requests such as the server
 * logout use it when nothing needs to happen after they finish.
 */
package app.mall.ui;

public final class NoopCallback implements ResultCallback {
    public final int kind;

    public NoopCallback(int kind) {
        this.kind = kind;
    }

    private final void discardResult(String message, int statusCode, String responseBody) {}

    @Override
    public final void onResult(String message, int statusCode, String responseBody) {
        switch (kind) {
            case 0:
                discardResult(message, statusCode, responseBody);
                break;
            default:
                discardOtherResult(message, statusCode, responseBody);
                break;
        }
    }

    private final void discardOtherResult(String message, int statusCode, String responseBody) {}
}
