/*
 * Lists device kinds and parses them from stored text; isLink is true only for Web, Share24Server
 * and ExternalLink.
 */
package com.lanlazo.sdk.transfer.model

enum class DeviceType {
    Unknown, Android, iOS, WindowsPhone, Web, Windows, OSX, Linux, Share24Server, ExternalLink;

    fun isLink() = this == Web || this == Share24Server || this == ExternalLink

    companion object Companion {
        @JvmStatic
        fun parse(value: String): DeviceType {
            return try {
                if (!value.isBlank()) DeviceType.valueOf(value)
                else DeviceType.Unknown
            } catch (e: Exception) {
                // Runs only after valueOf fails. It lowercases the text, strips spaces and
                // underscores, then matches names ignoring case, so "Windows_Phone" becomes
                // "windowsphone" and returns WindowsPhone. Text with no match gives Unknown.
                val newValue = value.toLowerCase().replace(" ", "").replace("_", "")
                DeviceType.values().forEach {
                    if (it.name.equals(newValue, true)) {
                        return it
                    }
                }
                DeviceType.Unknown
            }
        }
    }
}
