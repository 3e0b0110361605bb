/*
 * Hosts a WebView for showing a post. initView either adopts a supplied PSWebView or creates one
 * and attaches it to the layout's browserContainer, then configures its settings and installs the
 * two inner clients. setPost stores the post and applies the JavaScript and plugin settings.
 * loadContent then loads the post's URL, either as a page (optionally through readability.com) or
 * as an image wrapped in generated HTML. The Chrome client reveals the hidden WebView at 70%
 * progress and reports through the completion listener and OnActionListener, which also hears
 * PAGE_FINISHED from the view client; calls must run initView, then setPost, then loadContent.
 */
package com.cybetro.lj;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dynamixsoftware.ErrorAgent;
import com.cybetro.lj.models.Post;
import com.cybetro.lj.tasks.Tasks;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserBase {
    private PSWebView webView;
    private OnActionListener onActionListener;
    public ProgressBar loadingProgress;
    private Post post;

    private RelativeLayout browserContainer;
    private boolean openReadability = true;
    /**
     * Hosts for which isReadability answers false; they are matched as substrings of the host, so
     * "i.imgur.com" is excluded by "imgur.com".
     */
    private String[] readabilityDomainExclude = {"imgur.com", "engadget.com", "flickr.com", "quickmeme.com", "qkme.me",
            "minus.com", "deviantart.com"};


    private boolean presentImage = false, isAlbum = false;
    private Context context;

    private String pageUrl;
    private Tasks.OnCompleteListener<Boolean> listener;
    private ImageView favIcon;
    private boolean loadJavaScript = true, separateOrientations = true;
    private BrowserClient browserClient;
    private BrowserChromeClient browserChromeClient;
    private View view;
    private String backgroundColor = null;
    /**
     * isImage selects the image branch of loadData, isMiddle wraps images in a vertically centring
     * table, and loadingContent is true only while loadData itself runs.
     */
    private boolean isMiddle = false, isImage = false, loadContent = false, loadingContent;

    public BrowserBase(View view, Context context) {
        this.view = view;
        this.context = context;
        loadJavaScript = true;
        // Without a context the readability default of true is kept.
        if (context != null)
            this.openReadability = Preferences.inst(context).getUseReadability();
        // May be null if the layout lacks this view; every later use of loadingProgress is guarded
        // for that.
        this.loadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
    }

    public BrowserBase setLoadJavaScript(boolean loadJavaScript) {
        this.loadJavaScript = loadJavaScript;
        return this;
    }

    /**
     * Re-applies the current flag to an already configured WebView, so initView must have run.
     */
    private void toggleJavaScript() {
        webView.getSettings().setJavaScriptEnabled(loadJavaScript);
    }

    @SuppressLint("InlinedApi")
    public BrowserBase initView(PSWebView eWebView, WebSettings.ZoomDensity zoomDensity) {
        // Records whether the caller supplied the WebView; only a self-created one is made
        // transparent and added to the container.
        boolean isView = true;
        this.webView = eWebView;
        if (webView == null) {
            final RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            webView = new PSWebView(context);
            webView.setLayoutParams(lparams);
            isView = false;
        }
        webView.getSettings().setJavaScriptEnabled(loadJavaScript);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setInitialScale(1);
        if (zoomDensity != null)
            webView.getSettings().setDefaultZoom(zoomDensity);


        // setDisplayZoomControls exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);


        // A failure here is reported and printed but does not stop the rest of the setup.
        try {
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Throwable t) {
            ErrorAgent.reportError(t, null);
            t.printStackTrace();
        }


        // Both clients are kept in fields so loadContent can re-arm the Chrome client's reveal
        // flag and callers can reach them through the getters.
        this.browserClient = new BrowserClient();
        this.browserChromeClient = new BrowserChromeClient();
        webView.setWebViewClient(browserClient);
        webView.setWebChromeClient(browserChromeClient);

        // if was created using view, do not attach
        if (!isView) {
            // The transparent background lasts until loading reaches 100%, when the Chrome client
            // turns a still-visible view white.
            webView.setBackgroundColor(Color.TRANSPARENT);
            // browserContainer is assigned only here, so onDestroy removes the view only when this
            // class added it.
            this.browserContainer = (RelativeLayout) view.findViewById(R.id.browserContainer);
            browserContainer.addView(webView);
        }

        // Kept hidden until loading reaches 70%; see BrowserChromeClient.onProgressChanged.
        webView.setVisibility(View.GONE);
        return this;
    }


    /**
     * Requires initView first, since it writes to the WebView's settings.
     */
    public BrowserBase setZoomEnabled(boolean zoomEnabled) {
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        return this;
    }

    /**
     * Internal web view client wrapper
     */

    private class BrowserClient extends WebViewClient {

        /**
         * Routes every link tap. LiveJournal hosts open in PostDetailActivity, URLs with no path
         * or no dot in the last segment load in place, and any segment with a dot brings up the
         * picture dialog; true tells WebView the tap was handled. Only an extension-less URL equal
         * to the asset base falls through to false, so that WebView loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String ext = null;

            String file = uri.getLastPathSegment();
            if (file != null && file.contains("."))
                ext = file.substring(file.indexOf(".") + 1, file.length());

            // Prefixing a dot matches the bare domain and any subdomain: "livejournal.com" and
            // "user.livejournal.com" pass, while "notlivejournal.com" becomes
            // ".notlivejournal.com" and fails.
            if (uri.getHost() != null && ("." + uri.getHost()).endsWith(".livejournal.com"))
                openPost(uri);
            else if (ext == null && !url.equals("file:///android_asset/webkit/"))
                view.loadUrl(url);
            else if (ext != null)
                showDialogSaveImage(uri);
            else return false;

            return true;
        }

        /**
         * Offers three choices for a linked file: download it with SaveImageTask, open it in this
         * WebView, or share its URL as text.
         */
        private void showDialogSaveImage(final Uri uri) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new SaveImageTask(context, uri).execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            webView.loadUrl(uri.toString());
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            // Fills share_text with the URL, the current post's title and the app
                            // name, so setPost must have been called.
                            String shareText = String.format(context.getString(R.string.share_text),
                                    uri.toString(), post.getTitle(), context.getString(R.string.app_name));
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            sendIntent.setType("text/plain");

                            context.startActivity(sendIntent);
                            break;
                    }
                }
            };

            Theme.getAlertBuilder(context)
                    .setMessage(R.string.what_do_picture)
                    .setTitle(R.string.what_do_picture_title)
                    .setPositiveButton(R.string.download, clickListener)
                    .setNeutralButton(R.string.share, clickListener)
                    .setNegativeButton(R.string.open, clickListener)
                    .create()
                    .show();
        }

        /**
         * Hands the LiveJournal URI to PostDetailActivity as intent data instead of loading it
         * here.
         */
        private void openPost(Uri uri) {
            Intent intent = new Intent(context, PostDetailActivity.class);
            intent.setData(uri);
            context.startActivity(intent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Fires PAGE_FINISHED for every finished page, including pages opened in place from
            // links.
            if (onActionListener != null)
                onActionListener.complete(BrowserBaseActionCodes.PAGE_FINISHED);
        }
    }

    /**
     * Must follow initView, because both toggles write to the WebView's settings, and must precede
     * loadContent, which reads the post's URL.
     */
    public void setPost(Post post) {
        this.post = post;
        toggleJavaScript();
        togglePlugins();
    }

    @SuppressLint("InlinedApi")
    private void togglePlugins() {
        // Plugins are on only for URLs ending in ".swf", so a later non-Flash post turns them back
        // off.
        boolean isSwf = post.getUrl().endsWith(".swf");
        try {
            // setPluginState exists from API 8; any exception here is only printed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                webView.getSettings().setPluginState(isSwf ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private class BrowserChromeClient extends WebChromeClient {
        /**
         * Set on each loadContent and cleared at the first progress report of 70 or more, so the
         * reveal and its callbacks happen once per load.
         */
        private boolean loadingVisible = true;

        @Override
        public void onProgressChanged(final WebView webView, int newProgress) {
            if (loadingProgress != null)
                loadingProgress.setProgress(newProgress);
            // At 70% the page is treated as ready to show, before loading ends: the completion
            // listener gets presentImage, the action listener gets READY_CONTENT and the WebView
            // becomes visible.
            if (newProgress >= 70 && loadingVisible) {
                loadingVisible = false;

                if (listener != null)
                    listener.onComplete(presentImage);
                if (onActionListener != null)
                    onActionListener.complete(BrowserBaseActionCodes.READY_CONTENT);


                webView.setVisibility(View.VISIBLE);
            }
            // At 100% the progress bar is hidden. The white background is applied 200 ms later,
            // and only if the view is still on screen, replacing the transparent one set in
            // initView.
            if (newProgress == 100 && loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && webView.isShown())
                            webView.setBackgroundColor(Color.WHITE);
                    }
                }, 200);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap favicon) {
            if (BrowserBase.this.favIcon != null)
                BrowserBase.this.favIcon.setImageBitmap(favicon);
        }

        /**
         * loadContent sets this back to true so the 70% reveal fires again for the new load.
         */
        public void setLoadingVisible(boolean loadingVisible) {
            this.loadingVisible = loadingVisible;
        }
    }

    /**
     * Utility functions
     */

    public boolean isReadability(String url) {
        // Answers false whenever readability is switched off, whether by preferences or by
        // setOpenReadability.
        if (!openReadability)
            return false;
        String host = Uri.parse(url).getHost();
        for (String domain : readabilityDomainExclude) {
            if (host.replace("www.", "").contains(domain))
                return false;
        }
        return true;
    }

    public boolean isOpenReadability() {
        return openReadability;
    }

    public void setOpenReadability(boolean openReadability) {
        this.openReadability = openReadability;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setMiddle(boolean isMiddle) {
        this.isMiddle = isMiddle;
    }

    /**
     * Opening and closing halves of a full-size table that centres its cell vertically. "%25" is
     * written because loadData decodes percent escapes, leaving "100%".
     */
    private String[] getMiddleContent() {
        String[] data = {"<table width=100%25 height=100%25><tr valign=middle><td>",
                "</td></tr></table>"};
        return data;
    }

    public boolean isLoadingContent() {
        return loadingContent;
    }

    /**
     * Wraps an HTML fragment in a page with the current background colour and loads it with no
     * base URL; nothing is loaded once the WebView is destroyed.
     */
    public void setContent(String content) {
        StringBuilder summary = new StringBuilder("<html>");
        summary.append("<head>");
        summary.append("<meta name=\"viewport\" content=\"width=device-width\">");
        summary.append("</head>");
        summary.append("<body style=\"background-color:" + getBgColor() + "\" font-size=20px padding=20px>");
        summary.append(content);
        summary.append("</body></html>");

        if (!webView.isDestroyed())
            webView.loadDataWithBaseURL(null, summary.toString(), "text/html", "utf8", null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loadContent(Tasks.OnCompleteListener<Boolean> listener) {
        if (view == null || webView == null)
            return;

        browserChromeClient.setLoadingVisible(true);
        webView.setVisibility(View.GONE);
        webView.stopLoading();

        if (loadingProgress != null)
            loadingProgress.setVisibility(View.VISIBLE);

        loadData(post.getUrl(), listener);
    }

    /**
     * pageUrl keeps the caller's URL even when the readability address is what gets loaded.
     */
    private void loadData(String url, final Tasks.OnCompleteListener<Boolean> listener) {
        this.listener = listener;
        this.pageUrl = url;
        this.loadingContent = true;

        if (isImage) { // Image loading
            // Non-portrait screens use the height-fitting layout only while separateOrientations
            // is on; portrait, or the flag off, fits the width.
            if (context.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT
                    && separateOrientations)
                showImageLandscape(url);
            else showImagePortrait(url);
        } else { // WebPage loading
            // The whole original URL, scheme included, is URL-encoded into the query; if encoding
            // fails, url keeps the original value.
            if (isReadability(url)) { // If Readability enabled
                try {
                    url = "http://readability.com/m?url=" + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ErrorAgent.reportError(e, null);
                    e.printStackTrace();
                }
            } else url = pageUrl;

            //Loading URL
            if (!webView.isDestroyed())
                webView.loadUrl(url);
        }


        // Cleared as soon as the load is started, because the WebView continues loading
        // asynchronously.
        this.loadingContent = false;
    }

    private String getBgColor() {
        // Any colour string passed to setBackgroundColor is inserted into the CSS as is; white is
        // the fallback.
        return backgroundColor != null ? backgroundColor : "#FFF";
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again; e.g. a"b
     * becomes a&quot;b. Null passes through.
     */
    private static String escapeAttribute(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Fits the image to the page height; loadData uses it for non-portrait screens when
     * separateOrientations is on.
     */
    public void showImageLandscape(String url) {
        final String[] middleContent = getMiddleContent();
        StringBuilder summary = new StringBuilder("<html>");
        summary.append("<head>");
        summary.append("<meta name=\"viewport\" content=\"width=device-width\">");
        summary.append("</head>");
        summary.append("<body style=\"background-color:" + getBgColor() + "\">");
        if (isMiddle) summary.append(middleContent[0]);
        // "%" is escaped too, since loadData decodes percent escapes after the HTML escaping.
        summary.append("<center><img src=\"" + escapeAttribute(url).replace("%", "%25") + "\" height=\"100%25\" /></center>");
        if (isMiddle) summary.append(middleContent[1]);
        summary.append("</body></html>");

        if (!webView.isDestroyed())
            webView.loadData(summary.toString(), "text/html", null);
    }

    /**
     * Builds the same page as showImageLandscape, but the image fills the width instead of the
     * height.
     */
    public void showImagePortrait(String url) {
        final String[] middleContent = getMiddleContent();
        StringBuilder summary = new StringBuilder("<html>");
        summary.append("<head>");
        summary.append("<meta name=\"viewport\" content=\"width=device-width\">");
        summary.append("</head>");
        summary.append("<body style=\"background-color:" + getBgColor() + "\">");
        if (isMiddle) summary.append(middleContent[0]);
        summary.append("<center><img src=\"" + escapeAttribute(url).replace("%", "%25") + "\" width=\"100%25\" /></center>");
        if (isMiddle) summary.append(middleContent[1]);
        summary.append("</body></html>");

        if (!webView.isDestroyed())
            webView.loadData(summary.toString(), "text/html", null);
    }


    public BrowserClient getBrowserClient() {
        return browserClient;
    }


    public BrowserChromeClient getBrowserChromeClient() {
        return browserChromeClient;
    }

    public boolean isPresentImage() {
        return presentImage;
    }

    public boolean isAlbum() {
        return isAlbum;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public PSWebView getWebView() {
        return webView;
    }

    public void setFavIcon(ImageView favIcon) {
        this.favIcon = favIcon;
    }

    public boolean isSeparateOrientations() {
        return separateOrientations;
    }

    public BrowserBase setSeparateOrientations(boolean separateOrientations) {
        this.separateOrientations = separateOrientations;
        return this;
    }

    /**
     * Skips a missing or already destroyed view, so repeated calls do nothing. Otherwise it
     * detaches the view from its container before pausing, clearing and destroying it.
     */
    public void onDestroy() {
        if (webView == null || webView.isDestroyed())
            return;

        if (browserContainer != null)
            browserContainer.removeView(webView);
        webView.onPause();
        webView.removeAllViews();
        webView.clearHistory();

        webView.clearAnimation();

        webView.destroy();
    }

    /**
     * Only pauses media through pauseVideo, and does nothing for a missing or destroyed view.
     */
    public void onPause() {
        if (webView == null || webView.isDestroyed())
            return;

        pauseVideo();
    }


    /**
     * Invokes WebView's onResume and then onPause through reflection. A missing class or method,
     * or an access failure, is ignored silently; only errors thrown by the methods themselves are
     * printed.
     */
    public void pauseVideo() {
        // Force video pause
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Receives PAGE_FINISHED from the view client and READY_CONTENT from the Chrome client.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
