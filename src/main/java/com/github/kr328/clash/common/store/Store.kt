/*
 * Gives typed property delegates over SharedPreferences. StoreProvider wraps the preferences file,
 * and each Store factory returns a delegate that reads the file on every get and commits each set
 * with apply. No value is cached, so separate Store instances over the same file always read the
 * same data. UiStore declares its fields this way.
 */
package com.github.kr328.clash.common.store

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StoreProvider(val preferences: SharedPreferences)

fun SharedPreferences.asStoreProvider() = StoreProvider(this)

/**
 * Typed property delegates over one SharedPreferences file; every write is applied at once.
 */
class Store(private val provider: StoreProvider) {
    private fun <T> delegate(read: SharedPreferences.() -> T, write: SharedPreferences.Editor.(T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = provider.preferences.read()
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                provider.preferences.edit().apply { write(value) }.apply()
        }

    /**
     * Falls back to the default if getString ever returns null.
     */
    fun string(key: String, defaultValue: String) =
        delegate({ getString(key, defaultValue) ?: defaultValue }, { putString(key, it) })

    fun boolean(key: String, defaultValue: Boolean) =
        delegate({ getBoolean(key, defaultValue) }, { putBoolean(key, it) })

    fun stringSet(key: String, defaultValue: Set<String>) =
        delegate({ getStringSet(key, defaultValue) ?: defaultValue }, { putStringSet(key, it) })

    /**
     * A missing key reaches from as "", so from must accept an empty string.
     */
    fun <T> typedString(key: String, from: (String) -> T, to: (T) -> String) =
        delegate({ from(getString(key, "") ?: "") }, { putString(key, to(it)) })

    /**
     * A missing name, or one that matches no constant in values, gives the default; a stored "Foo"
     * that no longer exists reads as defaultValue.
     */
    fun <T : Enum<T>> enum(key: String, defaultValue: T, values: Array<T>) =
        delegate({ getString(key, null)?.let { name -> values.firstOrNull { it.name == name } } ?: defaultValue },
            { putString(key, it.name) })
}
