package com.caldefen.fangkui.bean

/**
 * One neighbour table entry. [flag] is the flags text from /proc/net/arp, or 0 from `ip neighbor`.
 */
class PublicBean(var mac: String, var ip: String, var flag: Any)
