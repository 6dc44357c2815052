/*
 * Wraps a StartStatus; toString prints only the status name, for example OK.
 */
package billing

/** The store connection's state when it starts; the shop calls it StartState. */
class BillingState(val status: StartStatus) {
    override fun toString() = status.toString()
}

enum class StartStatus { OK, UPDATE_REQUIRED, NOT_SUPPORTED }
