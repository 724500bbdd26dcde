// Stand-in for the support library's AppCompatActivity: appcompat-v7 cannot be built here (its
// android.arch dependencies are not served and it needs its own generated R). BluetoothActivity
// only extends it, and is used as a plain controller object, so a plain Activity serves.
package android.support.v7.app;

import android.app.Activity;

/**
 * It lacks AppCompat's delegate and its support action bar.
 */
public class AppCompatActivity extends Activity {
}
