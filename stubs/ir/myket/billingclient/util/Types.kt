/*
 * Stand-in for Myket's billing client and the store app behind it: the result, product, purchase and
 * inventory types that the store's answers carry.
 */
package ir.myket.billingclient.util

class IabResult(val response: Int, val message: String) {
    val isSuccess get() = response == 0
}

class SkuDetails(val sku: String, val type: String, val price: String, val title: String)

class Purchase(
    val itemType: String,
    val packageName: String,
    val sku: String,
    val purchaseState: Int,
    val developerPayload: String,
    val token: String,
    val originalJson: String,
    val signature: String
)

class Inventory(private val details: Map<String, SkuDetails>, val allPurchases: List<Purchase>) {
    fun getSkuDetails(sku: String) = details[sku]
}
