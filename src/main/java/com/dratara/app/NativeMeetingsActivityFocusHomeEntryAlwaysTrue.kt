package com.dratara.app

// Условие по умолчанию для focusHomeEntry: всегда истинно.
internal object NativeMeetingsActivityFocusHomeEntryAlwaysTrue : () -> Boolean {
    /**
     * A stateless object, so one shared instance serves every caller.
     */
    override fun invoke(): Boolean = true
}
