/*
 * Hosts HTML content for native code in a WebView and reports page events, link taps, back presses
 * and script results through native methods keyed by m_NativeHandle. A window is either added to
 * the activity as it is or, when given a size, wrapped in a dimmed full-screen container that
 * insets it and may hold a close button. realize() adds that outer view and destroy() removes it.
 * A splash held from construction is released on the first draw or on destroy, and touches are
 * ignored until that first draw. Scrolling can be switched off, which blocks each scroll path the
 * view overrides.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class KDNativeWebWindow extends WebView {
    protected long m_NativeHandle;
    /**
     * Splash handle taken in the constructor; it is reset to 0 once released, so onDraw and
     * destroy() dismiss it only once.
     */
    protected long m_SplashHandle;
    /**
     * URL reported for the close button and the back key; while it is null, back reports
     * "ui:back".
     */
    protected String m_CloseButtonURL;
    /**
     * Set by the first draw and cleared by destroy(); touches are swallowed while it is false.
     */
    protected boolean m_IsRealized;
    protected boolean m_IsScrollDisabled;
    /**
     * Outer view added to the activity: either this view itself or the dimmed container that holds
     * it.
     */
    protected View m_Background;

    /**
     * Static and shared by all windows, so the close image is fetched from native code once per
     * process, at the first sized window's density.
     */
    static private Bitmap m_CloseButtonImage;

    public KDNativeWebWindow(Context context) {
        super(context);
        m_Background = this;
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);

        WebSettings settings = getSettings();

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setTextZoom(100);

        // File URLs may not reach other file or universal origins, while media may start playing
        // without a tap.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // On tablets the user agent gets an extra word inserted before its first closing
        // parenthesis; the escaped parenthesis in the replacement yields a literal ")".
        if (KDUtils.isTablet(context))
            settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));

        // Each page callback is passed to native code with the current handle, which is 0 after
        // destroy().
        setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                handlePageFinished(m_NativeHandle);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                handlePageStarted(m_NativeHandle);
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleReceivedError(m_NativeHandle, description);
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A crashed renderer is reported as the URL "error:crash", and returning true
                // keeps the app process running.
                handleUrlLoad(m_NativeHandle, "error:crash");
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Native code decides whether the WebView loads the URL itself; true means native
                // code handled it.
                return handleUrlLoad(m_NativeHandle, url);
            }
        });

        // Page scripts reach notify() and onScriptResult() through window.external.
        addJavascriptInterface(this, "external");
    }

    @Override public void computeScroll() {
        if (m_IsScrollDisabled)
            return;

        super.computeScroll();
    }

    /**
     * Releases the splash, zeroes both handles so later callbacks carry 0, hides the keyboard if
     * this view has focus, and detaches the outer view. The WebView itself is torn down later in
     * onDetachedFromWindow.
     */
    @Override /* destructor */ public void destroy() {
        dismissSplash(m_SplashHandle);
        m_SplashHandle = 0;
        m_NativeHandle = 0;

        if (hasFocus()) {
            InputMethodManager inputMethod = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethod.hideSoftInputFromWindow(getWindowToken(), 0,  null);
        }

        KDNativeActivity.removeContentView((Activity)getContext(), m_Background);
        m_IsRealized = false;
    }

    static native void dismissSplash(long splash);

    static native long extendSplash();

    static native Bitmap getClosePng(int scale);

    static native void handlePageFinished(long handle);

    static native void handlePageStarted(long handle);

    static native void handleReceivedError(long handle, String description);

    static native boolean handleUrlLoad(long handle, String url);

    public void loadHtml(String html) {
        // Only when no close URL was given does HTML containing a ui:close link make the back key
        // report that URL.
        if (m_CloseButtonURL == null && html.contains("href='ui:close'"))
            m_CloseButtonURL = "ui:close";

        // On one specific device, matched by manufacturer and board, the view draws in a software
        // layer.
        if ("Amazon".equals(Build.MANUFACTURER) && "saturn".equals(Build.BOARD))
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        // The HTML is percent-encoded because loadData receives it as the body of a data URL.
        loadData(Uri.encode(html), "text/html;charset=UTF-8", null);
    }

    @JavascriptInterface
    public native void notify(String message);

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The actual WebView teardown runs 500 ms after detaching; an exception thrown there is
        // only logged.
        postDelayed(() -> {
            try{
                super.destroy();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }, 500);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The first draw ends the splash and, through m_IsRealized, allows touches.
        if (m_SplashHandle != 0) {
            dismissSplash(m_SplashHandle);
            m_SplashHandle = 0;
        }

        m_IsRealized = true;
        super.onDraw(canvas);
    }

    @JavascriptInterface
    public native void onScriptResult(long handle, String result);

    private boolean m_IsBackButtonDown;

    /**
     * Back is consumed on the way down and only acted on at key up.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            m_IsBackButtonDown = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The down flag ensures that a back release whose press began elsewhere is passed on
        // instead of being handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_IsBackButtonDown) {
            m_IsBackButtonDown = false;

            String url = m_CloseButtonURL;

            if (url == null)
                url = "ui:back";

            return handleUrlLoad(m_NativeHandle, url);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // Returning true swallows touches that arrive before the first draw.
        if (!m_IsRealized)
            return true;

        return super.onTouchEvent(ev);
    }

    @Override protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (m_IsScrollDisabled)
            return false;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void realize() {
        // Calling again before destroy() throws, because the outer view still has a parent.
        if (m_Background.getParent() != null)
            throw new Error("Window already realized");

        KDNativeActivity.addContentView((Activity)getContext(), m_Background);
        requestFocus();
    }

    /**
     * A callback of 0 means the result is discarded; otherwise the result goes to onScriptResult
     * with the same callback value.
     */
    public void runScript(String script, long callback) throws InterruptedException {
        evaluateJavascript(script, (callback == 0) ? null : (value)->{
            // The result comes as JSON, so a string is unquoted and unescaped as JSON.
            if (value != null && value.startsWith("\"") && value.endsWith("\""))
                try {
                    // Wrapping in brackets lets the JSON parser decode the string, e.g.
                    // "\"a\\nb\"" becomes a, newline, b. Non-string results such as numbers,
                    // objects or null stay as raw JSON text.
                    value = new JSONArray("[" + value + "]").getString(0);
                } catch (JSONException ignored) {
                }

            onScriptResult(callback, value);
        });
    }

    public void scrollTo(int x, int y) {
        if (m_IsScrollDisabled)
            return;

        super.scrollTo(x, y);
    }

    /**
     * Turns scroll bars, overscroll and all scrolling on or off together, and returns the value
     * passed in.
     */
    public boolean setScrollingEnabled(boolean value) {
        setHorizontalScrollBarEnabled(value);
        setVerticalScrollBarEnabled(value);
        setOverScrollMode(value ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
        m_IsScrollDisabled = !value;
        return value;
    }

    public KDNativeWebWindow(Context context, long nativeHandle) {
        this(context);

        m_NativeHandle = nativeHandle;
        // Holds the splash until this window first draws.
        m_SplashHandle = extendSplash();
    }

    public KDNativeWebWindow(Context context, long nativeHandle, int width, int height, String closeButtonURL) {
        this(context, nativeHandle);

        // dimmed background with an optional close button

        if (width != 0 && height != 0) {
            // A nonzero width and height only select the dimmed layout; their values play no part
            // in sizing.
            DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);

            m_Background = new Background(context);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Insets the web view by 5% of the screen on each side; e.g. 1080x1920 pixels gives 54
            // px left and right and 96 px top and bottom.
            layout.rightMargin = layout.leftMargin = 10 * metrics.widthPixels / 200;
            layout.bottomMargin = layout.topMargin = 10 * metrics.heightPixels / 200;

            ((ViewGroup)m_Background).addView(this, layout);
            m_CloseButtonURL = closeButtonURL;

            // An empty close URL counts as none, so no button is added.
            if (m_CloseButtonURL != null && m_CloseButtonURL.isEmpty())
                m_CloseButtonURL = null;

            if (m_CloseButtonURL == null)
                return;

            // Density is rounded to a whole scale, e.g. 2.625 becomes 3.
            if (m_CloseButtonImage == null)
                m_CloseButtonImage = getClosePng(Math.round(metrics.density));

            ImageButton closeButton = new ImageButton(getContext());

            closeButton.setImageBitmap(m_CloseButtonImage);
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setBackgroundDrawable(null);
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setFocusable(false);
            // The listener reads the field on each click, so it reports whatever close URL is
            // current.
            closeButton.setOnClickListener((view)->handleUrlLoad(m_NativeHandle, m_CloseButtonURL));

            // Copies the web view's margins so the button can be placed relative to its corner.
            layout = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)layout);

            // The button is 32 dp square. At density 3 that is 96 px, and shrinking the margins by
            // 48 turns 96 top and 54 right into 48 and 6, which centres the button on the web
            // view's top-right corner.
            layout.height = layout.width = Math.round(32f * metrics.density);
            layout.leftMargin -= layout.width / 2;
            layout.topMargin -= layout.height / 2;
            layout.rightMargin -= layout.width / 2;
            layout.bottomMargin -= layout.height / 2;
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((ViewGroup)m_Background).addView(closeButton, layout);
        }
    }

    /**
     * Full-screen translucent black layer that takes taps outside the web view and, while
     * attached, keeps focus from reaching views beneath it.
     */
    private static class Background extends RelativeLayout {
        private final ArrayList<ViewGroup> m_BlockedSiblings = new ArrayList<>();

        public Background(Context context) {
            super(context);
            setBackgroundColor(0xbf000000);
            // Being clickable makes it consume taps, so they do not fall through to views below.
            setClickable(true);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            if (!(getParent() instanceof ViewGroup))
                return;

            ViewGroup parent = (ViewGroup)getParent();

            if (parent == null)
                return;

            // Siblings before this view in child order are drawn beneath it. Only focusable view
            // groups that are not already blocked are changed and remembered.
            for (int i = 0; i != parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);

                if (child == this) {
                    break;
                } else if (child.hasFocusable() && child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup)child;

                    if (group.getDescendantFocusability() != FOCUS_BLOCK_DESCENDANTS) {
                        group.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
                        m_BlockedSiblings.add(group);
                    }
                }
            }
        }

        /**
         * Re-enables focus in the remembered groups and clears the list, so a later attach starts
         * fresh.
         */
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            for (ViewGroup group : m_BlockedSiblings)
                group.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

            m_BlockedSiblings.clear();
        }
    }

    public void setOpaque(boolean value) {
    }
}
