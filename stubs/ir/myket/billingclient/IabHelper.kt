/*
 * Stand-in for Myket's billing client and the store app behind it. The store holds the sample game's
 * catalog and the user's owned purchases; every answer arrives later on the main thread. It answers
 * unpaid: a purchase flow ends cancelled unless test code sets checkout.
 */
package ir.myket.billingclient

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase
import ir.myket.billingclient.util.SkuDetails

class IabHelper(context: Context, base64PublicKey: String) {
    fun interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    fun interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) }
    fun interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) }
    fun interface OnConsumeFinishedListener { fun onConsumeFinished(purchase: Purchase, result: IabResult) }

    companion object {
        val catalog = listOf(
            SkuDetails("coins_100", "inapp", "10,000 Rial", "100 Coins"),
            SkuDetails("gems_500", "inapp", "40,000 Rial", "500 Gems"),
            SkuDetails("vip_month", "subs", "90,000 Rial", "VIP Month")
        ).associateBy { it.sku }
        /** The user's purchases, which the store keeps across helpers. */
        val owned = mutableListOf<Purchase>()
        /** What the checkout gives for (sku, payload); null, the default, is an unpaid user. */
        var checkout: (String, String) -> Purchase? = { _, _ -> null }
    }

    private val main = Handler(Looper.getMainLooper())
    private var disposed = false

    private fun answer(action: () -> Unit) {
        check(!disposed) { "IabHelper is disposed" }
        main.post(action)
    }

    fun enableDebugLogging(enable: Boolean) {}

    fun startSetup(listener: OnIabSetupFinishedListener) = answer { listener.onIabSetupFinished(IabResult(0, "Setup successful.")) }

    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) =
        queryInventoryAsync(querySkuDetails, null, listener)

    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>?, listener: QueryInventoryFinishedListener) = answer {
        val details = if (querySkuDetails) catalog.filterKeys { moreSkus.orEmpty().contains(it) } else emptyMap()
        listener.onQueryInventoryFinished(IabResult(0, "Inventory refresh successful."), Inventory(details, owned.toList()))
    }

    fun launchPurchaseFlow(act: Activity, sku: String, listener: OnIabPurchaseFinishedListener, extraData: String) = answer {
        val purchase = checkout(sku, extraData)
        if (purchase == null) return@answer listener.onIabPurchaseFinished(IabResult(1, "User canceled."), null)
        owned.add(purchase)
        listener.onIabPurchaseFinished(IabResult(0, "Success"), purchase)
    }

    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) = answer {
        val held = owned.removeIf { it.token == purchase.token }
        listener.onConsumeFinished(purchase, if (held) IabResult(0, "Successful consume of sku ${purchase.sku}") else IabResult(8, "Item not owned"))
    }

    fun dispose() { disposed = true }
}
