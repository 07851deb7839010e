/*
 * Drives the package download path end to end through Device: each test writes package bytes into
 * a temporary folder that PackageServer serves over HTTPS on a free port, then sends a download
 * call whose game JSON comes from game(). "wait" lets WorkManager finish, and "call status" reads
 * the installed games and jobs. The expected hash is always PackageStore.hash of the bundled
 * sample.vgp, so serving other bytes makes the hash check fail. The server is stopped after every
 * test so its port is released.
 */
package com.dorvotia.app;

import static org.junit.Assert.assertEquals;

import com.dorvotia.stubs.Device;
import com.dorvotia.stubs.PackageServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private byte[] vgp;
  private PackageServer server;
  private Device device;

  @Before
  public void start() throws Exception {
    // Read once per test; every test serves either these bytes, a prefix of them or a one-bit
    // change of them.
    vgp = Files.readAllBytes(Path.of("src/main/assets/public/packages/sample.vgp"));
    // Port 0 lets the system pick a free port, which game() reads back from the server's address.
    server = new PackageServer(folder.getRoot().toPath(), 0);
    // Device.start clears the WorkManager and startup statics, so no job from an earlier test
    // carries over.
    device = Device.start();
  }

  @After
  public void stop() { server.server.stop(0); }

  @Test
  public void downloadsVerifiesAndInstallsAPackageAndDropsItsJob() throws Exception {
    Files.write(folder.getRoot().toPath().resolve("sample.vgp"), vgp);
    // game() leaves the outer options object open, so each call appends extra fields and the
    // closing brace itself.
    assertEquals(true, reply("call download " + game(PackageStore.hash(vgp)) + ",\"wifiOnly\":true}").getBoolean("success"));
    // Returns once no work is enqueued or running; it moves the clock forward past any backoff.
    device.run("wait");
    JSONObject status = reply("call status {}").getJSONObject("data");
    assertEquals("sample", status.getJSONArray("installed").getJSONObject(0).getString("id"));
    // A job that ended in an install is expected to leave the job list, not stay as finished.
    assertEquals(0, status.getJSONArray("jobs").length());
  }

  @Test
  public void pauseKeepsThePartFileAndTheNextDownloadResumesWithARange() throws Exception {
    // For example, a 1000-byte package is served as its first 500 bytes, while downloadBytes still
    // claims 1000.
    int half = vgp.length / 2;
    Path served = folder.getRoot().toPath().resolve("sample.vgp");
    Files.write(served, Arrays.copyOf(vgp, half));
    device.run("call download " + game(PackageStore.hash(vgp)) + "}");
    // Polls up to 500 times, 20 ms apart (about 10 s), because the short body makes the job fail
    // asynchronously. No "wait" is used here, so the job is caught before anything else runs.
    for (int tries = 0; tries < 500 && !job().getString("state").equals("failed"); tries++) Thread.sleep(20);
    // A failed job is expected to turn into "paused" and keep its partial bytes.
    device.run("call pauseDownload {\"id\":\"sample\"}");
    assertEquals("paused", job().getString("state"));
    Files.write(served, vgp);
    device.run("call download " + game(PackageStore.hash(vgp)) + "}");
    device.run("wait");
    // server.ranges holds every request's Range header in order. The last one must resume at the
    // kept length, for example "bytes=500-".
    assertEquals("bytes=" + half + "-", server.ranges.get(server.ranges.size() - 1));
    assertEquals(1, reply("call status {}").getJSONObject("data").getJSONArray("installed").length());
  }

  @Test
  public void recordsAFailedJobForAForeignHostOrAWrongHashAndFetchesThePackageAfresh() throws Exception {
    Path served = folder.getRoot().toPath().resolve("sample.vgp");
    byte[] corrupt = vgp.clone();
    // Flipping one bit keeps the length equal to downloadBytes, so only the hash check can catch
    // it.
    corrupt[corrupt.length - 1] ^= 1;
    Files.write(served, corrupt);
    device.run("call download " + game(PackageStore.hash(vgp)) + "}");
    device.run("wait");
    assertEquals("failed", job().getString("state"));
    assertEquals("download_hash", job().getString("error"));
    Files.write(served, vgp);
    // With the right bytes served, the same call must now end in exactly one installed game rather
    // than another hash failure.
    device.run("call download " + game(PackageStore.hash(vgp)) + "}");
    device.run("wait");
    assertEquals(1, reply("call status {}").getJSONObject("data").getJSONArray("installed").length());
    device.run("call remove {\"id\":\"sample\"}");
    // Only the host of packageUrl changes; the port and path stay, so the refusal comes from the
    // host alone.
    device.run("call download " + game(PackageStore.hash(vgp)).replace("dorvotia.com", "example.org") + "}");
    device.run("wait");
    assertEquals("package_url", job().getString("error"));
  }

  @Test
  public void rejectsAStorageLimitOutside256To2048() throws Exception {
    // 4096 lies above the 2048 MB upper bound, so the call itself fails before any job is queued.
    JSONObject reply = reply("call download " + game(PackageStore.hash(vgp)) + ",\"storageLimitMB\":4096}");
    assertEquals("storage_limit", reply.getJSONObject("error").getString("message"));
  }

  private String game(String sha256) {
    // The URL uses the dorvotia.com host name with the local server's port, so the name must
    // resolve to this machine for the download to connect.
    return "{\"game\":{\"id\":\"sample\",\"build\":1,\"downloadBytes\":" + vgp.length + ",\"sha256\":\"" + sha256
      + "\",\"packageUrl\":\"https://dorvotia.com:" + server.server.getAddress().getPort() + "/app-packages/sample.vgp\"}";
  }

  private JSONObject reply(String line) throws Exception { return new JSONObject(device.run(line)); }

  /**
   * Reads only the first job, so each test relies on a single job for sample being listed.
   */
  private JSONObject job() throws Exception { return reply("call status {}").getJSONObject("data").getJSONArray("jobs").getJSONObject(0); }
}
