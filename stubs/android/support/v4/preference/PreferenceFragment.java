/*
 * Stand-in for android.support.v4.preference.PreferenceFragment (the support-v4
 * preference fragment library, which no reachable registry serves). It hands
 * everything on to com.github.machinarius:preferencefragment from Maven Central.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
