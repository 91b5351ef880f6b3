/*
 * Hosts two WebViews behind two tabs: online shows the club site, kept to its https host, while
 * library renders the bundled shelf.html with network loads blocked and reaches data through the
 * Shelf bridge. The bridge reads synced class data, queues drafts into preferences and plays
 * downloaded videos in a native VideoView laid over the pages. refresh runs Sync.sync on the
 * shared worker, guarded by busy, and publishes a status string the shelf reads. While resumed, a
 * one-second tick watches the session, refreshes every sixtieth run and polls the shelf page.
 * onResume also starts the update check and prompt. owner keeps the session seen when the shelf
 * loaded, and bridge calls refuse to act once it differs.
 */
package family.ngan.club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
  /**
   * Worker, network and bridge callbacks all route UI work through this main-looper handler.
   */
  final Handler handler=new Handler(Looper.getMainLooper());
  WebView online,library;
  FrameLayout pages;
  Button club,saved;
  LinearLayout root;
  VideoView player;
  ConnectivityManager network;
  /**
   * busy stops syncs from overlapping; prompted limits the update check to once per resume.
   */
  boolean resumed,busy,prompted;
  /**
   * Volatile because worker and bridge threads read or write these; owner is the session when the
   * shelf loaded, lastCookie the last session the tick saw, state the status text given to the
   * shelf.
   */
  volatile String owner="",lastCookie="",state="Connecting…";
  final ConnectivityManager.NetworkCallback callback=
    new ConnectivityManager.NetworkCallback() {
      public void onAvailable(android.net.Network network) {
        // Network callbacks arrive off the main thread, so work hops onto the handler.
        handler.post(Main.this::refresh);
      }
      public void onLost(android.net.Network network) {
        handler.post(()->{
          state="Offline";
          // Warns only when in the foreground, on the online page, with no other network still
          // active.
          if (resumed&&online.getVisibility()==View.VISIBLE
              &&Main.this.network.getActiveNetwork()==null) {
            Toast.makeText(
              Main.this,"Offline • Tap On this tablet to keep learning.",
              Toast.LENGTH_LONG
            ).show();
          }
        });
      }
    };
  Button tab(String label){
    Button b=new Button(this);
    b.setText(label);
    b.setTextSize(17);
    b.setAllCaps(false);
    b.setTextColor(Color.rgb(23,66,49));
    return b;
  }
  @Override
  public void onCreate(Bundle bundle){
    super.onCreate(bundle);
    root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xfffff8e9);
    // Pads by the system insets so the tab bar is not drawn under the status bar.
    root.setOnApplyWindowInsetsListener((v,insets)->{
      v.setPadding(
        insets.getSystemWindowInsetLeft(),
        insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),
        insets.getSystemWindowInsetBottom()
      );
      return insets;
    });
    LinearLayout nav=new LinearLayout(this);
    club=tab("☀  Good Day Club");
    saved=tab("↓  On this tablet");
    // 56 dp in pixels, e.g. 112 at density 2.0; zero width with weight 1 splits the row evenly.
    int height=Math.round(56*getResources().getDisplayMetrics().density);
    for (Button b:new Button[]{club,saved}) nav.addView(
      b,new LinearLayout.LayoutParams(0,height,1)
    );
    root.addView(nav);
    pages=new FrameLayout(this);
    root.addView(pages,new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,0,1
    ));
    setContentView(root);
    // pages must exist first because browser() adds each view to it.
    online=browser();
    library=browser();
    library.setVisibility(View.GONE);
    library.setWebViewClient(new WebViewClient(){
      public boolean shouldOverrideUrlLoading(
        WebView view,WebResourceRequest request
      ) {
        return true; // block all navigation away from the local shelf
      }
    });
    // The shelf gets its data only through the bridge, never from the network.
    library.getSettings().setBlockNetworkLoads(true);
    library.addJavascriptInterface(new Shelf(),"Tablet");
    online.setWebChromeClient(new WebChromeClient());
    online.setWebViewClient(new WebViewClient(){
      public boolean shouldOverrideUrlLoading(
        WebView view,WebResourceRequest request
      ){
        // Subframes load without checks; only top-level navigation is filtered.
        if (!request.isForMainFrame()) return false;
        Uri target=request.getUrl();
        // Only https on the club host at the default port stays inside the WebView.
        if (
          "https".equals(target.getScheme())
            &&"club.example".equals(target.getHost())
            &&target.getPort()==-1
        ) {
          return false;
        }
        // Other https links open in an outside app only after a user tap; everything else, such as
        // http or scripted redirects, is cancelled.
        if (
          "https".equals(target.getScheme())&&request.hasGesture()
        ) try {
          startActivity(new Intent(Intent.ACTION_VIEW,target));
        } catch(
          android.content.ActivityNotFoundException ignored
        ) {}
        return true;
      }
      public void onReceivedError(
        WebView page,WebResourceRequest request,WebResourceError error
      ){
        // A failed top-level load falls back to the offline shelf.
        if (request.isForMainFrame()) {
          state="Offline";
          show(true);
        }
      }
      public void onPageFinished(WebView view,String url){
        // Writes cookies to storage so the session outlasts the process.
        CookieManager.getInstance().flush();
        // The id guard injects the style once per page; it enlarges touch targets and input text
        // on screens at least 600px wide.
        view.evaluateJavascript(
          "if(!document.getElementById('tablet-css')){"
            +"let s=document.createElement('style');"
            +"s.id='tablet-css';"
            +"s.textContent='@media(min-width:600px){"
            +"button:not([role=gridcell]),nav a{min-height:48px}"
            +"input,textarea{font-size:18px}}';"
            +"document.head.append(s)}",
          null
        );
        refresh();
      }
    });
    club.setOnClickListener(v->{
      stopMovie();
      show(false);
      online.loadUrl("https://club.example/today");
    });
    saved.setOnClickListener(v->{
      stopMovie();
      show(true);
      refresh();
    });
    network=getSystemService(ConnectivityManager.class);
    network.registerDefaultNetworkCallback(callback);
    Sync.schedule(this);
    // Starts on the shelf when offline and loads the site only when a network is active.
    show(network.getActiveNetwork()==null);
    if (network.getActiveNetwork()!=null) {
      online.loadUrl("https://club.example/");
    }
  }
  /**
   * Both views share these settings: scripts and DOM storage on, file and content access off,
   * pinch zoom without buttons.
   */
  WebView browser(){
    WebView view=new WebView(this);
    var setup=view.getSettings();
    setup.setJavaScriptEnabled(true);
    setup.setDomStorageEnabled(true);
    setup.setAllowFileAccess(false);
    setup.setAllowContentAccess(false);
    setup.setBuiltInZoomControls(true);
    setup.setDisplayZoomControls(false);
    pages.addView(view);
    return view;
  }
  /**
   * The parameter hides the library field, hence this.library. The shelf is reloaded fresh on
   * every switch, and owner is captured at that moment.
   */
  void show(boolean library){
    club.setBackgroundColor(library?0xfffff8e9:0xffffd359);
    saved.setBackgroundColor(library?0xffffd359:0xfffff8e9);
    online.setVisibility(library?View.GONE:View.VISIBLE);
    this.library.setVisibility(library?View.VISIBLE:View.GONE);
    if (!library) {
      online.onResume();
      return;
    }
    // Pausing the hidden site view stops its timers while the shelf is shown.
    online.onPause();
    try (
      var input=getAssets().open("shelf.html");
      var scanner=new Scanner(input,"UTF-8")
    ) {
      owner=Sync.session();
      // The whole asset is read at once through the \A delimiter; the .invalid base gives the page
      // an https origin that can never resolve.
      this.library.loadDataWithBaseURL(
        "https://tablet.invalid/",scanner.useDelimiter("\\A").next(),
        "text/html","UTF-8",null
      );
    } catch(Exception e) {
      // A missing or unreadable shelf asset is treated as fatal.
      throw new IllegalStateException(e);
    }
  }
  void refresh(){
    // busy is only touched on the main thread, which is why it is cleared through the handler
    // below.
    if (busy||isDestroyed()) return;
    if (network.getActiveNetwork()==null) {
      state="Offline";
      return;
    }
    busy=true;
    Sync.worker.execute(()->{
      try {
        Sync.sync(getApplicationContext());
        state="Up to date";
      } catch(Exception e) {
        state="Waiting for sync";
      }
      handler.post(()->busy=false);
    });
  }
  /**
   * seconds lives in the runnable, so its count carries across pauses.
   */
  final Runnable tick=new Runnable(){
    int seconds;
    public void run(){
      if (!resumed) return;
      String current=Sync.session();
      // A changed session stops any video. If a previous session was known (a sign-out or switch),
      // the online page is shown; the first sighting, from the empty start, only refreshes.
      if (!lastCookie.equals(current)) {
        boolean signedIn=!lastCookie.isEmpty();
        lastCookie=current;
        stopMovie();
        if (signedIn) Main.this.show(false);
        refresh();
      }
      // Roughly once a minute while a network is active.
      if (++seconds%60==0&&network.getActiveNetwork()!=null) refresh();
      if (library.getVisibility()==View.VISIBLE) {
        library.evaluateJavascript("window.poll&&poll()",null);
      }
      // The chain ends when onPause removes the callback or resumed turns false.
      handler.postDelayed(this,1000);
    }
  };
  @Override
  public void onResume(){
    super.onResume();
    resumed=true;
    tick.run();
    refresh();
    // The check runs on the worker and the prompt on the main thread, only if still resumed;
    // onPause resets prompted, so each return to the foreground checks again.
    if (!prompted) {
      Sync.worker.execute(()->{
        try { Install.check(this); } catch(Exception ignored) {}
        handler.post(()->{
          if (resumed) {
            prompted=true;
            Install.prompt(Main.this);
          }
        });
      });
    }
  }
  @Override
  public void onPause(){
    resumed=false;
    prompted=false;
    handler.removeCallbacks(tick);
    if (player!=null) player.pause();
    super.onPause();
  }
  @Override
  public void onDestroy(){
    network.unregisterNetworkCallback(callback);
    stopMovie();
    pages.removeAllViews();
    online.destroy();
    library.destroy();
    super.onDestroy();
  }
  void stopMovie(){
    if (player!=null) {
      player.stopPlayback();
      pages.removeView(player);
      player=null;
    }
  }
  void play(String url){
    try {
      // Plays only for an unchanged session, a URL listed in the current class and a file already
      // downloaded; anything else is silently ignored.
      if (!owner.equals(Sync.session())) return;
      var videos=Sync.current(this).getJSONArray("videos");
      for (int index=0;index<videos.length();index++) {
        if (!videos.getJSONObject(index).getString("url").equals(url)) continue;
        File file=Sync.movie(this,url);
        if (!file.exists()) return;
        stopMovie();
        player=new VideoView(this);
        pages.addView(player,new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER
        ));
        player.setMediaController(new MediaController(this));
        // Finishing the video removes the player and uncovers the page.
        player.setOnCompletionListener(complete->stopMovie());
        player.setVideoPath(file.getPath());
        player.start();
        return;
      }
    } catch(Exception ignored) {}
  }
  @Override
  public void onBackPressed(){
    if (player!=null) stopMovie();
    else if (library.getVisibility()==View.VISIBLE) {
      // The result comes back as JSON text, so "true" means the page left editing for home;
      // otherwise the task moves to the background instead of finishing.
      library.evaluateJavascript(
        "if (typeof editing !== 'undefined' && editing) { home(); true } else { false }",
        result->{
          if (!"true".equals(result)) moveTaskToBack(true);
        }
      );
    }
    else if (online.canGoBack()) online.goBack();
    else super.onBackPressed();
  }
  /**
   * The page calls these as window.Tablet on a WebView background thread, so UI work is posted to
   * the handler.
   */
  final class Shelf {
    @JavascriptInterface
    public String read(){
      try {
        if (!owner.equals(Sync.session())) return "{}";
        JSONObject current=Sync.current(Main.this);
        String classId=current.getString("id");
        var playable=new JSONArray();
        var published=current.getJSONArray("videos");
        for (int index=0;index<published.length();index++) {
          JSONObject item=published.getJSONObject(index);
          if (Sync.movie(Main.this,item.getString("url")).exists()) {
            playable.put(item);
          }
        }
        current.put("total",published.length()).put("videos",playable);
        var queued=new JSONArray();
        var conflicts=new JSONArray();
        // Keys send.<classId>.* hold queued drafts and conflict.send.<classId>.* hold conflicts
        // for this class only.
        for (var entry:Sync.prefs(Main.this).getAll().entrySet()) {
          if (entry.getKey().startsWith("send."+classId+".")) {
            queued.put(new JSONObject((String)entry.getValue()).getString("key"));
          }
          if (entry.getKey().startsWith("conflict.send."+classId+".")) {
            conflicts.put(new JSONObject((String)entry.getValue()));
          }
        }
        return current
          .put("pending",queued)
          .put("conflicts",conflicts)
          .put("wifi",Sync.wifi(Main.this))
          .put("status",state)
          .toString();
      } catch(Exception e) { return "{}"; }
    }
    @JavascriptInterface
    public boolean queue(String json){
      try {
        JSONObject draft=new JSONObject(json);
        String classId=Sync.current(Main.this).getString("id");
        if (!owner.equals(Sync.session())||!draft.getString("id").equals(classId)) {
          return false;
        }
        String key="send."+classId+"."
          +System.currentTimeMillis()+"."+UUID.randomUUID();
        boolean saved=Sync.prefs(Main.this).edit()
          .putString(key,json).commit();
        if (saved) Sync.onReconnect(Main.this);
        handler.post(Main.this::refresh);
        return saved;
      } catch(Exception e) { return false; }
    }
    @JavascriptInterface
    public void movie(String url){
      handler.post(()->play(url));
    }
  }
}
