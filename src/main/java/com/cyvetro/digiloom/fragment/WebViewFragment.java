/*
 * Shows a web page through the shared WebsiteViewHelper. The URL must be given with setWebUrl
 * before the view is created, because onCreateView passes it to the helper. The helper is shown
 * again on each onResume, with this fragment as its close listener. When the page closes, the
 * optional listener is told first, then the fragment in the sub-overlay container is removed on
 * the UI thread.
 */
package com.cyvetro.digiloom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.WebsiteViewHelper;
import com.cyvetro.digiloom.utils.WebsiteWebView;

public class WebViewFragment extends DigiloomRobotBaseFragment implements WebsiteWebView.WebsiteWebViewListener {

    private String webUrl;
    public WebViewFragmentListener webViewFragmentListener;

    public WebViewFragment() {
        super.setLayoutId(R.layout.fragment_web_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and the URL is not
        // passed on.
        if (container == null) {
            return null;
        }
        View view = super.onCreateView(inflater,container,savedInstanceState);
        WebsiteViewHelper.shareInstance().setURL(webUrl);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WebsiteViewHelper.shareInstance().show(getView(), getContext(), this);
    }

    public void setWebUrl(String url) {
        webUrl = url;
    }

    @Override
    public void websiteWebViewDidClose() {
        if (webViewFragmentListener != null)
            webViewFragmentListener.webViewFragmentDidClose();

        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_sub_overlay);
            }
        });

    }

    public interface WebViewFragmentListener {
        void webViewFragmentDidClose();
    }

}
