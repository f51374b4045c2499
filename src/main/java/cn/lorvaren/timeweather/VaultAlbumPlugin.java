/*
 * Exposes a Capacitor plugin with four jobs for the web layer: picking images or videos through
 * the system document picker and returning them as base64, deleting content URIs, writing a JPEG
 * into the shared image collection, and sending a file to other apps. Picking launches a document
 * intent, and the result callback collects the chosen URIs and hands them to a DownloadRunnable
 * through execute. Deletion may need the user's consent. In that case the call is parked in
 * deleteCall, a system intent sender is launched with DELETE_REQUEST, and handleOnActivityResult
 * later resolves the parked call with ok true or false. Both incoming and outgoing payloads are
 * capped at MAX_BYTES.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks images or videos as documents, saves scans to the gallery, shares files and deletes content URIs.
 */
@CapacitorPlugin(name = "VaultAlbum", requestCodes = { VaultAlbumPlugin.DELETE_REQUEST })
public class VaultAlbumPlugin extends Plugin {
    // Request code for the consent screens started through startIntentSenderForResult. It is also
    // listed in the plugin annotation's requestCodes, and handleOnActivityResult ignores results
    // with any other code.
    static final int DELETE_REQUEST = 48101;
    // 80 MiB (83,886,080 bytes). This is the cap for a picked file read into memory and for the
    // decoded base64 that saveImage and shareOut accept.
    private static final int MAX_BYTES = 80 * 1024 * 1024;
    // Delete call waiting for a consent result. Only one is held at a time: launchSender sets it,
    // and handleOnActivityResult or a failed launch clears it.
    private PluginCall deleteCall;

    // Capacitor passes in the call that pick saved through startActivityForResult. If no call
    // arrives, the method returns without resolving anything.
    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // A dismissed picker, or a result that carries no intent, resolves with cancelled true
        // rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject none = new JSObject();
            none.put("cancelled", true);
            call.resolve(none);
            return;
        }
        final Intent data = result.getData();
        final ArrayList<Uri> uris = new ArrayList<>();
        // Several selections arrive in the ClipData and a single one arrives in getData, so the
        // clip is checked first. Items without a URI are skipped, which means the list can end up
        // empty.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The URIs are not read here; they go to a DownloadRunnable that runs through the plugin's
        // execute.
        execute(new DownloadRunnable(this, call, uris));
    }

    // Static entry that gives code outside this class access to the private resolvePicked.
    public static void deliverPickResult(VaultAlbumPlugin plugin, PluginCall call, List<Uri> uris) {
        plugin.resolvePicked(call, uris);
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // Any kind other than exactly "video", including a missing one, picks images.
        final String kind = call.getString("kind", "image");
        final boolean video = "video".equals(kind);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(video ? "video/*" : "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection is requested only for images, so videos are picked one at a time.
        if (!video) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "pickResult");
    }

    private void resolvePicked(PluginCall call, List<Uri> uris) {
        JSObject out = readUris(uris);
        call.resolve(out);
    }

    // Builds {cancelled: false, files: [...]} with one entry per URI, in list order. Each entry
    // holds uri, name, mime (an empty string when the resolver gives none), size and tooBig, plus
    // base64 when the bytes were read.
    private JSObject readUris(List<Uri> uris) {
        JSObject out = new JSObject();
        JSArray finalFiles = new JSArray();
        out.put("cancelled", false);
        for (Uri uri : uris) {
            JSObject f = new JSObject();
            f.put("uri", uri.toString());
            f.put("name", displayName(uri));
            String mime = getContext().getContentResolver().getType(uri);
            f.put("mime", mime != null ? mime : "");
            try {
                byte[] data = readLimited(uri);
                // readLimited returns null as soon as the running total passes MAX_BYTES, so the
                // real size is unknown. size then reports MAX_BYTES + 1 (83,886,081) as a marker,
                // and no base64 is sent.
                if (data == null) {
                    f.put("tooBig", true);
                    f.put("size", MAX_BYTES + 1);
                } else {
                    f.put("tooBig", false);
                    f.put("size", data.length);
                    f.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                }
            } catch (Exception e) {
                f.put("tooBig", false);
                f.put("size", 0);
                f.put("base64", "");
            }
            finalFiles.put(f);
        }
        out.put("files", finalFiles);
        return out;
    }

    @PluginMethod
    public void deleteUri(PluginCall call) {
        String uriStr = call.getString("uri", "");
        // Only content: URIs are handled. An empty string or a file: URI resolves ok false without
        // touching anything.
        if (uriStr == null || !uriStr.startsWith("content:")) {
            resolveOk(call, false);
            return;
        }
        Uri uri = Uri.parse(uriStr);
        // On Android 11 and later, media store URIs go straight to the system delete-consent
        // dialog, with no direct delete attempted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isMediaUri(uri)) {
            launchDelete(call, uri);
            return;
        }
        try {
            // Other URIs, such as documents or media URIs before Android 11, are deleted directly.
            // The result is true only if something was actually removed.
            boolean deleted = deleteQuiet(uri);
            resolveOk(call, deleted);
        } catch (SecurityException e) {
            // From Android 10, a RecoverableSecurityException carries a consent intent. Launching
            // it lets the user allow the delete, and the outcome arrives later in
            // handleOnActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                launchSender(call, ((RecoverableSecurityException) e).getUserAction().getActionIntent());
                return;
            }
            // On Android 11 and later, a plain SecurityException falls back to launchDelete. For a
            // URI outside the media authority, launchDelete just resolves ok false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                launchDelete(call, uri);
                return;
            }
            resolveOk(call, false);
        } catch (RuntimeException e) {
            // A provider that refuses the fallback delete (a documents provider, or one that is
            // gone) answers ok:false.
            resolveOk(call, false);
        }
    }

    // Resolves ok false when there is no activity, on platforms before Android 11, or for a URI
    // outside the media store authority. Otherwise it asks MediaStore for a delete request
    // covering only this URI and launches it.
    private void launchDelete(PluginCall call, Uri uri) {
        ComponentActivity activity = getActivity();
        if (activity == null) {
            resolveOk(call, false);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isMediaUri(uri)) {
                resolveOk(call, false);
                return;
            }
            // createDeleteRequest can throw, for example for a URI the media store does not
            // accept. The catch below turns that into ok false.
            PendingIntent pi = MediaStore.createDeleteRequest(
                    getContext().getContentResolver(),
                    Collections.singletonList(uri));
            launchSender(call, pi);
        } catch (Exception e) {
            deleteCall = null;
            resolveOk(call, false);
        }
    }

    // Parks the call in two places before launching: Capacitor's saved-call slot and deleteCall.
    // The answer comes back asynchronously in handleOnActivityResult, carrying only the request
    // code.
    private void launchSender(PluginCall call, PendingIntent pi) {
        ComponentActivity activity = getActivity();
        if (activity == null || pi == null) {
            resolveOk(call, false);
            return;
        }
        try {
            saveCall(call);
            deleteCall = call;
            // The launch uses no fill-in intent and zero flags, so the pending intent runs exactly
            // as built.
            activity.startIntentSenderForResult(pi.getIntentSender(), DELETE_REQUEST, null, 0, 0, 0);
        } catch (Exception e) {
            deleteCall = null;
            resolveOk(call, false);
        }
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored.
        if (requestCode != DELETE_REQUEST) return;
        // The parked call is read and cleared before it is resolved. A second result with the same
        // code then finds null and does nothing.
        PluginCall call = deleteCall;
        deleteCall = null;
        // Any result code other than RESULT_OK, including a declined dialog, resolves ok false.
        if (call != null) resolveOk(call, resultCode == Activity.RESULT_OK);
    }

    // Only the media store's own authority ("media") counts as a media URI; the media documents
    // provider's URIs are documents.
    private boolean isMediaUri(Uri uri) {
        // A URI without an authority is compared as an empty string, so it never counts as media.
        String auth = uri.getAuthority() == null ? "" : uri.getAuthority();
        return MediaStore.AUTHORITY.equals(auth);
    }

    // Document URIs are deleted through the documents provider first. If that returns false, the
    // false is returned without any fallback. SecurityException is rethrown so deleteUri can offer
    // a consent path. Any other exception falls through to the resolver delete, where a row count
    // above zero counts as success.
    private boolean deleteQuiet(Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(getContext(), uri)) {
                return DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception ignored) {
            // fall through to the content resolver delete
        }
        return getContext().getContentResolver().delete(uri, null, null) > 0;
    }

    private void resolveOk(PluginCall call, boolean ok) {
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    // Reads the whole stream into memory in 64 KiB chunks and closes the stream on every path. A
    // file of exactly MAX_BYTES comes back whole; one byte more returns null after the read that
    // crosses the limit.
    private byte[] readLimited(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // A null stream yields an empty array. readUris reports that as a zero-size file with
        // empty base64, not as an error.
        if (in == null) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // The total is checked before the chunk is buffered, so no more than MAX_BYTES
                // bytes are ever held. total stays near 80 MiB plus one 64 KiB chunk, far below
                // the int limit.
                if (total > MAX_BYTES) return null;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    // Queries the OpenableColumns display name. It falls back to "file" when the query throws,
    // finds no row, lacks the column, or gives a null or empty name. The cursor is closed in every
    // case.
    private String displayName(Uri uri) {
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(
                    uri,
                    new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return "file";
    }

    @PluginMethod
    public void saveImage(PluginCall call) {
        String b64 = call.getString("base64", "");
        String rawName = call.getString("name", "scan.jpg");
        // The name is sanitized and forced to end in .jpg. The MIME type stored is always
        // image/jpeg, whatever the bytes actually contain.
        String name = safeScanName(rawName, ".jpg");
        byte[] data;
        try {
            // A missing base64 value decodes to an empty array, which is rejected below as length
            // 0. Malformed base64 makes decode throw, and the call resolves ok false.
            data = Base64.decode(b64 != null ? b64 : "", Base64.DEFAULT);
        } catch (Exception e) {
            resolveOk(call, false);
            return;
        }
        if (data.length == 0 || data.length > MAX_BYTES) {
            resolveOk(call, false);
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            long now = System.currentTimeMillis();
            // DATE_ADDED is measured in seconds and DATE_TAKEN in milliseconds, so the same
            // timestamp is divided by 1000 for the first.
            values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000L);
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // From Android 10 the image goes under DCIM/SampleScans and is inserted as pending. It
            // stays hidden from other apps until the bytes are written and IS_PENDING is set back
            // to 0 below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/SampleScans");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
            Uri item = getContext().getContentResolver().insert(collection, values);
            // A null row URI from insert resolves ok false before anything is written.
            if (item == null) {
                resolveOk(call, false);
                return;
            }
            try (OutputStream os = getContext().getContentResolver().openOutputStream(item)) {
                if (os == null) {
                    resolveOk(call, false);
                    return;
                }
                os.write(data);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(item, values, null, null);
            }
            // ok true is reached only after the bytes are written and, from Android 10, the
            // pending flag is cleared.
            resolveOk(call, true);
        } catch (Exception e) {
            resolveOk(call, false);
        }
    }

    @PluginMethod
    public void shareOut(PluginCall call) {
        String b64 = call.getString("base64", "");
        String mime = call.getString("mime", "image/jpeg");
        String rawName = call.getString("name", "scan" + (mime != null && mime.contains("pdf") ? ".pdf" : ".jpg"));
        String target = call.getString("target", "");
        // The default name and the extension both follow the MIME type: any type containing "pdf"
        // gets .pdf, and everything else gets .jpg. For example, image/png with no name becomes
        // "scan.jpg".
        String ext = (mime != null && mime.contains("pdf")) ? ".pdf" : ".jpg";
        String name = safeScanName(rawName, ext);
        byte[] data;
        try {
            data = Base64.decode(b64 != null ? b64 : "", Base64.DEFAULT);
        } catch (Exception e) {
            resolveOk(call, false);
            return;
        }
        if (data.length == 0 || data.length > MAX_BYTES) {
            resolveOk(call, false);
            return;
        }
        try {
            // The file is written into cache/scan, overwriting any earlier file with the same
            // name. It is exposed through the FileProvider authority packageName +
            // ".fileprovider", which getUriForFile requires to be declared and to cover this
            // directory.
            File dir = new File(getContext().getCacheDir(), "scan");
            if (!dir.exists() && !dir.mkdirs()) {
                resolveOk(call, false);
                return;
            }
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    out);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime != null && !mime.isEmpty() ? mime : "application/octet-stream");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri(name, uri));
            // For target "wechat", the intent is pinned to a fixed package and that package gets
            // an explicit read grant. If no activity there handles the intent, the call resolves
            // ok false with missing true and nothing is started.
            if ("wechat".equals(target)) {
                send.setPackage("com.tencent.mm");
                getContext().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (send.resolveActivity(getContext().getPackageManager()) == null) {
                    JSObject missing = new JSObject();
                    missing.put("ok", false);
                    missing.put("missing", true);
                    call.resolve(missing);
                    return;
                }
                getActivity().startActivity(send);
            } else {
                // Any other target, including the empty default, opens the system chooser titled
                // with the file name.
                Intent chooser = Intent.createChooser(send, name);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(chooser);
            }
            // ok true only means an activity was started; it does not mean the file was actually
            // shared.
            JSObject started = new JSObject();
            started.put("ok", true);
            call.resolve(started);
        } catch (Exception e) {
            resolveOk(call, false);
        }
    }

    // Replaces every character that is not ASCII word, dot, hyphen or in U+4E00–U+9FFF with an
    // underscore, e.g. "Résumé 1.jpg" becomes "R_sum__1.jpg". Truncation runs before the extension
    // check, so a 60-character name loses its ".jpg" and gets ext appended.
    private String safeScanName(String raw, String ext) {
        // A null raw name becomes empty here and then turns into "scan" below.
        String base = raw == null ? "" : raw.replaceAll("[^\\w.\\-\\u4e00-\\u9fff]", "_");
        // Truncation to 48 characters happens before the extension is added, so a result can reach
        // 48 plus the extension length, for example 52 with .jpg.
        if (base.length() > 48) base = base.substring(0, 48);
        if (base.isEmpty()) base = "scan";
        // The extension check ignores case, so "IMG.JPG" is kept as it is rather than becoming
        // "IMG.JPG.jpg".
        if (!base.toLowerCase().endsWith(ext)) base = base + ext;
        return base;
    }
}
