/*
 * Records a teacher's payout request and deducts it from their earnings in one Firestore
 * transaction. submitPayout computes the fee split, then atomically writes a new payouts document
 * and moves the amount from totalIncome to pendingPayout, reporting only through its callbacks.
 */
package com.home.coursecorefinance

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date

object PayoutHelper {
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun submitPayout(
        amount: Double,
        method: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Without a signed-in user, onError fires and nothing is written.
        val user = auth.currentUser ?: return onError(IllegalStateException("Teacher not authenticated"))

        // For amount 1000, companyFee is 91.23 and netPayout 908.77; the balance still loses the
        // full 1000.
        val companyFee = amount * 0.09123
        val netPayout = amount - companyFee

        val request = PayoutRequest(
            teacherUid = user.uid,
            amount = amount,
            companyFee = companyFee,
            netPayout = netPayout,
            method = method,
            status = "PENDING",
            timestamp = Date()
        )

        // The id exists before the transaction, so onSuccess can report it.
        val docRef = firestore.collection("payouts").document()
        val earningsRef = firestore.collection("teacher_earnings").document(user.uid)

        firestore.runTransaction { transaction ->
            val doc = transaction.get(earningsRef)
            // Falls back to a fixed starting balance when no income is recorded
            val currentIncome = doc.getDouble("totalIncome") ?: 145000.0
            // Throwing aborts the transaction, so no document is written and onError runs.
            val newTotal = if (currentIncome >= amount) currentIncome - amount else throw IllegalStateException("Insufficient balance")

            transaction.set(docRef, request)
            transaction.update(
                earningsRef,
                "totalIncome", newTotal,
                "pendingPayout", (doc.getDouble("pendingPayout") ?: 0.0) + amount // Mark as pending
            )
        }.addOnSuccessListener {
            onSuccess(docRef.id)
        }.addOnFailureListener { onError(it) }
    }
}
