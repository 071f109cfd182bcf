package com.fennoria

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The run host: starts the program under Robolectric the way Android does. `./run` writes its
 * arguments to target/run/args, one a line; each step is a verb and its words (see README):
 * start, broadcast, work, click, type, back. After each step the main looper runs, then the
 * foreground activity, the texts on screen, new log lines, toasts and dialogs are printed and a
 * screenshot is saved under target/run/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var logsShown = 0
    private var stepCount = 0

    @Test
    fun run() {
        val args = File("target/run/args").takeIf { it.exists() }?.readLines().orEmpty().filter { it.isNotEmpty() }
        report("application ${app.javaClass.name}")
        val steps = split(args)
        if (steps.none { it[0] == "start" }) {
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            if (launcher == null) println("no launcher activity declared") else startActivity(launcher)
            report("launcher")
        }
        for (step in steps) {
            when (step[0]) {
                "start" -> startActivity(intentOf(step.drop(1)))
                "broadcast" -> broadcast(intentOf(step.drop(1)))
                "work" -> work(step.drop(1))
                "click" -> click(step.drop(1).joinToString(" "))
                "type" -> type(step.drop(1).joinToString(" "))
                "back" -> back()
                else -> error("unknown step ${step[0]}")
            }
            report(step.joinToString(" "))
        }
    }

    private fun split(args: List<String>): List<List<String>> {
        val verbs = setOf("start", "broadcast", "work", "click", "type", "back")
        val steps = mutableListOf<MutableList<String>>()
        for (a in args) if (a in verbs || steps.isEmpty()) steps += mutableListOf(a) else steps.last() += a
        return steps
    }

    /** An intent from `am`'s words: -n, -a, -d, -t, -c, --es/--ei/--el/--ez/--esa/--eu/--eua key value. */
    private fun intentOf(words: List<String>): Intent {
        val intent = Intent()
        var i = 0
        fun next() = words[++i]
        while (i < words.size) {
            when (val w = words[i]) {
                "-n" -> intent.component = ComponentName(app.packageName, next())
                "-a" -> intent.action = next()
                "-d" -> intent.data = Uri.parse(next())
                "-t" -> intent.setDataAndType(intent.data, next())
                "-c" -> intent.addCategory(next())
                "--es" -> intent.putExtra(next(), next())
                "--ei" -> intent.putExtra(next(), next().toInt())
                "--el" -> intent.putExtra(next(), next().toLong())
                "--ez" -> intent.putExtra(next(), next().toBoolean())
                "--esa" -> intent.putExtra(next(), next().split(",").toTypedArray())
                "--eu" -> intent.putExtra(next(), Uri.parse(next()))
                "--eua" -> intent.putParcelableArrayListExtra(next(), ArrayList(next().split(",").map(Uri::parse)))
                else -> if (intent.component == null && !w.startsWith("-")) {
                    intent.component = ComponentName(app.packageName, w)
                } else error("unknown word $w")
            }
            i++
        }
        return intent
    }

    private fun startActivity(intent: Intent) {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: error("no activity for $intent")
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(cls, intent).setup()
    }

    private fun broadcast(intent: Intent) {
        val name = intent.component?.className
        if (name == null) {
            app.sendBroadcast(intent)
        } else {
            val receiver = Class.forName(name).getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.onReceive(app, intent)
        }
    }

    private fun work(words: List<String>) {
        val intent = intentOf(words)
        val cls = Class.forName(intent.component!!.className).asSubclass(ListenableWorker::class.java)
        val input = intent.extras?.let { b -> workDataOf(*b.keySet().map { it to b.get(it) }.toTypedArray()) }
        val builder = TestListenableWorkerBuilder.from(app, cls)
        if (input != null) builder.setInputData(input)
        println("work result: ${builder.build().startWork().get()}")
    }

    private val foreground get() = controllers.lastOrNull { !it.get().isFinishing }?.get()
    private val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(dialog?.window?.decorView, foreground?.window?.decorView)

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(n)
        for (c in n.children) yieldAll(nodes(c))
    }

    private fun composeNodes(): Sequence<SemanticsNode> = roots().asSequence().flatMap { views(it) }
        .filter { it.isShown }.filterIsInstance<ViewRootForTest>()
        .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun textOf(n: SemanticsNode): String? =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
            ?.takeIf { it.isNotBlank() }

    private fun texts(): List<String> =
        roots().flatMap { r -> views(r).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() } }
            .plus(composeNodes().mapNotNull(::textOf)).filter { it.isNotBlank() }

    private fun click(text: String) {
        for (r in roots()) {
            var v: View? = views(r).filter { it.isShown }.filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            while (v != null && !v.isClickable) v = v.parent as? View
            if (v != null) { v.performClick(); return }
        }
        var node: SemanticsNode? = composeNodes().firstOrNull { textOf(it) == text } ?: error("nothing shows \"$text\"")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: error("\"$text\" is not clickable")
    }

    private fun type(text: String) {
        val edit = roots().flatMap { views(it).filterIsInstance<EditText>() }.let { e -> e.firstOrNull { it.hasFocus() } ?: e.firstOrNull() }
        if (edit != null) { edit.append(text); return }
        val nodes = composeNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.toList()
        val node = nodes.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: nodes.firstOrNull()
            ?: error("no field to type into")
        val now = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(now + text))
    }

    private fun back() {
        val d = dialog
        when {
            d != null -> d.onBackPressed()
            foreground is ComponentActivity -> (foreground as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            else -> foreground?.onBackPressed()
        }
    }

    /** Lets the main looper run, starts what was started, ends what finished, then prints the screen. */
    private fun report(step: String) {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            controllers.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); controllers -= it }
            val next = shadowOf(app).nextStartedActivity ?: break
            startActivity(next)
        }
        println("== $step")
        val logs = ShadowLog.getLogs()
        for (l in logs.drop(logsShown)) println("log: ${"VDIWEA".getOrElse(l.type - 2) { '?' }}/${l.tag}: ${l.msg}${l.throwable?.let { " $it" } ?: ""}")
        logsShown = logs.size
        println("activity: ${foreground?.javaClass?.name ?: "none"}")
        texts().forEach { println("text: $it") }
        ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        dialog?.let { println("dialog: ${it.javaClass.name}") }
        val root = roots().firstOrNull() ?: return
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val file = File("target/run/${"%02d".format(++stepCount)}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }
}
