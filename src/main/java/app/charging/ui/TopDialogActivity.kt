package app.charging.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts the top notice card and nothing else; the card finishes it.
 */
class TopDialogActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the card is already restored; adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TopDialogFragment())
                .commit()
        }
    }
}
