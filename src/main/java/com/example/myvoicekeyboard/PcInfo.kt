package com.example.myvoicekeyboard

/** 탐색으로 찾은 수신기(PC 또는 태블릿): 표시 이름, 주소, HTTP 포트. */
data class PcInfo(val name: String, val ip: String, val port: Int)
