package com.obdavik.bonfoto.logic.engines

// Used externally within delegates

enum class UserSignOutReason {
    UserIntention
}
