package com.pingplusplus.apicloud

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.util.Log

import com.pingplusplus.android.PaymentActivity
import com.pingplusplus.android.Pingpp
import com.pingplusplus.android.PingppLog
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult
import com.uzmap.pkg.uzcore.uzmodule.UZModule
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class ModulePingpp(webView: UZWebView?) : UZModule(webView) {

    /**
     * Holds the context of the most recent payment call. It is cleared after a result is handled,
     * after a JSON parse failure, or in onClean, so each stored context is answered at most once.
     */
    private var mJsCallback: UZModuleContext? = null

    init {
        initErrorMap()
    }

    companion object {
        /**
         * Shared by all instances, and each constructor rebuilds it with the same entries. It maps
         * SDK error keys to the numeric codes that getErrorMsg understands.
         */
        private var errorMap: HashMap<String, Int>? = null
    }

    private fun initErrorMap() {
        // Several keys share one code, for example "user_cancelled" and "cancel" both give 5, so
        // getErrorMsg needs only one message per code.
        errorMap = HashMap()
        errorMap!!.put("invalid_charge_no_credential", 0)
        errorMap!!.put("invalid_charge_json_decode_fail", 0)
        errorMap!!.put("invalid_credential_json_decode_fail", 1)
        errorMap!!.put("invalid_credential", 1)
        errorMap!!.put("invalid_charge_no_such_channel", 2)
        errorMap!!.put("wx_app_not_installed", 3)
        errorMap!!.put("wx_app_not_support", 4)
        errorMap!!.put("user_cancelled", 5)
        errorMap!!.put("cancel", 5)
        errorMap!!.put("testmode_notify_failed", 7)
        errorMap!!.put("channel_returns_fail", 8)
        errorMap!!.put("bfb_not_supported_method", 8)
        errorMap!!.put("bfb_token_expired", 8)
        errorMap!!.put("unknown_error", 10)
        errorMap!!.put("unionpay_plugin_not_found", 11)
    }

    /**
     * Returns the message for a code, or an empty string for a code with no branch, such as 6 or
     * 9.
     */
    private fun getErrorMsg(code: Int): String {
        var result = ""
        when (code) {
            0 -> result = "Charge 对象格式不正确"
            1 -> result = "Charge 对象没有包含正确的 credential"
            2 -> result = "不支持该渠道"
            3 -> result = "未安装微信客户端"
            4 -> result = "当前微信客户端不支持支付接口"
            5 -> result = "用户取消操作"
            7 -> result = "测试模式异步通知结果失败"
            8 -> result = "支付渠道返回失败"
            10 -> result = "未知错误"
            11 -> result = "未安装银联支付控件"
        }
        return result
    }

    @UzJavascriptMethod
    fun jsmethod_startActivity(moduleContext: UZModuleContext) {
        mJsCallback = moduleContext
        moduleContext.optString("charge")
        Log.d("DEBUG_INFO", context().packageName + context().javaClass.name)
    }

    @UzJavascriptMethod
    fun jsmethod_createPayment(moduleContext: UZModuleContext) {
        PingppLog.d("call createPayment start")
        mJsCallback = moduleContext
        // The charge text is passed on unchanged in the intent extra. It is parsed here only to
        // read its channel.
        val charge = moduleContext.optString("charge")

        PingppLog.d("call createPayment, received charge: " + charge)
        try {
            val jObj = JSONObject(charge)
            val channel = jObj.optString("channel")
            // For channel "wx", the payment is routed to the host app's own WXPayEntryActivity,
            // named from its package: package com.example gives
            // com.example.wxapi.WXPayEntryActivity. Every other channel uses the SDK's
            // PaymentActivity, and both paths carry the charge under the same extra key.
            if ("wx" == channel) {
                val packageName = context().packageName
                val intent = Intent()
                val componentName = ComponentName(packageName,
                        packageName + ".wxapi.WXPayEntryActivity")
                PingppLog.d("start payment, componentName: " + componentName)
                intent.component = componentName
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge)
                // The outcome arrives later in onActivityResult under this request code, which is
                // how it is matched back to mJsCallback.
                startActivityForResult(intent, Pingpp.REQUEST_CODE_PAYMENT)
            } else {
                val intent = Intent(context(),
                        PaymentActivity::class.java)
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge)
                startActivityForResult(intent, Pingpp.REQUEST_CODE_PAYMENT)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A charge that is not valid JSON is answered at once with code 0 from errorMap. The
            // callback is then dropped, so no later activity result reaches it.
            moduleContext.error(JSONObject().put("result", "fail"), getErrorObj("invalid_charge_json_decode_fail", null), true)
            mJsCallback = null
        }

    }

    @UzJavascriptMethod
    fun jsmethod_setDebugMode(moduleContext: UZModuleContext) {
        Log.d("PING++", "setDebugMode: " + moduleContext.optBoolean("enabled"))
        // This sets a flag on the SDK object itself, so it affects every later payment, not only
        // calls made through this module.
        Pingpp.DEBUG = moduleContext.optBoolean("enabled")
    }

    @UzJavascriptMethod
    fun jsmethod_setSEPay(moduleContext: UZModuleContext) {
        Log.d("PING++", "setSEPay: " + moduleContext.optBoolean("enabled"))
        Pingpp.useSEPay(moduleContext.optBoolean("enabled"))
    }

    @UzJavascriptMethod
    fun jsmethod_getVersion_sync(moduleContext: UZModuleContext?): ModuleResult {
        PingppLog.d("getVersion called")
        return ModuleResult("2.3.2")
    }

    @UzJavascriptMethod
    fun jsmethod_getPingppVersion_sync(moduleContext: UZModuleContext?): ModuleResult {
        PingppLog.d("getPingppVersion called")
        return ModuleResult("2.2.6")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored and leave the pending callback in place.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (mJsCallback != null) {
                // When the result code is not RESULT_OK, nothing is sent to JavaScript, but the
                // callback is still cleared below.
                if (resultCode == Activity.RESULT_OK) {
                    val result = data!!.extras!!.getString("pay_result")
                    val errorMsg = data.extras!!.getString("error_msg")
                    val extraMsg = data.extras!!.getString("extra_msg")
                    PingppLog.d("payResult, pay_result: " + result + ","
                            + "errorMsg: " + errorMsg + ","
                            + "extraMsg: " + extraMsg)
                    val ret = JSONObject()
                    try {
                        ret.put("result", result)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val error = getErrorObj(errorMsg, extraMsg)
                    // Only the exact string "success" counts as success. Any other pay_result,
                    // including null, is reported through error with ret and the mapped error
                    // object.
                    if ("success" == result) {
                        mJsCallback!!.success(ret, true)
                    } else {
                        mJsCallback!!.error(ret, error, true)
                    }
                }
                // Clearing the callback here stops a second result for the same payment from being
                // delivered to it.
                mJsCallback = null
            }
        }
    }

    private fun getErrorObj(errorMsg: String?, extraMsg: String?): JSONObject {
        val error = JSONObject()
        try {
            // extra_msg is added only when present, so the error object may carry just code and
            // msg.
            if (extraMsg != null) {
                error.put("extra_msg", extraMsg)
            }
            // A missing or empty error key is reported as code 5, the same code a cancel gets.
            if (errorMsg == null || errorMsg.isEmpty()) {
                error.put("code", 5)
                error.put("msg", getErrorMsg(5))
            } else {
                // For example, "wx_app_not_installed" gives code 3, and an unlisted key such as
                // "foo" falls back to 10.
                if (errorMap!!.containsKey(errorMsg)) {
                    error.put("code", errorMap!!.get(errorMsg))
                } else {
                    error.put("code", errorMap!!.get("unknown_error"))
                }
                // The message is that of the code put above, "unknown_error"'s for an unknown key.
                error.put("msg", getErrorMsg(error.getInt("code")))
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return error
    }

    /**
     * Drops any pending callback, so an activity result that arrives after cleanup is not
     * delivered.
     */
    override fun onClean() {
        if (mJsCallback != null) {
            mJsCallback = null
        }
    }

}
