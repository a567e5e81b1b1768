/*
 * Connects a Godot game to an Android in-app store. Godot calls setup first, then query_products,
 * purchase, restore or consume; each call moves to the UI thread and goes to a Port adapter.
 * Results come back through event, which adds the session id and emits JSON on billing_event from
 * the render thread. The shared session and operation fields allow one store operation at a time
 * and drop anything from an older session. Review links are opened separately and reported on
 * review_event.
 */
package ir.garvezo.joftino.billing

import android.content.Intent
import android.net.Uri
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class JoftinoBillingPlugin(godot: Godot) : GodotPlugin(godot) {
    private var adapter: Port? = null
    /**
     * Set while a review launch is queued so that a second call does nothing; the finally block
     * clears it even if the launch throws.
     */
    @Volatile private var reviewOpening = false
    /**
     * Empty when no setup is live; otherwise it holds the owner from setup, which act and event
     * compare to drop stale work.
     */
    @Volatile private var session = ""
    /**
     * Name of the store operation in flight, or empty when idle.
     */
    private var operation = ""

    override fun getPluginName() = "JoftinoBilling"

    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo("billing_event", String::class.java),
        SignalInfo("review_event", String::class.java)
    )

    @UsedByGodot fun get_store() = "myket"

    private fun reviewResult(status: String) {
        val payload = JSONObject().put("store", "myket").put("status", status).toString()
        runOnRenderThread { emitSignal("review_event", payload) }
    }

    @UsedByGodot
    @Synchronized
    fun open_store_review() {
        // The check and the set run under the method's lock, so two concurrent calls cannot both
        // get through.
        if (reviewOpening) return
        reviewOpening = true
        runOnUiThread {
            try {
                val activity = activity
                // While a billing operation is pending, the review reports busy instead of leaving
                // the app.
                val status = if (operation.isNotEmpty()) {
                    "busy"
                } else if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    launchStoreReview("myket", activity.packageName) { target ->
                        val intent = Intent(target.action, Uri.parse(target.uri))
                        target.packageName?.let { intent.setPackage(it) }
                        activity.startActivity(intent)
                    }
                } else {
                    "unavailable"
                }
                reviewResult(status)
            } finally {
                reviewOpening = false
            }
        }
    }

    @UsedByGodot
    fun setup(publicKey: String, owner: String) = runOnUiThread {
        closeCurrent()
        session = owner
        // The owner must be exactly 32 lowercase hex characters and the key 128 to 8192 characters
        // long. Session is already set, so the failure is still emitted under this owner.
        if (!Regex("[a-f0-9]{32}").matches(owner) || publicKey.length !in 128..8192) {
            fail(owner, "setup", "CONFIGURATION_INVALID"); return@runOnUiThread
        }
        val activity = activity ?: return@runOnUiThread fail(owner, "setup", "ACTIVITY_UNAVAILABLE")
        // Set before port.setup, so act answers STORE_BUSY until the adapter sends ready or an
        // error.
        operation = "setup"
        try {
            // The callback captures owner, so this adapter's events are ignored once a later setup
            // or shutdown changes session.
            val port: Port = StoreAdapter(activity) { kind, data -> event(owner, kind, data) }
            adapter = port
            port.setup(publicKey)
        } catch (_: Exception) {
            fail(owner, "setup", "STORE_UNAVAILABLE")
        }
    }

    @UsedByGodot
    fun query_products(encoded: String) = act("products") {
        val items = JSONArray(encoded).run {
            // A failed require or a malformed array throws inside act's try, so it becomes
            // STORE_OPERATION_FAILED and the products slot is freed.
            require(length() in 1..50)
            (0 until length()).map(::getString)
        }
        require(items.all { Regex("[a-zA-Z0-9_.-]{1,100}").matches(it) })
        it.products(items)
    }

    @UsedByGodot
    fun purchase(sku: String, payload: String, requestId: String) =
        act("purchase", JSONObject().put("requestId", requestId)) {
            // Checks run after act has claimed the slot, so a rejected argument still sends an
            // error that carries requestId and frees the slot.
            require(Regex("[a-zA-Z0-9_.-]{1,100}").matches(sku) && payload.length in 1..1024 && requestId.length in 1..200)
            it.purchase(sku, payload, requestId)
        }

    @UsedByGodot fun restore() = act("restore") { it.restore() }

    @UsedByGodot
    fun consume(token: String) = act("consume", JSONObject().put("purchaseToken", token)) {
        require(token.length in 1..4096)
        it.consume(token)
    }

    @UsedByGodot fun shutdown() = runOnUiThread { closeCurrent() }

    private fun act(op: String, extra: JSONObject = JSONObject(), action: (Port) -> Unit) {
        // The session is captured at call time so a request made before a new setup is dropped.
        val owner = session
        runOnUiThread {
            if (owner.isEmpty() || owner != session) return@runOnUiThread
            val port = adapter
            // The busy error passes completesOperation false so the running operation keeps its
            // slot. For example, consume during a purchase reports STORE_BUSY and purchase stays
            // active.
            if (port == null || operation.isNotEmpty()) {
                return@runOnUiThread event(
                    owner,
                    "error",
                    extra.put("operation", op).put("code", "STORE_BUSY"),
                    false
                )
            }
            operation = op
            try {
                action(port)
            } catch (_: Exception) {
                fail(owner, op, "STORE_OPERATION_FAILED", extra)
            }
        }
    }

    private fun event(owner: String, kind: String, data: JSONObject = JSONObject(), completesOperation: Boolean = true) {
        if (owner.isEmpty() || owner != session) return
        // Maps each kind to the operation it finishes. An error names its own operation, and any
        // other kind maps to empty, which never clears a real operation.
        val activeOperation = when (kind) {
            "ready" -> "setup"
            "products" -> "products"
            "purchased", "cancelled" -> "purchase"
            "restored" -> "restore"
            "consumed" -> "consume"
            "error" -> data.optString("operation")
            else -> ""
        }
        if (completesOperation && operation == activeOperation) operation = ""
        data.put("session", owner).put("provider", "myket").put("kind", kind)
        val payload = data.toString()
        // Session is checked again on the render thread, so an event queued just before shutdown
        // or a new setup is not emitted.
        runOnRenderThread { if (session == owner) emitSignal("billing_event", payload) }
    }

    private fun fail(owner: String, op: String, code: String, extra: JSONObject = JSONObject()) =
        event(owner, "error", extra.put("operation", op).put("code", code))

    private fun closeCurrent() {
        // Clearing session first makes pending act calls and adapter callbacks drop out. Errors
        // from close are swallowed, so the adapter is always discarded.
        session = ""
        operation = ""
        try {
            adapter?.close()
        } catch (_: Exception) {
        }
        adapter = null
    }

    override fun onMainDestroy() {
        closeCurrent(); super.onMainDestroy()
    }

    interface Port {
        fun setup(publicKey: String)
        fun products(skus: List<String>)
        fun purchase(sku: String, payload: String, requestId: String)
        fun restore()
        fun consume(token: String)
        fun close()
    }
}

/**
 * Keeps each converted item in order under purchases and counts the items whose conversion throws
 * under rejectedCount. Empty input gives an empty array and zero.
 */
fun <T> collectReceipts(
    items: Iterable<T>,
    convert: (T) -> JSONObject
): JSONObject {
    val result = JSONArray()
    var rejected = 0

    for (item in items) {
        try {
            result.put(convert(item))
        } catch (_: Exception) {
            rejected += 1
        }
    }

    return JSONObject()
        .put("purchases", result)
        .put("rejectedCount", rejected)
}

fun storeReviewTargets(store: String, appPackage: String): List<StoreReviewTarget> {
    // Review links are only offered for one specific application package.
    if (appPackage != "com.example.sample") return emptyList()
    // Any other store name gets no targets, and launchStoreReview then reports unavailable.
    return when (store) {
        "bazaar" -> listOf(
            StoreReviewTarget("android.intent.action.EDIT", "bazaar://details?id=$appPackage", "com.farsitel.bazaar"),
            StoreReviewTarget("android.intent.action.VIEW", "https://cafebazaar.ir/app/$appPackage", null)
        )
        "myket" -> listOf(
            StoreReviewTarget("android.intent.action.VIEW", "myket://comment?id=$appPackage", "ir.mservices.market"),
            StoreReviewTarget("android.intent.action.VIEW", "https://myket.ir/app/$appPackage", null)
        )
        else -> emptyList()
    }
}

/**
 * Returns opened if the first target starts and web if a later one does. It returns unavailable if
 * every target throws or the list is empty.
 */
fun launchStoreReview(store: String, appPackage: String, launch: (StoreReviewTarget) -> Unit): String {
    // Targets are tried in order; the first is the store app, later ones are web fallbacks.
    for ((index, target) in storeReviewTargets(store, appPackage).withIndex()) {
        try {
            launch(target)
            return if (index == 0) "opened" else "web"
        } catch (_: Exception) {
        }
    }
    return "unavailable"
}
