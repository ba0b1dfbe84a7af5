/*
 * A preference screen built from R.xml.settings. Naming the shared preferences before adding them
 * makes the preferences read and write that named store instead of the default one.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The wallpaper's settings screen: the frame rate, stored where the engine reads it. */
public final class MysticalSkullFreeSettings extends PreferenceActivity {
   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getPreferenceManager().setSharedPreferencesName("mysticalskullfreepreferences");
      addPreferencesFromResource(R.xml.settings);
   }
}
