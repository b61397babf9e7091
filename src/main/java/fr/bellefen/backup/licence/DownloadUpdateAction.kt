/*
 * Asks the view model to download a verified update into a folder under the app cache directory
 * and marks the UI busy meanwhile.
 */
package fr.bellefen.backup.licence

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun downloadUpdateAction(
    viewModel: LicenceViewModel,
    context: Context,
    requestInProgress: MutableState<Boolean>,
) {
    requestInProgress.value = true
    try {
        viewModel.downloadVerifiedUpdate(
            File(context.cacheDir, "techniphone_updates"),
        )
    } finally {
        // The flag is cleared even when the download throws.
        requestInProgress.value = false
    }
}
