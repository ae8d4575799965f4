package androidx.fragment.app;

/**
 * Stand-in for AndroidX's Fragment, which no reachable registry serves: the platform's fragment,
 * which has every member that the app's fragments call. MainActivity hosts them through
 * getFragmentManager().
 */
public class Fragment extends android.app.Fragment {
}
