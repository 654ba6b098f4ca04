/*
 * Names three screens: Browser, Profiles and Editor.
 */
package com.telvovel.ezftp.core

enum class Screen { Browser, Profiles, Editor }
