// Stand-in for the app engine's module types: the module base, a JS call's context and a sync call's value.
package com.uzmap.pkg.uzcore.uzmodule

import android.app.Activity
import android.content.Intent
import com.uzmap.pkg.uzcore.UZWebView
import org.json.JSONObject

open class UZModule(private val webView: UZWebView?) {

    fun context(): Activity = webView!!.activity

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        context().startActivityForResult(intent, requestCode)
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onClean() {}
}

/** One JS call: its params as JSON, and the caller's callback that gets the reply (ret, and err on error). */
class UZModuleContext(params: String, private val callback: (JSONObject, JSONObject?) -> Unit) : JSONObject(params) {

    fun success(ret: JSONObject, delete: Boolean) = callback(ret, null)

    fun error(ret: JSONObject, err: JSONObject, delete: Boolean) = callback(ret, err)
}

data class ModuleResult(val value: String)
