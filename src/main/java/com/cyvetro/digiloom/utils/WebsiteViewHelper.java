/*
 * Shows a web page overlay inside a host container view and keeps it across pause and resume. One
 * shared instance holds the current WebsiteWebView and the container it was placed in. That
 * container is recorded in one of three fields, chosen by the container's layout class. The URL
 * must be set with setURL before show, because show creates a new page, attaches it and loads that
 * URL. pause detaches the page and forgets the container. The two resume forms either keep the
 * container or switch to a new one and turn on a hardware layer for it.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WebsiteViewHelper {
	
	private static WebsiteViewHelper _instance = null;
	
	private String strURL;
	private WebsiteWebView webview;
	
	/**
	 * At most one of these is set by a single show or resume(View). Wherever they are checked,
	 * RelativeLayout is checked before FrameLayout and FrameLayout before LinearLayout.
	 */
	private RelativeLayout viewParentRelativeLayout;
	private FrameLayout viewParentFrameLayout;
	private LinearLayout viewParentLinearLayout;
    
    /**
     * While true, _show attaches and loads nothing, even though show still records the container
     * and builds the page.
     */
    protected boolean isPaused = false;

	public static WebsiteViewHelper shareInstance() {
		if (_instance == null) {
			_instance = new WebsiteViewHelper();
		}
		return _instance;
	}
	
	// ***************************************************
	// Public Methods for determine the URL and Show/Hide infoview
	// ***************************************************

	public void setURL(String str)
	{
		strURL = str;
	}
    
    public void show(View v, Context c)
    {
    	show(v, c, null);
    }

	/**
	 * A container that is not one of the three layout types is not recorded, so _show attaches
	 * nothing unless a container from an earlier call is still recorded.
	 */
	public void show(View v, Context c, WebsiteWebView.WebsiteWebViewListener listener)
    {
        if (v instanceof RelativeLayout) {
        	viewParentRelativeLayout = (RelativeLayout) v;
        } else if (v instanceof FrameLayout) {
        	viewParentFrameLayout = (FrameLayout) v;
        } else if (v instanceof LinearLayout) {
        	viewParentLinearLayout = (LinearLayout) v;
        }
    	
    	// The page shown before is taken out, so only the new one stays in the parent.
    	if (webview != null && webview.getBaseView().getParent() instanceof ViewGroup) {
    		((ViewGroup) webview.getBaseView().getParent()).removeView(webview.getBaseView());
    	}
    	// A new page is built on every show, and the listener is wired only when one is given.
    	webview = new WebsiteWebView(c);
        if (listener != null) {
            webview.websiteWebViewListener = listener;
        }
        _show();
    }
    
    /**
     * Requires an existing page if any container is recorded. Afterwards no container is recorded,
     * so resume() has nothing to reattach and only clears the pause.
     */
    public void pause()
	{
	    isPaused = true;
	    if (viewParentRelativeLayout != null) {
	    	viewParentRelativeLayout.removeView(webview.getBaseView());
	    }
	    else if (viewParentFrameLayout != null) {
	    	viewParentFrameLayout.removeView(webview.getBaseView());
	    } else if (viewParentLinearLayout != null) {
	    	viewParentLinearLayout.removeView(webview.getBaseView());
	    }
	    
	    viewParentRelativeLayout = null;
	    viewParentFrameLayout = null;
	    viewParentLinearLayout = null;
	}
    
    /**
     * A page still visible keeps its container, which gets a hardware layer. A page hidden by
     * close is removed from the container, and the container is forgotten.
     */
    public void resume()
    {
        boolean isUpdate = false;
        // Only a closed page is taken out; a shown one stays in its parent, which stays recorded.
    	if (viewParentRelativeLayout != null && !webview.isShown()) {
    		viewParentRelativeLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	}
    	else if (viewParentFrameLayout != null && !webview.isShown()) {
    		viewParentFrameLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	} else if (viewParentLinearLayout != null && !webview.isShown()) {
    		viewParentLinearLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	}
        
        if (isUpdate) {
        	viewParentRelativeLayout = null;
        	viewParentFrameLayout = null;
        	viewParentLinearLayout = null;
        }
        
    	// Cleared before the layer step, so a later show can attach again.
    	isPaused = false;
    	if (viewParentRelativeLayout != null) {
    		viewParentRelativeLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	}
    	else if (viewParentFrameLayout != null) {
    		viewParentFrameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	} else if (viewParentLinearLayout != null) {
    		viewParentLinearLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	}
    }
    
    /**
     * Moves the page's record to a new host. The page is removed from any recorded container and v
     * is recorded, but the page is not added to v; that happens on the next show.
     */
    public void resume(View v)
    {
        boolean isUpdate = false;
    	if (viewParentRelativeLayout != null) {
    		viewParentRelativeLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	}
    	else if (viewParentFrameLayout != null) {
    		viewParentFrameLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	} else if (viewParentLinearLayout != null) {
    		viewParentLinearLayout.removeView(webview.getBaseView());
            isUpdate = true;
    	}
        
        if (isUpdate) {
        	viewParentRelativeLayout = null;
        	viewParentFrameLayout = null;
        	viewParentLinearLayout = null;
        }

        if (v instanceof RelativeLayout) {
        	viewParentRelativeLayout = (RelativeLayout) v;
        } else if (v instanceof FrameLayout) {
        	viewParentFrameLayout = (FrameLayout) v;
        } else if (v instanceof LinearLayout) {
        	viewParentLinearLayout = (LinearLayout) v;
        }
        
    	isPaused = false;
    	// v itself gets the layer, even when it is not one of the three recorded types.
    	v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    private void _show()
    {
        // Does nothing unless a container is recorded and not paused. Then the page is added, the
        // stored URL is loaded, timers resume and the page is made visible.
        if ((viewParentRelativeLayout != null || viewParentFrameLayout != null || viewParentLinearLayout != null) && !isPaused)
        {
        	if (viewParentRelativeLayout != null) {
        		viewParentRelativeLayout.addView(webview.getBaseView());
        	}
        	else if (viewParentFrameLayout != null) {
        		viewParentFrameLayout.addView(webview.getBaseView());
        	} else if (viewParentLinearLayout != null) {
        		viewParentLinearLayout.addView(webview.getBaseView());
        	}
     
            webview.loadUrl(strURL);        	
            webview.onResume();
            webview.show();
        }
    }

    /**
     * Requires a page from an earlier show; the page hides itself and notifies its listener.
     */
    public void close()
    {
    	webview.close();
    }

}
