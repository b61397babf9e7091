/*
 * Status of a child lookup; documentUri defaults to null.
 */
package fr.bellefen.backup

import android.net.Uri

data class DestinationChildLookupResult(
    val status: DestinationDocumentStatus,
    val documentUri: Uri? = null
)
