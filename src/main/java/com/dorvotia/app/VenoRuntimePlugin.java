/*
 * Connects a Capacitor web layer to native game packages: it installs, downloads, removes and
 * launches games and reports their state back. Most plugin methods pass their work to task, which
 * runs it on one background thread and resolves or rejects the call with the result. Download jobs
 * go to WorkManager as unique work named "veno-" plus the game id, so download, pauseDownload and
 * remove all act on the same job. Per-game job state lives in the preferences that
 * DownloadWorker.jobs returns, and statusValue reads it. load must run first because it creates
 * the store.
 */
package com.dorvotia.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VenoRuntime")
public final class VenoRuntimePlugin extends Plugin {
  /**
   * A single thread runs every task body and open in the order they were submitted, so this plugin
   * never runs two store or preference operations at the same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private PackageStore store;

  @Override
  public void load() {
    // The store stays null until this runs, and every method that touches the store depends on it.
    store = new PackageStore(getContext());
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
  }

  /** The bridge calls this when its activity is destroyed; a new activity gets a new plugin. */
  @Override
  protected void handleOnDestroy() {
    executor.shutdown();
  }

  @PluginMethod
  public void bootstrap(PluginCall call) {
    task(call, () -> {
      store.bootstrap();
      JSObject result = statusValue();
      // Keeps only the device-type bits of uiMode before checking for a television.
      int type = getContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
      result.put("tv", type == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
      return result;
    });
  }

  @PluginMethod
  public void status(PluginCall call) {
    task(call, this::statusValue);
  }

  @PluginMethod
  public void download(PluginCall call) {
    task(call, () -> {
      JSONObject incoming = call.getObject("game");
      JSONObject game = new JSONObject();
      // Only these five keys are copied. A missing key makes incoming.get throw, and task turns
      // that into a rejection carrying its message.
      for (String key : new String[] {"id", "build", "downloadBytes", "packageUrl", "sha256"}) {
        game.put(key, incoming.get(key));
      }
      String id = game.getString("id");
      PackageStore.require(PackageStore.id(id), "game_id");
      // The limit defaults to 1024 and must fall between 256 and 2048, so 128 or 4096 fails with
      // storage_limit. commit writes synchronously, which saves the limit before the job is
      // queued.
      int limitMB = call.getInt("storageLimitMB", 1024);
      PackageStore.require(limitMB >= 256 && limitMB <= 2048, "storage_limit");
      getContext().getSharedPreferences("veno-config", Context.MODE_PRIVATE)
        .edit().putInt("storageLimitMB", limitMB).commit();
      // Comparing against TRUE turns a null result into false, and the default is true.
      boolean wifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", true));
      Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
        .build();
      // The job is recorded as queued before enqueueing, so a status call right after this one
      // already lists it. Unfinished work that KEEP leaves in place keeps its own entry.
      boolean kept = false;
      // get() blocks this background thread until WorkManager answers. Any state that is not
      // finished, such as enqueued, running or blocked, sets kept.
      for (WorkInfo info : WorkManager.getInstance(getContext()).getWorkInfosForUniqueWork("veno-" + id).get()) {
        kept |= !info.getState().isFinished();
      }
      if (!kept) DownloadWorker.state(getContext(), game, "queued", 0L, null);
      // When the worker asks for a retry, the delay starts at 30 seconds and doubles each time.
      OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadWorker.class)
        .setConstraints(constraints)
        .setInputData(new Data.Builder().putString("game", game.toString()).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build();
      // With KEEP, an unfinished job under the same name stays and this request is dropped; a
      // finished job is replaced.
      WorkManager.getInstance(getContext()).enqueueUniqueWork(
        "veno-" + id, ExistingWorkPolicy.KEEP, work
      );
      return new JSObject();
    });
  }

  @PluginMethod
  public void pauseDownload(PluginCall call) {
    task(call, () -> {
      String id = call.getString("id");
      PackageStore.require(PackageStore.id(id), "game_id");
      // The stored job is rewritten only after the cancellation result comes back.
      WorkManager.getInstance(getContext()).cancelUniqueWork("veno-" + id).getResult().get();
      String raw = DownloadWorker.jobs(getContext()).getString(id, null);
      if (raw != null) {
        JSONObject job = new JSONObject(raw);
        // Only the state field changes and the other fields stay. If no entry exists, nothing is
        // written.
        job.put("state", "paused");
        DownloadWorker.jobs(getContext()).edit().putString(id, job.toString()).commit();
      }
      return new JSObject();
    });
  }

  @PluginMethod
  public void open(PluginCall call) {
    // open skips task because it resolves only when the game activity returns, so it rejects
    // errors itself here.
    executor.execute(() -> {
      try {
        String id = call.getString("id");
        int build = call.getInt("build", 0);
        store.verifyInstalled(id, build);
        Intent intent = new Intent(getActivity(), GameActivity.class);
        intent.putExtra("id", id).putExtra("build", build)
          .putExtra("lang", call.getString("lang", "en"))
          .putExtra("sound", call.getBoolean("sound", true))
          .putExtra("haptic", call.getBoolean("haptic", true));
        // startActivityForResult has to run on the main thread, and "gameClosed" names the
        // callback method below.
        getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "gameClosed"));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @ActivityCallback
  private void gameClosed(PluginCall call, ActivityResult result) {
    JSObject event = new JSObject();
    Intent data = result.getData();
    // The id comes from the result data, then from the saved call, and falls back to an empty
    // string. Seconds default to 0.
    event.put("id", data == null ? (call == null ? "" : call.getString("id")) : data.getStringExtra("id"));
    event.put("seconds", data == null ? 0 : data.getIntExtra("seconds", 0));
    notifyListeners("gameClosed", event);
    // The call can be null. The event is still sent to listeners.
    if (call != null) call.resolve();
  }

  @PluginMethod
  public void remove(PluginCall call) {
    task(call, () -> {
      String id = call.getString("id");
      PackageStore.require(PackageStore.id(id), "game_id");
      WorkManager.getInstance(getContext()).cancelUniqueWork("veno-" + id).getResult().get();
      // The progress flag defaults to false and is passed to store.remove as it stands.
      store.remove(id, Boolean.TRUE.equals(call.getBoolean("progress", false)));
      // The job entry is dropped after the files, so statusValue stops listing this game.
      DownloadWorker.jobs(getContext()).edit().remove(id).commit();
      return new JSObject();
    });
  }

  @PluginMethod
  public void saves(PluginCall call) {
    task(call, () -> {
      JSONObject values = new JSONObject();
      // Only installed games are checked. Each one keeps its snapshot in preferences named
      // "veno-save-" plus its id, and games without a snapshot are left out.
      JSONArray games = store.list();
      for (int index = 0; index < games.length(); index++) {
        String id = games.getJSONObject(index).getString("id");
        String raw = getContext().getSharedPreferences("veno-save-" + id, Context.MODE_PRIVATE)
          .getString("snapshot", null);
        if (raw != null) values.put(id, new JSONObject(raw));
      }
      JSObject result = new JSObject();
      result.put("games", values);
      return result;
    });
  }

  @PluginMethod
  public void share(PluginCall call) {
    // This runs on the calling thread, not the executor. Any URL without the fixed prefix,
    // including the empty default, is rejected with share_url.
    String url = call.getString("url", "");
    if (!url.startsWith("https://games.example/")) {
      call.reject("share_url");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, call.getString("title", "") + "\n" + url);
    getActivity().startActivity(Intent.createChooser(intent, "DORVOTIA"));
    call.resolve();
  }

  /**
   * The call resolves with whatever run returns. A thrown exception with no message is rejected as
   * runtime_failed.
   */
  private void task(PluginCall call, Task task) {
    executor.execute(() -> {
      try {
        call.resolve(task.run());
      } catch (Exception error) {
        String message = error.getMessage();
        call.reject(message == null ? "runtime_failed" : message);
      }
    });
  }

  private JSObject statusValue() throws Exception {
    JSObject result = new JSObject();
    result.put("installed", store.list());
    JSONArray jobs = new JSONArray();
    // Each preference value is a JSON string that gets parsed again here. The map gives no fixed
    // order, so job order is not stable.
    for (Object value : DownloadWorker.jobs(getContext()).getAll().values()) {
      jobs.put(new JSONObject(value.toString()));
    }
    result.put("jobs", jobs);
    return result;
  }

  /**
   * Task lets lambdas throw checked exceptions, which task turns into rejections.
   */
  interface Task {
    JSObject run() throws Exception;
  }
}
