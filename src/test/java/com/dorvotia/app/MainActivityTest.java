/*
 * Starts MainActivity through Device and checks that its Capacitor bridge carries the VenoRuntime
 * plugin, that a fresh app reports no games or jobs, and that share opens the system chooser only
 * for a URL it accepts.
 */
package com.dorvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dorvotia.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithThePluginAndAnswersTheStatusCall() throws Exception {
    Device device = Device.start();
    assertNotNull(device.main.get().getBridge().getPlugin("VenoRuntime"));
    JSONObject reply = new JSONObject(device.run("call status {}"));
    // No bootstrap is called, so the bundled game is not yet installed and both lists are empty.
    assertEquals("{\"installed\":[],\"jobs\":[]}", reply.getJSONObject("data").toString());
  }

  @Test
  public void sharesOnlyGameLinksThroughTheSystemChooser() throws Exception {
    Device device = Device.start();
    // The first reply line is Device's record of the started activity; the chooser's inner intent
    // carries the title and URL on two lines.
    JSONObject chooser = new JSONObject(device.run("call share {\"url\":\"https://games.example/g/1\",\"title\":\"Fox\"}").split("\n")[0]);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getString("started"));
    assertEquals("Fox\nhttps://games.example/g/1", chooser.getString("text"));
    // This URL is refused with share_url and opens no chooser.
    JSONObject refused = new JSONObject(device.run("call share {\"url\":\"http://example.org/x\"}"));
    assertEquals("share_url", refused.getJSONObject("error").getString("message"));
  }
}
