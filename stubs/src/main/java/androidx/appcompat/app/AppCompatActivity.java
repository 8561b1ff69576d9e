// Stand-in for androidx.appcompat's AppCompatActivity (served only from Google's repository): a platform Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

import com.baijiahulian.common.permission.AppPermissions;

public class AppCompatActivity extends Activity {

    /**
     * Returns the platform FragmentManager; AndroidX returns its own androidx.fragment
     * FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppPermissions.onRequestPermissionsResult(requestCode, grantResults);
    }
}
