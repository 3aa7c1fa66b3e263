// Stand-in for Flutter's activity, which the Flutter host would supply: a plain Activity whose
// content, in place of the Flutter view, is an empty view, so that its window has a decor view.
package base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
