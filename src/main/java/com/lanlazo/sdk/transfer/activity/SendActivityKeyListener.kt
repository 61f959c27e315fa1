package com.lanlazo.sdk.transfer.activity

import com.lanlazo.sdk.transfer.devicelist.TransferKeyFragment

/**
 * Lets the key tab reach the send screen that owns it.
 */
class SendActivityKeyListener(@JvmField val activity: SendActivity) : TransferKeyFragment.TransferKeyListener
