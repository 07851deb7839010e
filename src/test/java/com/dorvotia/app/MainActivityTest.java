package com.dorvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
    assertEquals("{\"installed\":[],\"jobs\":[]}", reply.getJSONObject("data").toString());
  }
}
