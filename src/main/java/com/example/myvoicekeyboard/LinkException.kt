package com.example.myvoicekeyboard

/** 수신기와의 연결이 실패했을 때. message 는 사용자에게 그대로 보여 준다. */
open class LinkException(message: String) : Exception(message)

/** 세션이 거절되었을 때(401): 다시 로그인해야 한다. */
class LinkAuthException(message: String) : LinkException(message)
