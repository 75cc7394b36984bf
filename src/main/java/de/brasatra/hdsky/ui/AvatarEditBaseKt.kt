/*
 * Yields the base revision only when both base and current avatar match owner, otherwise null.
 */
@file:JvmName("AvatarEditBaseKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.UnifiedAvatar

fun avatarEditRevision(base: AvatarEditBase?, current: UnifiedAvatar?, owner: Long): Long? =
    base?.takeIf { it.owner == owner && current?.accountId == owner }?.revision
