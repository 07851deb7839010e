/*
 * Tests PackageStore both through Device calls and directly. Bootstrap installs the bundled game;
 * remove keeps the game's progress unless asked. install must refuse each broken package with a
 * distinct IOException message, and verifyInstalled rechecks the files already on disk. Packages
 * are built by Publisher.pack from the stubs/sample folder with a chosen build, optionally with
 * one title language removed, and then zipped into a fresh temporary file. The install helper
 * turns success or the exception's message into one string to compare.
 */
package com.dorvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvotia.stubs.Device;
import com.dorvotia.stubs.Publisher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageStoreTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit creates a new test instance per method, so each test gets its own store object over the
   * Robolectric application.
   */
  private final PackageStore store = new PackageStore(RuntimeEnvironment.getApplication());

  @Test
  public void bootstrapInstallsTheBundledGameAndStatusListsIt() throws Exception {
    Device device = Device.start();
    JSONObject data = reply(device, "call bootstrap {}").getJSONObject("data");
    assertFalse(data.getBoolean("tv"));
    JSONObject game = data.getJSONArray("installed").getJSONObject(0);
    assertEquals("sample", game.getString("id"));
    // Publisher sets sizeBytes to the sum of the file sizes, so the installed byte count must
    // match it exactly.
    assertEquals(game.getJSONObject("manifest").getLong("sizeBytes"), game.getLong("bytes"));
    assertEquals(data.getJSONArray("installed").toString(), reply(device, "call status {}").getJSONObject("data").getJSONArray("installed").toString());
  }

  @Test
  public void aRemovedGameStaysRemovedAndItsProgressGoesOnlyWhenAsked() throws Exception {
    Device device = Device.start();
    device.run("call bootstrap {}");
    // Progress lives in the preferences named "veno-save-" plus the game id.
    SharedPreferences progress = device.app.getSharedPreferences("veno-save-sample", Context.MODE_PRIVATE);
    progress.edit().putString("snapshot", "{}").commit();
    device.run("call remove {\"id\":\"sample\"}");
    assertTrue(progress.contains("snapshot"));
    // A second bootstrap must not bring back a game the user removed.
    assertEquals(0, reply(device, "call bootstrap {}").getJSONObject("data").getJSONArray("installed").length());
    device.run("call remove {\"id\":\"sample\",\"progress\":true}");
    assertFalse(progress.contains("snapshot"));
  }

  @Test
  public void installRefusesPackagesThatBreakTheRules() throws Exception {
    Map<String, byte[]> forged = game(1, "");
    // A valid signature, but one made over the build-2 manifest, so it does not match this build-1
    // package.
    forged.put("signature.ed25519", game(2, "").get("signature.ed25519"));
    assertEquals("package_signature", install(forged, "sample", 1));
    Map<String, byte[]> unknownKey = game(1, "");
    // Renaming keyId from "dev" points at a key that is not trusted, so even an otherwise valid
    // signature fails.
    unknownKey.put("signature.ed25519", new String(unknownKey.get("signature.ed25519"), StandardCharsets.UTF_8).replace("\"dev\"", "\"other\"").getBytes(StandardCharsets.UTF_8));
    assertEquals("package_signature", install(unknownKey, "sample", 1));
    assertEquals("package_identity", install(game(1, ""), "other", 1));
    // The id and the build in the manifest must both match what install is asked for.
    assertEquals("package_identity", install(game(1, ""), "sample", 2));
    assertEquals("package_languages", install(game(1, "ko"), "sample", 1));
    Map<String, byte[]> extra = game(1, "");
    // Added after signing, so the file is absent from the signed files.json.
    extra.put("extra.js", new byte[1]);
    assertEquals("package_extra_files", install(extra, "sample", 1));
    Map<String, byte[]> changed = game(1, "");
    // Changed after signing, so the file's SHA-256 no longer matches files.json.
    changed.get("index.html")[0] ^= 1;
    assertEquals("package_hash", install(changed, "sample", 1));
    Map<String, byte[]> escaping = game(1, "");
    escaping.put("../index.html", new byte[1]);
    assertEquals("zip_path", install(escaping, "sample", 1));
    // Build 2 installs; the following build 1 must then be refused as older.
    assertEquals("installed", install(game(2, ""), "sample", 2));
    assertEquals("build_older", install(game(1, ""), "sample", 1));
  }

  @Test
  public void verifyInstalledRefusesAFileChangedOnDisk() throws Exception {
    assertEquals("installed", install(game(1, ""), "sample", 1));
    store.verifyInstalled("sample", 1);
    // Overwrites the installed copy in the version directory, leaving the package itself
    // untouched.
    Files.writeString(new File(store.versionDir("sample", 1), "index.html").toPath(), "changed");
    try {
      store.verifyInstalled("sample", 1);
      // Reached only if verification accepted the changed file.
      throw new AssertionError("verified");
    } catch (IOException error) {
      assertEquals("package_hash", error.getMessage());
    }
  }

  /** The bundled game's folder packed as build, without the title in language drop. */
  private static Map<String, byte[]> game(int build, String drop) throws Exception {
    JSONObject manifest = new JSONObject(Files.readString(Path.of("stubs/sample/manifest.json"))).put("build", build);
    // Removing a title language that the package's rules need makes install fail with
    // package_languages.
    manifest.getJSONObject("title").remove(drop);
    // Map.of is immutable; the TreeMap copy gives pack a mutable map with its files in name order.
    return Publisher.pack(manifest, new java.util.TreeMap<>(Map.of("index.html", Files.readAllBytes(Path.of("stubs/sample/index.html")))));
  }

  private String install(Map<String, byte[]> entries, String id, int build) throws Exception {
    // A new empty file each time, so a zip never mixes with an earlier one.
    File file = folder.newFile();
    Publisher.zip(entries, file);
    try {
      store.install(file, id, build);
      return "installed";
    } catch (IOException error) {
      // Every refusal is expected as an IOException whose message is the error code.
      return error.getMessage();
    }
  }

  private static JSONObject reply(Device device, String line) throws Exception { return new JSONObject(device.run(line)); }
}
