/*
 * Requests Android runtime permissions through a fragment with no user interface and reports the
 * outcome to a PermissionsListener, taken from the parent fragment or else from the host activity.
 * getForActivity attaches the helper by TAG or reuses one already there. The caller then sets the
 * permissions and calls checkPermissions, which either reports a grant at once or asks the system
 * with request code 100. The answer arrives in onRequestPermissionsResult, which calls
 * onPermissionsGranted when all are granted and onPermissionsDenied with the refused ones
 * otherwise.
 */
package mobi.alriro.mymovietext.utils;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionsHelper extends Fragment {

    private static final String TAG = PermissionsHelper.class.getCanonicalName();
    private static PermissionsHelper instance;
    private String[] permissions = null;

    /**
     * Gives one shared instance that is retained but not added to any FragmentManager, unlike the
     * helper from getForActivity.
     */
    public static PermissionsHelper getInstance(){
        if(instance == null){
            instance = new PermissionsHelper();
            instance.setRetainInstance(true);
        }
        return instance;
    }

    public void setRequestedPermissions(String ...pers){
        permissions = pers;
    }

    /**
     * Returns true after calling onPermissionsGranted when the permissions are already held and a
     * listener exists, and also when requestPermissions throws; false means a request is pending.
     * When the permissions are held but no listener exists, the method still goes on to request
     * them.
     */
    public boolean checkPermissions(){
       if (permissions==null) throw new RuntimeException("String[] permissions is null, please call setRequestedPermissions!");

        if(hasPermissions(permissions)){
            if (getListener()!=null){
                getListener().onPermissionsGranted();
                return true;
            }
        }

        try {
            // Code 100 is matched in onRequestPermissionsResult; results with any other code go to
            // the superclass.
            requestPermissions(permissions, 100);
        } catch (Exception exception) {
            ThrowableExtension.printStackTrace(exception);
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult() " + Arrays.toString(permissions) + Arrays.toString(grantResults));

        if (requestCode!= 100 || getListener() == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (allGranted(grantResults)) {
            getListener().onPermissionsGranted();
        } else {
            //拒绝
            getListener().onPermissionsDenied(getDeniedPermissions(permissions, grantResults));

        }
    }

    /**
     * Walks grantResults by index and takes permissions[i] for each denied entry: grants {0, -1}
     * for {A, B} give {B}.
     */
    private String[] getDeniedPermissions(String[] permissions, int[] grantResults) {
        List<String> deniedList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedList.add(permissions[i]);
            }
        }

        return deniedList.toArray(new String[deniedList.size()]);
    }

    /**
     * 如果是6.0以下，不需要进行运行时权限申请，那么不要调用这个Helper
     */
    public static boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * PermissionsHelper是一个"无界面"的Fragment
     */
    public static <ParentActivity extends FragmentActivity & PermissionsListener> PermissionsHelper getForActivity(ParentActivity activity) {
        return getForManager(activity.getSupportFragmentManager());
    }

    /**
     * 把这个"无界面"加入到Activity中，系统会先找TAG一样的，找到就复用，没找到则创建新的
     */
    private static PermissionsHelper getForManager(FragmentManager manager) {
        PermissionsHelper helper = (PermissionsHelper) manager.findFragmentByTag(TAG);
        if (helper == null) {
            // A fragment joins one activity only, so each manager gets a helper of its own.
            helper = new PermissionsHelper();
            helper.setRetainInstance(true);
            // commitNow, so that getActivity() is set before checkPermissions can run.
            manager.beginTransaction().add(helper, TAG).commitNow();
        }
        return helper;
    }

    /**
     * 暴露给Activity或者Fragment的接口，当前列表中只要有一个，就会返回该监听，然后进行相关操作
     */
    private PermissionsListener getListener() {
        // The parent fragment is checked first, then the activity; with neither one implementing
        // the interface, results are not delivered.
        Fragment fragment = getParentFragment();
        if (fragment instanceof PermissionsListener) {
            return (PermissionsListener) fragment;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof PermissionsListener) {
            return (PermissionsListener) activity;

        }
        return null;
    }



    public interface PermissionsListener {
        void onPermissionsDenied(String[] deniedPermissions);

        void onPermissionsGranted();
    }

    /**
     * An empty array, which an interrupted request gives, counts as not granted.
     */
    public boolean allGranted(int[] grants) {
        for(int g : grants){
            if(g != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return grants.length > 0;
    }

    public boolean hasPermissions(String[] perms){
        // With no attached activity the check is skipped and the method answers true.
        if (getActivity()!= null) {
            for (String p : perms) {
                if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED){
                    return  false;
                }
            }
        }
        return true;
    }

}
