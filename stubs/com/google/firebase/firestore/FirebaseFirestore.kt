// Stand-in for Cloud Firestore, a server that can't be had here: a small in-memory document store.
// Task results and snapshots reach the main thread, as Firebase delivers them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data
        listeners[path]?.forEach { notify(path, it) }
    }

    internal fun notify(path: String, listener: EventListener<DocumentSnapshot>) {
        val snapshot = DocumentSnapshot(documents[path])
        Handler(Looper.getMainLooper()).post { listener.onEvent(snapshot, null) }
    }

    /** Runs the function at once; its writes all land, or none when it throws. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = try {
        // Runs the function once on this thread; Firestore runs it elsewhere and may retry it.
        val transaction = Transaction(this)
        val result = function.apply(transaction)
        transaction.writes.forEach { (path, data) -> write(path, data) }
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id", id)

    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val path: String,
    val id: String
) {
    /**
     * The task is already complete, unlike Firestore, whose get() finishes later.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(db.documents[path]))

    fun set(data: Map<String, Any?>): Task<Void?> {
        db.write(path, HashMap(data))
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        db.listeners.getOrPut(path) { mutableListOf() }.add(listener)
        db.notify(path, listener)
        return ListenerRegistration { db.listeners[path]?.remove(listener) }
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getDouble(field: String) = (data?.get(field) as Number?)?.toDouble()
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = LinkedHashMap<String, Map<String, Any?>>()

    /**
     * Reads after writes pass here; Firestore rejects them in a transaction.
     */
    fun get(ref: DocumentReference) = DocumentSnapshot(db.documents[ref.path])

    /** Writes the object's fields, read from its getters. */
    fun set(ref: DocumentReference, data: Any) = apply {
        // Only get-prefixed getters are mapped, so is-getters and public fields are dropped,
        // unlike Firestore's class mapper.
        writes[ref.path] = data.javaClass.methods
            .filter { it.name.startsWith("get") && it.name != "getClass" && it.parameterCount == 0 }
            .associate { it.name.substring(3).replaceFirstChar(Char::lowercaseChar) to it.invoke(data) }
    }

    fun update(ref: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) = apply {
        val data = HashMap(writes[ref.path] ?: db.documents[ref.path] ?: throw FirebaseFirestoreException("No document to update: ${ref.path}"))
        data[field] = value
        for (i in moreFieldsAndValues.indices step 2) data[moreFieldsAndValues[i] as String] = moreFieldsAndValues[i + 1]
        writes[ref.path] = data
    }

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
