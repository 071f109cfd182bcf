/*
 * Gives two ways to get an IconAlertDialogBuilder for a context: a plain function and a Context
 * extension.
 */
package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder

/** A dialog builder with the app's icons. */
fun createIconAlertDialogBuilderFromIconProvider(context: Context) = IconAlertDialogBuilder(context)

/**
 * Renamed for Java, where both functions would otherwise clash as static methods taking one
 * Context.
 */
@JvmName("createIconAlertDialogBuilderOf")
fun Context.createIconAlertDialogBuilderFromIconProvider() = IconAlertDialogBuilder(this)
