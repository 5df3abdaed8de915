package unnamed;

import android.webkit.ValueCallback;

import com.lanrino.ioioscript.WebViewIF;

import java.util.concurrent.CountDownLatch;

/**
 * Evaluates an expression in a WebViewIF on the UI thread, stores its result in the view's
 * scriptResult and releases the thread waiting on the latch.
 */
public class EvaluateRunnable implements Runnable {
    public final WebViewIF webView;
    public final String expr;
    public final CountDownLatch latch;

    public EvaluateRunnable(WebViewIF webView, String expr, CountDownLatch latch) {
        this.webView = webView;
        this.expr = expr;
        this.latch = latch;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(expr, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                webView.scriptResult = value;
                latch.countDown();
            }
        });
    }
}
