package de.brasatra.hdsky.data.external

/** HTTP failure carrying only the status code. */
class ExternalEmbyError(val status: Int) : Exception("外服请求失败 ($status)")
