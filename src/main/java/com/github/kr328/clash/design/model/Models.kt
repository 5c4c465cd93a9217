/*
 * Plain data for a log file entry and a profile provider choice.
 */
package com.github.kr328.clash.design.model

import android.content.Intent

data class LogFile(val fileName: String, val date: Long)

data class ProfileProvider(val name: String, val summary: String, val intent: Intent?)
