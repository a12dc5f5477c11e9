package com.callarix.cartracker

/**
 * Validates a whole number locally ([enter_whole_number] otherwise), blocks the
 * managed `version` key, applies it and reloads the values.
 */
internal suspend fun TrackerViewModel.validateAndSaveConfig(value: String, name: String) {
    val v = value.toLongOrNull() ?: throw IllegalArgumentException(context.getString(R.string.enter_whole_number))
    if (name == "version") throw IllegalArgumentException(context.getString(R.string.version_managed))
    val sel = selected ?: return
    repo.updateConfig(sel, name, v)
    // Selection is read again after the suspending update; if it was cleared meanwhile, the reload
    // is skipped without error.
    val s = selected ?: return
    val response = repo.config(s)
    updateDetails(s) { d -> d.copy(config = response) }
}
