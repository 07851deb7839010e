/*
 * Installs signed game packages, which are ZIP archives, into app-private storage, records each
 * game's installed build in shared preferences, and can remove or re-verify installed games. An
 * archive first passes inspect, which reads the raw ZIP trailer and central directory.
 * installChecked then opens it with ZipFile and checks an Ed25519 signature over the manifest and
 * file index against keys from a bundled trust asset. It extracts each indexed file into a staging
 * directory while hashing it, then renames that directory to root/id/build. install and remove
 * share one static lock, and bootstrap sends bundled asset packages through the same install path.
 */
package com.dorvotia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageStore {
    /**
     * 64L << 20 is 64 MiB (67108864 bytes) for the archive itself; MAX_EXPANDED is 96 MiB for the
     * sum of uncompressed entry sizes.
     */
    static final long MAX_ZIP = 64L << 20;
    static final long MAX_EXPANDED = 96L << 20;
    /**
     * Static, so installs and removals are serialized across every PackageStore instance, not just
     * within one.
     */
    static final Object INSTALL_LOCK = new Object();
    final Context context;
    final File root;
    final File jobs;
    final SharedPreferences prefs;
    /**
     * Both storage directories are created up front, so later code assumes root and jobs exist;
     * mkdirs results are not checked here.
     */
    PackageStore(Context c) {
        context = c.getApplicationContext();
        root = new File(context.getFilesDir(), "veno-games");
        jobs = new File(context.getFilesDir(), "veno-downloads");
        root.mkdirs();
        jobs.mkdirs();
        prefs = context.getSharedPreferences("veno-installed", Context.MODE_PRIVATE);
    }
    /**
     * Failure codes travel as the IOException message, and callers see them as short tokens such
     * as "zip_format".
     */
    static void require(boolean condition, String code) throws IOException {
        if (!condition) throw new IOException(code);
    }
    /**
     * One lowercase letter followed by 1–63 of [a-z0-9-], so ids are 2 to 64 characters; "a" and
     * "Game" fail.
     */
    static boolean id(String value) { return value.matches("[a-z][a-z0-9-]{1,63}"); }
    /**
     * Accepts only relative, NFC-normalized paths under 240 chars with no backslash, NUL, colon,
     * question mark or percent sign. The -1 split keeps trailing empties, so "a/", "a//b", "./x"
     * and "../x" are all rejected.
     */
    static boolean path(String value) {
        return !value.isEmpty() && value.length() < 240 && !value.matches(".*[\\\\\0:?%].*") &&
            !value.startsWith("/") && Normalizer.normalize(value, Normalizer.Form.NFC).equals(value) &&
            Arrays.stream(value.split("/", -1)).noneMatch(p -> p.isEmpty() || p.equals(".") || p.equals(".."));
    }
    /**
     * Closes the given stream in every case. The running total is checked before each write, so
     * with limit 65536 a 65537-byte stream fails with "package_size" and nothing beyond the limit
     * is buffered.
     */
    static byte[] bytes(InputStream input, int limit) throws IOException {
        try (input; var bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (bytes.size() + read > limit) throw new IOException("package_size");
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, the same form compared against
     * the sha256 values in files.json.
     */
    static String hash(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        var out = new StringBuilder();
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) != -1; ) digest.update(b, 0, n);
        }
        var out = new StringBuilder();
        for (byte x : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return out.toString();
    }
    /**
     * The header size check rejects oversized entries early. bytes then caps the actual
     * decompressed stream at the same limit, so a misreported size cannot slip past it.
     */
    static byte[] entry(ZipFile zip, String name, int limit) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // A missing entry or a directory entry fails as "package_metadata".
        require(e != null && !e.isDirectory() && e.getSize() <= limit, "package_metadata");
        return bytes(zip.getInputStream(e), limit);
    }
    File gameDir(String id) throws IOException { require(id(id), "game_id"); return new File(root, id); }
    File versionDir(String id, int build) throws IOException { require(build > 0, "game_build"); return new File(gameDir(id), Integer.toString(build)); }
    /**
     * Config and manifest files read this way are capped at 1 MiB.
     */
    JSONObject read(File file) throws Exception { return new JSONObject(new String(bytes(new FileInputStream(file), 1 << 20), StandardCharsets.UTF_8)); }
    // Walks the raw central directory before ZipFile is trusted with the archive.
    static void inspect(File file) throws Exception {
        // 22 bytes is the smallest ZIP end-of-central-directory record, which is an archive with
        // no comment.
        require(file.length() >= 22 && file.length() <= MAX_ZIP, "package_size");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // 65557 = 22 + 65535, the EOCD record plus the longest possible archive comment, so
            // the record must lie within this tail.
            int tail = (int) Math.min(in.length(), 65557);
            byte[] data = new byte[tail];
            in.seek(in.length() - tail);
            in.readFully(data);
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            // Scans backward for the EOCD signature and accepts it only if its comment length
            // reaches exactly to the end of the file. Trailing bytes after the comment, or a
            // signature inside a comment, do not match.
            for (int i = data.length - 22; i >= 0; i--)
                if (b.getInt(i) == 0x06054b50 && i + 22 + Short.toUnsignedInt(b.getShort(i + 20)) == data.length) { eocd = i; break; }
            // Disk number and central-directory disk must both be 0, which rules out multi-part
            // archives.
            require(eocd >= 0 && b.getShort(eocd + 4) == 0 && b.getShort(eocd + 6) == 0, "zip_format");
            int count = Short.toUnsignedInt(b.getShort(eocd + 10));
            // The offset and size come from the 32-bit fields, so ZIP64 archives, which store
            // 0xFFFFFFFF markers there, fail the next check.
            long start = Integer.toUnsignedLong(b.getInt(eocd + 16));
            long bytes = Integer.toUnsignedLong(b.getInt(eocd + 12));
            // Absolute file offset of the EOCD record: file length minus the tail length plus its
            // position in the tail.
            long end = in.length() - data.length + eocd;
            // Requires 1 to 2048 entries, equal per-disk and total counts, and a central directory
            // that ends exactly where the EOCD begins, with no gap or overlap.
            require(count > 0 && count <= 2048 && b.getShort(eocd + 8) == b.getShort(eocd + 10) && start + bytes == end, "zip_entries");
            in.seek(start);
            Set<String> names = new HashSet<>();
            long expanded = 0;
            for (int i = 0; i < count; i++) {
                byte[] h = new byte[46];
                in.readFully(h);
                ByteBuffer z = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                require(z.getInt(0) == 0x02014b50, "zip_format");
                // Offsets follow the fixed 46-byte central header. The upper 16 bits of external
                // attributes hold a Unix file mode.
                int flags = Short.toUnsignedInt(z.getShort(8)),
                    method = Short.toUnsignedInt(z.getShort(10)),
                    nameLength = Short.toUnsignedInt(z.getShort(28)),
                    extra = Short.toUnsignedInt(z.getShort(30)),
                    comment = Short.toUnsignedInt(z.getShort(32)),
                    mode = z.getInt(38) >>> 16;
                long size = Integer.toUnsignedLong(z.getInt(24));
                // Rejects encrypted entries (flag bit 0), methods other than stored (0) or deflate
                // (8), symlink modes (0xa000), and any entry over 32 MiB uncompressed.
                require((flags & 1) == 0 && (method == 0 || method == 8) && (mode & 0xf000) != 0xa000 && size <= (32L << 20), "zip_entry");
                byte[] rawName = new byte[nameLength];
                in.readFully(rawName);
                String name = new String(rawName, StandardCharsets.UTF_8);
                // Names are deduplicated after lowercasing, so "A.js" and "a.js" together fail.
                // This guards against collisions on case-insensitive filesystems.
                require(path(name) && names.add(name.toLowerCase(Locale.ROOT)), "zip_path");
                expanded += size;
                require(expanded <= MAX_EXPANDED, "package_expanded_size");
                // Skips the variable extra and comment fields so the pointer lands on the next
                // header. Overrunning the directory end fails right away.
                in.seek(in.getFilePointer() + extra + comment);
                require(in.getFilePointer() <= end, "zip_format");
            }
            // Every byte of the directory must be consumed by the declared entries.
            require(in.getFilePointer() == end, "zip_directory");
        }
    }
    /**
     * Callers must go through here so staging, the storage-limit check and the preference update
     * cannot interleave with another install or remove.
     */
    JSONObject install(File source, String id, int build) throws Exception {
        synchronized (INSTALL_LOCK) { return installChecked(source, id, build); }
    }
    private JSONObject installChecked(File source, String id, int build) throws Exception {
        // Repeats the size check from inspect, but also rejects a bad id or build first with this
        // single code.
        require(id(id) && build > 0 && source.length() <= MAX_ZIP, "package_size");
        inspect(source);
        // Staging lives inside root, so the later renameTo stays on one filesystem and delete's
        // root check allows cleanup.
        File stage = new File(root, ".staging-" + UUID.randomUUID());
        require(stage.mkdir(), "storage_failed");
        try (ZipFile zip = new ZipFile(source)) {
            byte[] metadata = entry(zip, "manifest.json", 65536), files = entry(zip, "files.json", 262144),
                signatureBytes = entry(zip, "signature.ed25519", 256);
            JSONObject signature = new JSONObject(new String(signatureBytes, StandardCharsets.UTF_8));
            // The trust asset maps keyId to a Base64 Ed25519 public key, and signature.ed25519
            // names which key signed it.
            JSONObject trust = new JSONObject(new String(bytes(context.getAssets().open("public/trust.json"), 65536), StandardCharsets.UTF_8));
            String keyId = signature.getString("keyId");
            require(trust.has(keyId), "package_signature");
            byte[] key = Base64.decode(trust.getString(keyId), Base64.DEFAULT), signed = Base64.decode(signature.getString("signature"), Base64.DEFAULT);
            // Signed message: "VGP1\0", then length-prefixed manifest and file index.
            var bytes = ByteBuffer.allocate(metadata.length + files.length + 13).put("VGP1\0".getBytes(StandardCharsets.US_ASCII))
                .putInt(metadata.length).put(metadata).putInt(files.length).put(files).array();
            // 13 = 5 magic bytes + two 4-byte big-endian lengths, so a 100-byte manifest and a
            // 200-byte index give a 313-byte message. The length prefixes stop bytes from moving
            // between the two parts.
            require(signed.length == 64 && key.length == 32 && Ed25519.verify(signed, 0, key, 0, bytes, 0, bytes.length), "package_signature");
            JSONObject manifest = new JSONObject(new String(metadata, StandardCharsets.UTF_8)), index = new JSONObject(new String(files, StandardCharsets.UTF_8));
            // The signed manifest must name the same id and build the caller asked for, be marked
            // offline, and point to a valid entry path.
            require(id.equals(manifest.getString("id")) && build == manifest.getInt("build") &&
                manifest.getBoolean("offline") && path(manifest.getString("entry")), "package_identity");
            require("0.1.0".equals(manifest.getString("minHost")), "host_version");
            JSONObject titles = manifest.getJSONObject("title");
            for (String needed : new String[] {"en", "zh-CN", "zh-TW", "es", "fr", "pt-BR", "ru", "id", "ja", "ko"})
                require(titles.has(needed) && !titles.getString(needed).isEmpty(), "package_languages");
            // The three metadata entries are not listed in files.json, so a package with N indexed
            // files must hold exactly N + 3 entries.
            require(zip.size() == index.length() + 3 && zip.size() <= 2048, "package_extra_files");
            long total = 0;
            Set<String> seen = new HashSet<>();
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                // Duplicate names are checked again here on ZipFile's own view of the entries,
                // beside the raw check in inspect.
                require(path(name) && seen.add(name.toLowerCase(Locale.ROOT)) && !e.isDirectory(), "package_path");
                if (name.equals("manifest.json") || name.equals("files.json") || name.equals("signature.ed25519")) continue;
                require(index.has(name), "package_extra_files");
                JSONObject meta = index.getJSONObject(name);
                long size = meta.getLong("size");
                require(size >= 0 && size <= (32L << 20) && e.getSize() == size, "package_size");
                total += size;
                require(total <= MAX_EXPANDED, "package_expanded_size");
                File out = new File(stage, name);
                // The canonical path must fall strictly inside staging, as a last guard against a
                // name that resolves outside it.
                require(out.getCanonicalPath().startsWith(stage.getCanonicalPath() + File.separator), "package_path");
                out.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long read = 0;
                try (InputStream in = zip.getInputStream(e); OutputStream outStream = new FileOutputStream(out)) {
                    byte[] b = new byte[16384];
                    // Bytes are counted as they stream, so output stops at the indexed size even
                    // if the entry inflates past it.
                    for (int n; (n = in.read(b)) != -1; ) { read += n; require(read <= size, "package_size"); digest.update(b, 0, n); outStream.write(b, 0, n); }
                }
                var actual = new StringBuilder();
                for (byte x : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", x & 0xff));
                // Both an exact length match and the index's hex SHA-256 are required. A short or
                // altered file fails as "package_hash".
                require(read == size && actual.toString().equals(meta.getString("sha256")), "package_hash");
            }
            // sizeBytes in the manifest must equal the summed sizes of extracted files, and the
            // entry file must be one of them.
            require(total == manifest.getLong("sizeBytes") && new File(stage, manifest.getString("entry")).isFile(), "package_entry");
            // Metadata is written from the verified buffers, not re-read from the archive.
            // verifyInstalled and installed later read these copies.
            try (OutputStream o = new FileOutputStream(new File(stage, "manifest.json"))) { o.write(metadata); }
            try (OutputStream o = new FileOutputStream(new File(stage, "files.json"))) { o.write(files); }
            try (OutputStream o = new FileOutputStream(new File(stage, "signature.ed25519"))) { o.write(signatureBytes); }
            long usage = 0;
            JSONArray installed = list();
            for (int i = 0; i < installed.length(); i++)
                if (!id.equals(installed.getJSONObject(i).getString("id"))) usage += installed.getJSONObject(i).getLong("bytes");
            // The limit is in MiB with a default of 1024, so 1024 × 1048576 = 1073741824 bytes.
            // Other installed games count, but this game's current build does not.
            long limit = context.getSharedPreferences("veno-config", Context.MODE_PRIVATE).getInt("storageLimitMB", 1024) * 1048576L;
            require(usage + total <= limit, "storage_limit");
            int old = prefs.getInt(id, 0);
            // Reinstalling the same build is allowed, but moving to a lower build is refused.
            require(old <= build, "build_older");
            File version = versionDir(id, build);
            version.getParentFile().mkdirs();
            // An existing build directory is kept only if its manifest and index match byte for
            // byte. The new staging copy is then discarded rather than replacing it.
            if (version.exists()) {
                require(Arrays.equals(metadata, bytes(new FileInputStream(new File(version, "manifest.json")), 65536)) &&
                    Arrays.equals(files, bytes(new FileInputStream(new File(version, "files.json")), 262144)), "build_immutable");
                delete(stage);
            } else require(stage.renameTo(version), "install_commit");
            // Checked after the files are committed but before the build is recorded. If
            // interrupted, the directory stays in place and a retry takes the exists branch above.
            require(!Thread.currentThread().isInterrupted(), "download_paused");
            // Clearing the removed flag lets bootstrap manage this game again after a manual
            // reinstall.
            require(prefs.edit().putInt(id, build).commit(), "install_commit");
            context.getSharedPreferences("veno-config", Context.MODE_PRIVATE).edit().remove("removed." + id).commit();
            return installed(id, build);
        } finally { if (stage.exists()) delete(stage); }
    }
    /**
     * The reported size is the manifest's sizeBytes, not a disk measurement. installedAt is the
     * build directory's modification time.
     */
    JSONObject installed(String id, int build) throws Exception {
        File dir = versionDir(id, build);
        JSONObject m = read(new File(dir, "manifest.json"));
        return new JSONObject().put("id", id).put("build", build).put("manifest", m).put("bytes", m.getLong("sizeBytes")).put("installedAt", dir.lastModified());
    }
    /**
     * Every preference key is treated as a game id, and results come back sorted by id. Entries
     * whose build directory is missing are skipped silently.
     */
    JSONArray list() throws Exception {
        JSONArray out = new JSONArray();
        List<String> ids = new ArrayList<>(prefs.getAll().keySet());
        Collections.sort(ids);
        for (String id : ids) {
            int build = prefs.getInt(id, 0);
            if (build > 0 && versionDir(id, build).isDirectory()) out.put(installed(id, build));
        }
        return out;
    }
    void bootstrap() throws Exception {
        JSONObject builds = new JSONObject();
        // Catalog builds act as targets: a bundled package is installed only if the recorded build
        // is below the catalog build for that id.
        JSONArray catalog = new JSONObject(new String(bytes(context.getAssets().open("public/catalog.json"), 2 << 20), StandardCharsets.UTF_8)).getJSONArray("games");
        for (int i = 0; i < catalog.length(); i++)
            builds.put(catalog.getJSONObject(i).getString("id"), catalog.getJSONObject(i).getInt("build"));
        String[] items = context.getAssets().list("public/packages");
        if (items == null) return;
        for (String item : items) {
            if (!item.endsWith(".vgp")) continue;
            String id = item.substring(0, item.length() - 4);
            // Games the user removed stay removed. Ids missing from the catalog default to build
            // 1, so any installed build skips them.
            if (context.getSharedPreferences("veno-config", Context.MODE_PRIVATE).getBoolean("removed." + id, false) ||
                prefs.getInt(id, 0) >= builds.optInt(id, 1)) continue;
            // The asset is copied to a real file because inspect and ZipFile both need random
            // access.
            File temp = new File(jobs, id + ".bundled");
            try (InputStream in = context.getAssets().open("public/packages/" + item); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // The build passed to install comes from the package's own manifest, which
            // installChecked then checks against the signed copy. The temp file is deleted even if
            // install throws.
            try (ZipFile zip = new ZipFile(temp)) { install(temp, id, new JSONObject(new String(entry(zip, "manifest.json", 65536), StandardCharsets.UTF_8)).getInt("build")); }
            finally { temp.delete(); }
        }
    }
    /**
     * Re-hashes each file listed in the stored files.json and fails with "package_hash" on any
     * missing, resized or changed file.
     */
    void verifyInstalled(String id, int build) throws Exception {
        File dir = versionDir(id, build);
        JSONObject index = read(new File(dir, "files.json"));
        for (Iterator<String> keys = index.keys(); keys.hasNext(); ) {
            String name = keys.next();
            require(path(name), "package_path");
            File target = new File(dir, name);
            require(target.isFile() && target.length() == index.getJSONObject(name).getLong("size") &&
                hash(target).equals(index.getJSONObject(name).getString("sha256")), "package_hash");
        }
    }
    /**
     * Uses the same lock as install, so a removal cannot run during an install.
     */
    void remove(String id, boolean removeSave) throws Exception {
        synchronized (INSTALL_LOCK) { removeChecked(id, removeSave); }
    }
    private void removeChecked(String id, boolean removeSave) throws Exception {
        // Fails while this game is GameActivity.activeId.
        require(!id.equals(GameActivity.activeId), "game_running");
        File dir = gameDir(id);
        if (dir.exists()) delete(dir);
        prefs.edit().remove(id).commit();
        // The removed flag keeps bootstrap from reinstalling the bundled package on the next
        // start.
        context.getSharedPreferences("veno-config", Context.MODE_PRIVATE).edit().putBoolean("removed." + id, true).commit();
        // Saves are separate from the package: a per-game preferences file and the WebView storage
        // for the game's origin.
        if (removeSave) {
            context.getSharedPreferences("veno-save-" + id, Context.MODE_PRIVATE).edit().clear().commit();
            WebStorage.getInstance().deleteOrigin("https://" + id + ".game.studio.example");
        }
    }
    /**
     * Only paths strictly under root can be deleted, so root itself and anything its canonical
     * path resolves outside of are refused.
     */
    void delete(File file) throws IOException {
        String target = file.getCanonicalPath();
        require(target.startsWith(root.getCanonicalPath() + File.separator), "storage_path");
        // A symlinked directory is unlinked, not descended into, so its target's contents are left
        // alone.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        // Already-missing files count as deleted, but a failed delete raises "storage_failed".
        require(!file.exists() || file.delete(), "storage_failed");
    }
}
