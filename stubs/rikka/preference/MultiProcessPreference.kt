/*
 * Stand-in for rikka's MultiProcessPreference (an AAR that Maven cannot put on a class path). The
 * real one reaches the service's preferences through the settings provider from another process;
 * here the service runs in the app's own process, so it hands on to that same preferences file.
 */
package rikka.preference

import android.content.Context
import android.content.SharedPreferences

class MultiProcessPreference(context: Context, authority: String) :
    SharedPreferences by context.getSharedPreferences("service", Context.MODE_PRIVATE)
