/*
 * Hosts a full-size WebView that loads the URL passed to newInstance, with JavaScript enabled and
 * pages opening inside the view.
 */
package jp.pelvovo.furimaalert.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 指定URLをアプリ内の WebView で表示する (MainActivity.displayWebview が webViewLayout に追加する)。
 */
public class WebviewFragment extends Fragment {

    private static final String ARG_URL = "url";

    /**
     * Filled in onCreate, which runs before onCreateView, so loadUrl gets the URL that was passed
     * in.
     */
    private String argUrl = "";

    public static WebviewFragment newInstance(String url) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public WebviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argUrl = getArguments().getString(ARG_URL, "");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built in code rather than inflated, so container and inflater go unused. The fragment
        // manager attaches the returned view to the container.
        WebView webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // WebViewClient を設定して、リンク先も外部ブラウザでなくこの画面で開く
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(argUrl);

        return webView;
    }
}
