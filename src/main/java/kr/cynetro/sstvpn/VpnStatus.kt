package kr.cynetro.sstvpn

data class VpnStatus(val phase: VpnPhase, val message: String, val clientId: Int? = null, val lastCheckedAtMs: Long? = null, val checkInProgress: Boolean = false)
