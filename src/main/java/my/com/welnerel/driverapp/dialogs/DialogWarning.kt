package my.com.welnerel.driverapp.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Asks to confirm message: the positive button runs onPositive, the negative one only dismisses.
 */
class DialogWarning(
    private val message: String,
    private val positiveText: String,
    private val negativeText: String,
    private val onPositive: (DialogInterface, Int) -> Unit
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
            .setMessage(message)
            .setPositiveButton(positiveText, onPositive)
            .setNegativeButton(negativeText) { dialog, _ -> dialog.dismiss() }
            .create()
    }
}
