/*
 * Drives MainActivity under Robolectric against the in-memory Firebase stubs and checks what a
 * user would see: view text, toasts, and whether the login button is on screen. Each helper that
 * changes the UI idles the main looper afterwards, because the stubs post snapshot callbacks there
 * and nothing posted has run until then. The auth and store objects are the single instances that
 * getInstance hands out, so state set here is shared with every other caller. Sign-out before each
 * test resets the user, but stored documents are never cleared.
 */
package com.home.coursecorefinance

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private lateinit var app: MainActivity

    /**
     * Runs before each test, so a launch shows the login screen unless the test signs in first.
     */
    @Before
    fun signOut() = auth.signOut()

    /**
     * Runs every task posted to the main looper, so the stub's listener callbacks and the toasts
     * they raise take effect before an assertion reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }
    private fun dashboard() {
        launch()
        click(R.id.btnGoogle)
    }
    /**
     * The Boolean from performClick passes through also, so the looper is idled before the caller
     * continues; toastOf drops it and reads the newest toast.
     */
    private fun click(id: Int) = app.findViewById<View>(id).performClick().also { idle() }
    private fun type(id: Int, text: String) {
        app.findViewById<TextView>(id).text = text
        idle()
    }
    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun toastOf(id: Int) = click(id).let { toast() }
    /**
     * findViewById gives null when the current layout has no such view, so this is true only while
     * the login layout is set.
     */
    private fun onLogin() = app.findViewById<View>(R.id.btnLogin) != null
    /**
     * Reading result straight away works because the stub's get() returns a task that has already
     * completed.
     */
    private fun doc(collection: String, id: String) = db.collection(collection).document(id).get().result
    /**
     * Signs in anonymously, stores the given pairs as that uid's users document before launch,
     * then reports whether the activity left the login screen.
     */
    private fun gateLetsIn(vararg fields: Pair<String, String>): Boolean {
        db.collection("users").document(auth.signInAnonymously().result.user.uid).set(mapOf(*fields))
        launch()
        return !onLogin()
    }

    /**
     * The second launch is needed because the screen is chosen from the signed-in user at launch
     * time.
     */
    @Test
    fun launchShowsLoginSignedOutAndDashboardSignedIn() {
        launch()
        assertTrue(onLogin())
        auth.signInAnonymously()
        launch()
        assertFalse(onLogin())
    }

    @Test
    fun getOtp() {
        launch()
        assertEquals("Please enter your phone number first", toastOf(R.id.tvGetOtp))
        type(R.id.etPhoneNumber, "1712345678")
        assertEquals("OTP sent to +880 1712345678 successfully!", toastOf(R.id.tvGetOtp))
    }

    @Test
    fun phoneLogin() {
        launch()
        assertEquals("Please enter phone number", toastOf(R.id.btnLogin))
        type(R.id.etPhoneNumber, "1712345678")
        click(R.id.btnLogin)
        assertFalse(onLogin())
    }

    @Test
    fun socialLogin() {
        for (button in listOf(R.id.btnGoogle, R.id.btnFacebook, R.id.btnYahoo, R.id.btnTwitter)) {
            auth.signOut()
            launch()
            click(button)
            assertFalse(onLogin())
        }
    }

    /**
     * A student role is refused with an Access Denied toast, and the user is signed out back to
     * login; a userType of admin alone is refused too, while role Teacher together with userType
     * admin gets through.
     */
    @Test
    fun teachersOnly() {
        assertFalse(gateLetsIn("role" to "student"))
        assertTrue(toast().startsWith("Access Denied"))
        assertNull(auth.currentUser)
        assertTrue(onLogin())
        assertFalse(gateLetsIn("userType" to "admin"))
        assertTrue(gateLetsIn("role" to "Teacher", "userType" to "admin"))
    }

    @Test
    fun incomeIsCreatedAndFollowed() {
        dashboard()
        // The test has written no earnings yet, so 145,000.00 shows first; the later set reaches
        // the view only after idle runs the callback the stub posts on write.
        assertEquals("৳ 145,000.00", text(R.id.tvTotalIncome))
        db.collection("teacher_earnings").document(auth.currentUser!!.uid).set(mapOf("totalIncome" to 1234.5))
        idle()
        assertEquals("৳ 1,234.50", text(R.id.tvTotalIncome))
    }

    @Test
    fun payoutMethodIsHighlighted() {
        dashboard()
        val buttons = listOf(R.id.btnBkash, R.id.btnNagad, R.id.btnBank)
        for (picked in buttons) {
            click(picked)
            for (button in buttons) {
                val color = if (button == picked) android.R.color.holo_blue_dark else android.R.color.darker_gray
                assertEquals(app.getColor(color), (app.findViewById<View>(button).background as ColorDrawable).color)
            }
        }
    }

    @Test
    fun feePreviewKeepsNetAboveZero() {
        dashboard()
        type(R.id.etWithdrawAmount, "1000")
        // At the 9.123% fee, 1000 gives a fee of 91.23 and a net of 1000 − 91.23 = 908.77; a
        // negative amount still shows a net of 0.00.
        assertEquals("৳ 91.23", text(R.id.tvCompanyFee))
        assertEquals("৳ 908.77", text(R.id.tvNetReceive))
        type(R.id.etWithdrawAmount, "-100")
        assertEquals("৳ 0.00", text(R.id.tvNetReceive))
    }

    @Test
    fun withdrawWritesPayoutAndLowersIncome() {
        dashboard()
        click(R.id.btnNagad)
        type(R.id.etWithdrawAmount, "1000")
        click(R.id.btnConfirmWithdraw)
        // Cuts the payout document id from the toast, taking the text between '#' and the next
        // space.
        val id = toast().substringAfter('#').substringBefore(' ')
        assertEquals("Payout Request #$id Submitted Successfully!\nMethod: Nagad\nGross: ৳1000.0\n" +
            "Fee (9.123%): ৳91.23\nNet Payout: ৳908.77", toast())
        assertEquals("", text(R.id.etWithdrawAmount))
        // 145,000 − 1,000 = 144,000 is both shown and stored, and the 1,000 is kept as
        // pendingPayout.
        assertEquals("৳ 144,000.00", text(R.id.tvTotalIncome))
        val uid = auth.currentUser!!.uid
        val payout = doc("payouts", id)
        assertEquals(listOf(uid, "Nagad", "PENDING"), listOf("teacherUid", "method", "status").map { payout.getString(it) })
        assertEquals(listOf(1000.0, 91.23, 908.77), listOf("amount", "companyFee", "netPayout").map { payout.getDouble(it) })
        val earnings = doc("teacher_earnings", uid)
        assertEquals(listOf(144000.0, 1000.0), listOf("totalIncome", "pendingPayout").map { earnings.getDouble(it) })
        type(R.id.etWithdrawAmount, "1000")
        // No idle follows this click, so two withdrawals go out before the looper drains; 144,000
        // − 2 × 1,000 = 142,000 proves both applied.
        app.findViewById<View>(R.id.btnConfirmWithdraw).performClick()
        click(R.id.btnConfirmWithdraw)
        assertEquals(142000.0, doc("teacher_earnings", uid).getDouble("totalIncome"))
    }

    @Test
    fun withdrawChecksAndFailure() {
        dashboard()
        assertEquals("Please enter withdrawal amount", toastOf(R.id.btnConfirmWithdraw))
        // 499 is below the minimum, and 145000.01 is one paisa over the 145,000 balance.
        type(R.id.etWithdrawAmount, "499")
        assertTrue(toastOf(R.id.btnConfirmWithdraw).startsWith("Minimum withdrawal is"))
        type(R.id.etWithdrawAmount, "145000.01")
        assertTrue(toastOf(R.id.btnConfirmWithdraw).startsWith("Insufficient balance!"))
        // Signing out with the dashboard still open makes the submission itself fail, and its
        // error follows the Withdrawal failed prefix.
        auth.signOut()
        type(R.id.etWithdrawAmount, "1000")
        assertEquals("Withdrawal failed: Teacher not authenticated", toastOf(R.id.btnConfirmWithdraw))
    }

    @Test
    fun logout() {
        dashboard()
        click(R.id.btnLogout)
        assertNull(auth.currentUser)
        assertTrue(onLogin())
    }
}
