package z9.webapp

/** Where web API sessions are kept, by token. */
interface Z9ApiSessionBackingStore<T : Any> {
    var maxApiSessions: Int
    /** Milliseconds a use extends a session by. */
    var apiSessionExpirationInterval: Long
    val apiSessions: List<Z9ApiSession<T>>

    fun remove(token: Long)
    fun get(apiSessionToken: Long): Z9ApiSession<T>?
    fun getAndUpdate(apiSessionToken: Long, now: Long, doNotUpdateSessionLastUse: Boolean, doNotUpdateExpires: Boolean): Z9ApiSession<T>?
    fun generateToken(): Long
    fun generateTokenHandle(): Long
    fun put(token: Long, apiSession: Z9ApiSession<T>)
    fun updateData(token: Long, data: T)
}
