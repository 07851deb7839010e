/*
 * Downloads one game package described by the JSON "game" input, resuming any partial file, checks
 * its SHA-256 and passes it to PackageStore.install. Progress and outcome are kept as one JSON
 * record per game id in the "veno-jobs" preferences through state, which doWork calls before
 * streaming, every 256 KiB, on stop and on failure. The record is removed once install succeeds.
 * The Result returned tells WorkManager whether to retry.
 */
package com.dorvotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class DownloadWorker extends Worker {
  public DownloadWorker(Context context, WorkerParameters params) { super(context, params); }

  static SharedPreferences jobs(Context c) { return c.getSharedPreferences("veno-jobs", Context.MODE_PRIVATE); }
  /**
   * Overwrites the game's record with a fresh object, so a missing error clears any earlier one.
   * total always comes from downloadBytes. commit writes synchronously before returning.
   */
  static void state(Context c, JSONObject game, String state, long received, String error) throws Exception {
    JSONObject o = new JSONObject().put("id", game.getString("id")).put("build", game.getInt("build")).put("state", state).put("received", received).put("total", game.getLong("downloadBytes"));
    if (error != null) o.put("error", error);
    jobs(c).edit().putString(game.getString("id"), o.toString()).commit();
  }

  @Override public Result doWork() {
    JSONObject game = null; File part = null;
    try {
      game = new JSONObject(getInputData().getString("game"));
      String id = game.getString("id"); PackageStore.require(PackageStore.id(id), "game_id");
      long total = game.getLong("downloadBytes"); PackageStore.require(total > 0 && total <= PackageStore.MAX_ZIP, "package_size");
      URL url = new URL(game.getString("packageUrl"));
      PackageStore.require(url.getProtocol().equals("https") && url.getHost().equals("dorvotia.com") && url.getPath().startsWith("/app-packages/"), "package_url");
      PackageStore store = new PackageStore(getApplicationContext());
      part = new File(store.jobs, id + "-" + game.getInt("build") + ".part");
      // Free space must be at least three times the package size, so a 100 MB package needs 300 MB
      // available under store.root.
      PackageStore.require(new StatFs(store.root.getPath()).getAvailableBytes() >= 3 * total, "storage_full");
      // An existing .part file is resumed with a Range request.
      long done = part.isFile() ? part.length() : 0L;
      // A part file already at full length skips the network and goes straight to the hash check.
      if (done != total) {
        // Redirects stay off so the https dorvotia.com check covers the host actually read. Any
        // 3xx then fails as download_http.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(30000); c.setReadTimeout(45000); if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
        try {
          // A 206 must echo the requested start offset. A 200 carries the whole file, so done
          // resets to 0 and the stream below truncates instead of appending.
          int code = c.getResponseCode(); PackageStore.require(code == 200 || code == 206, "download_http"); if (code == 206) PackageStore.require(c.getHeaderField("Content-Range") != null && c.getHeaderField("Content-Range").startsWith("bytes " + done + "-"), "download_range"); else done = 0;
          state(getApplicationContext(), game, "downloading", done, null); long last = done;
          try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part, done > 0)) {
            byte[] buffer = new byte[32768]; int read; while ((read = in.read(buffer)) != -1) {
              // The stop check runs once per 32 KiB buffer, saving the offset so a later run can
              // resume.
              if (isStopped()) { state(getApplicationContext(), game, "paused", done, null); return Result.retry(); }
              // The size check comes before the write, so an oversized response never writes past
              // total bytes.
              done += read; PackageStore.require(done <= total, "download_size"); out.write(buffer, 0, read);
              if (done - last >= 256 * 1024) { state(getApplicationContext(), game, "downloading", done, null); last = done; }
            }
          }
        } finally { c.disconnect(); }
      }
      // A full-length part file with the wrong hash is deleted, so the next try fetches it afresh.
      if (part.length() == total && !PackageStore.hash(part).equals(game.getString("sha256"))) part.delete();
      // Also fails when the stream ended short, leaving the part file for a Range resume.
      PackageStore.require(part.length() == total, "download_hash");
      PackageStore.require(!isStopped(), "download_paused");
      store.install(part, id, game.getInt("build")); part.delete(); jobs(getApplicationContext()).edit().remove(id).commit();
      return Result.success();
    } catch (Exception e) {
      // The nested catch keeps a failing state write from changing the Result.
      try { if (game != null) state(getApplicationContext(), game, isStopped() ? "paused" : "failed", part != null && part.exists() ? part.length() : 0, e.getMessage()); } catch (Exception ignored) {}
      // A stopped worker, or one whose getRunAttemptCount has reached 3, returns failure instead
      // of retry.
      return getRunAttemptCount() < 3 && !isStopped() ? Result.retry() : Result.failure();
    }
  }
}
