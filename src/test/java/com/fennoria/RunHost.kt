package com.fennoria

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * `./run`: starts the program under Robolectric the way Android does. `./run` writes its
 * arguments to target/run/args, one a line; each step is a verb and its words (see README).
 * After each step the screen is reported (Host.report).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunHost {
    @Test
    fun run() {
        val args = File("target/run/args").takeIf { it.exists() }?.readLines().orEmpty().filter { it.isNotEmpty() }
        val verbs = setOf("start", "broadcast", "work", "click", "type", "back", "pull", "signin", "pref", "post", "ad", "hold", "allow", "location", "wait", "account", "toot", "note")
        val steps = mutableListOf<MutableList<String>>()
        for (a in args) if (a in verbs || steps.isEmpty()) steps += mutableListOf(a) else steps.last() += a
        val host = Host()
        println("== application ${host.app.javaClass.name}")
        host.settle()
        host.report()
        if (steps.none { it[0] == "start" }) {
            val launcher = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)
            println("== launcher")
            if (launcher == null) println("no launcher activity declared") else host.start(launcher)
            host.settle()
            host.report()
        }
        for (step in steps) {
            println("== ${step.joinToString(" ")}")
            host.step(step)
            host.report()
        }
    }
}
