/*
 * Stand-in for the game publisher's packaging and signing, not the publisher's own tool: turns a game
 * folder (its files and its manifest.json) into a signed .vgp, signed with the development Ed25519
 * key in stubs/dev-key.txt, whose public half is in assets public/trust.json under "dev".
 *   java ... com.dorvotia.stubs.Publisher GAME_FOLDER OUT.vgp
 */
package com.dorvotia.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;

public final class Publisher {
  public static void main(String[] args) throws Exception {
    zip(pack(Path.of(args[0])), new File(args[1]));
  }

  public static Map<String, byte[]> pack(Path folder) throws Exception {
    Map<String, byte[]> files = new TreeMap<>();
    try (var walk = Files.walk(folder)) {
      for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
        files.put(folder.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
    }
    return pack(new JSONObject(new String(files.remove("manifest.json"), UTF_8)), files);
  }

  /** The package's entries: manifest.json with sizeBytes set, files.json, signature.ed25519, then the files. */
  public static Map<String, byte[]> pack(JSONObject manifest, Map<String, byte[]> files) throws Exception {
    JSONObject index = new JSONObject();
    long total = 0;
    for (var file : files.entrySet()) {
      String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.getValue()));
      index.put(file.getKey(), new JSONObject().put("size", file.getValue().length).put("sha256", sha256));
      total += file.getValue().length;
    }
    byte[] metadata = manifest.put("sizeBytes", total).toString().getBytes(UTF_8), list = index.toString().getBytes(UTF_8);
    // Signed: "VGP1\0", then the length-prefixed manifest and file index.
    byte[] message = ByteBuffer.allocate(13 + metadata.length + list.length).put("VGP1\0".getBytes(UTF_8))
      .putInt(metadata.length).put(metadata).putInt(list.length).put(list).array(), signature = new byte[64];
    byte[] key = Base64.getDecoder().decode(Files.readString(Path.of("stubs/dev-key.txt")).trim());
    Ed25519.sign(key, 0, message, 0, message.length, signature, 0);
    Map<String, byte[]> entries = new LinkedHashMap<>();
    entries.put("manifest.json", metadata);
    entries.put("files.json", list);
    entries.put("signature.ed25519", new JSONObject().put("keyId", "dev").put("signature", Base64.getEncoder().encodeToString(signature)).toString().getBytes(UTF_8));
    entries.putAll(files);
    return entries;
  }

  public static void zip(Map<String, byte[]> entries, File out) throws Exception {
    try (var zip = new ZipOutputStream(new FileOutputStream(out))) {
      for (var entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
      }
    }
  }
}
