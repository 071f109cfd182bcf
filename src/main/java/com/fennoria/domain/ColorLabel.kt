package com.fennoria.domain

import com.fennoria.common.util.PrefUtil

/** The colour labels the user gives users, kept in the preferences. */
object ColorLabel {
    /** The label's colour of the user [userId] of the instance; 0 if none. */
    fun getUserColor(instanceName: InstanceName, userId: String): Int =
        PrefUtil.getSharedPreferences().getInt("ColorLabel/${instanceName.value}/$userId", 0)
}
