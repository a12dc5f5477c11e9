package com.callarix.cartracker

/**
 * Validates the username locally ([enter_username]) and at least one picked
 * permission ([share_pick_one]) before handing over to [TrackerRepository.share].
 */
internal suspend fun TrackerViewModel.share(imei: String, username: String, perms: List<String>) {
    // The trimmed name is both checked and sent, so whitespace-only input counts as empty.
    val u = username.trim()
    if (u.isEmpty()) throw IllegalArgumentException(context.getString(R.string.enter_username))
    if (perms.isEmpty()) throw IllegalArgumentException(context.getString(R.string.share_pick_one))
    repo.share(imei, u, perms)
}
