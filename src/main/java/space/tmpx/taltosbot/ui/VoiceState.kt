package space.tmpx.taltosbot.ui

/** Live microphone/voice-relay state shown by the UI. */
enum class VoiceState { Idle, Connecting, Active }
