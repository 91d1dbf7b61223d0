package com.pingplusplus.apicloud

import android.app.Activity
import android.content.Intent
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the app engine's part. It loads the module into a host activity, makes each call of the
 * calls file (`NAME {json params}` a line, -Dcalls=FILE), runs the payment screen that a call started, hands
 * its result to the module, and prints what JS got. Run by `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = ModulePingpp(UZWebView(host))
    var reply: String? = null

    /** Calls `jsmethod_NAME` or `jsmethod_NAME_sync` as JS does, and gives back what it returns. */
    fun call(name: String, params: String = "{}"): Any? {
        val method = module.javaClass.methods.single {
            it.isAnnotationPresent(UzJavascriptMethod::class.java) && it.name.removeSuffix("_sync") == "jsmethod_$name"
        }
        return method.invoke(module, UZModuleContext(params) { ret, err ->
            reply = if (err == null) "success $ret" else "error $ret $err"
        })
    }

    /** Runs the screen that the module started for a result, if any, hands the result on and gives its intent. */
    fun runStarted(): Intent? {
        val started = shadowOf(host).nextStartedActivityForResult ?: return null
        val info = host.packageManager.resolveActivity(started.intent, 0)!!.activityInfo
        val screen = Robolectric.buildActivity(
            Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java), started.intent).setup().get()
        module.onActivityResult(started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return started.intent
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        File(System.getProperty("calls", "src/test/resources/calls.txt")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            reply = null
            println("> $line")
            call(line.substringBefore(' '), line.substringAfter(' ', "{}"))?.let { println("returned $it") }
            runStarted()?.let { println("started ${it.component?.className}") }
            reply?.let { println("JS got $it") }
        }
        module.onClean()
    }
}
