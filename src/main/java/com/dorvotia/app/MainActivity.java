/*
 * Registers VenoRuntimePlugin with the bridge before the base activity's onCreate runs.
 */
package com.dorvotia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity { @Override public void onCreate(Bundle state){ registerPlugin(VenoRuntimePlugin.class); super.onCreate(state); } }
