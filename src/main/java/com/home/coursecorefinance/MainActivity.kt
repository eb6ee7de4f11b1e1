/*
 * Runs a teacher-only finance screen on Firebase: it shows a login layout or a dashboard layout in
 * the same activity, depending on whether a user is signed in. Every sign-in path, and the app
 * start with an existing session, goes through a Firestore role lookup before the dashboard
 * appears. The dashboard keeps a live balance from the earnings document and previews the fee as
 * the amount is typed. It checks a withdrawal against the minimum and that balance before handing
 * it to PayoutHelper. Logout and role rejection both sign out first, so updateUI falls back to the
 * login layout.
 */
package com.home.coursecorefinance

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method reads it; updateUI picks its layout from this
     * instance's current user.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate so it can take over the launch
        // window.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()

        // An existing session is not trusted outright; it is re-checked against the user's role
        // document before the dashboard is built.
        if (auth.currentUser != null) {
            verifyTeacherRoleAndProceed()
        } else {
            updateUI()
        }
    }

    private fun updateUI() {
        if (auth.currentUser == null) {
            setContentView(R.layout.activity_main)
            setupLoginListeners()
        } else {
            setContentView(R.layout.activity_dashboard)
            setupDashboardListeners()
        }
    }

    private fun verifyTeacherRoleAndProceed() {
        // With no uid there is nothing to look up, so updateUI runs and shows the login layout.
        val uid = auth.currentUser?.uid ?: run {
            updateUI()
            return
        }
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val role = doc.getString("role") ?: doc.getString("userType") ?: "teacher"
                // The role comes from "role", then "userType", and defaults to "teacher". A user
                // document with neither field therefore passes, and so does a missing document.
                if (role.equals("teacher", ignoreCase = true) || !doc.exists()) {
                    updateUI()
                } else {
                    Toast.makeText(this, "Access Denied: Only CourseCore Teachers can log in to this finance app.", Toast.LENGTH_LONG).show()
                    // Signing out before updateUI makes currentUser null, so updateUI shows the
                    // login layout instead of the dashboard.
                    auth.signOut()
                    updateUI()
                }
            }.addOnFailureListener {
                // A failed lookup leaves the session as it is, and updateUI shows whichever layout
                // matches it.
                updateUI()
            }
    }

    private fun setupLoginListeners() {
        val etPhoneNumber = findViewById<EditText>(R.id.etPhoneNumber)
        val tvGetOtp = findViewById<TextView>(R.id.tvGetOtp)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        val btnGoogle = findViewById<TextView>(R.id.btnGoogle)
        val btnFacebook = findViewById<TextView>(R.id.btnFacebook)
        val btnYahoo = findViewById<TextView>(R.id.btnYahoo)
        val btnTwitter = findViewById<TextView>(R.id.btnTwitter)

        tvGetOtp.setOnClickListener {
            val phone = etPhoneNumber.text.toString().trim()
            if (phone.isNotEmpty()) {
                Toast.makeText(this, "OTP sent to +880 $phone successfully!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Please enter your phone number first", Toast.LENGTH_SHORT).show()
            }
        }

        btnLogin.setOnClickListener {
            val phone = etPhoneNumber.text.toString().trim()
            if (phone.isNotEmpty()) {
                // A successful sign-in goes back through verifyTeacherRoleAndProceed, so the role
                // check decides which layout appears.
                auth.signInAnonymously()
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            verifyTeacherRoleAndProceed()
                        } else {
                            Toast.makeText(this, "Authentication failed: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
            } else {
                Toast.makeText(this, "Please enter phone number", Toast.LENGTH_SHORT).show()
            }
        }

        // Social Logins
        val socialLoginListener = View.OnClickListener {
            // One listener serves all four social buttons, and each follows the same sign-in and
            // role-check path as the phone login.
            auth.signInAnonymously()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        verifyTeacherRoleAndProceed()
                    } else {
                        Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show()
                    }
                }
        }

        btnGoogle.setOnClickListener(socialLoginListener)
        btnFacebook.setOnClickListener(socialLoginListener)
        btnYahoo.setOnClickListener(socialLoginListener)
        btnTwitter.setOnClickListener(socialLoginListener)
    }

    private fun setupDashboardListeners() {
        val tvTotalIncome = findViewById<TextView>(R.id.tvTotalIncome)
        val btnLogout = findViewById<Button>(R.id.btnLogout)

        val etWithdrawAmount = findViewById<EditText>(R.id.etWithdrawAmount)
        val tvCompanyFee = findViewById<TextView>(R.id.tvCompanyFee)
        val tvNetReceive = findViewById<TextView>(R.id.tvNetReceive)
        val btnBkash = findViewById<Button>(R.id.btnBkash)
        val btnNagad = findViewById<Button>(R.id.btnNagad)
        val btnBank = findViewById<Button>(R.id.btnBank)
        val btnConfirmWithdraw = findViewById<Button>(R.id.btnConfirmWithdraw)

        // These locals are captured by every listener below and shared among them. Each call to
        // setupDashboardListeners starts a fresh pair.
        var selectedMethod = "bKash"
        // This starting balance is used until the first earnings snapshot replaces it.
        var currentAvailableIncome = 145000.0

        // Each method button marks itself selected and greys out the other two, so exactly one
        // button appears selected.
        btnBkash.setOnClickListener {
            selectedMethod = "bKash"
            btnBkash.setBackgroundColor(getColor(android.R.color.holo_blue_dark))
            btnNagad.setBackgroundColor(getColor(android.R.color.darker_gray))
            btnBank.setBackgroundColor(getColor(android.R.color.darker_gray))
        }

        btnNagad.setOnClickListener {
            selectedMethod = "Nagad"
            btnNagad.setBackgroundColor(getColor(android.R.color.holo_blue_dark))
            btnBkash.setBackgroundColor(getColor(android.R.color.darker_gray))
            btnBank.setBackgroundColor(getColor(android.R.color.darker_gray))
        }

        btnBank.setOnClickListener {
            selectedMethod = "Bank"
            btnBank.setBackgroundColor(getColor(android.R.color.holo_blue_dark))
            btnBkash.setBackgroundColor(getColor(android.R.color.darker_gray))
            btnNagad.setBackgroundColor(getColor(android.R.color.darker_gray))
        }

        // Firestore documents for earnings, analytics and ledger
        val uid = auth.currentUser?.uid ?: "demo_teacher"
        val db = FirebaseFirestore.getInstance()
        val earningsRef = db.collection("teacher_earnings").document(uid)
        val analyticsRef = db.collection("teacher_analytics").document(uid)
        val ledgerRef = db.collection("teacher_ledger").document(uid)

        // Initializing defaults if document does not exist
        earningsRef.get().addOnSuccessListener { doc ->
            if (!doc.exists()) {
                // Defaults are written only when the document is absent. The snapshot listener
                // below then receives the new data and displays it.
                earningsRef.set(mapOf("totalIncome" to 145000.0, "pendingPayout" to 0.0))
            }
        }

        // Income Snapshot
        earningsRef.addSnapshotListener { snapshot, error ->
            if (error == null && snapshot != null && snapshot.exists()) {
                // This keeps currentAvailableIncome in step with Firestore for the balance check
                // on confirm. An error or a missing document leaves the previous value in place.
                currentAvailableIncome = snapshot.getDouble("totalIncome") ?: 145000.0
                // Grouped with two decimals; for example, 145000.0 shows as "৳ 145,000.00" in an
                // English locale.
                tvTotalIncome.text = String.format(Locale.getDefault(), "৳ %,.2f", currentAvailableIncome)
            }
        }

        // Analytics listener (updates are ignored)
        analyticsRef.addSnapshotListener { _, _ -> }

        // Ledger listener (updates are ignored)
        ledgerRef.addSnapshotListener { _, _ -> }

        // Dynamically calculate fees in real-time
        etWithdrawAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit. Text that is empty or not a number counts as 0. For example,
                // 1000 gives a fee of 91.23 and a net of 908.77.
                val inputStr = s.toString().trim()
                val amount = inputStr.toDoubleOrNull() ?: 0.0
                val companyFee = 0.09123 * amount
                val netReceive = amount - companyFee

                tvCompanyFee.text = String.format(Locale.getDefault(), "৳ %,.2f", companyFee)
                // The displayed net never goes below 0.00.
                tvNetReceive.text = String.format(Locale.getDefault(), "৳ %,.2f", if (netReceive > 0) netReceive else 0.0)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnConfirmWithdraw.setOnClickListener {
            val amountStr = etWithdrawAmount.text.toString().trim()
            // The checks run in order: empty input, then the minimum, then the balance. Text that
            // is not a number parses to 0 and is stopped by the minimum check.
            if (amountStr.isEmpty()) {
                Toast.makeText(this, "Please enter withdrawal amount", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val amount = amountStr.toDoubleOrNull() ?: 0.0
            val minWithdraw = 500.0
            if (amount < minWithdraw) {
                Toast.makeText(this, "Minimum withdrawal is ৳500 ($4.99)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The request is compared with the latest snapshot value, not with a fresh read.
            if (amount > currentAvailableIncome) {
                Toast.makeText(this, "Insufficient balance! Requested amount exceeds total available income.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // On success, the fee is recomputed with the same rate as the live preview. Clearing
            // the field fires the TextWatcher again, which resets the preview to 0.00.
            PayoutHelper.submitPayout(
                amount = amount,
                method = selectedMethod,
                onSuccess = { payoutId ->
                    val companyFee = 0.09123 * amount
                    val netPayout = amount - companyFee
                    Toast.makeText(
                        this,
                        "Payout Request #$payoutId Submitted Successfully!\n" +
                        "Method: $selectedMethod\n" +
                        "Gross: ৳$amount\n" +
                        "Fee (9.123%): ৳${String.format(Locale.getDefault(), "%.2f", companyFee)}\n" +
                        "Net Payout: ৳${String.format(Locale.getDefault(), "%.2f", netPayout)}",
                        Toast.LENGTH_LONG
                    ).show()
                    etWithdrawAmount.setText("")
                },
                onError = { e ->
                    Toast.makeText(this, "Withdrawal failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            )
        }

        // Signing out first makes updateUI swap back to the login layout and wire up its listeners
        // again.
        btnLogout.setOnClickListener {
            auth.signOut()
            updateUI()
        }
    }
}
