/*
 * Copies a file or folder tree from the app's assets to a filesystem path on a background thread
 * and reports the result on the main thread. copyAssets starts the thread, and copyRecursive walks
 * the asset tree, recording the outcome in the shared success flag and errorMessage. The
 * main-looper Handler then hands message 1 or 0 to the callback. The callback field is read only
 * when the message arrives, so setCallback must run before the copy finishes.
 */
package mobi.alriro.mymovietext.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {
    private static FileUtils instance;
    private Context context;
    private FileOperateCallback callback;
    private String errorMessage;
    /**
     * Runs on the main thread: what 1 means success and what 0 carries the error text in obj; with
     * no callback set, the result is dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(callback != null){
                if(msg.what == 1){
                    callback.onSuccess();
                }
                if(msg.what == 0){
                    callback.onError(msg.obj.toString());
                }
            }
        }
    };
    /**
     * Written and then read on the copy thread; each recursive call overwrites it, so a parent
     * collects its children's results before setting its own.
     */
    private volatile boolean success;

    public static FileUtils getInstance(Context context){
        if(instance == null){
            instance = new FileUtils(context);
        }
        return instance;
    }

    private FileUtils(Context context){
        this.context = context;
    }


    /**
     * Returns at once while the copy runs; calling setCallback on the returned instance is how the
     * result is received.
     */
    public FileUtils copyAssets(final String from, final String to){

        new Thread(new Runnable() {
            @Override
            public void run() {

                copyRecursive(context, from, to);

                if (success){

                    handler.obtainMessage(1).sendToTarget();
                }
                else {
                    handler.obtainMessage(0, errorMessage).sendToTarget();
                }
            }
        }).start();

        return this;
    }

    public void setCallback(FileOperateCallback callback) {
        this.callback = callback;
    }

    private void copyRecursive(Context context, String from, String to) {

        try {
            // An empty listing is taken to mean that from is a file, which is opened and copied; a
            // non-empty listing is a folder.
            String assets[] = context.getAssets().list(from);
            // 如果没有子目录，则直接复制文件
            if (assets.length <= 0) {
                File outFile = new File(to);
                InputStream is = context.getAssets().open(from);
                FileOutputStream fos = new FileOutputStream(outFile);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            } else {
                // 如果有子目录，则打开子目录，
                // 并循环判断子目录中是文件还是文件夹
                File file = new File(to);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // A child that fails leaves the whole copy failed, whatever later children do.
                boolean childFailed = false;
                for (String asset : assets) {
                    // An empty from stands for the assets root, so the child path is the bare name
                    // without a leading separator.
                    if (!from.equals("")) {
                        copyRecursive(context, from + File.separator + asset, to + File.separator + asset);
                    } else {
                        copyRecursive(context, asset, to + File.separator + asset);
                    }
                    childFailed |= !success;
                }
                if (childFailed) {
                    success = false;
                    return;
                }
            }

            success = true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // errorMessage keeps the message of the most recent failure, and that text is what the
            // error callback receives.
            errorMessage = e.getMessage();
            success = false;
        }
    }



    public interface FileOperateCallback{
        void onSuccess();
        void onError(String error);
    }
}
