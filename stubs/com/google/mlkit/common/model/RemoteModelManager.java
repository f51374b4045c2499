// Stand-in for ML Kit's RemoteModelManager (the ML Kit engines are not served): downloading a
// model writes its files (carried by the stand-in) into the model's folder; listing reads the
// folders back from disk; deleting removes the folder.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.io.File;
import java.util.Set;

public class RemoteModelManager {

    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    /**
     * ML Kit honors DownloadConditions such as requireWifi and downloads in the background; this
     * stub ignores the conditions and writes the files before returning a finished task.
     */
    public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
        try {
            File dir = model.folder();
            if (dir != null && !isDownloaded(model)) {
                File tmp = new File(dir.getParentFile(), "temp/" + dir.getName());
                deleteTree(tmp);
                tmp.mkdirs();
                model.writeTo(tmp);
                deleteTree(dir);
                if (!tmp.renameTo(dir)) {
                    throw new IllegalStateException("model install failed: " + dir.getName());
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public boolean isDownloaded(RemoteModel model) {
        File dir = model.folder();
        if (dir == null) {
            // Built into the engine.
            return true;
        }
        String[] files = dir.list();
        return files != null && files.length > 0;
    }

    public Task<Void> deleteDownloadedModel(RemoteModel model) {
        deleteTree(model.folder());
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
        try {
            // ML Kit also lists other model types here; this stub fails for them.
            if (type != TranslateRemoteModel.class) {
                throw new IllegalArgumentException("ML Kit stand-in lists translate models only");
            }
            return Tasks.forResult((Set<T>) TranslateRemoteModel.downloaded());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static void deleteTree(File f) {
        if (f == null) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
