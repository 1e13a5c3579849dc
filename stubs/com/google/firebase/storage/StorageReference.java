// Stand-in for Firebase Storage's StorageReference: a file under the stand-in's folder; its
// download URL is a file: URI that loads the stored bytes.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes to disk synchronously inside putBytes, unlike Firebase, which uploads in the
 * background; the result still arrives through a task completed on the main looper.
 */
public class StorageReference {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        Exception failure = null;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            failure = e;
        }
        Exception result = failure;
        MAIN.post(() -> {
            if (result == null) source.setResult(new UploadTask.TaskSnapshot());
            else source.setException(result);
        });
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        MAIN.post(() -> {
            if (file.isFile()) source.setResult(Uri.fromFile(file));
            else source.setException(new Exception("Object does not exist at location."));
        });
        return source.getTask();
    }
}
