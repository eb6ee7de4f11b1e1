/*
 * Payout document stored in Firestore; the defaults provide the no-argument constructor Firestore
 * uses when deserializing.
 */
package com.home.coursecorefinance

import java.util.Date

data class PayoutRequest(
    val teacherUid: String = "",
    val amount: Double = 0.0,
    val companyFee: Double = 0.0,
    val netPayout: Double = 0.0,
    val method: String = "",
    val status: String = "PENDING",
    val timestamp: Date = Date()
)
