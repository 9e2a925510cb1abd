/*
 * Shows, downloads, opens and removes an area's PDFs, all backed by one shared AreaPdfStore. Each
 * composable collects the store's states map and asks the store to load its keys from a
 * LaunchedEffect. Until a key has an entry in that map, the control treats it as still being
 * checked. AreaPdfControls builds its status lines and buttons from three inputs: the saved copy,
 * the current official URL, and the download and removal flags. User actions are sent back to the
 * store as download or remove calls, or they open a full-screen viewer dialog.
 * areaOfflineDownloadCount reads the same map to count saved PDFs, plus one for a basemap.
 */
package org.garrero.app

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun rememberAreaPdfStore(): AreaPdfStore {
    val context = LocalContext.current
    // Keying remember on the application context means the store is fetched once for that context
    // and reused across recompositions, instead of calling AreaPdfStore.get each time.
    return remember(context.applicationContext) {
        AreaPdfStore.get(context)
    }
}

// Returns null until every PDF lookup finishes.
@Composable
fun areaOfflineDownloadCount(areaId: String, hasBasemap: Boolean): Int? {
    val store = rememberAreaPdfStore()
    // The key list is one key per AreaPdfKind entry and is rebuilt only when areaId changes, so
    // the LaunchedEffect below does not restart on every recomposition.
    val pdfKeys = remember(areaId) {
        AreaPdfKind.entries.map { kind -> AreaPdfKey(areaId, kind) }
    }
    val states by store.states.collectAsState()
    LaunchedEffect(pdfKeys) {
        pdfKeys.forEach(store::load)
    }
    // A key with no entry in the map has not reported yet, so returning null lets callers tell
    // "still unknown" apart from a real count of zero.
    if (pdfKeys.any { key -> key !in states }) return null
    // For example, with two kinds where only one has a saved copy, and hasBasemap true, the result
    // is 1 + 1 = 2.
    return pdfKeys.count { key -> states[key]?.saved != null } +
        if (hasBasemap) 1 else 0
}

// Shows the saved state of one area PDF with its open, download and menu actions.
@Composable
fun AreaPdfControls(
    areaId: String,
    kind: AreaPdfKind,
    link: String?,
    isOnline: Boolean
) {
    val context = LocalContext.current
    val store = rememberAreaPdfStore()
    val key = remember(areaId, kind) { AreaPdfKey(areaId, kind) }
    // A null URL means there is no official source to download from. That decides between the
    // "unavailable" status and the "saved, link missing" status.
    val officialUrl = officialAreaPdfUrl(link)
    val states by store.states.collectAsState()
    val state = states[key]
    LaunchedEffect(key) {
        store.load(key)
    }
    // rememberSaveable keyed on area and kind keeps the viewer and the removal prompt open across
    // configuration changes, but resets them when the control shows a different PDF. menuOpen uses
    // plain remember, so the dropdown closes after recreation.
    var viewerOpen by rememberSaveable(areaId, kind) { mutableStateOf(false) }
    var confirmRemoval by rememberSaveable(areaId, kind) { mutableStateOf(false) }
    var menuOpen by remember(key) { mutableStateOf(false) }
    val documentName = stringResource(kind.label)

    // The order of these cases matters. A missing state shows only "checking", and having no URL
    // and no saved copy leaves nothing to act on. Every other case gets the full controls.
    when {
        state == null -> PdfStatus(stringResource(R.string.area_offline_checking))
        officialUrl == null && state.saved == null -> {
            PdfStatus(stringResource(R.string.area_pdf_unavailable))
        }
        else -> {
            val saved = state.saved
            // This is also true when the saved copy exists but officialUrl is null. The status
            // text checks officialUrl first, and the repair button requires a URL, so that case
            // shows "link missing" rather than offering an update.
            val missouriLinkChanged = saved != null && saved.sourceUrl != officialUrl
            // Both this viewer and the removal dialog are drawn only while a saved copy exists,
            // whatever their flags say.
            if (viewerOpen && saved != null) {
                SavedAreaPdfViewer(saved, documentName) { viewerOpen = false }
            }

            // Confirming clears the flag before calling store.remove, so the dialog closes even
            // while the removal is still in progress.
            if (confirmRemoval && saved != null) {
                AlertDialog(
                    onDismissRequest = { confirmRemoval = false },
                    title = {
                        Text(
                            stringResource(
                                R.string.area_pdf_confirm_remove,
                                documentName
                            )
                        )
                    },
                    text = {
                        Text(stringResource(R.string.area_pdf_remove_explanation))
                    },
                    confirmButton = {
                        PdfButton(
                            label = stringResource(R.string.area_pdf_remove_confirm),
                            onClick = {
                                confirmRemoval = false
                                store.remove(key)
                            }
                        )
                    },
                    dismissButton = {
                        PdfButton(
                            label = stringResource(android.R.string.cancel),
                            onClick = { confirmRemoval = false }
                        )
                    }
                )
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (saved != null) {
                    val readableSize = Formatter.formatShortFileSize(
                        context,
                        saved.sizeBytes
                    )
                    // Only the first matching case applies. A saved copy with no official URL
                    // reads as "link missing" even though missouriLinkChanged is also true. A
                    // saved copy whose source differs from a non-null URL reads as "changed", and
                    // a matching source reads as plain "saved".
                    val statusText = when {
                        officialUrl == null -> {
                            stringResource(
                                R.string.area_pdf_saved_link_missing,
                                documentName,
                                readableSize
                            )
                        }
                        missouriLinkChanged -> {
                            stringResource(
                                R.string.area_pdf_saved_link_changed,
                                documentName,
                                readableSize
                            )
                        }
                        else -> {
                            stringResource(
                                R.string.area_pdf_saved,
                                documentName,
                                readableSize
                            )
                        }
                    }
                    PdfStatus(statusText)
                    // A timestamp of zero or below skips the saved-date line entirely, so no date
                    // is formatted from an unset value.
                    if (saved.savedAtEpochMs > 0) {
                        Text(
                            text = stringResource(
                                R.string.area_pdf_saved_date,
                                formatSeasonDate(currentMissouriDate(saved.savedAtEpochMs))
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                when {
                    // Only the first true case is shown. Downloading outranks the failure flags,
                    // so an old failure message is hidden while a new download runs. A saved copy
                    // with no flags set adds no line here.
                    state.downloading -> {
                        PdfStatus(
                            stringResource(
                                R.string.area_pdf_downloading,
                                documentName
                            )
                        )
                        // A non-null percent gives a determinate bar scaled to 0..1, so 40 becomes
                        // 0.4. Because let returns Unit here, the indeterminate bar after ?: is
                        // drawn only when percent is null.
                        state.percent?.let { percent ->
                            LinearProgressIndicator(
                                progress = { percent / 100f },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                            )
                        } ?: LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                        )
                    }
                    // The message depends on whether a saved copy exists. With a copy present, the
                    // failure concerns a replacement and the older file is still listed above.
                    state.downloadFailed -> {
                        PdfStatus(
                            stringResource(
                                if (saved == null) {
                                    R.string.area_pdf_download_failed
                                } else {
                                    R.string.area_pdf_replacement_failed
                                },
                                documentName
                            )
                        )
                    }
                    state.removeFailed -> {
                        PdfStatus(
                            stringResource(
                                R.string.area_pdf_remove_failed,
                                documentName
                            )
                        )
                    }
                    // With no saved copy, being offline shows a needs-internet hint, and being
                    // online shows that the PDF can be downloaded.
                    saved == null && !isOnline -> {
                        PdfStatus(
                            stringResource(
                                R.string.area_pdf_needs_internet,
                                documentName
                            )
                        )
                    }
                    saved == null -> {
                        PdfStatus(stringResource(R.string.area_pdf_available))
                    }
                }

                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (saved != null) {
                        PdfButton(
                            label = stringResource(R.string.area_pdf_open, documentName),
                            onClick = { viewerOpen = true }
                        )
                    }
                    // The initial download does not check isOnline, so the button still appears
                    // offline but disabled. Repair does require isOnline, so a saved copy offered
                    // no update while offline shows no button at all.
                    val needsInitialDownload = !state.downloading &&
                        officialUrl != null &&
                        saved == null
                    val needsRepair = !state.downloading &&
                        officialUrl != null &&
                        saved != null &&
                        isOnline &&
                        (missouriLinkChanged || state.downloadFailed)
                    if (needsInitialDownload || needsRepair) {
                        // officialUrl is known non-null here, because both flags require it.
                        // Copying the URL into a val fixes the URL the click lambda uses to the
                        // one from this composition.
                        val downloadUrl = officialUrl
                        PdfButton(
                            label = stringResource(
                                when {
                                    // Label priority is retry, then "download updated", then a
                                    // plain download. For example, a failed attempt at an updated
                                    // link is labelled retry.
                                    state.downloadFailed -> R.string.area_pdf_retry
                                    missouriLinkChanged -> {
                                        R.string.area_pdf_download_updated
                                    }
                                    else -> R.string.area_pdf_download
                                },
                                documentName
                            ),
                            enabled = isOnline,
                            onClick = {
                                store.download(key, downloadUrl)
                            }
                        )
                    }
                    // The overflow menu appears only for a saved copy and is hidden during a
                    // download, so menu actions cannot start while the store is busy with this
                    // key.
                    if (saved != null && !state.downloading) {
                        Box(contentAlignment = Alignment.TopStart) {
                            // The minimum size keeps the icon button at a 48dp touch target, like
                            // PdfButton.
                            IconButton(
                                onClick = { menuOpen = true },
                                modifier = Modifier.sizeIn(
                                    minWidth = 48.dp,
                                    minHeight = 48.dp
                                )
                            ) {
                                MenuIcon(documentName)
                            }
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false }
                            ) {
                                // The menu items get a setter so they can close the dropdown.
                                // Removal is requested through the confirmRemoval flag, so it
                                // always goes through the confirmation dialog before store.remove
                                // runs.
                                AreaPdfMenuItems(
                                    officialUrl = officialUrl,
                                    isOnline = isOnline,
                                    missouriLinkChanged = missouriLinkChanged,
                                    state = state,
                                    onMenuOpenChange = { open -> menuOpen = open },
                                    store = store,
                                    key = key,
                                    onRemoveRequested = {
                                        confirmRemoval = true
                                    },
                                    documentName = documentName
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PdfStatus(text: String) {
    Text(
        text = text,
        modifier = Modifier.semantics {
            // A polite live region makes screen readers announce status changes, such as
            // "checking" turning into "saved" or a download starting, without interrupting current
            // speech.
            liveRegion = LiveRegionMode.Polite
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

// minHeight keeps a 48dp touch target.
@Composable
internal fun PdfButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // enabled defaults to true. Only the download button passes a value, tying it to isOnline.
    TextButton(
        onClick = onClick,
        modifier = Modifier.sizeIn(minHeight = 48.dp),
        enabled = enabled
    ) {
        Text(label)
    }
}

// The overflow icon names the document, so the map and brochure menus read apart.
@Composable
private fun MenuIcon(documentName: String) {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "${stringResource(R.string.area_pdf_manage)}, $documentName"
    )
}

// Download again is offered only when the row shows no retry or update button for the same
// download. Each item closes the menu before it acts.
@Composable
private fun AreaPdfMenuItems(
    officialUrl: String?,
    isOnline: Boolean,
    missouriLinkChanged: Boolean,
    state: AreaPdfState,
    onMenuOpenChange: (Boolean) -> Unit,
    store: AreaPdfStore,
    key: AreaPdfKey,
    onRemoveRequested: () -> Unit,
    documentName: String
) {
    if (officialUrl != null && !missouriLinkChanged && !state.downloadFailed) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.area_pdf_download_again)) },
            enabled = isOnline,
            onClick = {
                onMenuOpenChange(false)
                store.download(key, officialUrl)
            }
        )
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.area_pdf_remove)) },
        onClick = {
            onMenuOpenChange(false)
            onRemoveRequested()
        }
    )
}

@Composable
private fun SavedAreaPdfViewer(
    saved: SavedAreaPdf,
    documentName: String,
    onClose: () -> Unit
) {
    // Page and zoom survive configuration changes for the same file.
    val viewerTitle = stringResource(R.string.area_pdf_viewer_title, documentName)
    // The page starts at 0 and the zoom at 1. pageCount uses plain remember keyed on the file and
    // starts at 0 until the rendered page reports a count, so it is recomputed after recreation
    // rather than restored.
    val selectedPage = rememberSaveable(saved.file.name) {
        mutableIntStateOf(0)
    }
    val zoomFactor = rememberSaveable(saved.file.name) {
        mutableIntStateOf(1)
    }
    val pageCount = remember(saved.file) { mutableIntStateOf(0) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { paneTitle = viewerTitle }
        ) {
            // The viewer's page, zoom and page count live here, and the content changes them
            // through these same holders. That is how the saveable state above stays the single
            // source across recompositions.
            SavedAreaPdfViewerContent(
                title = viewerTitle,
                onClose = onClose,
                pageCount = pageCount,
                selectedPage = selectedPage,
                zoomFactor = zoomFactor,
                saved = saved,
                name = documentName
            )()
        }
    }
}
