package preference;

import android.preference.PreferenceFragment;

/**
 * Base of the settings screens: a framework PreferenceFragment, which holds the preference calls
 * they make. The activities add it through the support fragment transaction's replace.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragment {
}
