// Stand-in for ML Kit's common model API (the ML Kit engines are not served): a model that lives
// in a folder under the app's no-backup files dir once "downloaded". folder() and writeTo() are
// the stand-in's own plumbing, used by RemoteModelManager.
package com.google.mlkit.common.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public abstract class RemoteModel {

    /** The folder holding the model, or null for a model built into the engine. */
    public abstract File folder();

    /** Writes the model's files into folder (a fresh, empty directory). */
    public abstract void writeTo(File folder) throws IOException;

    /**
     * The application, as the real SDK has it from its init provider; the stand-in asks
     * ActivityThread for it.
     */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("ML Kit stand-in: no application context", e);
        }
    }
}
