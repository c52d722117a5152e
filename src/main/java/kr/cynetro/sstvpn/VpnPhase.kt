package kr.cynetro.sstvpn

enum class VpnPhase { IDLE, STARTING, CONNECTED, RECONNECTING, STOPPING, FAILED }
