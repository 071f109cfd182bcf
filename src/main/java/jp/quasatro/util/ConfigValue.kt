package jp.quasatro.util

import android.content.SharedPreferences

/** A setting kept in preferences under [key]; [value] is [default] until loaded or set. */
class ConfigValue<T>(val default: T, val key: String) {
    var value: T = default
}

fun ConfigValue<Int>.loadIntValue(prefs: SharedPreferences) {
    value = prefs.getInt(key, default)
}

fun ConfigValue<Boolean>.loadBooleanValue(prefs: SharedPreferences) {
    value = prefs.getBoolean(key, default)
}

fun ConfigValue<Int>.saveIntValue(editor: SharedPreferences.Editor) {
    editor.putInt(key, value)
}
