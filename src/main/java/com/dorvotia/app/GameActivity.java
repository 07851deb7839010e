/*
 * Hosts one installed game in a full-screen WebView under a title bar with a menu button. Every
 * request to the game's own https origin is answered from the installed version directory, and the
 * entry page gets a host adapter script injected into its head. The page talks back through the
 * VenoNative message listener, which answers load, save, haptic and menu calls and keeps saves in
 * a per-game SharedPreferences file. A repeating two-second loop, plus pause, menu and exit,
 * copies the page's localStorage into that same file. When the player exits through the menu, the
 * activity returns the play time in seconds.
 */
package com.dorvotia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class GameActivity extends AppCompatActivity {
    /**
     * activeId holds the running game's id from setup until onDestroy and is volatile so other
     * threads see the change. closing is set once by exit and stops the snapshot loop and the
     * menu. handler runs on the main looper, so posted work and WebView calls share the UI thread.
     */
    static volatile String activeId = null; private WebView web; private PackageStore store; private SharedPreferences progress; private JSONObject manifest, labels; private String id, lang, origin; private int build; private long started; private boolean sound, haptic, closing = false; private AlertDialog menu; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Falls back to the key itself when labels is unset or lacks it, so label("rotate") shows
     * "rotate" rather than nothing.
     */
    private String label(String k){ return labels != null ? labels.optString(k,k) : k; }
    /**
     * Reschedules itself every 2000 ms until closing is set; onPageFinished removes a pending run
     * before posting, so a reload does not start a second loop.
     */
    private final Runnable snapshotLoop = new Runnable(){ public void run(){ snapshot(); if(!closing) handler.postDelayed(this,2000); } };
    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        try{
            // Any exception during setup ends in the outer catch, which returns RESULT_CANCELED
            // carrying the id and the exception message.
            id=getIntent().getStringExtra("id"); build=getIntent().getIntExtra("build",0); lang=getIntent().getStringExtra("lang"); sound=getIntent().getBooleanExtra("sound",true); haptic=getIntent().getBooleanExtra("haptic",true);
            // The origin is built from the game id, so each game's pages, DOM storage and cookies
            // sit under their own host; saves go to a preferences file named after the same id.
            store=new PackageStore(this); PackageStore.require(PackageStore.id(id),"game_id"); manifest=store.installed(id,build).getJSONObject("manifest"); activeId=id; origin="https://"+id+".game.studio.example"; started=System.currentTimeMillis(); progress=getSharedPreferences("veno-save-"+id,MODE_PRIVATE);
            // Labels come from the entry for lang, else from "en"; if the asset cannot be read or
            // parsed, or has no "en", the built-in English set below is used instead.
            try{ JSONObject all=new JSONObject(new String(PackageStore.bytes(getAssets().open("public/native-labels.json"),262144),StandardCharsets.UTF_8)); labels=all.optJSONObject(lang); if(labels==null) labels=all.getJSONObject("en"); }
            catch(Exception ignored){ labels=new JSONObject("{\"menu\":\"Game menu\",\"resume\":\"Resume\",\"restart\":\"Restart\",\"sound\":\"Sound\",\"rotate\":\"Rotate\",\"exit\":\"Exit game\",\"cancel\":\"Cancel\",\"confirm\":\"Confirm\"}"); }
            LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(20,18,43)); root.setFitsSystemWindows(true);
            // The title uses the manifest title for lang, else its "en" entry; heights are given
            // in dp and converted, e.g. 56 dp at density 2.0 is 112 px.
            LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(16,4,16,4); TextView title=new TextView(this); title.setText(manifest.getJSONObject("title").optString(lang,manifest.getJSONObject("title").getString("en"))); title.setTextColor(Color.WHITE); title.setTextSize(16); title.setMaxLines(1); bar.addView(title,new LinearLayout.LayoutParams(0,dp(56),1)); Button menuButton=new Button(this); menuButton.setText(label("menu")); menuButton.setTextColor(Color.rgb(20,18,43)); menuButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(198,255,61))); menuButton.setMinHeight(dp(48)); menuButton.setOnClickListener(v->showMenu()); bar.addView(menuButton); root.addView(bar);
            web=new WebView(this); web.setBackgroundColor(Color.rgb(20,18,43)); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // For the entry page, the interception below base64-encodes id, version, lang, sound
            // and sdkPath into the adapter's __VENO_INITIAL__ placeholder. It escapes "</script"
            // so the adapter cannot close its tag early, quotes the replacement so $ and \ are not
            // read as group references, and inserts it right after the first <head> tag, keeping
            // that tag's attributes. A page without a head tag is served unchanged.
            WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(false); s.setSupportMultipleWindows(false); s.setBuiltInZoomControls(false); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); final File dir=store.versionDir(id,build);
            // A path of "/" becomes the manifest entry. A path starting with "veno-" that has a
            // slash and names no real file loses its first segment, so "veno-x/sdk/a.js" is served
            // as "sdk/a.js". The file must pass PackageStore.path and resolve canonically inside
            // dir, or the answer is 403. With a 1000-byte body, a Range of "bytes=100-" gives
            // a=100 and b=999, and the response is 206 with "bytes 100-999/1000". An end past the
            // body is clipped to its last byte, and a start at or past the length gets 403.
            web.setWebViewClient(new WebViewClient(){
                // Returning true cancels the navigation, so links to any other scheme, host or
                // port are not opened in the WebView.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req){ return !sameOrigin(req.getUrl()); }
                // Serves files from the installed game directory and injects the host adapter into the entry page.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req){ try{ if(!sameOrigin(req.getUrl())) return blocked(); String p=req.getUrl().getPath(); if(p==null||p.equals("/")) p="/"+manifest.getString("entry"); String rel=p.substring(1); if(rel.startsWith("veno-")&&rel.contains("/")&&!new File(dir,rel).isFile()) rel=rel.substring(rel.indexOf("/")+1); if(!PackageStore.path(rel)) return blocked(); File f=new File(dir,rel); if(!(f.isFile()&&f.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator))) return blocked(); byte[] body=PackageStore.bytes(new FileInputStream(f),32*1024*1024); String mime=mime(rel); if(rel.equals(manifest.getString("entry"))){ String html=new String(body,StandardCharsets.UTF_8); JSONObject initial=new JSONObject().put("id",id).put("version",manifest.getString("version")).put("lang",lang).put("sound",sound).put("sdkPath",findSdk(dir)); String adapter=new String(PackageStore.bytes(getAssets().open("public/host-adapter.js"),131072),StandardCharsets.UTF_8).replace("__VENO_INITIAL__",Base64.encodeToString(initial.toString().getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP)); html=html.replaceFirst("(?i)<head([^>]*)>","<head$1>"+Matcher.quoteReplacement("<script>"+adapter.replace("</script","<\\/script")+"</script>")); body=html.getBytes(StandardCharsets.UTF_8); } Map<String,String> h=new HashMap<>(); h.put("Content-Security-Policy","default-src 'self' data: blob:; script-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; style-src 'self' 'unsafe-inline' data:; connect-src 'self' data: blob:; img-src 'self' data: blob:; font-src 'self' data:; media-src 'self' data: blob:; object-src 'none'; frame-src 'none'; form-action 'none'"); h.put("X-Content-Type-Options","nosniff"); String range=req.getRequestHeaders().get("Range"); if(range!=null&&range.matches("bytes=\\d+-\\d*")){ String[] r=range.substring(6).split("-",-1); int a=Integer.parseInt(r[0]),b=r[1].isEmpty()?body.length-1:Math.min(body.length-1,Integer.parseInt(r[1])); if(!(a>=0&&a<=b&&a<body.length)) return blocked(); h.put("Content-Range","bytes "+a+"-"+b+"/"+body.length); h.put("Accept-Ranges","bytes"); return new WebResourceResponse(mime,"UTF-8",206,"Partial Content",h,new ByteArrayInputStream(Arrays.copyOfRange(body,a,b+1))); } return new WebResourceResponse(mime,"UTF-8",200,"OK",h,new ByteArrayInputStream(body)); }catch(Exception e){ return blocked(); } }
                // After each load, including a restart's reload, the page receives the current
                // language and sound state, and the snapshot loop starts again two seconds later.
                @Override public void onPageFinished(WebView v, String u){ emit("veno:lang",object("lang",lang)); emit("veno:sound",object("enabled",sound)); handler.removeCallbacks(snapshotLoop); handler.postDelayed(snapshotLoop,2000); }
            });
            // The message bridge below needs WebMessageListener support, checked under the code
            // "webview_update_required".
            PackageStore.require(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER),"webview_update_required");
            // Only main-frame messages from the game origin are handled, and data over 1,100,000
            // characters is dropped without a reply. Each reply is {"reply": id, "result": …}.
            // Load returns the stored JSON value or null. Save stores the value's JSON text under
            // "kv."+key after checking that it plus every other kv entry stays within 1,048,576
            // bytes, and commits synchronously before replying true. Ad requests answer false. An
            // unknown method or any other exception replies "error":"host_failed" with the request
            // id, or with an empty id when the message has none.
            WebViewCompat.addWebMessageListener(web,"VenoNative",Collections.singleton(origin),(view,msg,src,main,reply)->{ if(!main||!origin.equals(src.toString())) return; try{ String raw=msg.getData(); if(raw==null||raw.length()>1100000) return; JSONObject m=new JSONObject(raw); String reqId=m.getString("id"),method=m.getString("method"); PackageStore.require(reqId.length()<=64,"message_id"); JSONObject p=m.optJSONObject("payload"); if(p==null)p=new JSONObject(); Object result=JSONObject.NULL; switch(method){ case"ready":result=object("lang",lang).put("sound",sound);break; case"load":{String value=progress.getString("kv."+p.getString("key"),null);result=value==null?JSONObject.NULL:new JSONTokener(value).nextValue();break;} case"save":{String key=p.getString("key");PackageStore.require(key.length()<=120,"save_key");String encoded=new JSONArray().put(p.opt("data")).toString();String data=encoded.substring(1,encoded.length()-1);PackageStore.require(data.getBytes(StandardCharsets.UTF_8).length<=1048576,"save_full");long bytes=data.getBytes(StandardCharsets.UTF_8).length;for(Map.Entry<String,?> e:progress.getAll().entrySet())if(e.getKey().startsWith("kv.")&&!e.getKey().equals("kv."+key))bytes+=e.getValue().toString().getBytes(StandardCharsets.UTF_8).length;PackageStore.require(bytes<=1048576,"save_full");progress.edit().putString("kv."+key,data).commit();result=true;break;} case"event":break; case"haptic":if(haptic)web.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);break; case"menu":case"exit":showMenu();break; case"rewarded":case"adBreak":result=false;break; default:throw new IOException("host_method"); } reply.postMessage(new JSONObject().put("reply",reqId).put("result",result).toString()); }catch(Exception e){ try{String idOnly=new JSONObject(msg.getData()).optString("id","");reply.postMessage(new JSONObject().put("reply",idOnly).put("error","host_failed").toString());}catch(Exception ignored){} }});
            // The entry is loaded with lang as a query parameter; the back button opens the menu
            // instead of leaving the game.
            web.loadUrl(origin+"/"+manifest.getString("entry")+"?lang="+Uri.encode(lang)); getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){ public void handleOnBackPressed(){ showMenu(); } });
        }catch(Exception e){ setResult(RESULT_CANCELED,new Intent().putExtra("id",id).putExtra("error",e.getMessage())); finish(); }
    }
    /**
     * Returns the first candidate that exists in the game directory, or "vendor/veno.js" when none
     * does; the result becomes sdkPath in the adapter's initial data.
     */
    private String findSdk(File dir){ for(String v:new String[]{"sdk/veno.js","vendor/veno.js","sdk/1.1.0/veno.js"}) if(new File(dir,v).isFile()) return v; return "vendor/veno.js"; }
    private int dp(int x){ return Math.round(x*getResources().getDisplayMetrics().density); }
    private boolean sameOrigin(Uri u){ return u.getScheme()!=null&&u.getScheme().equals("https")&&u.getHost()!=null&&origin.equals("https://"+u.getHost())&&(u.getPort()==-1||u.getPort()==443); }
    /**
     * A bodiless 403 returned for every refused or failed request.
     */
    private WebResourceResponse blocked(){ return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
    /**
     * Fixed types for .js, .json and .woff2 come first; other extensions go through MimeTypeMap,
     * with application/octet-stream when it knows none.
     */
    private String mime(String p){ String ext=MimeTypeMap.getFileExtensionFromUrl(p); if(p.endsWith(".js"))return"text/javascript"; if(p.endsWith(".json"))return"application/json"; if(p.endsWith(".woff2"))return"font/woff2"; String m=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); return m==null?"application/octet-stream":m; }
    private JSONObject object(String key,Object value){ JSONObject o=new JSONObject(); try{ o.put(key,value); }catch(Exception ignored){} return o; }
    /**
     * Delivers an event by calling window.VenoNative.onmessage with {data: json-string}.
     * JSONObject.quote turns the message into a JS string literal, and nothing happens when the
     * page has not defined the handler.
     */
    private void emit(String event,JSONObject detail){ if(web==null)return; try{ String message=new JSONObject().put("event",event).put("detail",detail).toString(); web.evaluateJavascript("if(window.VenoNative&&window.VenoNative.onmessage)window.VenoNative.onmessage({data:"+JSONObject.quote(message)+"})",null); }catch(Exception ignored){} }
    /**
     * Does nothing when a menu is already showing or the game is closing. It pauses the game and
     * snapshots first. Every way out of the menu except confirming restart or exit emits
     * veno:resume, and that includes cancelling either confirmation dialog. Rotate requests the
     * opposite of the current orientation, and Sound flips the flag and tells the page.
     */
    private void showMenu(){ if(web==null||closing||(menu!=null&&menu.isShowing()))return; emit("veno:pause",new JSONObject()); snapshot(); menu=new AlertDialog.Builder(this).setTitle(label("menu")).setItems(new String[]{label("resume"),label("restart"),label("sound")+" · "+(sound?"●":"○"),label("rotate"),label("exit")},(d,i)->{ if(i==0)emit("veno:resume",new JSONObject()); if(i==1)new AlertDialog.Builder(this).setMessage(label("restart")+"?").setNegativeButton(label("cancel"),(a,b)->emit("veno:resume",new JSONObject())).setOnCancelListener(a->emit("veno:resume",new JSONObject())).setPositiveButton(label("confirm"),(a,b)->web.reload()).show(); if(i==2){sound=!sound;emit("veno:sound",object("enabled",sound));emit("veno:resume",new JSONObject());} if(i==3){setRequestedOrientation(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);emit("veno:resume",new JSONObject());} if(i==4)new AlertDialog.Builder(this).setMessage(label("exit")+"?").setNegativeButton(label("cancel"),(a,b)->emit("veno:resume",new JSONObject())).setOnCancelListener(a->emit("veno:resume",new JSONObject())).setPositiveButton(label("confirm"),(a,b)->exit()).show(); }).setOnCancelListener(d->emit("veno:resume",new JSONObject())).create(); menu.show(); }
    /**
     * The page builds a JSON string of all localStorage pairs, and evaluateJavascript hands it
     * back JSON-encoded. A successful result therefore parses to a String, which is stored as
     * "snapshot" with apply when it is at most 1,048,576 bytes; any other result is ignored.
     */
    private void snapshot(){ if(web==null||progress==null)return; web.evaluateJavascript("JSON.stringify({legacy:Object.fromEntries(Object.keys(localStorage).map(k=>[k,localStorage.getItem(k)])),updatedAt:Date.now()})",v->{ try{ Object parsed=new JSONTokener(v).nextValue(); if(parsed instanceof String){ String value=(String)parsed; if(value.getBytes(StandardCharsets.UTF_8).length<=1048576)progress.edit().putString("snapshot",value).apply(); } }catch(Exception ignored){} }); }
    /**
     * Runs once: closing blocks later menus and ends the snapshot loop. The result carries whole
     * seconds since onCreate, so 125,999 ms gives 125. finish is posted 80 ms later rather than
     * called at once.
     */
    private void exit(){ if(closing)return; closing=true; snapshot(); setResult(RESULT_OK,new Intent().putExtra("id",id).putExtra("seconds",(int)((System.currentTimeMillis()-started)/1000))); handler.postDelayed(()->finish(),80); }
    @Override public boolean onKeyDown(int key,KeyEvent e){ if(key==KeyEvent.KEYCODE_MENU||key==KeyEvent.KEYCODE_BUTTON_START){showMenu();return true;} return super.onKeyDown(key,e); }
    /**
     * Pauses the game and saves a snapshot before the WebView itself is paused.
     */
    @Override protected void onPause(){ if(web!=null){ emit("veno:pause",new JSONObject()); snapshot(); web.onPause(); } super.onPause(); }
    /**
     * The game resumes on return only if the menu is not open; otherwise resuming is left to the
     * menu's choices.
     */
    @Override protected void onResume(){ super.onResume(); if(web!=null){ web.onResume(); if(menu==null||!menu.isShowing())emit("veno:resume",new JSONObject()); } }
    /**
     * Drops every pending handler task, including the snapshot loop, before blanking and
     * destroying the WebView. web is set to null, so emit, showMenu and snapshot do nothing
     * afterwards.
     */
    @Override protected void onDestroy(){ handler.removeCallbacksAndMessages(null); if(web!=null){ web.loadUrl("about:blank"); web.removeAllViews(); web.destroy(); web=null; } activeId=null; super.onDestroy(); }
}
