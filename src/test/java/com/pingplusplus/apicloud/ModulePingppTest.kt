/*
 * Checks the payment module through the Example engine, which calls module methods by their JS
 * name and records the last reply JS would get. Most tests start a payment with createPayment,
 * then either run the payment screen that call started or feed onActivityResult a hand-built
 * result. Each then compares the reply string, "success ret" or "error ret err", with the expected
 * JSON.
 */
package com.pingplusplus.apicloud

import android.app.Activity
import android.content.Intent
import com.pingplusplus.android.PaymentActivity
import com.pingplusplus.android.Pingpp
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModulePingppTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host activity, module
     * and empty reply.
     */
    private val engine = Example()
    private val charge = """{"channel":"alipay","credential":{}}"""

    /**
     * The charge goes in as a JSON string under "charge", not as a nested object.
     */
    private fun pay(charge: String) = engine.call("createPayment", JSONObject().put("charge", charge).toString())

    /** What JS gets when a payment comes back with this result code and these extras. */
    private fun answer(resultCode: Int, vararg extras: Pair<String, String>): String? {
        // A payment has to be pending first, or the result below has no call to answer; the screen
        // this starts is left queued, unrun.
        pay(charge)
        val data = Intent()
        extras.forEach { data.putExtra(it.first, it.second) }
        engine.module.onActivityResult(Pingpp.REQUEST_CODE_PAYMENT, resultCode, data)
        return engine.reply
    }

    private fun assertPaysUnpaid(charge: String, screen: String) {
        pay(charge)
        val started = engine.runStarted()!!
        assertEquals(screen, started.component!!.className)
        assertEquals(charge, started.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"))
        // The screen answers "cancel" with "user_cancelled" for a charge that has a credential,
        // and JS sees result cancel with code 5.
        assertEquals("""error {"result":"cancel"} {"code":5,"msg":"用户取消操作"}""", engine.reply)
    }

    @Test
    fun createPaymentStartsPaymentActivity() = assertPaysUnpaid(charge, PaymentActivity::class.java.name)

    @Test
    fun wxPaymentStartsTheAppsWxPayEntryActivity() =
        assertPaysUnpaid("""{"channel":"wx","credential":{}}""", "com.pingplusplus.apicloud.wxapi.WXPayEntryActivity")

    @Test
    fun paidResultAnswersSuccess() {
        assertEquals("""success {"result":"success"}""", answer(Activity.RESULT_OK, "pay_result" to "success"))
    }

    @Test
    fun failedResultsAnswerTheirErrorCodeAndMessage() {
        // Without a credential the screen answers "fail" with "invalid_charge_no_credential",
        // which the expected reply shows as code 0.
        pay("""{"channel":"alipay"}""")
        engine.runStarted()
        assertEquals("""error {"result":"fail"} {"code":0,"msg":"Charge 对象格式不正确"}""", engine.reply)
        assertEquals("""error {"result":"fail"} {"extra_msg":"x","code":8,"msg":"支付渠道返回失败"}""",
            answer(Activity.RESULT_OK, "pay_result" to "fail", "error_msg" to "channel_returns_fail", "extra_msg" to "x"))
        // An empty error_msg maps to code 5, the same as a cancel, while the unknown "foo" maps to
        // code 10.
        assertEquals("""error {"result":"fail"} {"code":5,"msg":"用户取消操作"}""",
            answer(Activity.RESULT_OK, "pay_result" to "fail", "error_msg" to ""))
        assertEquals("""error {"result":"fail"} {"code":10,"msg":"未知错误"}""",
            answer(Activity.RESULT_OK, "pay_result" to "fail", "error_msg" to "foo"))
    }

    @Test
    fun resultThatIsNotOkGetsNoReplyAndDropsTheCall() {
        assertNull(answer(Activity.RESULT_CANCELED))
        // This runs the screen left queued by answer; a null reply here shows the cancelled result
        // also dropped that pending call.
        engine.runStarted()
        assertNull(engine.reply)
        pay(charge)
        engine.module.onActivityResult(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_CANCELED, null)
        assertNull(engine.reply)
    }

    @Test
    fun chargeThatIsNotJsonStartsNothing() {
        pay("not json")
        assertNull(engine.runStarted())
        assertEquals("""error {"result":"fail"} {"code":0,"msg":"Charge 对象格式不正确"}""", engine.reply)
    }

    @Test
    fun setDebugModeSwitchesTheSdkLog() {
        engine.call("setDebugMode", """{"enabled":true}""")
        engine.call("getVersion")
        engine.call("setDebugMode", "{}")
        engine.call("getPingppVersion")
        assertFalse(Pingpp.DEBUG)
        // Only getVersion ran while debug was on, so it is the only "called" line logged.
        assertEquals(listOf("getVersion called"), ShadowLog.getLogsForTag("PING++").map { it.msg }.filter { "called" in it })
    }

    @Test
    fun setSEPayHandsTheChoiceToTheSdk() {
        engine.call("setSEPay", """{"enabled":true}""")
        assertTrue(Pingpp.seEnabled)
        engine.call("setSEPay", "{}")
        assertFalse(Pingpp.seEnabled)
    }

    @Test
    fun versions() {
        assertEquals(ModuleResult("2.3.2"), engine.call("getVersion"))
        assertEquals(ModuleResult("2.2.6"), engine.call("getPingppVersion"))
    }

    @Test
    fun startActivityLogsThePackageAndActivity() {
        engine.call("startActivity", """{"charge":"{}"}""")
        // The expected message is the package name and the activity class name joined with no
        // separator.
        assertEquals("com.pingplusplus.apicloud" + Activity::class.java.name, ShadowLog.getLogsForTag("DEBUG_INFO").single().msg)
    }

    @Test
    fun onCleanDropsThePendingCall() {
        pay(charge)
        engine.module.onClean()
        engine.runStarted()
        assertNull(engine.reply)
    }
}
