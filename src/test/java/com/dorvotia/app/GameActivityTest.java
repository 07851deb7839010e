/*
 * Opens the bundled sample game in GameActivity before every test, then checks what the game's
 * WebView gets: its resources and their ranges, answers to the page's messages, the exit flow
 * through the menu, the pause snapshot and the refusal to remove a running game. Device plays both
 * the page and the player, and each command returns every reply the app produced.
 */
package com.dorvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvotia.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private Device device;

  @Before
  public void openTheBundledGame() throws Exception {
    device = Device.start();
    device.run("call bootstrap {}");
    // Registered before open so that the gameClosed event reaches the page as a reply when the
    // game exits. Device does not wait for an answer to addListener.
    device.run("call addListener {\"eventName\":\"gameClosed\"}");
    // Open is answered only when the game closes, so this reply holds just the record of the
    // started GameActivity.
    assertTrue(device.run("call open {\"id\":\"sample\",\"build\":1}").contains("GameActivity"));
  }

  @Test
  public void servesTheEntryWithTheAdapterRangesAndOnlyItsOrigin() throws Exception {
    // "adapter" is true when the body contains the first line of host-adapter.js, that is, the
    // adapter was put into the entry page.
    JSONObject entry = reply("fetch /");
    assertEquals(200, entry.getInt("status"));
    assertTrue(entry.getBoolean("adapter"));
    JSONObject part = reply("fetch /index.html bytes=5-");
    assertEquals(206, part.getInt("status"));
    // The reply from offset 5 holds n bytes of an (n+5)-byte file. For example, n=100 must give
    // "bytes 5-104/105".
    assertEquals("bytes 5-" + (part.getInt("bytes") + 4) + "/" + (part.getInt("bytes") + 5), part.getString("contentRange"));
    // A full URL skips the origin prefix, so the request goes to a host other than the game's own.
    assertEquals(403, reply("fetch https://other.example/index.html").getInt("status"));
  }

  @Test
  public void answersReadySaveAndLoadWithinTheQuota() throws Exception {
    assertEquals("{\"lang\":\"en\",\"sound\":true}", reply("page {\"id\":\"1\",\"method\":\"ready\"}").get("result").toString());
    assertEquals(true, reply("page {\"id\":\"2\",\"method\":\"save\",\"payload\":{\"key\":\"k\",\"data\":[1,2]}}").get("result"));
    assertEquals("[1,2]", reply("page {\"id\":\"3\",\"method\":\"load\",\"payload\":{\"key\":\"k\"}}").get("result").toString());
    // 600000 characters plus two quotes: one such save fits the quota, but two under different
    // keys together do not.
    String half = "\"" + "x".repeat(600000) + "\"";
    assertEquals(true, reply("page {\"id\":\"4\",\"method\":\"save\",\"payload\":{\"key\":\"a\",\"data\":" + half + "}}").get("result"));
    assertEquals("host_failed", reply("page {\"id\":\"5\",\"method\":\"save\",\"payload\":{\"key\":\"b\",\"data\":" + half + "}}").get("error"));
    // An unknown method gets the same host_failed error as a save over the quota.
    assertEquals("host_failed", reply("page {\"id\":\"6\",\"method\":\"teleport\"}").get("error"));
  }

  @Test
  public void exitThroughTheMenuFiresGameClosedAndResolvesOpen() throws Exception {
    // Moves the main clock 7 s; the exit reply later reports these as "seconds":7.
    device.run("play 7");
    device.run("key menu");
    // Item 4 of the menu asks to exit; cancelling it must leave the game running.
    device.run("menu 4");
    assertEquals("ok", device.run("cancel"));
    assertNotNull(device.game);
    device.run("back");
    device.run("menu 4");
    // Leaving the exit question with Back, not Cancel, must also resume the page, as seen in the
    // last script run in the WebView.
    device.run("back");
    assertTrue(shadowOf(device.web()).getLastEvaluatedJavascript().contains("veno:resume"));
    device.run("key menu");
    device.run("menu 4");
    // Confirm yields two replies: the gameClosed event first, then the answer to the open call.
    String[] answers = device.run("confirm").split("\n");
    assertEquals("{\"id\":\"sample\",\"seconds\":7}", new JSONObject(answers[0]).getJSONObject("data").toString());
    assertEquals("open", new JSONObject(answers[1]).getString("methodName"));
    assertEquals(null, device.game);
  }

  @Test
  public void keepsASnapshotTakenOnPauseInSaves() throws Exception {
    device.run("storage best 42");
    // The pause is driven on the activity directly; "play 0" then runs whatever the pause left
    // due.
    device.game.pause();
    device.run("play 0");
    JSONObject saves = reply("call saves {}").getJSONObject("data").getJSONObject("games");
    assertEquals("42", saves.getJSONObject("sample").getJSONObject("legacy").getString("best"));
  }

  @Test
  public void refusesToRemoveTheRunningGame() throws Exception {
    // The game from the setup is still open, so removal is refused.
    assertEquals("game_running", reply("call remove {\"id\":\"sample\"}").getJSONObject("error").getString("message"));
  }

  private JSONObject reply(String line) throws Exception { return new JSONObject(device.run(line)); }
}
