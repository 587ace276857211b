/*
 * Keeps a catalogue of downloadable files, each with an expected MD5 hex string, a server
 * sub-folder, a size and an integer id, plus a list of base server URLs and a list version string.
 * The constructor fills the catalogue from SharedPreferences and from the bundled DLCs.json asset,
 * whichever passes its version checks. Refresh takes server URLs from a response and, when the
 * list version differs, queues UpdateDLC to fetch a new file list. UpdateDlcFile and
 * DlcFileUpToDate run their work as Communicator tasks and report back through IDLC callbacks
 * queued with GetAdSystem().AddCallback. Downloads go to a ".tmp" file and replace the target only
 * after its MD5 matches the catalogue.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class DLC extends Module {

    @NonNull
    private static final String TAG = "AdSystem: DLC";

    /**
     * May be null; every queued callback checks it before calling.
     */
    @Nullable
    final IDLC listener;
    /**
     * Must hold Integer values for DLC_MIN_VERSION_CODE and VERSION_CODE, since both are cast and
     * unboxed when read.
     */
    @NonNull
    final Map<Integer, Object> parameters;
    @Nullable
    String[] servers = null;
    /**
     * Version string of the current file list. While null, the constructor accepts any asset
     * version from 0 up, and Refresh always requests a new list.
     */
    @Nullable
    String vCode = null;

    /**
     * Keyed by the remote file name, which is also the name callers pass to every public lookup.
     */
    @NonNull
    HashMap<String, DlcObject> dlcs = new HashMap<>();

    @Keep
    public interface IDLC {
        void OnDlcListLoadedFromCache();

        void OnDlcListUpdated();

        void OnDlcIsFileUpToDate(int dlcId, boolean upToDate);

        @SuppressWarnings("unused")
        void OnDlcFileUpdateUpToDate(int dlcId);

        void OnDlcFileUpdateStart(int dlcId, @IntRange(from = 0) long size);

        void OnDlcFileUpdateProgress(int dlcId, @IntRange(from = 0) long loadedSize, @IntRange(from = 0) long totalSize);

        void OnDlcFileUpdateComplete(int dlcId, @NonNull String path);

        void OnDlcFileUpdateFailed(int dlcId, @NonNull EDlcError error);

        @SuppressWarnings("unused")
        void OnDlcFileUpdateCanceled(int dlcId);
    }

    @Keep
    public enum EDlcError {
        UNKNOWN(0),
        NO_INTERNET_CONNECTION(1),
        INSUFFICIENT_STORAGE_AVAILABLE(2);

        private final int value;

        EDlcError(int value){
            this.value = value;
        }

        public int asInt(){
            return value;
        }
    }

    private static class DlcObject {
        /**
         * Static, so ids are unique across every DLC instance in the process. Reloading or
         * updating the list builds new objects, so a name gets a fresh id each time.
         */
        private static int nextId = 1;
        @NonNull
        public String crc;
        @NonNull
        public String subFolder;
        public int size;
        public int id = nextId++;
        public boolean cancel;
        public EDlcError error;

        /**
         * "p" gets a trailing slash, so "maps" becomes "maps/" and a missing value becomes "/".
         * "s" falls back to 0.
         */
        public DlcObject(@NonNull JSONObject jo) {
            crc = jo.optString("h", "");
            subFolder = jo.optString("p", "") + "/";
            size = Utils.OptIntFormJson(jo, "s", 0);
            cancel = false;
        }
    }

    @Keep
    public DLC(@NonNull Communicator comm, @Nullable IDLC listener, @NonNull Map<Integer, Object> parameters) {
        super(comm, "DLC");
        this.listener = listener;
        this.parameters = parameters;

        // May set vCode, which fixes the lower version limit used for the asset on the next line.
        boolean ok = LoadDlcListFromCache();

        // The asset is used only if its DLCV is at least the cached version plus one, e.g. cached
        // "4" needs asset DLCV 5 or more. If saved, the cache is reloaded. ok is true if either
        // load succeeded.
        ok = SaveDlcListFallbackToCache(vCode == null ? 0 : Integer.parseInt(vCode) + 1) && LoadDlcListFromCache() || ok;
        PostInit();

        if (ok) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnDlcListLoadedFromCache();
                }
            });
        }
    }

    /**
     * Any exception from the file check counts as "does not exist".
     */
    @CheckResult
    private static boolean FileExists(@NonNull String path) {
        try {
            File f = new File(path);
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the file in 2048-byte reads through a DigestInputStream, then hex-encodes the MD5.
     * Any failure gives an empty string, which differs from a non-empty catalogue hash.
     */
    @CheckResult
    private static @NonNull String GetFileHash(@NonNull String path) {
        String fileHash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream input = new FileInputStream(path);
            InputStream digestInput = new DigestInputStream(input, digest);
            try {
                byte[] dummy = new byte[2048];
                while (digestInput.read(dummy) != -1) {
                }
            } finally {
                digestInput.close();
            }
            byte[] md5Hash = digest.digest();
            fileHash = Utils.AsHex(md5Hash);
        } catch (Exception e) {
        }
        return fileHash;
    }

    /**
     * Uses the same name as both the catalogue key and the path inside the dlc folder.
     */
    @Keep
    public int UpdateDlcFile(@NonNull String dlcPathToLoad, boolean forceToLoad) {
        return UpdateDlcFile(dlcPathToLoad, dlcPathToLoad, forceToLoad);
    }

    /**
     * Returns -1 for an unknown name. Otherwise it returns an id at once while the check or
     * download runs as a task, with outcomes sent to the listener. Clearing cancel first lets an
     * entry cancelled earlier be loaded again.
     */
    @Keep
    public int UpdateDlcFile(@NonNull final String originName, @NonNull final String dlcPathToLoad, final boolean forceToLoad) {
        if (!dlcs.containsKey(originName)) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.w(TAG, "No dlc with name " + originName);
            return -1;
        }
        final DlcObject dlc = dlcs.get(originName);
        dlc.cancel = false;

        Communicator().PushTask(new Runnable() {
            @WorkerThread
            public void run() {
                final String path = GetPathToDlcFolder() + dlcPathToLoad;
                // Downloads when forced, when the file is missing, or when its MD5 differs from
                // the catalogue. Otherwise only OnDlcFileUpdateUpToDate is sent.
                if (forceToLoad || !FileExists(path) || GetFileHash(path).compareTo(dlc.crc) != 0) {

                    // Requires a server list from the cache, the asset or Refresh before any
                    // download.
                    Assert.assertNotNull(servers);
                    String[] sourcePathes = new String[servers.length];
                    for (int i = 0; i < servers.length; ++i) {
                        sourcePathes[i] = servers[i] + dlc.subFolder + originName;
                    }

                    boolean loadComplete = false;
                    boolean sizeOfServerReceived = false;
                    // Servers are tried in order; the loop ends at the first verified file, a
                    // cancel or a write failure.
                    for (String sourcePath : sourcePathes) {
                        // Reset per attempt, so the failure callback carries the error of the last
                        // server tried.
                        dlc.error = EDlcError.UNKNOWN;
                        if (dlc.cancel) {
                            break;
                        }
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            URL url = new URL(sourcePath);
                            URLConnection conn = url.openConnection();
                            conn.setUseCaches(false);
                            conn.connect();
                            // this will be useful so that you can show a typical 0-100% progress bar
                            final int size = conn.getContentLength();
                            // Only the first server that connects triggers OnDlcFileUpdateStart,
                            // so a later fallback server sends no second start.
                            if (!sizeOfServerReceived) {
                                sizeOfServerReceived = true;
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateStart(dlc.id, size);
                                    }
                                });
                            }

                            // download the file
                            input = new BufferedInputStream(conn.getInputStream());
                            // Writing to a side file leaves any existing copy intact until the new
                            // data is verified.
                            output = new FileOutputStream(path + ".tmp");

                            byte data[] = new byte[1024];
                            int count;
                            int loadedDataSize = 0;
                            while ((count = input.read(data)) != -1) {
                                // Cancel is checked once per read of up to 1024 bytes.
                                if (dlc.cancel) {
                                    break;
                                }
                                loadedDataSize += count;
                                // The anonymous callback can only capture an effectively final
                                // copy of the running total.
                                final int finalLoadedDataSize = loadedDataSize;
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateProgress(dlc.id, finalLoadedDataSize, size);
                                    }
                                });
                                try {
                                    output.write(data, 0, count);
                                } catch (IOException ex) {
                                    // A write error is reported as lack of storage. The check
                                    // below then stops the server loop too, so no other server is
                                    // tried.
                                    dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                                        Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
                                    break;
                                }
                            }

                            if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE) {
                                output.close();
                                input.close();
                                break;
                            }

                            output.flush();
                            output.close();
                            input.close();
                            // A cancel that arrives during the copy ends the server loop after the
                            // streams close.
                            if (dlc.cancel) {
                                break;
                            }

                            // The old file is deleted before the rename so the verified download
                            // takes its place.
                            if (FileExists(path + ".tmp") && GetFileHash(path + ".tmp").compareTo(dlc.crc) == 0) {
                                new File(path).delete();
                                new File(path + ".tmp").renameTo(new File(path));
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateComplete(dlc.id, path);
                                    }
                                });
                            } else {
                                // Если пришел неправельный файл, удаляем его и идем спрашивать следующий
                                new File(path + ".tmp").delete();
                                // A hash mismatch moves on to the next server, leaving the error
                                // at UNKNOWN.
                                continue;
                            }
                            loadComplete = true;
                            break;
                        } catch (Exception e) {
                            try {
                                if (output != null) output.close();
                                if (input != null) input.close();
                            } catch (IOException ignored) {
                            }
                            dlc.error = EDlcError.NO_INTERNET_CONNECTION;
                            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                                Log.e(TAG, "Download(" + originName + ") failed form source: " + sourcePath);
                        }
                    }

                    // Cancel takes priority: a cancelled download sends only
                    // OnDlcFileUpdateCanceled, never a failure.
                    if (dlc.cancel) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnDlcFileUpdateCanceled(dlc.id);
                            }
                        });
                        return;
                    }

                    if (!loadComplete) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
                            }
                        });
                    }
                } else {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.OnDlcFileUpdateUpToDate(dlc.id);
                        }
                    });
                }
            }
        }, 0);

        // Looks the name up again, so an entry replaced by UpdateDLC meanwhile yields the new
        // entry's id.
        return dlcs.get(originName).id;

    }

    @Keep
    public void CancelDlcUpdate(int id) {
        // Only sets a flag. A running task notices it before each server, on each read, or after
        // closing the streams. An unknown id changes nothing.
        for (DlcObject dlc : dlcs.values()) {
            if (dlc.id == id) {
                dlc.cancel = true;
            }
        }

    }

    @SuppressWarnings("unused")
    @Keep
    public int DlcFileUpToDate(@NonNull String dlcPathInFolder) {
        return DlcFileUpToDate(dlcPathInFolder, dlcPathInFolder);
    }

    @SuppressWarnings("unused")
    @Keep
    public int DlcFileUpToDate(@NonNull final String originName, @NonNull final String dlcPathInFolder) {
        if (!dlcs.containsKey(originName)) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.w(TAG, "No dlc with name " + originName);
            return -1;
        }
        final DlcObject dlc = dlcs.get(originName);

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final String path = GetPathToDlcFolder() + dlcPathInFolder;
                // A missing file counts as not up to date without hashing.
                final boolean upToDate = FileExists(path) && GetFileHash(path).compareTo(dlc.crc) == 0;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnDlcIsFileUpToDate(dlc.id, upToDate);
                    }
                });
            }
        }, 0);
        return dlc.id;
    }

    @CheckResult
    @Keep
    public int DlcFileSize(@NonNull String dlcPathInFolder) {
        // Gives the catalogue size from "s", not the size on disk, and -1 for unknown names.
        DlcObject dlc = dlcs.get(dlcPathInFolder);
        return dlc != null ? dlc.size : -1;
    }

    @CheckResult
    @Keep
    public boolean DlcFileExists(@NonNull String dlcPathInFolder) {
        // Checks only the catalogue, not the disk.
        return dlcs.containsKey(dlcPathInFolder);
    }

    @CheckResult
    @Keep
    public @NonNull String GetPathToDlcFolder() {
        // getExternalFilesDir returns null when shared storage is unavailable; then a "dlc" folder
        // under internal storage is created. The trailing slash lets callers append a relative
        // path.
        File externalFilesDir = GetAdSystem().GetActivity().getExternalFilesDir("dlc");
        if (externalFilesDir == null) {
            externalFilesDir = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");
            externalFilesDir.mkdirs();
        }
        Assert.assertNotNull(externalFilesDir);
        return externalFilesDir.getAbsolutePath() + "/";
    }

    @CheckResult
    private @Nullable
    String GetDlcFromJson(@NonNull JSONObject responce, @IntRange(from = 0) long index) {
        String res = null;
        try {
            res = new String(Base64.decode(responce.getString("DLC" + index)));
        } catch (Base64DecoderException | JSONException e) {
        }
        return res;
    }

    /**
     * Reads DLC1, DLC2, ... until the first missing or bad index, so DLC1 and DLC3 with no DLC2
     * give one server. The server list is replaced and saved only when at least one was found. The
     * nulls leave the cached file list untouched.
     */
    @Override
    protected void Refresh(int error, @NonNull JSONObject responce) {
        List<String> newServers = new LinkedList<>();
        long index = 0;
        while (true) {
            index += 1;
            String newUrl = GetDlcFromJson(responce, index);
            if (newUrl == null) {
                break;
            }
            newServers.add(newUrl);
        }
        if (newServers.size() != 0) {
            servers = newServers.toArray(new String[newServers.size()]);
            SaveDlcListToCache(null, null, null, servers);
        }

        // A plain string comparison with a missing "DLCV" read as "0": cached "3" and response "3"
        // skip the request, while "3" and "03" trigger it.
        if (vCode == null || responce.optString("DLCV", "0").compareTo(vCode) != 0) {
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    UpdateDLC();
                }
            }, 0);
        }
    }

    /**
     * Lines are joined without separators before parsing. Returns false if the asset cannot be
     * read, if DLCV is missing or below the limit, or if "Files", "DLC" or "min" is missing.
     */
    private boolean SaveDlcListFallbackToCache(int lowerLimitDLCV) {
        try {

            InputStream input = GetAdSystem().GetActivity().getAssets().open("DLCs.json");
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                final JSONObject jo = new JSONObject(builder.toString());

                final String dlcv = jo.optString("DLCV", null);
                String min = jo.optString("min", null);
                JSONObject files = jo.optJSONObject("Files");
                JSONArray array = jo.optJSONArray("DLC");
                // Local array; the servers field changes only through the cache reload that
                // follows.
                String[] servers = array == null ? null : new String[array.length()];
                if (array != null)
                    for (int i = 0; i < array.length(); i++) {
                        servers[i] = array.optString(i);
                    }
                if (dlcv == null || lowerLimitDLCV > Integer.parseInt(dlcv))
                    return false;
                if (files == null || servers == null || min == null)
                    return false;

                SaveDlcListToCache(files, dlcv, min, servers);
                return true;
            }
            return false;
        } catch (IOException | JSONException exc) {

            return false;
        }
    }

    /**
     * Servers are saved on their own whenever given. The file list, version and min are saved only
     * when all three are present. URLs are joined with commas, so a URL containing a comma would
     * be split on reload.
     */
    void SaveDlcListToCache(@Nullable JSONObject files, @Nullable String dlcv, @Nullable String min, @Nullable String[] servers) {
        StringBuilder sb = new StringBuilder();
        if (servers != null) {
            for (String server : servers) {
                sb.append(server);
                sb.append(",");
            }
            if (sb.length() > 0)
                sb.setLength(sb.length() - 1);
        }
        synchronized (this) {
            SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (servers != null) {
                editor.putString("DLCServersCache", sb.toString());
            }
            if (files != null && dlcv != null && min != null) {
                editor.putString("DLCVMinCache", min);
                editor.putString("DLCVCache", dlcv);
                editor.putString("DLCCache", files.toString());
            }

            // apply updates the in-memory preferences at once, which lets the constructor reload
            // right after saving.
            editor.apply();
        }
    }

    /**
     * Fails when the cached min is below the configured DLC_MIN_VERSION_CODE, with a missing min
     * read as -1: configured 2 and cached "1" gives false. vCode is set before the other fields
     * are checked, so it can change even on failure. Entries are added or replaced, never removed.
     */
    boolean LoadDlcListFromCache() {
        try {
            SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            int min = Integer.valueOf(prefs.getString("DLCVMinCache", "-1"));
            if (min < (Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION_CODE)) {
                return false;
            }

            vCode = prefs.getString("DLCVCache", null);
            String files = prefs.getString("DLCCache", null);
            String servers = prefs.getString("DLCServersCache", null);
            if (vCode == null || files == null || servers == null)
                return false;
            this.servers = servers.split(",");
            final JSONObject jo = new JSONObject(files);
            Iterator<String> iter = jo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject el = jo.optJSONObject(key);
                DlcObject dlcObject = new DlcObject(el);
                dlcs.put(key, dlcObject);
            }
        } catch (JSONException exc) {
            return false;
        }
        return true;
    }

    /**
     * Asks the server for the file list with the app version code and format "2". A response
     * counts only if it parses and has dataResponce 1.
     */
    void UpdateDLC() {
        JSONObject data = new JSONObject();
        Utils.JSONPut(data, "cm", "DLC");
        Utils.JSONPut(data, "vcode", Integer.toString((Integer) parameters.get(Parameters.EKey.VERSION_CODE)));
        Utils.JSONPut(data, "format", "2");
        Connection().RequestStartWithListener(new Request.Data(data), new Request.Listener() {
            @Override
            protected void OnResponseValidated(@NonNull String response) {
                final JSONObject jo = Utils.JSONParse(response);
                if (jo == null) return;
                if (Utils.OptIntFormJson(jo, "dataResponce", 0) != 1) return;
                // A response without "DLCV" keeps the current version.
                vCode = jo.optString("DLCV", vCode);
                JSONObject files = jo.optJSONObject("Files");
                if (files == null) return;
                Iterator<String> iter = files.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject el = files.optJSONObject(key);
                    DlcObject dlcObject = new DlcObject(el);
                    dlcs.put(key, dlcObject);
                }

                // Saves the configured min, so the next LoadDlcListFromCache passes its min check
                // under the same configuration.
                SaveDlcListToCache(files, vCode, Integer.toString((Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION_CODE)), servers);
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnDlcListUpdated();
                    }
                });
            }
        });

    }


}
