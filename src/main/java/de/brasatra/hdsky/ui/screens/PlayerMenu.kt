/*
 * Lists the nine kinds of player menu as enum constants.
 */
package de.brasatra.hdsky.ui.screens

enum class PlayerMenu { SOURCE, AUDIO, SUBTITLE, SPEED, EPISODE, SCALE, CHAPTER, SLEEP, MORE }
