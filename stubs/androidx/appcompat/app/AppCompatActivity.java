// Stand-in for androidx.appcompat.app.AppCompatActivity (the AAR cannot go on a Maven class path):
// a plain framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
