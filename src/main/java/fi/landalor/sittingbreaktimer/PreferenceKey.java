/*
 * Holds the preference key that controls whether startup instructions keep showing.
 */
package fi.landalor.sittingbreaktimer;

public class PreferenceKey {

	public static final String KEEP_SHOWING_INSTRUCTIONS = "keep_showing_instructions";

}
