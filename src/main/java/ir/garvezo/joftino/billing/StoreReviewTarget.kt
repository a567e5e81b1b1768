/*
 * Bundles an action, a URI and an optional package name.
 */
package ir.garvezo.joftino.billing

data class StoreReviewTarget(val action: String, val uri: String, val packageName: String?)
