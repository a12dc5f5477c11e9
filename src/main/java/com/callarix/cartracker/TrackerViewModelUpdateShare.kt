package com.callarix.cartracker

/** Rejects an empty permission set locally ([share_pick_one]) before updating. */
internal suspend fun TrackerViewModel.updateShare(imei: String, username: String, perms: List<String>) {
    if (perms.isEmpty()) throw IllegalArgumentException(context.getString(R.string.share_pick_one))
    // Unlike share, the username is passed on untrimmed and unchecked.
    repo.updateShare(imei, username, perms)
}
