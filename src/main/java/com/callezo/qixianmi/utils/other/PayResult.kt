package com.callezo.qixianmi.utils.other

/**
 * The result map of Alipay's PayTask.payV2; OrderPayActivity reads its resultStatus ("9000" means paid).
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String? = rawResult?.get("resultStatus")
}
