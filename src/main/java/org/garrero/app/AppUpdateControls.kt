package org.garrero.app

/**
 * An immutable snapshot of update state plus an onCheck callback, so a caller can show status and
 * start a check.
 */
data class AppUpdateControls(
    val installedVersion: String,
    val installedCode: Long,
    val available: AppUpdateManifest?,
    val status: AppUpdateStatus,
    val busy: Boolean,
    val launchNotice: AppUpdateLaunchNotice? = null,
    val onCheck: () -> Unit,
)
