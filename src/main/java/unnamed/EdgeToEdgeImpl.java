package unnamed;

import android.view.View;
import android.view.Window;

/** Lets the window draw behind transparent system bars, in the way of one API level. */
public abstract class EdgeToEdgeImpl {
    public abstract void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view,
            boolean statusBarIsDark, boolean navigationBarIsDark);

    public void adjustLayout(Window window) {
    }
}
