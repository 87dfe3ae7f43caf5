/*
 * Switches the app's home-screen entry among launcher components and reads back which one is
 * active. applyTo looks up the currently enabled launcher activities of this package, enables the
 * one named by component and disables the rest. current maps the first enabled one back to a
 * name/graphic pair. Both rely on enabledComponents, so the enabled state held by the package
 * manager is the only place the choice is kept.
 */
package cn.renvevia.localvault

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * A launcher label/icon pair. Applying it enables the matching launcher
 * component and disables every other launcher component of the app.
 */
data class LauncherAppearance(val name: AppearanceOption, val graphic: AppearanceOption) {
    fun component(context: Context): ComponentName {
        // The default pair uses VaultActivity; any other pair uses Launcher plus both suffixes, so
        // suffixes X and Y give package.LauncherXY.
        val className =
            if (this == original) "VaultActivity"
            else "Launcher" + name.suffix + graphic.suffix
        return ComponentName(context.packageName, context.packageName + "." + className)
    }

    fun applyTo(context: Context) {
        val pm = context.packageManager
        val target = component(context)
        val enabled = enabledComponents(context)
        // Nothing to do when the target is already the only enabled launcher component.
        if (enabled == listOf(target)) return
        val others = enabled.filterNot { it == target }
        // From API 33 all the changes go in one batched call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val settings =
                (listOf(target) + others).map {
                    PackageManager.ComponentEnabledSetting(
                        it,
                        if (it == target) {
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        } else {
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        },
                        PackageManager.DONT_KILL_APP,
                    )
                }
            pm.setComponentEnabledSettings(settings)
        } else {
            // Enabling the target before disabling the others keeps at least one launcher entry
            // enabled between these calls.
            pm.setComponentEnabledSetting(
                target,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            others.forEach {
                pm.setComponentEnabledSetting(
                    it,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }

    companion object {
        val original = LauncherAppearance(AppearanceOption.Default, AppearanceOption.Default)

        private fun enabledComponents(context: Context): List<ComponentName> {
            val intent =
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.packageName)
            return context.packageManager.queryIntentActivities(intent, 0).map {
                ComponentName(it.activityInfo.packageName, it.activityInfo.name)
            }
        }

        fun current(context: Context): LauncherAppearance {
            // With no enabled launcher component, the default pair is returned.
            val component = enabledComponents(context).firstOrNull() ?: return original
            val classname = component.shortClassName.removePrefix(".Launcher")
            // Picks the first name whose suffix starts the remainder; what is left must equal a
            // graphic suffix exactly, otherwise the default pair is returned.
            return AppearanceOption.names.firstNotNullOfOrNull { name ->
                if (!classname.startsWith(name.suffix)) return@firstNotNullOfOrNull null
                val graphic = classname.substring(name.suffix.length)
                AppearanceOption.entries.find { it.suffix == graphic }?.let {
                    LauncherAppearance(name, it)
                }
            } ?: original
        }
    }
}
