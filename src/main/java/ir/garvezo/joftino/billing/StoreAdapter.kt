/*
 * Connects the Myket IabHelper to an event callback: each operation runs asynchronously and
 * reports its outcome as a named event with a JSON payload, or as an error event naming the
 * operation. setup must run first, because every other call uses the helper it creates. Accepted
 * purchases are kept by token so that consume can find them. close silences all later events and
 * empties that map.
 */
package ir.garvezo.joftino.billing

import android.app.Activity
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.Purchase
import org.json.JSONArray
import org.json.JSONObject

internal class StoreAdapter(private val host: Activity, private val emit: (String, JSONObject) -> Unit) : JoftinoBillingPlugin.Port {
  private lateinit var helper: IabHelper
  private var closed = false
  private val purchases = mutableMapOf<String, Purchase>()
  private fun send(kind: String, data: JSONObject = JSONObject()) {
    // After close, events from callbacks still in flight are dropped here.
    if (!closed) emit(kind, data)
  }
  private fun error(op: String, data: JSONObject = JSONObject()) = send("error", data.put("operation", op).put("code", "MYKET_OPERATION_FAILED"))
  override fun setup(publicKey: String) {
    helper = IabHelper(host, publicKey).apply { enableDebugLogging(false) }
    helper.startSetup { if (it.isSuccess) send("ready") else error("setup") }
  }
  override fun products(skus: List<String>) {
    helper.queryInventoryAsync(true, skus) { result, inventory ->
      if (!result.isSuccess || inventory == null) return@queryInventoryAsync error("products")
      val products = JSONArray().apply {
        // SKUs missing from the inventory or not of type inapp are skipped, so the list can be
        // shorter than skus.
        skus.forEach { inventory.getSkuDetails(it)?.takeIf { d -> d.type == "inapp" }?.let { d -> put(JSONObject().put("sku", d.sku).put("price", d.price).put("title", d.title)) } }
      }
      send("products", JSONObject().put("products", products))
    }
  }
  // Only purchased (state 0) in-app items of this package with a token and signature are accepted.
  private fun receipt(p: Purchase): JSONObject {
    require(p.packageName == host.packageName && p.purchaseState == 0 && p.itemType == "inapp" && p.token.isNotEmpty() && p.signature.isNotEmpty())
    // Caching by token lets consume find the Purchase later; a repeated token replaces the earlier
    // entry.
    purchases[p.token] = p
    return JSONObject().put("sku", p.sku).put("purchaseToken", p.token).put("developerPayload", p.developerPayload).put("purchaseData", p.originalJson).put("signature", p.signature)
  }
  override fun purchase(sku: String, payload: String, requestId: String) = helper.launchPurchaseFlow(host, sku, { result, p ->
    when {
      // 1: cancelled in the store, -1005: cancelled in the helper
      result.response == 1 || result.response == -1005 -> send("cancelled", JSONObject().put("requestId", requestId))
      // A mismatched sku or payload, or a failed receipt check, throws into the catch and also
      // becomes a purchase error with the requestId.
      !result.isSuccess || p == null -> error("purchase", JSONObject().put("requestId", requestId))
      else -> try { require(p.sku == sku && p.developerPayload == payload); send("purchased", JSONObject().put("requestId", requestId).put("purchase", receipt(p))) } catch (e: Exception) { error("purchase", JSONObject().put("requestId", requestId)) }
    }
  }, payload)
  override fun restore() = helper.queryInventoryAsync(false) { result, inventory -> if (!result.isSuccess || inventory == null) error("restore") else send("restored", collectReceipts(inventory.allPurchases.filter { it.itemType == "inapp" }, ::receipt)) }
  /**
   * Only tokens cached by receipt can be consumed; any other token fails requireNotNull before the
   * store is called.
   */
  override fun consume(token: String) = requireNotNull(purchases[token]).let { p -> helper.consumeAsync(p) { _, result -> if (result.isSuccess) { purchases.remove(token); send("consumed", JSONObject().put("purchaseToken", token)) } else error("consume", JSONObject().put("purchaseToken", token)) } }
  /**
   * isInitialized covers the case where setup never ran.
   */
  override fun close() { closed = true; purchases.clear(); if (::helper.isInitialized) helper.dispose() }
}
