/*
 * What the SDK hands back to the game: login and pay callbacks and their results, and the pay
 * parameters the game passes in.
 */
package com.obvira.sdk

import org.json.JSONObject

interface YXLoginCallback {
    fun onSuccess(result: YXLoginResult)
    fun onError(message: String)
    fun onCancel()
}

/** 登录成功：平台用户 id 与本次登录的 code（游戏服务端凭它校验）。 */
data class YXLoginResult(val userId: Long, val code: String)

interface YXPayCallback {
    fun onResult(result: YXPayResult)
    fun onError(message: String)
}

/** 订单查询结果：status 为服务器给出的订单状态，如 "paid"/"completed"/"unpaid"。 */
data class YXPayResult(val orderId: String, val status: String)

/** 充值参数。付款人姓名/邮箱由平台账号补全；phone 为空时 pay() 先弹窗收集。 */
data class YXPayParams(
    val productId: String,
    val productName: String,
    val amount: Double,
    val orderId: String,
    val payerName: String,
    val payerEmail: String,
    val phone: String,
    val roleId: String,
    val roleName: String,
    val roleLevel: String,
    val serverId: String,
    val serverName: String,
    val extra: String,
) {
    /** 下单请求体（/api/sdk/pay/create）。 */
    fun toJson(): JSONObject = JSONObject()
        .put("product_id", productId).put("product_name", productName).put("amount", amount)
        .put("order_id", orderId).put("payer_name", payerName).put("payer_email", payerEmail)
        .put("phone", phone).put("role_id", roleId).put("role_name", roleName)
        .put("role_level", roleLevel).put("server_id", serverId).put("server_name", serverName)
        .put("extra", extra)
}
