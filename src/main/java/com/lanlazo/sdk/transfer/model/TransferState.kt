/*
 * Lists transfer phases and parses stored names back into them, mapping blank or unknown text to
 * IDLE. isSending and isReceiving split the active states; IDLE and SHARE belong to neither.
 */
package com.lanlazo.sdk.transfer.model

enum class TransferState {
    IDLE,
    SEND_DIRECTLY,
    SEND_WIFI_DIRECT,
    UPLOAD_TO_SERVER,
    RECEIVE,
    RECEIVED_PUSH_KEY,
    RECEIVE_WIFI_DIRECT,
    UPLOAD_TO_DEVICE,
    SHARE;

    fun isSending() = this == SEND_DIRECTLY || this == UPLOAD_TO_SERVER || this == UPLOAD_TO_DEVICE || this == SEND_WIFI_DIRECT
    fun isReceiving() = this == RECEIVE || this == RECEIVED_PUSH_KEY  || this == RECEIVE_WIFI_DIRECT

    companion object Companion {
        fun parse(value: String): TransferState {
            if (value.isNullOrBlank()) {
                return TransferState.IDLE
            }

            // Exact names resolve through valueOf, and the alternative spellings apply only when
            // it throws. "SEND_2DEVICE" gives SEND_DIRECTLY, "SEND_2SERVER" gives
            // UPLOAD_TO_SERVER, and "DOWNLOAD" gives RECEIVE. Matching is case-sensitive, so
            // "download" gives IDLE.
            return try {
                TransferState.valueOf(value)
            } catch (e : Exception) {
                when (value) {
                    TransferState.SEND_DIRECTLY.name, "SEND_2DEVICE" -> TransferState.SEND_DIRECTLY
                    TransferState.UPLOAD_TO_SERVER.name, "SEND_2SERVER" -> TransferState.UPLOAD_TO_SERVER
                    TransferState.RECEIVE.name, "DOWNLOAD" -> TransferState.RECEIVE
                    TransferState.RECEIVED_PUSH_KEY.name -> TransferState.RECEIVED_PUSH_KEY
                    TransferState.UPLOAD_TO_DEVICE.name -> TransferState.UPLOAD_TO_DEVICE
                    TransferState.SHARE.name -> TransferState.SHARE
                    else -> TransferState.IDLE
                }
            }
        }
    }
}
