package de.brasatra.hdsky.data.external

data class ExternalTitle(val id: String, val name: String, val year: String, val type: String, val summary: String, val date: String)
