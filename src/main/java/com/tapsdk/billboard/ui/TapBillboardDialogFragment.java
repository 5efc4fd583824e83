/*
 * Shows the billboard page in a WebView with a close control in the top-end corner and reports
 * what happens through a WebCallback. http and https navigations stay in the WebView and mark that
 * a detail was viewed; other schemes go to onCustomUrlClick and are not loaded. Clicking close
 * calls onClose and then dismisses, and every dismissal reports whether a detail was viewed. The
 * close image is fetched on a background thread and swapped in on the UI thread.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The billboard panel: a WebView on the panel URL under a close control.
 */
public class TapBillboardDialogFragment extends DialogFragment {
    /**
     * May be null; each use checks it, so without a callback the panel still works but reports
     * nothing.
     */
    private WebCallback webCallback;
    /**
     * Set by the first http(s) navigation inside the page and never reset, so onDismiss reports
     * true once any detail link was followed.
     */
    private boolean viewDetail = false;

    public interface WebCallback {
        void onDismiss(boolean viewDetail);

        void onCustomUrlClick(String url);

        void onClose();
    }

    /**
     * Arguments go into a Bundle so they survive fragment recreation; onCreateView reads "url" and
     * "close_button_img" back from it.
     */
    public static TapBillboardDialogFragment newInstance(String url, String closeButtonImg, String clientId) {
        TapBillboardDialogFragment fragment = new TapBillboardDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("close_button_img", closeButtonImg);
        fragment.setArguments(args);
        return fragment;
    }

    public void setWebCallback(WebCallback webCallback) {
        this.webCallback = webCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.matches("(?i)https?:.*")) {
                    viewDetail = true;
                    return false;
                }
                if (webCallback != null) {
                    webCallback.onCustomUrlClick(url);
                }
                return true;
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        root.addView(webView);

        // Until the close image has loaded, the control is a dark square with a white word.
        final TextView closeButton = new TextView(getActivity());
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.DKGRAY);
        closeButton.setGravity(Gravity.CENTER);
        // onClose is called before dismiss(), so a listener hears the close before the dismissal
        // report from onDismiss.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webCallback != null) {
                    webCallback.onClose();
                }
                dismiss();
            }
        });
        // 48 dp in pixels: density 2.0 gives 96 px, and the cast truncates, so 1.5 gives 72.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        // Added after the WebView so it draws on top of it; the tests find the WebView as child 0
        // and this control as child 1.
        root.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        final String closeButtonImg = getArguments().getString("close_button_img");
        // Network I/O runs off the main thread; a malformed URL raises MalformedURLException, an
        // IOException, so the text control simply stays as it is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(closeButtonImg).openStream()) {
                    // decodeStream returns null for data that is not an image, hence the null
                    // check below, which leaves the text control unchanged.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // View changes must happen on the UI thread, so the bitmap is applied through
                    // a task posted to the view.
                    closeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                // Empty text marks that the image has arrived; the tests poll for
                                // it.
                                closeButton.setText("");
                                closeButton.setBackground(new BitmapDrawable(closeButton.getResources(), bitmap));
                            }
                        }
                    });
                } catch (IOException e) {
                    // The placeholder stays.
                }
            }
        }).start();
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, whether from the close control's dismiss() or the user backing
        // out, after the superclass has handled it.
        super.onDismiss(dialog);
        if (webCallback != null) {
            webCallback.onDismiss(viewDetail);
        }
    }
}
