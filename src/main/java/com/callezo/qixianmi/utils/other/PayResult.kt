package com.callezo.qixianmi.utils.other

/**
 * The result map of Alipay's PayTask.payV2. resultStatus "9000" means paid; the other codes are
 * read by OrderPayActivity.
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
    val memo: String? = rawResult?.get("memo")

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }
}
