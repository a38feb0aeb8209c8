package com.valbedex.installer.logging

import ch.qos.logback.core.status.{OnConsoleStatusListener, Status}

import collection.JavaConverters._

class ErrorLevelLogbackStatusListener extends OnConsoleStatusListener {
  private val ERROR_LEVEL: Int = 2

  /**
   * Only statuses at logback's ERROR level (2) reach the console; info and warning statuses are
   * dropped.
   */
  override def addStatusEvent(status: Status) {
    if (status.getLevel == ERROR_LEVEL) {
      super.addStatusEvent(status)
    }
  }

  override def start() {
    val statuses = context.getStatusManager.getCopyOfStatusList.asScala.toList
    for (status <- statuses) {
      if (status.getLevel == ERROR_LEVEL) {
        super.start()
      }
    }
  }
}
