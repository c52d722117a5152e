package kr.cynetro.sstvpn

class VpnProfileException(message: String) : IllegalArgumentException(message)
