package com.telvovel.ezftp.core

/** Which pane the phone UI shows. */
enum class PhoneTab { Phone, Server }
