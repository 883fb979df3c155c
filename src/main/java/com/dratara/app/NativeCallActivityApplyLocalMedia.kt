/*
 * Stores microphone and camera states for a valid stamp, relabels both toggles and redraws the
 * call.
 */
package com.dratara.app

internal fun NativeCallActivity.applyLocalMedia(stamp: Long, microphone: Boolean, camera: Boolean) {
    if (!valid(stamp)) return
    microphoneOn = microphone
    cameraOn = camera
    // Each label offers the opposite action, so an active microphone shows MIC_OFF.
    this@applyLocalMedia.microphone.text = t(if (microphone) NativeCallText.Key.MIC_OFF else NativeCallText.Key.MIC_ON)
    this@applyLocalMedia.camera.text = t(if (camera) NativeCallText.Key.CAMERA_OFF else NativeCallText.Key.CAMERA_ON)
    renderCall()
}
