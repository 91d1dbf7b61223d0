// Stand-in for the payment SDK, a billing service: its payment screen never pays, it answers unpaid.
package com.pingplusplus.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.json.JSONObject

object Pingpp {
    const val REQUEST_CODE_PAYMENT = 1

    @JvmField
    var DEBUG = false

    var seEnabled = false
        private set

    fun useSEPay(enabled: Boolean) {
        seEnabled = enabled
    }
}

object PingppLog {
    fun d(msg: String) {
        if (Pingpp.DEBUG) Log.d("PING++", msg)
    }
}

/** Answers at once: a charge with no credential fails, any other is cancelled, never paid. */
class PaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val charge = JSONObject(intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")!!)
        val data = Intent()
        if (charge.optJSONObject("credential") == null) {
            data.putExtra("pay_result", "fail").putExtra("error_msg", "invalid_charge_no_credential")
        } else {
            data.putExtra("pay_result", "cancel").putExtra("error_msg", "user_cancelled")
        }
        setResult(RESULT_OK, data)
        finish()
    }
}
