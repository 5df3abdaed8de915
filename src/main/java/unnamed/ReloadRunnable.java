package unnamed;

import com.lanrino.ioioscript.WebViewIF;

/**
 * Reloads a WebViewIF's page on the UI thread, as the page asks after losing its WebGL context.
 */
public class ReloadRunnable implements Runnable {
    public final WebViewIF webView;

    public ReloadRunnable(WebViewIF webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.reloadPage();
    }
}
