/*
 * Stand-in for the device and the page: Robolectric is Android here, and the page's JavaScript can't
 * run. It does the system's part that Robolectric leaves out, launches the real MainActivity and
 * drives the app as the page and the player do, one command a line, one answer a line:
 *   call METHOD JSON, wait, fetch PATH [RANGE], page JSON, storage KEY VALUE, play SECONDS,
 *   back, key menu, menu N, confirm, cancel, quit.
 * The start (stubs/start) runs run() through JUnit; tests call start() and run(line).
 */
package com.dorvotia.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.dorvotia.app.GameActivity;
import com.dorvotia.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Device {
  public static void main(String[] args) {
    var result = new JUnitCore().run(Device.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Device device = start();
    var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      if (line.isBlank()) continue;
      try { System.out.println(device.run(line.trim())); }
      catch (Exception error) { System.out.println("error " + error); }
    }
  }

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> main;
  public ActivityController<GameActivity> game;
  private Intent gameIntent;
  private final List<String> out = new ArrayList<>();
  private final Set<String> answered = new HashSet<>();
  private int callbacks;

  public static Device start() {
    Device device = new Device();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "126.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ConnectivityManager connectivity = device.app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED})
      shadowOf(capabilities).addCapability(capability);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    ShadowStatFs.registerStats(device.app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    // A device starts each app process afresh: these statics would outlive one Robolectric application.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(GameActivity.class, "activeId", null);
    Robolectric.setupContentProvider(InitializationProvider.class, "com.dorvotia.app.androidx-startup");
    device.main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    return device;
  }

  public String run(String line) throws Exception {
    String[] word = line.split(" ", 3);
    switch (word[0]) {
      case "call" -> call(word[1], word.length > 2 ? word[2] : "{}");
      case "wait" -> await();
      case "fetch" -> fetch(word[1], word.length > 2 ? word[2] : null);
      case "page" -> {
        Page page = page();
        page.post("VenoNative", origin(), line.substring(5));
        String reply = page.replies.poll(5, TimeUnit.SECONDS);
        out.add(reply == null ? "no reply" : reply);
      }
      case "storage" -> page().localStorage.put(word[1], word[2]);
      case "play" -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(word[1])));
      // Back goes to a dialog that shows, as on a device, else to the game.
      case "back" -> {
        var dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed(); else game.get().getOnBackPressedDispatcher().onBackPressed();
      }
      case "key" -> game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
      case "menu" -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(word[1]));
      case "confirm", "cancel" -> ((AlertDialog) ShadowAlertDialog.getLatestDialog())
        .getButton(word[0].equals("confirm") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
      default -> throw new IllegalArgumentException("unknown command " + word[0]);
    }
    settle();
    String answer = out.isEmpty() ? "ok" : String.join("\n", out);
    out.clear();
    return answer;
  }

  /** Posts the page's call the way Capacitor's JavaScript does, and waits for its answer. */
  private void call(String method, String options) throws Exception {
    String id = Integer.toString(++callbacks);
    var running = game;
    bridge().post("androidBridge", "https://localhost", new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", "VenoRuntime").put("methodName", method).put("options", new JSONObject(options)).toString());
    // A listener is answered only by its events; open is answered when the game it starts closes.
    if (!method.equals("addListener")) for (long end = System.nanoTime() + 30_000_000_000L; !answered.contains(id) && game == running && System.nanoTime() < end; ) {
      settle();
      Thread.sleep(5);
    }
  }

  /** Lets the device run until WorkManager has no enqueued or running work, for two minutes at most. */
  private void await() throws Exception {
    WorkManager work = WorkManager.getInstance(app);
    for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
      settle();
      List<WorkInfo> left = work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get();
      if (left.isEmpty()) return;
      // Work that waits out its backoff runs when the device's clock gets there.
      long next = left.stream().mapToLong(WorkInfo::getNextScheduleTimeMillis).min().getAsLong() - ShadowSystem.currentTimeMillis();
      if (next > 0 && next < Long.MAX_VALUE / 2) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(next));
    }
    out.add("timeout");
  }

  /** The page requests PATH (or a whole URL) of the open game through its WebViewClient. */
  private void fetch(String path, String range) throws Exception {
    Uri url = Uri.parse(path.startsWith("/") ? origin() + path : path);
    WebView web = web();
    WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      public Uri getUrl() { return url; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("Range", range); }
    });
    byte[] body = response.getData().readAllBytes();
    String adapter = new BufferedReader(new InputStreamReader(app.getAssets().open("public/host-adapter.js"))).readLine();
    out.add(new JSONObject().put("status", response.getStatusCode()).put("contentRange", response.getResponseHeaders().get("Content-Range"))
      .put("bytes", body.length).put("adapter", new String(body, StandardCharsets.UTF_8).contains(adapter)).toString());
  }

  public WebView web() {
    ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    for (int index = 0; ; index++) if (root.getChildAt(index) instanceof WebView web) return web;
  }
  private Page page() { return Shadow.extract(web()); }
  private Page bridge() { return Shadow.extract(main.get().getBridge().getWebView()); }
  private String origin() { Uri loaded = Uri.parse(shadowOf(web()).getLastLoadedUrl()); return loaded.getScheme() + "://" + loaded.getHost(); }

  /** Runs what is due, does the system's part for started activities, and collects the page's answers. */
  private void settle() throws Exception {
    ShadowLooper looper = shadowOf(getMainLooper());
    looper.idle();
    // Short delays (a dialog's, or the 80 ms before a game finishes) pass as on a device.
    for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next - SystemClock.uptimeMillis() <= 100; )
      looper.runToNextTask();
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GameActivity.class.getName())) {
        main.pause();
        gameIntent = intent;
        game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        out.add(new JSONObject().put("started", GameActivity.class.getName()).put("id", intent.getStringExtra("id")).toString());
      } else {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        out.add(new JSONObject().put("started", intent.getAction()).put("text", inner == null ? null : inner.getStringExtra(Intent.EXTRA_TEXT)).toString());
      }
    }
    if (game != null && game.get().isFinishing()) {
      var result = shadowOf(game.get());
      game.pause().stop().destroy();
      game = null;
      shadowOf(main.get()).receiveResult(gameIntent, result.getResultCode(), result.getResultIntent());
      main.resume();
      looper.idle();
    }
    for (String reply; (reply = bridge().replies.poll()) != null; ) {
      answered.add(new JSONObject(reply).getString("callbackId"));
      out.add(reply);
    }
  }
}
