/*
 * Tests the JoftinoBilling plug-in through the same reflective load and @UsedByGodot calls that a
 * game's script makes. IabHelper's shared owned list and checkout hook are arranged before each
 * case. Most tests go through ready() first, then make one call and drive one frame. The frame
 * idles the main looper so IabHelper's posted answers run, and then drains Godot's render queue.
 * Every signal payload is parsed as JSON, tagged with its signal name and collected in events.
 * frame() empties events, so each call's result holds only what that frame produced.
 */
package ir.garvezo.joftino.billing

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.Purchase
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class JoftinoBillingPluginTest {
    /**
     * 32 lowercase hex characters pass setup; the uppercase form is rejected as
     * CONFIGURATION_INVALID. For the key, 128 characters pass and 127 do not.
     */
    private val owner = "0123456789abcdef0123456789abcdef"
    private val key = "k".repeat(128)
    private lateinit var game: ActivityController<Activity>
    private lateinit var godot: Godot
    private lateinit var plugin: GodotPlugin
    private val events = mutableListOf<JSONObject>()

    @Before
    fun start() {
        // owned and checkout live in IabHelper's companion object and outlive each test, so they
        // are reset here, with checkout back to an unpaid user.
        IabHelper.owned.clear()
        IabHelper.checkout = { _, _ -> null }
        game = Robolectric.buildActivity(Activity::class.java).setup()
        godot = Godot(game.get())
        // single() fails the test unless the manifest meta-data names exactly one plug-in.
        plugin = ExampleGame.loadPlugins(godot).single()
        // Each emission's single argument must be a JSON string, and "signal" is added so
        // billing_event and review_event payloads share one list.
        plugin.getPluginSignals().forEach { signal -> plugin.connectSignal(signal.name) { events.add(JSONObject(it.single() as String).put("signal", signal.name)) } }
    }

    /** Makes the call, runs one frame and returns the payloads emitted, each with its signal name as "signal". */
    private fun call(name: String, vararg args: String): List<JSONObject> {
        // The call's return value is dropped; only what the following frame emits is checked.
        ExampleGame.call(plugin, name, *args)
        return frame()
    }

    private fun frame(): List<JSONObject> {
        ExampleGame.frame(godot)
        // Copies before clearing, so the returned list stays intact while the next call starts
        // from empty.
        return events.toList().also { events.clear() }
    }

    private fun ready() = assertEquals("ready", call("setup", key, owner).single().getString("kind"))

    /**
     * The token and signature derive from the sku, e.g. "token-coins_100", so receipt fields are
     * predictable. Package and payload default to what a purchase call with payload "p" accepts;
     * restore rejects a receipt from com.other.game.
     */
    private fun owned(sku: String, packageName: String = "com.example.sample", payload: String = "p", type: String = "inapp") =
        Purchase(type, packageName, sku, 0, payload, "token-$sku", "{\"sku\":\"$sku\"}", "signature-$sku")

    private fun JSONObject.strings(vararg names: String) = names.map(::getString)

    private fun assertError(event: JSONObject, operation: String, code: String) {
        assertEquals(listOf("billing_event", "error", operation, code), event.strings("signal", "kind", "operation", "code"))
    }

    @Test
    fun loadsThePluginNamedByTheManifest() {
        assertEquals(JoftinoBillingPlugin::class.java, plugin.javaClass)
        assertEquals("JoftinoBilling", plugin.getPluginName())
        assertEquals(setOf("billing_event", "review_event"), plugin.getPluginSignals().map { it.name }.toSet())
        assertEquals("myket", ExampleGame.call(plugin, "get_store"))
    }

    @Test
    fun setupIsReadyForAValidOwnerAndKey() {
        val event = call("setup", key, owner).single()
        assertEquals(listOf("billing_event", owner, "myket", "ready"), event.strings("signal", "session", "provider", "kind"))
    }

    @Test
    fun setupRejectsABadOwnerOrAShortKey() {
        assertError(call("setup", key, owner.uppercase()).single(), "setup", "CONFIGURATION_INVALID")
        assertError(call("setup", key.drop(1), owner).single(), "setup", "CONFIGURATION_INVALID")
    }

    @Test
    fun queryProductsGivesTheCatalogsInAppProductsInOrder() {
        ready()
        // The catalog has coins_100 and gems_500 as inapp, vip_month as subs, and no nope. The
        // result keeps only the existing inapp SKUs in request order: gems_500, then coins_100 at
        // index 1.
        val products = call("query_products", "[\"gems_500\",\"vip_month\",\"nope\",\"coins_100\"]").single().getJSONArray("products")
        assertEquals(listOf("gems_500", "coins_100"), List(products.length()) { products.getJSONObject(it).getString("sku") })
        assertEquals("100 Coins", products.getJSONObject(1).getString("title"))
        assertEquals("10,000 Rial", products.getJSONObject(1).getString("price"))
    }

    @Test
    fun queryProductsRejectsBadListsAndFreesTheSlot() {
        ready()
        // 51 SKU names, which the loop expects to be rejected like malformed JSON, an empty list
        // or a name with a space.
        val tooLong = JSONArray(List(51) { "sku_$it" }).toString()
        for (bad in listOf("not json", "[]", tooLong, "[\"bad sku\"]")) {
            assertError(call("query_products", bad).single(), "products", "STORE_OPERATION_FAILED")
        }
        // A successful query after four failures shows that no rejected request kept the operation
        // pending.
        assertEquals("products", call("query_products", "[\"coins_100\"]").single().getString("kind"))
    }

    @Test
    fun purchaseIsCancelledUnpaidAndGivesTheReceiptPaid() {
        ready()
        // checkout still returns null here, so the store answers "User canceled." and the plug-in
        // reports cancelled.
        assertEquals(listOf("cancelled", "r1"), call("purchase", "coins_100", "p", "r1").single().strings("kind", "requestId"))
        IabHelper.checkout = { sku, payload -> owned(sku, payload = payload) }
        val event = call("purchase", "coins_100", "p", "r1").single()
        assertEquals(listOf("purchased", "r1"), event.strings("kind", "requestId"))
        val receipt = event.getJSONObject("purchase")
        assertEquals(
            listOf("coins_100", "token-coins_100", "p", "{\"sku\":\"coins_100\"}", "signature-coins_100"),
            receipt.strings("sku", "purchaseToken", "developerPayload", "purchaseData", "signature")
        )
    }

    @Test
    fun purchaseRejectsAForeignReceiptAndBadArguments() {
        ready()
        // One receipt names another package and the other carries a different payload; both must
        // end as a purchase error for r1.
        for (receipt in listOf(owned("coins_100", packageName = "com.other.game"), owned("coins_100", payload = "other"))) {
            IabHelper.checkout = { _, _ -> receipt }
            val event = call("purchase", "coins_100", "p", "r1").single()
            assertEquals(listOf("error", "purchase", "r1"), event.strings("kind", "operation", "requestId"))
        }
        // An empty payload fails, yet the error still carries requestId r2.
        val event = call("purchase", "coins_100", "", "r2").single()
        assertError(event, "purchase", "STORE_OPERATION_FAILED")
        assertEquals("r2", event.getString("requestId"))
    }

    @Test
    fun restoreGivesOwnedInAppReceiptsAndCountsRejected() {
        // One valid inapp receipt, one subs receipt and one from a foreign package. The result has
        // one purchase and rejectedCount 1, so the subs receipt is left out rather than counted.
        IabHelper.owned += listOf(owned("coins_100"), owned("vip_month", type = "subs"), owned("gems_500", packageName = "com.other.game"))
        ready()
        val event = call("restore").single()
        assertEquals("restored", event.getString("kind"))
        assertEquals("coins_100", event.getJSONArray("purchases").getJSONObject(0).getString("sku"))
        assertEquals(1, event.getJSONArray("purchases").length())
        assertEquals(1, event.getInt("rejectedCount"))
    }

    @Test
    fun consumeTakesAKnownTokenOnce() {
        IabHelper.owned += owned("coins_100")
        ready()
        // restore runs first. consume then removes the purchase from IabHelper.owned by token, so
        // a second consume gets "Item not owned" and is reported with the token.
        call("restore")
        val event = call("consume", "token-coins_100").single()
        assertEquals(listOf("consumed", "token-coins_100"), event.strings("kind", "purchaseToken"))
        assertEquals(emptyList<Purchase>(), IabHelper.owned)
        val again = call("consume", "token-coins_100").single()
        assertError(again, "consume", "STORE_OPERATION_FAILED")
        assertEquals("token-coins_100", again.getString("purchaseToken"))
    }

    @Test
    fun shutdownAndDestroyDropLaterAnswersAndQueuedEvents() {
        ready()
        // No frame follows, so the products answer is still pending when shutdown runs; neither it
        // nor restore emits anything.
        ExampleGame.call(plugin, "query_products", "[\"coins_100\"]")
        assertEquals(emptyList<JSONObject>(), call("shutdown") + call("restore"))
        ExampleGame.call(plugin, "setup", key, owner)
        // The new setup's answer is posted and run by idle(), but the host is destroyed before any
        // frame drains the render queue.
        shadowOf(Looper.getMainLooper()).idle()
        game.destroy()
        plugin.onMainDestroy()
        assertEquals(emptyList<JSONObject>(), frame())
    }

    @Test
    fun openStoreReviewReportsWhereItOpened() {
        assertEquals("opened", call("open_store_review").single().getString("status"))
        // With activity checking on, startActivity fails for intents that nothing resolves, so the
        // review reports unavailable until a browser is registered for the web link.
        shadowOf(game.get().application).checkActivities(true)
        assertEquals("unavailable", call("open_store_review").single().getString("status"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://myket.ir/app/com.example.sample"))
        shadowOf(game.get().packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val event = call("open_store_review").single()
        assertEquals(listOf("review_event", "myket", "web"), event.strings("signal", "store", "status"))
        ExampleGame.call(plugin, "setup", key, owner)
        // setup is left pending with no frame between, so the review is busy; first() is used
        // because the setup's own events also arrive in this frame.
        assertEquals("busy", call("open_store_review").first().getString("status"))
    }

    @Test
    fun aSecondCallWhileOneIsPendingIsBusy() {
        ready()
        ExampleGame.call(plugin, "purchase", "coins_100", "p", "r1")
        ExampleGame.call(plugin, "purchase", "coins_100", "p", "r2")
        // Three calls share one frame, and the events come in this order: both busy errors first,
        // then the first purchase's store answer.
        val (busy, busyToo, cancelled) = call("consume", "token")
        assertError(busy, "purchase", "STORE_BUSY")
        assertEquals("r2", busy.getString("requestId"))
        assertError(busyToo, "consume", "STORE_BUSY")
        assertEquals(listOf("cancelled", "r1"), cancelled.strings("kind", "requestId"))
    }

    @Test
    fun aSecondSetupSilencesTheFirstSession() {
        ready()
        ExampleGame.call(plugin, "query_products", "[\"coins_100\"]")
        val other = "fedcba9876543210fedcba9876543210"
        // The first session's products query is still pending, yet only the new session's ready
        // event arrives.
        val event = call("setup", key, other).single()
        assertEquals(listOf("ready", other), event.strings("kind", "session"))
    }
}
