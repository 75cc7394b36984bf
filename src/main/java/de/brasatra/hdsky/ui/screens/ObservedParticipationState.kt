package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.mutableStateOf

/** 是否在本场次中观察到过当前账号参与。 */
internal val ObservedParticipationState = { mutableStateOf(false) }
