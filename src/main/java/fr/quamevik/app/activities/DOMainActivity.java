package fr.quamevik.app.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's main activity.
 */
public class DOMainActivity extends FragmentActivity {

    /** Debug logging of the web services and the DAO classes. */
    public static boolean ISDEBUG = false;

    /** True while the user holds a paid subscription (set from the billing answer). */
    public static boolean ISABO = false;

    /** Friendship states as the web services send them in "friend"; kStateAll asks for every state. */
    public static final int kStateAttente = 0;
    public static final int kStateAmi = 1;
    public static final int kStateBloque = 2;
    public static final int kStateAll = 3;
}
