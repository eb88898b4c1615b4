/*
 * Shows online search results for one ROM type in a WebView page, whose script reaches back into
 * this activity through the "emuroms" bridge. The page calls getList, which uses a result cached
 * in DbAdapter or else calls the hprose "search" service. The success callback stores the text in
 * result, caches it, and calls listCallback() in the page, which can read it back through
 * getResult. On the first network error the client switches to the backup server and asks again.
 * Once the backup is in use, errors call errorCallback() in the page instead. page, result and
 * backupServer are shared between the bridge methods and these callbacks.
 */
package org.brasazo.emuroms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;
import hprose.common.HproseResultMode;

public class SearchPage extends Activity {
    private final HproseHttpClient client = new HproseHttpClient();
    /**
     * Set once the backup server is in use and never cleared, so every later error goes straight
     * to the page.
     */
    private boolean backupServer = false;
    /**
     * Result page number, read and changed by the page script through getPage and setPage. It is
     * part of the cache key.
     */
    private int page = 0;
    /**
     * Latest raw result text, either from the cache or decoded from the service reply.
     */
    private String result;
    private String query;
    private String type;
    private String lang;
    private int    typeid;
    private int    region;
    private WebView list;
    private DbAdapter db;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        
        db = DbAdapter.open(getApplicationContext());
        
        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        typeid = intent.getIntExtra("type", 0);
        region = intent.getIntExtra("region", 0);
        // Starts on the primary server with a 5000 ms timeout.
        client.useService(C.getHproseServerUrl(this));
        client.setTimeout(5000);
        
        initTopViews();
        initList();
        initFooterView();
    }

    private void initFooterView() {
        ViewGroup footer = (ViewGroup)findViewById(R.id.footer);
        AdManager.setAdViews(SearchPage.this, footer);
    }

    private void initTopViews() {
        lang = C.getLanguage(this);
        
        ImageView top_icon = (ImageView)findViewById(R.id.top_icon);
        TextView top_title = (TextView)findViewById(R.id.top_title);
        TextView top_subtitle = (TextView)findViewById(R.id.top_subtitle);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
        top_title.setTypeface(tf);
        top_subtitle.setTypeface(tf);
        
        // The type key string is used both as a cache key and as a service argument.
        type = C.ROM_TYPE[typeid];
        
        top_icon.setImageResource(C.TYPE_ICON_IDS[typeid]);
        top_title.setText(C.TYPE_STRING_IDS[typeid]);
        top_subtitle.setText(getString(R.string.search) + ": " + query);
        
        ImageButton search_button = (ImageButton)findViewById(R.id.search_button);
        search_button.setOnClickListener(searchClickListener);
    }
    
    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSearchRequested();
        }
    };

    private void initList() {
        list = (WebView)findViewById(R.id.list);
        WebSettings settings = list.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);
        // 1024 * 1024 * 100 = 104,857,600 bytes, a 100 MB application cache.
        settings.setAppCacheMaxSize(1024 * 1024 * 100);
        settings.setSupportZoom(false);
        settings.setLightTouchEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        list.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta charset=\"UTF-8\" />\n");
        sb.append("<link rel=\"stylesheet\" href=\"list.css\" type=\"text/css\" />\n");
        sb.append("<style type=\"text/css\">\n");
        sb.append("#list li {}\n");
        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("<div id=\"emulators_download\"><div id=\"emulators_download_link\">");
        int[] emu_ids = C.PROMOTE_EMULATORS[typeid];
        // One download link per promoted emulator. Each link passes the emulator's index to
        // downloadPackage and shows images/<emulator name>.png.
        for (int emu_id : emu_ids) {
            sb.append("<a href=\"javascript:window.emuroms.downloadPackage(");
            sb.append(emu_id);
            sb.append(");return false;\">");
            sb.append("<img src=\"images/");
            sb.append(C.EMULATOR_NAMES[emu_id]);
            sb.append(".png\" />");
            sb.append("</a>");
        }
        sb.append("</div>\n");
        sb.append("<div id=\"emulators_download_title\">");
        sb.append(getString(R.string.emulators_download));
        sb.append("</div></div>\n");
        sb.append("<ul id=\"list\"></ul>");
        // Only the loading block starts with class "show"; the other status blocks start with
        // class "none".
        sb.append("<div id=\"loading\" class=\"show\"><img src=\"images/spinner.png\" class=\"spin\" /><div>");
        sb.append(getString(R.string.loading));
        sb.append("</div></div>");
        sb.append("<div id=\"load_more\" class=\"none\"><a href=\"javascript:loadmore()\">");
        sb.append(getString(R.string.load_more));
        sb.append("</a></div>");
        sb.append("<div id=\"no_connection\" class=\"none\"><img src=\"images/error.png\" /><div>");
        sb.append(getString(R.string.no_connection));
        sb.append("</div><a href=\"javascript:retry()\">");
        sb.append(getString(R.string.retry));
        sb.append("</a></div>");
        sb.append("<div id=\"no_more_result\" class=\"none\"><img src=\"images/error.png\" /><div>");
        sb.append(getString(R.string.no_more_result));
        sb.append("</div></div>");
        sb.append("</body>\n");
        sb.append("<script type=\"text/javascript\" src=\"js/hprose_io_lite.js\"></script>\n");
        sb.append("<script type=\"text/javascript\" src=\"js/search.js\"></script>\n");
        sb.append("</html>");
        // The bridge is registered before loading, so the scripts see window.emuroms from the
        // start.
        list.addJavascriptInterface(this, "emuroms");
        list.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openDetailPage(String id, String title, String pic, String game_lng, float game_point) {
        Intent intent = new Intent(SearchPage.this, DetailPage.class);
        intent.putExtra("type", typeid);
        intent.putExtra("title", title);
        intent.putExtra("title_pic", pic);
        intent.putExtra("game_lng", game_lng);
        intent.putExtra("game_point", game_point);
        intent.putExtra("id", id);
        startActivity(intent);
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void downloadPackage(int id) {
        String packageName = C.EMULATOR_PACKAGE_NAMES[id];
        try {
            Uri uri = Uri.parse("https://downloads.example/android/emulators/" + packageName + ".apk");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SearchPage.this,
                    R.string.no_market_found,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getBaseUrl() {
        return C.getBaseUrl(this);
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getResult() {
        return result;
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getPage() {
        return page;
    }
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setPage(int value) {
        page = value;
    }
    
    /**
     * Runs the reply on the UI thread. It decodes the reply bytes as UTF-8, caches them under
     * type, query, lang, page and region, then notifies the page. page is read when the reply
     * arrives, not when the request was sent. Any exception is only printed, and the page is not
     * notified.
     */
    HproseCallback<byte[]> hproseCallback = new HproseCallback<byte[]>() {
        public void handler(final byte[] output,
                Object[] arguments) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        result = new String(output, "utf-8");
                        db.insert(type, query, lang, page, region, result);
                        list.loadUrl("javascript:listCallback()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * The first error switches to the backup URL and calls getList again for the same page. Later
     * errors tell the page through errorCallback().
     */
    HproseErrorEvent errorEvent = new HproseErrorEvent() {
        public void handler(String name, final Throwable ex) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ex.printStackTrace();
                    if (backupServer) {
                        list.loadUrl("javascript:errorCallback()");
                    }
                    else {
                        backupServer = true;
                        client.useService(C.getHproseServerBackupUrl());
                        getList();
                    }
                }
            });
        }
    };
    
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getList() {
        result = db.search(type, query, lang, page, region);
        if (result == null) {
            client.invoke("search", 
                new Object[] { type, query, lang, page, region }, 
                hproseCallback,
                errorEvent,
                byte[].class,
                HproseResultMode.Serialized
            );
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        list.loadUrl("javascript:listCallback()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        appData.putInt("type", typeid);
        appData.putInt("region", region);
        startSearch(null, false, appData, false);
        return true;
    }
    
}
